/*
 * Builds a GET request by URL-encoding the collected parameters as UTF-8 and appending them after
 * a question mark.
 */
package com.belbelor.http.methods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Get extends HttpMethod {

	public Get(String url) {
		this.url = url;
	}
	
	@Override
	public HttpUriRequest createRequest() {
		Set<Map.Entry<String, Object>> paramsSet = getParamsMap().entrySet();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				paramsSet.size());
		for (Map.Entry<String, Object> entry : paramsSet) {
			// with() drops null values before they reach this map.
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
		}
		// For params a=1 and b="x y" this gives a=1&b=x+y; HashMap order means the order of the
		// pairs is not fixed.
		String params = URLEncodedUtils.format(nameValuePairs, "UTF-8");
		// The question mark is added even with no parameters, giving the URL followed by a bare ?.
		return new HttpGet(url + "?" + params);
	}
}
