package com.brivelor.cloud.cncollector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Storage;
import com.brivelor.cloud.util.ServerWrapper;
import com.brivelor.cloud.util.SettingsUtil;
import com.brivelor.cloud.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks activity flows and custom events, appends them as JSON lines to the custom event log, and
 * uploads that log in batches through the collector agent.
 */
@SuppressLint("InlinedApi")
public class CnAgent {
    private static final int STATE_RESUME = 0;
    private static final int STATE_PAUSE = 1;
    private static long sessionContinueInterval;

    private static final String KEY_ACTIVITIES = "activities";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_TIME = "time";
    private static final String KEY_ACCUMULATE = "acc";
    private static final String KEY_EVENT_NAME = "event_name";
    private static final String KEY_DESC = "description";
    private static final String KEY_LAUNCH = "launch";
    private static final String KEY_TERMINATE = "terminate";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_TIMESTAMP_FOR_UNVERIFIED_EVENTS = "_timestamp";
    private static final String ACTIVITY_FLOWS = "_unverified_activity_flows";
    private static final String CUSTOM_EVENTS = "_unverified_custom_events";
    private static final String KEY_CUSTOM_EVENTS = "customEvents";

    private static final String PREF_LAST_SEND_TIME = "last_send_custom_events_time";
    private static final String PREF_START_TIME = "start_time";
    private static final String PREF_END_TIME = "end_time";
    private static final String PREF_ACTIVITIES = "activities";
    private static final String PREF_DURATION = "duration";
    private static final String PREF_SESSION_ID = "session_id";

    private static String currentSessionId;
    private static long activityStartTime;
    private static long activityEndTime;
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    /**
     * Get session id.
     *
     * @return current session id
     */
    private static String getCurrentSessionId() {
        // Set lazily. An empty value is treated like null and replaced.
        if (TextUtils.isEmpty(currentSessionId)) {
            currentSessionId = getSessionId();
        }
        return currentSessionId;
    }

