/*
 * Wraps an org.json JSONArray and hands out its elements as SimpleJson.
 */
package com.belbelor.http.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJsonArray {

    private JSONArray json;

    public SimpleJsonArray(JSONArray json) {
        this.json = json;
    }

    /**
     * An index out of range or an element that is not an object yields an empty SimpleJson rather
     * than null, so isNull stays false.
     */
    public SimpleJson getJSONObject(int i) {
        SimpleJson simpleJson;
        try {
            JSONObject jsonObject = json.getJSONObject(i);
            simpleJson = new SimpleJson(jsonObject);
        } catch (JSONException e) {
            simpleJson = new SimpleJson(new JSONObject());
        }
        return simpleJson;
    }

    public int length() {
        return json.length();
    }
}
