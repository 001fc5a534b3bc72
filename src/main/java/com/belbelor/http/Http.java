/*
 * Entry point that starts a GET request builder for a URL.
 */
package com.belbelor.http;

import com.belbelor.http.methods.Get;

public class Http {

	public static Get get(String url) {
		return new Get(url);
	}

}
