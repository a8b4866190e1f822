/*
 * Gathers device and app facts once, when the object is built, into a map of string-typed Values
 * keyed by the nested Field names. Country and language come from the resource configuration.
 * Model, manufacturer and SDK level come from Build, and the zone ID from the default time zone.
 * The distribution and app IDs come from MetadataUtil. getEntities returns the map itself, not a
 * copy.
 */
package com.brivelor.cloud.collector.device;

import android.content.Context;
import android.os.Build;

import com.brivelor.cloud.util.MetadataUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceData implements DataInterface {
	private Map<String, Value> entities = new HashMap<String, Value>();
	
	public DeviceData(Context context) {
		initWithContext(context);
	}
	
	@SuppressWarnings("deprecation")
	private void initWithContext(Context context) {
		// A null context leaves the map empty instead of throwing.
		if (context == null) return;
		
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null) {
			entities.put(Field.COUNTRY, new Value(locale.getCountry()));
			entities.put(Field.LANGUAGE, new Value(locale.getLanguage()));
		}
		
		entities.put(Field.MODEL, new Value(Build.MODEL));
		// Stored as text, so SDK level 23 becomes "23" and every entry has type STRING.
		entities.put(Field.SDK, new Value(Integer.toString(Build.VERSION.SDK_INT)));
		
		entities.put(Field.TIMEZONE, new Value(TimeZone.getDefault().getID()));
		entities.put(Field.APP_CHANNEL, new Value(MetadataUtil.getDistributionId(context)));
		entities.put(Field.MANUFACTURER, new Value(Build.MANUFACTURER));
		// getAppId can return null, which is stored as a STRING Value holding null.
		entities.put(Field.APP_ID, new Value(MetadataUtil.getAppId(context)));
	}
	
	@Override
	public Map<String, Value> getEntities() {
		return entities;
	}

	/**
	 * Inside this class, Field.COUNTRY and the other names resolve to this interface, not
	 * DataInterface.Field.
	 */
	private interface Field {
		String COUNTRY = "country";
		String LANGUAGE = "language";
		String MODEL = "model";
		String SDK = "SDK";
		String TIMEZONE = "timezone";
		String APP_CHANNEL = "channelID";
		String MANUFACTURER = "manufacturer";
		String APP_ID = "appid";
	}
	
	
}
