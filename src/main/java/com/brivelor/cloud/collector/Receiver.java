package com.brivelor.cloud.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the screen and alarm broadcasts Agent.register asks for to Agent.process. */
class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Agent.process(intent);
	}
}
