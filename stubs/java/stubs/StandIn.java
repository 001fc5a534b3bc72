// Stand-in server (not the real one): plays the API, message, update, Sina sign-in and geocoding servers that the app calls.
package stubs;

import com.dalvomex.util.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers that the app calls and that can't be had here: the API (api.example),
 * the message server (api.sample-deals.example), the update server (client.updates.example), the
 * web sign-in with Sina (played plainly: no Sina account is asked for) and Google's reverse
 * geocoder (played plainly: the address of the nearest known place). Places, releases, events and
 * messages for everyone come from stubs/seed.json; users, tokens, drafts and messages live in
 * memory. Serves on 127.0.0.1:80; stubs/hosts sends the app's host names there.
 */
public class StandIn {
	private static final double NEARBY_KM = 5;
	private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	public static final List<JSONObject> places = new ArrayList<JSONObject>();
	public static final List<JSONObject> releases = new ArrayList<JSONObject>();
	public static final List<JSONObject> events = new ArrayList<JSONObject>();
	public static final List<JSONObject> globalMessages = new ArrayList<JSONObject>();
	public static final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	public static final Map<String, User> users = new HashMap<String, User>();
	public static final List<Draft> drafts = new ArrayList<Draft>();
	private static boolean started;
	private static int nextId = 1000;

	public static class User {
		public String username, password, token, lastName, gender, bindingSite;
	}

	public static class Draft {
		public int id;
		public String username;
		public Map<String, String> fields = new HashMap<String, String>();
		public byte[] image;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in serving on 127.0.0.1:80");
	}

