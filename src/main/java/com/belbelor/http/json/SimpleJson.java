/*
 * Wraps an org.json JSONObject with getters that catch JSONException on missing or mistyped keys
 * and return a fallback instead: empty string, zero, false, null, or an empty array. Nested
 * objects and arrays come back wrapped again, so lookups can be chained. Check isNull before
 * calling getters, since they read the wrapped object directly.
 */
package com.belbelor.http.json;

import com.belbelor.http.parser.JsonException;
import com.belbelor.http.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJson {

    private JSONObject json;
    private final static String DateFormat = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * SimpleDateFormat is not thread-safe, so getDate locks on this shared instance while parsing.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(DateFormat);

    /**
     * Empty input or the text null in any case leaves the wrapped object null instead of failing;
     * malformed JSON becomes an unchecked JsonException.
     */
    public SimpleJson(String json) {
        try {
            if (Strings.isEmpty(json) || "null".equalsIgnoreCase(json)) {
                this.json = null;
            } else {
                this.json = new JSONObject(json);
            }
        } catch (JSONException e) {
            throw new JsonException();
        }
    }

    public SimpleJson(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (JSONException e) {

        }
        return value;
    }

    /**
     * Falls back to 0 when the key is absent or its value cannot be read as a number.
     */
    public Long getLong(String key) {
        Long value = 0l;
        try {
            value = json.getLong(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public Integer getInt(String key) {
        Integer value = 0;
        try {
            value = json.getInt(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public boolean getBoolean(String key) {
        boolean value = false;
        try {
            value = json.getBoolean(key);
        } catch (JSONException e) {
        }
        return value;
    }

    public Float getFloat(String key) {
        Float value = 0f;
        try {
            // The value is read as a double and narrowed to float, so large or very precise values
            // lose precision.
            value = (float) json.getDouble(key);
        } catch (JSONException e) {

        }
        return value;
    }

    /**
     * Unlike getJsonArray, a missing or non-object key gives null here.
     */
    public SimpleJson getJsonObject(String key) {
        SimpleJson simpleJson = null;
        try {
            JSONObject jsonObject = json.getJSONObject(key);
            simpleJson = new SimpleJson(jsonObject);
        } catch (JSONException e) {
        }
        return simpleJson;
    }

    /**
     * Missing or non-array keys give an empty array, so a loop up to length() simply runs zero
     * times.
     */
    public SimpleJsonArray getJsonArray(String key) {
        SimpleJsonArray simpleJsonArray;
        try {
            JSONArray jsonArray = json.getJSONArray(key);
            simpleJsonArray = new SimpleJsonArray(jsonArray);
        } catch (JSONException e) {
            simpleJsonArray = new SimpleJsonArray(new JSONArray());
        }
        return simpleJsonArray;
    }

    /**
     * Any failure, including an absent key or text that does not match the pattern, returns null;
     * empty text returns null without parsing.
     */
    public Date getDate(String key) {
    	try {
    		String date = json.getString(key);
    		if (Strings.isNotEmpty(date)) {
				synchronized (format) {
					return format.parse(date);
				}
			}
    	} catch (Exception e) {
    	}
    	return null;
    }
    
    /**
     * Throws NullPointerException when the wrapped object is null.
     */
    @Override
    public String toString() {
        return json.toString();
    }

    public boolean isNull() {
        return json == null;
    }
}