    /**
     * Register app.
     *
     * @param context Context object
     */
    public static void register(Context context) {
        // The background task keeps the application context instead of the passed one.
        final Context appContext = context.getApplicationContext();
        // Read on the calling thread, so isNewSession sees the interval before the background
        // registration finishes.
        sessionContinueInterval = SettingsUtil.getSessionContinueInterval(context);
        initLogDir(context);
        // Runs on the single-thread scheduler, so server init always completes before
        // Agent.register.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (SettingsUtil.isConfigTimeout(appContext)) {
                    ServerWrapper.init(appContext);
                }
                // Register the core collector agent.
                Agent.register(appContext);
            }
        });
    }

    /**
     * @param context Context object
     */
    public static void unRegister(Context context) {
        Agent.unRegister(context);
    }

    /**
     * Call this method in {@link android.app.Activity#onPause()} in order to
     * collect activity flows.
     *
     * @param context Context object
     */
    public static void onPause(final Context context) {
        if (!isCustomEventsEnabled()) {
            return;
        }
        // A pause never starts a new session, so this always ends in updateSession.
        activityEndTime = System.currentTimeMillis();
        updatePreference(context, STATE_PAUSE);
    }

    /**
     * Call this method in {@link android.app.Activity#onResume()} method in
     * order to collect activity flows.
     *
     * @param context Context object
     */
    public static void onResume(final Context context) {
        if (!isCustomEventsEnabled()) {
            return;
        }
        activityStartTime = System.currentTimeMillis();
        // -1 marks the activity as still running. saveSession stores this as the end time of a new
        // session.
        activityEndTime = -1;
        updatePreference(context, STATE_RESUME);
    }

    /**
     * Inserts the value of custom events to the Storage.
     *
     * @param context   Context object
     * @param eventName Name of custom events
     */
    public static void onCustomizedEvent(Context context, String eventName) {
        // The event name doubles as its description.
        onCustomizedEvent(context, eventName, eventName);
    }

    /**
     * Inserts the value of custom events to the Storage.
     *
     * @param context   Context object
     * @param eventName Name of custom events
     * @param desc      Description of custom events
     */
    public static void onCustomizedEvent(Context context, String eventName, String desc) {
        try {
            if (!isCustomEventsEnabled()) {
                return;
            }
            JSONObject customEvent = new JSONObject();
            // Each call writes one line holding a single "events" object; later, sendCustomEvents
            // tags it as a custom event.
            customEvent.accumulate(KEY_EVENTS, getEventObject(eventName, desc));
            Utils.logDebug(customEvent.toString());
            Storage.writeLine(Storage.getCustomEventLog(context), customEvent.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK handles app as the same session if terminate and launch
     * happened within sessionContinueMillis. This sets that interval
     * and stores it in the settings.
     *
     * @param context           Context object
     * @param sessionTimePeriod Amount of time which can be merged
     *                          into the same session
     */
    public static void setSessionContinueMillis(Context context, long sessionTimePeriod) {
        // The static copy takes effect at once, and the stored copy is read again by register.
        sessionContinueInterval = sessionTimePeriod;
        SettingsUtil.setSessionContinueInterval(context, sessionTimePeriod);
    }

    /**
     * Update preference and check if custom events or activity
     * flows should be sent.
     *
     * @see #saveSession(Context)
     * @see #updateSession(Context, int)
     * @see #movePreferencesToFile(Context)
     * @see #sendCustomEvents()
     *
     * @param context
     * @param state    activity is paused or resumed.
     */
    private static void updatePreference(Context context, int state) {
        // Record the previous session before saveSession overwrites its preferences.
        // currentSessionId is reset only after the record is written, so a record missing the
        // stored id still gets the old one. The upload starts after the record is already in the
        // log.
        if (isNewSession(context, state)) {
            // New session.
            if (!isFirstLaunch(context)) {
                // This is not the intial launch. Send the
                // events with previous session id.
                movePreferencesToFile(context);
                // New session id for everything recorded after the flush.
                currentSessionId = getSessionId();
                sendCustomEvents();
            }
            saveSession(context);
        } else {
            // Continue previous session.
            try {
                updateSession(context, state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send the stored custom events and activity flows on a background thread.
     */
    private static void sendCustomEvents() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Agent agent = null;
                try {
                    // getInstance may throw before the agent is registered. In that case nothing
                    // is sent and the log stays on disk.
                    agent = Agent.getInstance();
                } catch (Exception e) {
                    // Agent is not initialized.
                }
                if (agent == null) {
                    return;
                }
                if (!shouldSend()) {
                    return;
                }
                // The log holds one JSON object per line. Each line is wrapped in a copy of the
                // device event before the batch is sent.
                List<String> customEvents = Storage.readLines(Storage.getCustomEventLog(agent.getContext()));
                if (customEvents == null || customEvents.size() == 0) {
                    return;
                }
                int length = customEvents.size();
                // lineAfter[k] is the number of log lines up to and including the k-th event sent.
                int[] lineAfter = new int[length];
                int line = 0;
                JSONArray jsonArray = new JSONArray();
                try {
                    for (String event : customEvents) {
                        line++;
                        JSONObject json = agent.getDeviceEvent().toJSON();
                        JSONObject customEvent;
                        try {
                            customEvent = new JSONObject(event);
                        } catch (JSONException e) {
                            // A line cut short (e.g. by a crash while writing) can never be sent;
                            // it is dropped with the lines sent around it.
                            continue;
                        }
                        lineAfter[jsonArray.length()] = line;
                        json.put(KEY_CUSTOM_EVENTS, customEvent);
                        // Lines with "events" come from onCustomizedEvent, and lines with "launch"
                        // come from movePreferencesToFile. Any other line is sent with no _type.
                        if (customEvent.has(KEY_EVENTS)) {
                            json.put("_type", "_unverified_custom_events");
                        } else if (customEvent.has(KEY_LAUNCH)) {
                            json.put("_type", "_unverified_activity_flows");
                        }
                        long timestapmp = System.currentTimeMillis();
                        json.put("_triggeredAt", timestapmp);
                        json.put(KEY_TIMESTAMP_FOR_UNVERIFIED_EVENTS, timestapmp);
                        jsonArray.put(json);
                    }
                    int count = agent.sendEvents(jsonArray);
                    // All events accepted deletes the log, or only the lines read when a line was
                    // logged meanwhile (Storage's lock keeps writes out between the two). A partial
                    // count removes the lines up to the last one accepted, so the rest stay for a
                    // later upload. A count of 0 (nothing sent, or no line could be read) leaves
                    // both the file and the last send time unchanged.
                    if (count > 0 && count == jsonArray.length()) {
                        synchronized (Storage.class) {
                            if (Storage.readLines(Storage.getCustomEventLog(agent.getContext())).size() == length) {
                                Storage.getCustomEventLog(agent.getContext()).delete();
                            } else {
                                Storage.removeLineFromFile(Storage.getCustomEventLog(agent.getContext()), length);
                            }
                        }
                        setPrefLastSendTime();
                    } else if (count > 0) {
                        Storage.removeLineFromFile(Storage.getCustomEventLog(agent.getContext()), lineAfter[count - 1]);
                        setPrefLastSendTime();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static boolean shouldSend() {
        if (!isCustomEventsEnabled()) {
            return false;
        }
        long uploadInterval = Agent.getInstance().getSetting().getUploadInterval("custom_events");
        SharedPreferences pref = Agent.getInstance().getContext().getSharedPreferences("com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS);
        // If nothing was ever sent, the default is 0, so the first upload is due at once.
        long lastSendTime = pref.getLong(PREF_LAST_SEND_TIME, 0);
        // Due once uploadInterval ms have passed since the last recorded send.
        if (System.currentTimeMillis() - lastSendTime >= uploadInterval) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isCustomEventsEnabled() {
        try {
            // Collection stays on if the agent or its settings cannot be reached.
            return Agent.getInstance().getSetting().isEnabled("custom_events");
        } catch (Exception e) {
            // Enabled by default when the agent is not available.
        }
        return true;
    }

    /**
     * Set the Value of PREF_LAST_SEND_TIME.
     */
    private static void setPrefLastSendTime() {
        SharedPreferences.Editor editor = Agent.getInstance().getContext().getSharedPreferences("com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(PREF_LAST_SEND_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * @return session id
     */
    private static String getSessionId() {
        // Millisecond time as text. Two calls in the same millisecond return the same id.
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Check if this is a new session.
     *
     * @return TRUE if this is a new session, FALSE otherwise
     */
    private static boolean isNewSession(Context context, int state) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS);
        long endTime = prefs.getLong(PREF_END_TIME, -1);
        // Only a resume can start a new session. With no stored end time the default is -1, so a
        // first resume always counts as new. Example: interval 30000, last pause at 100000, resume
        // at 125000 gives 25000, so the session continues.
        return (state == STATE_RESUME && activityStartTime
                - endTime > sessionContinueInterval);
    }

    /**
     * Saves the information of app launch to preference.
     *
     * @param context Context
     */
    private static void saveSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS).edit();
        // Starts the session with no activities and zero duration, so isFirstLaunch stays true
        // until the first pause.
        editor.putString(PREF_SESSION_ID, getCurrentSessionId());
        editor.putLong(PREF_DURATION, 0);
        editor.putString(PREF_ACTIVITIES, "");
        editor.putLong(PREF_START_TIME, activityStartTime);
        editor.putLong(PREF_END_TIME, activityEndTime);
        editor.commit();
    }

    /**
     * Update the session info and preference.
     *
     * @param context Context
     * @param state   activity is paused or resumed
     *
     * @throws JSONException
     */
    private static void updateSession(Context context, int state) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        if (state == STATE_PAUSE) {
            // duration covers only this activity's visible time. PREF_DURATION below covers the
            // time from session start to this pause.
            long duration = activityEndTime - activityStartTime;
            editor.putLong(PREF_DURATION,
                    activityEndTime - prefs.getLong(PREF_START_TIME, 0));
            String activities = prefs.getString(PREF_ACTIVITIES, null);
            JSONArray array;
            if (TextUtils.isEmpty(activities)) {
                array = new JSONArray();
            } else {
                array = new JSONArray(activities);
            }
            // Stores flat name/seconds pairs, such as ["a.B",4,"a.C",12]. The seconds use integer
            // division, so 4500 ms becomes 4.
            array.put(context.getClass().getCanonicalName()).put(
                    duration / 1000);
            editor.putString(PREF_ACTIVITIES, array.toString());
            editor.putLong(PREF_END_TIME, activityEndTime);
        }
        editor.commit();
    }

    /**
     * Write the launch and terminate info of the previous session
     * from the sharedPreferences to the custom event log.
     *
     * @param context Context object
     */
    private static void movePreferencesToFile(Context context) {
        try {
            JSONObject customEvent = new JSONObject();
            SharedPreferences prefs = context.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_MULTI_PROCESS);

            // Only called when stored activities are non-empty (see isFirstLaunch). That keeps
            // getTerminateObject from parsing an empty string.
            customEvent.accumulate(KEY_LAUNCH, getLaunchObject(prefs));
            customEvent.accumulate(KEY_TERMINATE, getTerminateObject(prefs));

            // Add the terminate and launch event.
            Storage.writeLine(Storage.getCustomEventLog(context), customEvent.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First launch check.
     *
     * @param context Context object
     * @return TRUE if this is the first launch, FALSE otherwise
     */
    private static boolean isFirstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brivelor.collector.setting", Context.MODE_PRIVATE);
        String activities = prefs.getString(PREF_ACTIVITIES, null);
        // Empty or missing activities means no pause has been recorded yet.
        return (TextUtils.isEmpty(activities));
    }

    /**
     * Create the launch JSONObject which records
     * app launch.
     *
     * @param prefs SharedPreference for caching the info
     * @return      The generated launch JSONObject
     */
    private static JSONObject getLaunchObject(SharedPreferences prefs) {
        JSONObject launchObj = new JSONObject();
        try {
            launchObj.put(KEY_TIME, prefs.getLong(PREF_START_TIME, 0));
            // The stored id wins. The current id is only the fallback.
            launchObj.put(KEY_SESSION_ID, prefs.getString(PREF_SESSION_ID, getCurrentSessionId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return launchObj;
    }

    /**
     * Create the terminate JSONObject which records
     * app terminate.
     *
     * @param prefs SharedPreference for caching the info
     * @return      The generated terminate JSONObject
     */
    private static JSONObject getTerminateObject(SharedPreferences prefs) {
        JSONObject terminateObj = new JSONObject();
        try {
            terminateObj.put(KEY_TIME, prefs.getLong(PREF_END_TIME, 0));
            terminateObj.put(KEY_SESSION_ID, prefs.getString(PREF_SESSION_ID, getCurrentSessionId()));
            terminateObj.put(KEY_DURATION, prefs.getLong(PREF_DURATION, 0));
            // An empty activities string makes this constructor throw. The exception is caught,
            // and the object is returned without the activities key.
            terminateObj.put(KEY_ACTIVITIES, new JSONArray(prefs.getString(PREF_ACTIVITIES, "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return terminateObj;
    }

    /**
     * Create the JSONObject of a custom event.
     *
     * @param eventName   Name of custom events
     * @param desc        Description of custom events
     * @return JSONObject JSONObject of custom events
     */
    private static JSONObject getEventObject(String eventName, String desc) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put(KEY_EVENT_NAME, eventName);
            eventObj.put(KEY_TIME, System.currentTimeMillis());
            eventObj.put(KEY_SESSION_ID, getCurrentSessionId());
            // Each custom event counts once.
            eventObj.put(KEY_ACCUMULATE, 1);
            eventObj.put(KEY_DESC, desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventObj;
    }

    private static void initLogDir(Context context){
        File logDir = Storage.getLogFolder(context);
        // The log folder must exist before Storage writes into it.
        if(!logDir.exists()){
            logDir.mkdirs();
        }
    }
}
