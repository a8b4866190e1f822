package com.brivelor.cloud.collector;

import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.util.Utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker that Agent.addMessage starts: runs queued messages through every collector, which then
 * upload what is due, and ends when the queue is empty.
 */
class MessageExecutor extends Thread {

	private static final String INITIALISE = "action.applog.initialise";
	private static final String WAKEUP = "action.alarm.wakeup:";

	private static final Queue<String> sQueue = new ConcurrentLinkedQueue<String>();

	private static final AtomicBoolean sRun = new AtomicBoolean(false);

	static Queue<String> getQueue() {
		return sQueue;
	}

	static AtomicBoolean getRun() {
		return sRun;
	}

	@Override
	public void run() {
		while (true) {
			String message;
			// Cleared under the lock addMessage uses, so a message added now starts a new worker.
			synchronized (sQueue) {
				message = sQueue.poll();
				if (message == null) {
					sRun.set(false);
					return;
				}
			}
			try {
				execute(Agent.getInstance(), message);
			} catch (Exception e) {
				Utils.logError("executeMessage " + message, e);
			}
		}
	}

	private void execute(Agent agent, String message) {
		final long now = System.currentTimeMillis();
		for (Collector collector : agent.getCollectors()) {
			if (message.equals(INITIALISE)) {
				collector.initialize();
			} else if (message.startsWith(WAKEUP)) {
				collector.onAlarmWakeUp(Long.parseLong(message.substring(WAKEUP.length())), now);
			} else {
				collector.onExecuteMessage(message);
			}
			collector.onPostExecuteMessage(agent, now);
		}
		// The alarm fires once, so it is armed at start and again each time it fires.
		if (message.equals(INITIALISE) || message.startsWith(WAKEUP)) {
			agent.getAlarm().setPolling(now);
		}
	}
}
