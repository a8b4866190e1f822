package com.brivelor.cloud.collector;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.cloud.cncollector.CnCollectorBuilder;
import com.brivelor.cloud.collector.alarm.Alarm;
import com.brivelor.cloud.collector.device.DataInterface;
import com.brivelor.cloud.collector.device.DeviceData;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;
import com.brivelor.cloud.util.MetadataUtil;
import com.brivelor.cloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class Agent {

	/**
	 * These values go into every device event as the SDK version.
	 */
	private static class VERSION {
		public static final String RELEASE = "3.0";

		public static final int RELEASE_INT = 3;

		// No constructor
		private VERSION() {
		}
	}

	private Context mContext;

	private Cloud mCloud;

	private Setting mSetting;

	private List<Collector> mCollectors;

	private Alarm mAlarm = null;

	private boolean mSendDeviceIDOnly;

	private Agent(Context context) {
		mCollectors = new ArrayList<Collector>();
		// The application context outlives any Activity, so the singleton holds no screen.
		mContext = context.getApplicationContext();
		mSendDeviceIDOnly = false;

		final String appID = MetadataUtil.getAppId(mContext);
		final String appKey = MetadataUtil.getAppKey(mContext);

		Log.d("Agent", "constructor, appID is " + appID + ", appKey is " + (appKey == null ? null : "***"));
		if (appID == null || appKey == null) {
			// Thrown on purpose; init() catches it and leaves the agent unset.
			throw new RuntimeException("appID and appKey are not set!");
		}

		Utils.mDebug = MetadataUtil.getDefaultBooleanValue("com.brivelor.collector.Debug", true, mContext);
		boolean sendByBatch = MetadataUtil.getDefaultBooleanValue(
				"com.brivelor.collector.SendByBatch", false, mContext);
		CollectorBuilder builder = createAgentBuilder();
		mSendDeviceIDOnly = MetadataUtil.getDefaultBooleanValue("com.brivelor.collector.SendDeviceIDOnly", false,
				mContext);

		String endPoint = MetadataUtil.getServerUrl(mContext);
		mCloud = new Cloud(appID, appKey, endPoint, sendByBatch);
		mSetting = new Setting(context);
		mAlarm = new Alarm(context);
		mAlarm.setWatchDogInterval(mSetting.getWatchDogIntervalActive());

		final Collector[] collectors = builder.createCollectors();
		if (collectors != null) {
			Collections.addAll(mCollectors, collectors);
		}
	}

	private CollectorBuilder createAgentBuilder() {
		return new CnCollectorBuilder();
	}

	private static Agent mAgent;

	public synchronized static Agent getInstance() {
		if (mAgent == null) {
			throw new IllegalStateException("Agent is not initialized");
		}
		return mAgent;
	}

	private synchronized static void init(Context context) {
		if (mAgent != null) {
			return;
		}

		try {
			mAgent = new Agent(context);
		} catch (Exception e) { // Avoid crashing the host app when initialization fails.
			mAgent = null;
			// Clears the flag so a later register() can try again, and so process() returns early
			// instead of using a null agent.
			mRegisterFlag.set(false);
		}
	}

	private static AtomicBoolean mRegisterFlag = new AtomicBoolean(false);
	private static Receiver mReceiver = null;

	public static void register(Context context) {
		// register once only
		if (mRegisterFlag.getAndSet(true) == false) {
			init(context);
			if (mReceiver == null) {
				final IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_USER_PRESENT);
				filter.addAction("action.alarm.wakeup");
				mReceiver = new Receiver();
				// The receiver is tied to this context; unRegister must get the same context.
				context.registerReceiver(mReceiver, filter);
			}
			// A null intent queues the initialise message.
			Agent.process(null);
		}
	}

	public static void unRegister(Context context) {
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			// Resetting the flag lets register() run again; the agent itself is kept.
			mRegisterFlag.set(false);
			mReceiver = null;
		}
	}

	static void process(Intent intent) {
		Log.d("Agent", "process, mRegisterFlag is " + mRegisterFlag);
		if (mRegisterFlag.get() == false) {
			return;
		}

		if (intent == null || intent.getAction() == null) {
			mAgent.addMessage("action.applog.initialise");
			return;
		}

		final String action = intent.getAction();
		if (isPackageAction(action)) {
			String data = intent.getDataString();
			if (!TextUtils.isEmpty(data)) {
				mAgent.addMessage(data);
			}
		} else if (action.contentEquals("action.alarm.wakeup")) {
			Bundle extras = intent.getExtras();
			// The message becomes "action.alarm.wakeup:<lastTime>", with 0 when the extra is
			// missing.
			long loggedTime = extras.getLong("lastTime", 0);
			String lastLogTime = String.valueOf(loggedTime);
			final String message = action + ":" + lastLogTime;
			mAgent.addMessage(message);
		} else {
			mAgent.addMessage(action);
		}
	}

	private static boolean isPackageAction(final String action) {
		if (TextUtils.isEmpty(action)) {
			return false;
		}

		return (action.contentEquals(Intent.ACTION_PACKAGE_ADDED)
				|| action.contentEquals(Intent.ACTION_PACKAGE_CHANGED)
				|| action.contentEquals(Intent.ACTION_PACKAGE_REMOVED) || action
				.contentEquals(Intent.ACTION_PACKAGE_REPLACED));
	}

	public static boolean isUserProfileAction(final String action) {
		if (TextUtils.isEmpty(action)) {
			return false;
		}

		return (action.contentEquals(Intent.ACTION_USER_PRESENT) || action.contentEquals(Intent.ACTION_SCREEN_OFF));
	}

	boolean mScreenOn = true;

	boolean addMessage(String message) {

		Utils.logDebug("addMessage: " + message);

		final Queue<String> queue = MessageExecutor.getQueue();
		final AtomicBoolean mRun = MessageExecutor.getRun();
		// A message already queued is not added twice and reports true.
		if (queue.contains(message)) {
			return true;
		}

		if (!queue.add(message)) {
			return false;
		}

		boolean newRun = false;
		// getAndSet under the queue lock means at most one executor thread is started per idle
		// period.
		synchronized (queue) {
			newRun = !mRun.getAndSet(true);
		}
		if (newRun) {
			Utils.logDebug("Start a new thread to executeMessage");
			Thread t = new MessageExecutor();
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		return true;
	}

	public int sendEvents(final JSONArray ary) {
		return mCloud.sendEvents(ary);
	}

	public Setting getSetting() {
		return mSetting;
	}

	public Context getContext() {
		return mContext;
	}

	List<Collector> getCollectors() {
		return mCollectors;
	}

	Alarm getAlarm() {
		return mAlarm;
	}

	////////////////////////////////////////// Event/////////////////////////////////////////////////
	public Event getDeviceEvent() {
		Event ev = new Event();
		ev.put("_deviceID", Utils.getEncodedDeviceId(mContext));
		// With SendDeviceIDOnly set, events carry only the device id and no device data or SDK
		// version.
		if (mSendDeviceIDOnly)
			return ev;

		Map<String, DataInterface.Value> entity = (new DeviceData(mContext)).getEntities();
		for (Map.Entry<String, DataInterface.Value> set : entity.entrySet()) {
			String name = set.getKey();
			DataInterface.Value value = set.getValue();
			switch (value.getType()) {
			case DataInterface.Value.Type.INTEGER:
				ev.put(name, value.getInt());
				break;
			case DataInterface.Value.Type.LONG:
				ev.put(name, value.getLong());
				break;
			case DataInterface.Value.Type.FLOAT:
				ev.put(name, value.getFloat());
				break;
			case DataInterface.Value.Type.STRING:
				ev.put(name, value.getString());
				break;
			case DataInterface.Value.Type.DOUBLE:
				ev.put(name, value.getDouble());
				break;
			// Values with any other type code are dropped.
			default:
				break;
			}
		}
		ev.put("CHANGE_SDK_VERSION", VERSION.RELEASE);
		ev.put("CHANGE_SDK_VERSION_CODE", VERSION.RELEASE_INT);
		return ev;
	}

}