	/** Starts the stand-in once; a later call, or one whose port is already served, does nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
		addAll(places, seed.getJSONArray("places"));
		addAll(releases, seed.getJSONArray("releases"));
		addAll(events, seed.getJSONArray("events"));
		addAll(globalMessages, seed.getJSONArray("global_messages"));
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", StandIn::handle);
		server.start();
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	public static synchronized User addUser(String username, String password) {
		User user = new User();
		user.username = username;
		user.password = password;
		users.put(username, user);
		return user;
	}

	public static synchronized void addRelease(String version, String message) throws JSONException {
		releases.add(new JSONObject().put("version", version).put("message", message));
	}

	public static synchronized JSONObject addGlobalMessage(String text) throws JSONException {
		JSONObject message = new JSONObject().put("id", nextId++).put("text", text);
		globalMessages.add(message);
		return message;
	}

	public static synchronized JSONObject addMessage(String username, String text) throws JSONException {
		JSONObject message = new JSONObject().put("id", nextId++).put("text", text);
		messages.computeIfAbsent(username, k -> new ArrayList<JSONObject>()).add(message);
		return message;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (StandIn.class) {
				route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			}
		} catch (Exception e) {
			send(ex, 500, "{\"error\":\"" + e + "\"}");
		}
	}

	private static void route(HttpExchange ex, String path, Map<String, String> query) throws Exception {
		if (path.equals("/1/signup.json")) {
			signup(ex, multipart(ex));
		} else if (path.equals("/1/signin.json")) {
			User user = auth(ex, false);
			if (user != null) {
				JSONArray bindings = new JSONArray();
				if (user.bindingSite != null) {
					bindings.put(new JSONObject().put("binding_site", user.bindingSite));
				}
				send(ex, 200, new JSONObject().put("username", user.username).put("last_name", user.lastName)
						.put("gender", user.gender).put("binding_users", bindings).toString());
			}
		} else if (path.equals("/1/signin_with_tsina.json")) {
			sinaSignin(ex, query.getOrDefault("uid", "10001"));
		} else if (path.equals("/1/coupon_drafts.json")) {
			User user = auth(ex, false);
			if (user != null) {
				upload(ex, user, multipart(ex));
			}
		} else if (path.equals("/1/users/ranking.json")) {
			User user = auth(ex, true);
			if (user != null) {
				send(ex, 200, new JSONObject().put("user_ranking", ranking(user.username)).toString());
			}
		} else if (path.equals("/1/businesses/search.json")) {
			send(ex, 200, search(query).toString());
		} else if (path.equals("/admin/last_zk_event.json")) {
			send(ex, 200, last(events).toString());
		} else if (path.equals("/1/device_messages/last_global_message.json")) {
			send(ex, 200, last(globalMessages).toString());
		} else if (path.equals("/1/device_messages/last_message.json")) {
			User user = auth(ex, false);
			if (user != null) {
				send(ex, 200, last(messages.get(user.username)).toString());
			}
		} else if (path.equals("/aizheked/check_version.json")) {
			send(ex, releases.isEmpty() ? 404 : 200, last(releases).toString());
		} else if (path.equals("/maps/api/geocode/json")) {
			// Only latlng is read; other parameters such as key or language are ignored here,
			// while Google's geocoder uses them.
			String[] latlng = query.get("latlng").split(",");
			JSONArray results = new JSONArray();
			List<JSONObject> near = nearby(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
			if (!near.isEmpty()) {
				results.put(new JSONObject().put("formatted_address", near.get(0).getString("address")));
			}
			// The answer holds only results, each with nothing but formatted_address, and has no
			// status field, whereas Google's geocoder also sends status (such as OK or
			// ZERO_RESULTS) and gives each result address_components, geometry, place_id and
			// types.
			send(ex, 200, new JSONObject().put("results", results).toString());
		} else {
			send(ex, 404, "{\"error\":\"not found\"}");
		}
	}

	private static void signup(HttpExchange ex, Map<String, byte[]> form) throws Exception {
		String username = text(form, "username");
		String password = text(form, "password");
		String lastName = text(form, "last_name");
		if (username.isEmpty() || password.isEmpty() || lastName.isEmpty()) {
			send(ex, 422, new JSONObject().put("message", "用户名、密码和姓氏都要填写").toString());
		} else if (users.containsKey(username)) {
			send(ex, 422, new JSONObject().put("message", "用户名已经被使用").toString());
		} else {
			User user = addUser(username, password);
			user.lastName = lastName;
			user.gender = text(form, "gender");
			send(ex, 200, new JSONObject().put("username", username).toString());
		}
	}

	private static void sinaSignin(HttpExchange ex, String uid) throws IOException {
		String username = "tsina_" + uid;
		User user = users.get(username);
		if (user == null) {
			user = addUser(username, null);
			user.bindingSite = "tsina";
		}
		user.token = UUID.randomUUID().toString();
		ex.getResponseHeaders().set("Location", "dalrivik://signin?username=" + URLEncoder.encode(username, "UTF-8")
				+ "&token=" + user.token);
		send(ex, 302, "");
	}

	private static void upload(HttpExchange ex, User user, Map<String, byte[]> form) throws Exception {
		String businessId = text(form, "business_id");
		String error = null;
		if (!businessId.isEmpty() && place(businessId) == null) {
			error = "没有这个商家";
		} else if (businessId.isEmpty() && text(form, "custom_business").isEmpty()) {
			error = "请选择地点";
		} else if (form.get("image") == null || form.get("image").length == 0) {
			error = "请选择图片";
		}
		if (error != null) {
			send(ex, 200, new JSONObject().put("error", error).toString());
			return;
		}
		Draft draft = new Draft();
		draft.id = nextId++;
		draft.username = user.username;
		draft.image = form.get("image");
		for (String key : new String[] { "text", "lat", "lng", "agent", "to_wb", "business_id", "custom_business" }) {
			if (form.containsKey(key)) {
				draft.fields.put(key, text(form, key));
			}
		}
		drafts.add(draft);
		send(ex, 200, new JSONObject().put("id", draft.id).toString());
	}

	/** The user's place by drafts uploaded, 1 for the most. */
	private static int ranking(String username) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Draft draft : drafts) {
			counts.merge(draft.username, 1, Integer::sum);
		}
		int own = counts.getOrDefault(username, 0);
		int rank = 1;
		for (int count : counts.values()) {
			if (count > own) {
				rank++;
			}
		}
		return rank;
	}

	private static JSONArray search(Map<String, String> query) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		String name = query.get("name");
		String lat = query.getOrDefault("lat", "");
		String lng = query.getOrDefault("lng", "");
		if (name != null) {
			for (JSONObject place : places) {
				if (place.getString("name").toLowerCase().contains(name.toLowerCase())) {
					found.add(place);
				}
			}
		} else if (lat.isEmpty() && lng.isEmpty()) {
			found.addAll(places);
		} else {
			found = nearby(Double.parseDouble(lat), Double.parseDouble(lng));
		}
		JSONArray answer = new JSONArray();
		for (JSONObject place : found) {
			answer.put(new JSONObject().put("id", place.get("id")).put("name", place.get("name")).put("address", place.get("address")));
		}
		return answer;
	}

	/** Known places within NEARBY_KM of the point, nearest first. */
	private static List<JSONObject> nearby(double lat, double lng) throws JSONException {
		final LatLng point = new LatLng(lat, lng);
		List<JSONObject> near = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
		for (JSONObject place : places) {
			double km = LatLng.getDistance(point, new LatLng(place.getDouble("lat"), place.getDouble("lng")));
			if (km <= NEARBY_KM) {
				near.add(place);
				distance.put(place, km);
			}
		}
		near.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
		return near;
	}

	private static JSONObject place(String id) throws JSONException {
		for (JSONObject place : places) {
			if (place.get("id").toString().equals(id)) {
				return place;
			}
		}
		return null;
	}

	private static JSONObject last(List<JSONObject> list) {
		return list == null || list.isEmpty() ? new JSONObject() : list.get(list.size() - 1);
	}

	/**
	 * Basic auth "username:secret": the secret is the password, or the token when the header
	 * AZK-AUTH-WAY is TOKEN_AUTH (or tokenWithoutHeader). Answers 401 and gives null otherwise.
	 */
	private static User auth(HttpExchange ex, boolean tokenWithoutHeader) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		boolean byToken = tokenWithoutHeader || "TOKEN_AUTH".equals(ex.getRequestHeaders().getFirst("AZK-AUTH-WAY"));
		if (header != null && header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			User user = users.get(pair[0]);
			if (user != null && pair.length == 2
					&& (pair[1].equals(user.password) || byToken && pair[1].equals(user.token))) {
				return user;
			}
		}
		send(ex, 401, "{\"error\":\"Unauthorized\"}");
		return null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}

	/** The parts of a multipart/form-data body by name, as bytes. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		Matcher boundary = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) {
			return form;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
			if (name.find()) {
				String value = part.substring(split + 4, part.length() - 2);
				form.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return form;
	}

	private static String text(Map<String, byte[]> form, String name) {
		byte[] value = form.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
