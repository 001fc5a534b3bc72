package com.belbelor.http.parser;

import com.belbelor.http.json.SimpleJson;

/**
 * Reads the body as a json object; a null body (status other than 200) gives null.
 */
public abstract class JsonParser<T> implements Parser<T> {

	public static SimpleJson parseJson(String json) {
		return new SimpleJson(json);
	}

	public T parse(String response) {
		SimpleJson json = parseJson(response);
		if (json.isNull()) {
			return null;
		}
		return fromJson(json);
	}

	protected abstract T fromJson(SimpleJson json);
}
