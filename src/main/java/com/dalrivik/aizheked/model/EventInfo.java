/*
 * Event model filled in place from a json object by fromJSON, which returns the same instance for
 * chaining.
 */
package com.dalrivik.aizheked.model;

import com.belbelor.http.json.SimpleJson;

public class EventInfo {
	private String id;
	private String text;

	public EventInfo fromJSON(SimpleJson json) {
		id = json.getString("id");
		text = json.getString("text");
		return this;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
