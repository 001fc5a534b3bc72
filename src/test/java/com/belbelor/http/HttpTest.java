/*
 * Exercises the HTTP client and the json reader against answers served after StandIn.start(). The
 * cases are a geocoding query, a 404, a local server that answers 502, a refused port, and lenient
 * value reads.
 */
package com.belbelor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelor.http.exception.ServerDownException;
import com.belbelor.http.exception.UncheckedIOException;
import com.belbelor.http.json.SimpleJson;
import com.belbelor.http.parser.JsonException;
import com.belbelor.http.parser.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private static final String GEOCODE = "http://maps.google.com/maps/api/geocode/json";

	@Before
	public void standIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void getSendsParamsAndReadsTheAnswer() {
		// An empty name and a null value are added beside the real parameter, and the request must
		// still succeed.
		Response response = Http.get(GEOCODE).with("latlng", "31.2025,121.5870").with("", "dropped").with("sensor", null).go();
		assertTrue(response.isSuccess());
		String address = response.toEntity(new JsonParser<String>() {
			@Override
			protected String fromJson(SimpleJson json) {
				return json.getJsonArray("results").getJSONObject(0).getString("formatted_address");
			}
		});
		assertEquals("上海市浦东新区张江路88号", address);
	}

	@Test
	public void statusesOtherThan200GiveNoBody() throws Exception {
		Response notFound = Http.get("http://api.example/nothing.json").go();
		assertFalse(notFound.isSuccess());
		// A non-200 answer reads as a null json, and JsonParser.parse returns null for it without
		// reaching fromJson.
		assertTrue(notFound.toJson().isNull());
		assertNull(Http.get("http://api.example/nothing.json").go().toEntity(new JsonParser<Object>() {
			@Override
			protected Object fromJson(SimpleJson json) {
				return json;
			}
		}));

		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", ex -> {
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(502, -1);
			ex.close();
		});
		gateway.start();
		try {
			// The 502 must surface as ServerDownException somewhere in go().body().
			Http.get("http://localhost:" + gateway.getAddress().getPort() + "/").go().body();
			throw new AssertionError("502 must throw");
		} catch (ServerDownException expected) {
		} finally {
			gateway.stop(0);
		}
		try {
			// Nothing is expected to listen on port 1, so the connection failure must arrive as
			// UncheckedIOException.
			Http.get("http://localhost:1/").go();
			throw new AssertionError("a refused connection must throw");
		} catch (UncheckedIOException expected) {
		}
	}

	@Test
	public void simpleJsonReadsLeniently() {
		// Covers lenient reads. The string 7 reads as a long, and missing keys give 0, an empty
		// string or an empty array. A non-boolean reads as false, a non-object gives null, and an
		// unparseable date gives null.
		SimpleJson json = new SimpleJson("{\"n\":\"7\",\"f\":1.5,\"b\":true,\"o\":{\"s\":\"x\"},\"d\":\"2012-05-01 10:00:00 +0800\",\"bad\":\"May 1\"}");
		assertEquals(Long.valueOf(7), json.getLong("n"));
		assertEquals(Integer.valueOf(0), json.getInt("missing"));
		assertEquals("", json.getString("missing"));
		assertEquals(Float.valueOf(1.5f), json.getFloat("f"));
		assertTrue(json.getBoolean("b"));
		assertFalse(json.getBoolean("o"));
		assertEquals("x", json.getJsonObject("o").getString("s"));
		assertNull(json.getJsonObject("n"));
		assertEquals(0, json.getJsonArray("missing").length());
		// Indexing past the end of an empty array yields an empty object rather than throwing.
		assertEquals("", json.getJsonArray("missing").getJSONObject(3).getString("s"));
		// 10:00 at +0800, read in GMT+8, gives hour 10, so the offset written in the text is
		// applied.
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		date.setTime(json.getDate("d"));
		assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
		assertNull(json.getDate("bad"));
		assertTrue(new SimpleJson("NULL").isNull());
		try {
			new SimpleJson("[1]");
			throw new AssertionError("an array is not an object");
		} catch (JsonException expected) {
		}
	}
}
