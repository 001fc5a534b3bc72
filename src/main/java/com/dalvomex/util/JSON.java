/*
 * Parses a JSON array of places into a list of maps keyed id, name and address, in array order.
 */
package com.dalvomex.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

	/**
	 * 解析商家列表 [{id, name, address}]，每行一个map
	 */
	public static ArrayList<HashMap<String, String>> parsePlaceJSON(String json) throws JSONException {
		JSONArray places = new JSONArray(json);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			HashMap<String, String> row = new HashMap<String, String>();
			// getString throws JSONException on a missing key, so one incomplete place fails the
			// whole list; an empty array gives an empty list.
			row.put("id", place.getString("id"));
			row.put("name", place.getString("name"));
			row.put("address", place.getString("address"));
			list.add(row);
		}
		return list;
	}
}
