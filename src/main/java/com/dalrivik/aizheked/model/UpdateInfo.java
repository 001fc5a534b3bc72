/*
 * Release model whose fromJSON copies version and message from a json object and returns the same
 * instance for chaining.
 */
package com.dalrivik.aizheked.model;

import com.belbelor.http.json.SimpleJson;

public class UpdateInfo {
	private String version;
	private String message;

	public UpdateInfo fromJSON(SimpleJson json) {
		version = json.getString("version");
		message = json.getString("message");
		return this;
	}

	public String getVersion() {
		return version;
	}

	public String getMessage() {
		return message;
	}
}
