/*
 * Base class for event collectors that send on a schedule. A subclass stores an absolute next-send
 * time with setNextSendTime. Each onPostExecuteMessage call compares that time with the given
 * timestamp and calls the subclass's send once it has been reached. The other hooks do nothing
 * here and exist to be overridden. The config keys name categories, and isCategoryEnabled checks
 * them against the Setting held by the Agent singleton.
 */
package com.brivelor.cloud.collector.event;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Setting;

import org.json.JSONObject;

public abstract class Collector {
	public static final String APP_CONFIG_KEY = "app_data";
	public static final String DEVICE_CONFIG_KEY = "device_info";
	public static final String USAGE_CONFIG_KEY = "usage_info";
	public static final String PHONE_CONTENT_CONFIG_KEY = "contents_count_phone";
	public static final String MEDIA_CONTENT_CONFIG_KEY = "contents_count_media";
	public static final String LOCATION_CONFIG_KEY = "location_info";
	public static final String CUSTOM_EVENTS_CONFIG_KEY = "custom_events";
	
	protected static final String EVENT_APP_INSTALLED = "app_installed";
	protected static final String EVENT_APP_UNINSTALLED = "app_uninstalled";
	protected static final String EVENT_APP_ACTIVE = "app_active";
	protected static final String EVENT_DEV_PROFILE = "dev_profile";
	protected static final String EVENT_USER_PROFILE = "user_profile";
	
	protected static final String FIELD_APP = "app";
	protected static final String FIELD_DEVICE = "dev";
	protected static final String FIELD_USER_PROFILE = "usage_info";
	
	protected static final String VALUE_EMPTY = "empty";
	
	private static final String CONFIG_INTERVAL = "interval";
	private long mNextSendTime;
	
	abstract protected boolean send(long timestamp);
	
	/**
	 * A next-send time of 0 or less means nothing is scheduled, so a collector that never set it
	 * never sends. With next = 1000, timestamp 999 gives false and 1000 gives true.
	 */
	protected boolean needToSend(long timestamp) {
		return mNextSendTime > 0 && mNextSendTime <= timestamp;
	}
	
	public void initialize() {
		
	}
	
	public void onExecuteMessage(String msg) {
		
	}
	
	public void onPostExecuteMessage(Agent agent, long timestamp) {
		// The result of send is ignored and the next-send time is not changed here. Unless send
		// reschedules, every later call past that time sends again.
		if (needToSend(timestamp)) {
			send(timestamp);
		}
	}
	
	public void onAlarmWakeUp(long triggerTime, long time) {
		
	}
	
	protected void setNextSendTime(long time) {
		mNextSendTime = time;
	}
	
	protected long getInterval(JSONObject s) {
		// Falls back to 86400000 ms, one day, when the config is null or has no "interval" entry.
		return s != null ? s.optLong(CONFIG_INTERVAL, 86400000L) : 86400000L;
	}
	
	protected boolean isCategoryEnabled(String category) {
		// Stays disabled while the agent has no Setting.
		boolean re = false;
		Setting s = Agent.getInstance().getSetting();
		if (s != null) {
			re = s.isEnabled(category);
		}
		return re;
	}
}
