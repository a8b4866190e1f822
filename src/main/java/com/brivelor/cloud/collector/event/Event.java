/*
 * Wraps a JSONObject as an event body, built empty, copied from another object, or parsed from
 * JSON text. The put overloads and appendEvent write into it and swallow any JSONException. toJSON
 * hands out the body itself, so callers can change it.
 */
package com.brivelor.cloud.collector.event;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	private JSONObject body;

	public Event() {
		body = new JSONObject();
	}

	public Event(JSONObject obj) {
		try {
			// Round-tripping through a string copies the object, so later changes to obj do not
			// reach this event.
			body = new JSONObject(obj.toString());
		} catch (JSONException e) {
			body = new JSONObject();
		}
	}

	public Event(String json) {
		try {
			body = new JSONObject(json);
		} catch (JSONException e) {
			// Text that does not parse gives an empty event instead of an error.
			body = new JSONObject();
		}
	}

	public void put(String key, int value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, long value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, float value) {
		try {
			// A rejected value is dropped silently. JSONObject throws for NaN and infinite
			// numbers, so such a put leaves the body unchanged.
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, double value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}

	public void put(String key, String value) {
		try {
			body.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Copies each top-level key of e and overwrites any key this body already has. Nested objects
	 * and arrays are shared, not copied.
	 */
	public void appendEvent(Event e) {
		JSONObject j = e.toJSON();
		for (Iterator<String> iterator = j.keys(); iterator.hasNext();) {
			String key = iterator.next();
			try {
				body.put(key, j.get(key));
			} catch (JSONException e1) {
			}
		}
	}

	public JSONObject toJSON() {
		return body;
	}
}
