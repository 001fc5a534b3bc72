/*
 * Base for fluent HTTP requests: callers add parameters with with(), then go() asks the subclass
 * for a request, runs it on a lazily created client and wraps the reply in Response. Parameters
 * live in one map that subclasses read through getParamsMap.
 */
package com.belbelor.http.methods;

import com.belbelor.http.Response;
import com.belbelor.http.exception.UncheckedIOException;
import com.belbelor.http.util.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpMethod {

	protected String url;
	protected Map<String, Object> params = new HashMap<String, Object>();
	protected HttpClient httpClient;

	public HttpMethod() {}

	/**
	 * Empty keys and null values are ignored, and a repeated key replaces the earlier value;
	 * returns this for chaining.
	 */
	public HttpMethod with(String key, Object value) {
		if (Strings.isNotEmpty(key) && value != null) {
			params.put(key, value);
		}
		return this;
	}

	public Response go() {
		HttpUriRequest request = createRequest();
		try {
			HttpResponse httpResponse = getClient().execute(request);
			return new Response(httpResponse);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * One client is created per method object on first use and reused for later calls.
	 */
	public HttpClient getClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	protected Map<String, Object> getParamsMap() {
		return params;
	}
	
	public abstract HttpUriRequest createRequest();
}
