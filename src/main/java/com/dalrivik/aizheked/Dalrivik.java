/*
 * Fetches two JSON documents over HTTP: update information and the latest event. Each is turned
 * into a model object by an inline JsonParser whose fromJson hands the parsed SimpleJson to the
 * model's own fromJSON.
 */
package com.dalrivik.aizheked;

import com.dalrivik.aizheked.model.EventInfo;
import com.dalrivik.aizheked.model.UpdateInfo;
import com.belbelor.http.Http;
import com.belbelor.http.json.SimpleJson;
import com.belbelor.http.parser.JsonParser;

public class Dalrivik {
	private final static String URL_CHECK_FOR_UPDATE = "http://client.updates.example/aizheked/check_version.json";

	/**
	 * Built from Api.url when the class initializes, like the constants in Api.
	 */
	private static final String URL_CHECK_FOR_EVENT = Api.url + "/admin/last_zk_event.json";

	public UpdateInfo getUpdateInfo() {
		return Http.get(URL_CHECK_FOR_UPDATE).go().toEntity(new JsonParser<UpdateInfo>() {
			@Override
			protected UpdateInfo fromJson(SimpleJson json) {
				return new UpdateInfo().fromJSON(json);
			}
		});
	}

	/**
	 * The request goes to a fixed URL; username is not part of it.
	 */
	public EventInfo getEventInfo(String username) {
		return Http.get(URL_CHECK_FOR_EVENT).go().toEntity(new JsonParser<EventInfo>() {
			@Override
			protected EventInfo fromJson(SimpleJson json) {
				return new EventInfo().fromJSON(json);
			}
		});
	}
}
