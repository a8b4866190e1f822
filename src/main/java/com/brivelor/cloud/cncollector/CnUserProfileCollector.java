package com.brivelor.cloud.cncollector;

import android.content.Context;
import android.content.Intent;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Storage;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Records screen sessions as [start, end] lines in the usage log and uploads them as
 * "user_profile" events.
 */
public class CnUserProfileCollector extends Collector {

    private long start;

    private AtomicBoolean initialized;

    public CnUserProfileCollector() {
        initialized = new AtomicBoolean(false);
    }

    @Override
    public void initialize() {
        if (!initialized.compareAndSet(false, true))
            return;

        // Creating the log gives it a modification time, which stands for the last send on first
        // run.
        File f = Storage.getUsageLog(Agent.getInstance().getContext());
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                // ignore
            }
        }

        long lastSend = f.lastModified();
        // lastModified() is 0 if the file could not be created; the next send time then stays 0.
        if (lastSend != 0) {
            lastSend += Agent.getInstance().getSetting()
                    .getUploadInterval("usage_info");
        }

        // Gives a session start even if the screen turns off before any unlock is seen.
        start = System.currentTimeMillis();
        setNextSendTime(lastSend);
    }

    @Override
    public void onExecuteMessage(String message) {
        if (!isCategoryEnabled("usage_info"))
            return;

        // An unlock opens a session; screen off closes it and appends one line.
        if (message.contentEquals(Intent.ACTION_USER_PRESENT)) {
            start = System.currentTimeMillis();
        } else if (message.contentEquals(Intent.ACTION_SCREEN_OFF)) {
            File f = Storage.getUsageLog(Agent.getInstance().getContext());
            String line = buildUserProfileLine();
            Storage.writeLine(f, line);
        }
    }

    private String buildUserProfileLine() {
        JSONArray ret = new JSONArray();
        ret.put(start).put(System.currentTimeMillis());
        // Line format is a JSON array of two epoch milliseconds, e.g. [1000,5000].
        return ret.toString();
    }

    @Override
    protected boolean send(long current) {
        final Agent agent = Agent.getInstance();
        boolean collect = isCategoryEnabled("usage_info");
        long interval = agent.getSetting().getUploadInterval("usage_info");

        if (collect && interval >= 0)
            return sendUsageTime();
        else
            return true;
    }

    private boolean sendUsageTime() {
        Context context = Agent.getInstance().getContext();
        File f = Storage.getUsageLog(context);
        List<String> lines = Storage.readLines(f);
        if (lines != null && lines.size() > 0) {
            JSONArray ary = new JSONArray();
            for (String line : lines) {
                Event ev = Agent.getInstance().getDeviceEvent();
                ev.put("_type", "user_profile");
                ev.put("_triggeredAt", System.currentTimeMillis());
                try {
                    JSONArray startAndEnd = new JSONArray(line);
                    long start = startAndEnd.getLong(0);
                    long end = startAndEnd.getLong(1);
                    ev.put("start", start);
                    ev.put("end", end);
                    ary.put(ev.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int ret = Agent.getInstance().sendEvents(ary);
            // Removes the lines read here whether or not sendEvents succeeded.
            Storage.removeLineFromFile(f, lines.size());
            setNextSendTime(System.currentTimeMillis()
                    + Agent.getInstance().getSetting()
                            .getUploadInterval("usage_info"));
            return ret > 0 ? true : false;
        }
        // An empty or unreadable log counts as a failed send.
        return false;
    }

}
