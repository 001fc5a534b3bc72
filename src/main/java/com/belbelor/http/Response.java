/*
 * Wraps an Apache HttpResponse and turns its entity into a string, a SimpleJson or a parsed
 * entity.
 */
package com.belbelor.http;

import com.belbelor.http.exception.ServerDownException;
import com.belbelor.http.exception.UncheckedIOException;
import com.belbelor.http.json.SimpleJson;
import com.belbelor.http.parser.JsonParser;
import com.belbelor.http.parser.Parser;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class Response {

	private HttpResponse realResponse;
	private int statusCode;

	public Response(HttpResponse httpResponse) {
		this.realResponse = httpResponse;
		// The status is read once here, so isSuccess and the switch in body() use the same value.
		this.statusCode = realResponse.getStatusLine().getStatusCode();
	}

	public boolean isSuccess() {
		return statusCode == 200;
	}

	/**
	 * Only status 200 reads the entity as UTF-8; 502 throws ServerDownException, and any other
	 * status, or a ParseException, yields null.
	 */
	public String body() {
		switch (statusCode) {
		case 200:
			try {
				return EntityUtils.toString(realResponse.getEntity(), "UTF-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// IO failures are rethrown unchecked, so callers need no throws clause.
				throw new UncheckedIOException(e);
			}
			break;
		case 502:
			throw new ServerDownException();

		default:
			break;
		}
		return null;
	}

	public SimpleJson toJson() {
		return JsonParser.parseJson(body());
	}

	public <T> T toEntity(Parser<T> jsonParser) {
		return jsonParser.parse(body());
	}
}
