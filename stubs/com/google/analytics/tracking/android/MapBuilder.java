// Stand-in for Google Analytics v3's MapBuilder: builds the hit's parameter map (nothing is sent).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category)
				.set("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
				.set("&utv", name).set("&utl", label);
	}

	/**
	 * Private in this stub, unlike Google Analytics v3's MapBuilder, whose set is public.
	 */
	private MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
