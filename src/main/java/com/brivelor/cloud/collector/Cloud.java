package com.brivelor.cloud.collector;

import android.text.TextUtils;

import com.brivelor.cloud.util.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Cloud {

    private final String mAppID;
    private final String mAppKey;
    private final String mEndPoint;

    private static final String X_KII_APPID = "x-kii-appid";
    private static final String X_KII_APPKEY = "x-kii-appkey";
    private static final String UNVERIFIED_PREFIX = "_unverified";

    private boolean mSendByBatch = true;

    Cloud(final String appID, final String appKey, final String endPoint, boolean sendByBatch) {
        mAppID = appID;
        mAppKey = appKey;
        mSendByBatch = sendByBatch;
        mEndPoint = endPoint;
    }

    interface ContentType {
        String EVENT_LIST = "application/vnd.kii.EventRecordList+json";
        String EVENT = "application/vnd.kii.Event+json";
    }

    int sendEvents(final JSONArray ary) {

        String unverifiedEventStr = null;
        try {
            // Only the first event's _type picks the endpoint for the whole array. An empty array
            // throws here and leaves the normal endpoint.
            JSONObject unverifiedEvent = ary.getJSONObject(0);
            String typeStr = unverifiedEvent.getString("_type");
            if (typeStr.startsWith(UNVERIFIED_PREFIX)) {
                unverifiedEventStr = UNVERIFIED_PREFIX;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Batch mode sends at most the first 50 events and returns how many went out; the caller
        // must resend the rest.
        final int maxInMessageCount = 50;
        if (mSendByBatch) {
            final JSONArray newAry = new JSONArray();
            int i = 0;
            for (; i < maxInMessageCount && i < ary.length(); i++) {
                try {
                    JSONObject obj = ary.getJSONObject(i);
                    obj.put("_uploadedAt", System.currentTimeMillis());
                    newAry.put(obj);
                } catch (JSONException e) {
                    // Events that fail to read or stamp are skipped and not counted.
                    continue;
                }
            }
            // Returns 0 when nothing could be added or the POST failed.
            if (newAry.length() == 0) {
                return 0;
            } else if (sendMessage(ContentType.EVENT_LIST, newAry.toString(), unverifiedEventStr)) {
                return newAry.length();
            } else {
                return 0;
            }
        } else {
            for (int i = 0; i < ary.length(); i++) {
                // Returns the number sent before stopping, so the caller can tell how far it got.
                if (i >= maxInMessageCount) {
                    return i;
                }
                try {
                    JSONObject obj = ary.getJSONObject(i);
                    obj.put("_uploadedAt", System.currentTimeMillis());
                    // Each event is appended to the permanent log before it is posted.
                    saveEventLocally(obj);
                    if (!sendMessage(ContentType.EVENT, obj.toString(), unverifiedEventStr)) {
                        return i;
                    }

                } catch (JSONException e) {
                    com.brivelor.cloud.util.Utils.logError("sendByBatch JSONException:" + e.getMessage(), e);
                }
            }
            return ary.length();
        }
    }

    private void saveEventLocally(JSONObject e) {
        JSONObject json = new JSONObject();
        Iterator<String> keys = e.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                final String value = e.getString(key);
                // A 13-digit value starting with "13" is read as epoch milliseconds and a readable
                // date is appended.
                if (value.length() == 13 && value.startsWith("13")) {
                    final long lValue = Long.parseLong(value);
                    json.put(key, value + ", " + new Date(lValue).toString());
                } else {
                    json.put(key, value);
                }
            } catch (Exception e1) {
                // Values that cannot be read as a string are left out of the log copy.
                continue;
            }
        }
        com.brivelor.cloud.util.Utils.logDebug("saveEventLocally, json is " + json.toString());
        Storage.writeLine(Storage.getPermanentLogFile(Agent.getInstance().getContext()), json.toString());
    }

    /**
     * Any Throwable, including the non-2xx exception from postData, becomes false.
     */
    private boolean sendMessage(String contentType, String body, String eventType) {
        final long start = System.currentTimeMillis();
        try {
            postData(body, contentType, eventType);
            final long last = System.currentTimeMillis() - start;
            Utils.logDebug("sendMessage(size:" + body.length() + ") in " + last + "ms");
            return true;
        } catch (Throwable t) {
            Utils.logError("sendMessage exception:" + t.getClass().toString() + "; " + t.getMessage(), t);
            return false;
        }
    }

    private void postData(final String json, String contentType, String eventType) throws IOException {

        // A new client per request; nothing is shared between calls.
        final HttpClient client = new DefaultHttpClient();
        String endPointToPost = mEndPoint;
        if (!TextUtils.isEmpty(eventType) && eventType.equals(UNVERIFIED_PREFIX)) {
            // Only an endpoint ending in "/events" is rewritten; any other URL is posted
            // unchanged.
            endPointToPost = endPointToPost.replaceAll("/events$", "/unverified-events");
        }

        Utils.logDebug(endPointToPost);
        final HttpPost post = new HttpPost(endPointToPost);
        post.setHeader(X_KII_APPKEY, mAppKey);
        post.setHeader(X_KII_APPID, mAppID);

        final StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType(contentType);
        post.setEntity(entity);

        Header[] hs = post.getAllHeaders();
        for (Header h : hs) {
            // never write the app key to the log
            String shown = X_KII_APPKEY.equalsIgnoreCase(h.getName()) ? "***" : h.getValue();
            Utils.logDebug("header: [" + h.getName() + "]: [" + shown + "]");
        }

        try {
            HttpResponse response = client.execute(post);

            final StatusLine status = response.getStatusLine();
            // Only 2xx counts as success; every other status throws.
            if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
                Utils.logDebug("HTTP POST OK with Status Code: " + status.getStatusCode());
                Utils.logDebug("URL: " + post.getURI().toString());
                Utils.logDebug("Body: " + json);
            } else {
                Utils.logDebug("HTTP POST has failed with Status Code:" + status.getStatusCode());
                Utils.logDebug("Method: " + post.getMethod());
                Utils.logDebug("URL: " + post.getURI().toString());
                Utils.logDebug("Body: " + json);
                Utils.logDebug("Status Code: " + status.getStatusCode());
                Utils.logDebug("Status Line: " + status.getReasonPhrase());
                Utils.logDebug("Content: " + EntityUtils.toString(response.getEntity()));
                final String message = "Invalid HttpResponse(" + status.getStatusCode() + "):"
                        + status.getReasonPhrase();
                throw new ClientProtocolException(message);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
