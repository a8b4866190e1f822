/*
 * Sets a one-shot broadcast with action "action.alarm.wakeup" through the system alarm service, to
 * fire a stored number of seconds from now. Call setWatchDogInterval before setPolling. setPolling
 * uses that stored interval as the delay, and if none was set the interval is 0 and the alarm is
 * set for the current moment. The argument to setPolling only travels as the "lastTime" extra.
 */
package com.brivelor.cloud.collector.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivelor.cloud.util.Utils;

import java.util.Calendar;

/** Schedules the wake-up broadcast used for polling. */
public class Alarm {
	private Context mContext = null;
	
	
	private int mWatchDogInterval;

	private boolean pollingSet = false;
	
	public Alarm(Context context) {
		mContext = context.getApplicationContext();
	}
	
	public boolean isSetPolling(){

		return pollingSet;
	}
	
	/**
	 * The flag becomes true even when set() returns early because the alarm service is missing.
	 */
	public void setPolling(long delayInMilisecond){
		set(mWatchDogInterval, delayInMilisecond);
		pollingSet = true; 
	}
	
	private void set(int sec, long lastOrDelayTime) {
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		if (am == null) {
			Utils.logDebug("Alarm not supported");
			return;
		}
		
		Intent intent = new Intent("action.alarm.wakeup");
		intent.putExtra("lastTime", lastOrDelayTime);
		// Every call uses request code 0 with FLAG_UPDATE_CURRENT, so it reuses the same
		// PendingIntent. A new call therefore replaces the pending alarm and updates its extra
		// instead of adding a second alarm.
		PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, sec);
		// RTC is wall-clock time and does not wake a sleeping device.
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendIntent);
		Utils.logDebug("Set alarm in sec " + sec);
	}
	
	public void setWatchDogInterval(int sec) {
		Utils.logDebug("setWatchDogInterval: " + sec);
		mWatchDogInterval = sec;
	}
}
