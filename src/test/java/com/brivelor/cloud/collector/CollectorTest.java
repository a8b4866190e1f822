package com.brivelor.cloud.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brivelor.cloud.cncollector.CnAgent;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.veldavik.android.papelook.hellokittycollage.ui.CreditsActivity;
import standin.StandInServer;

/** The collector as the app runs it (UILApplication.onCreate, BaseActivity's resume/pause), uploading to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<CreditsActivity> credits;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.ensureStarted();
	}

	/** The collector's statics outlive a test's application: start it afresh for this one, as a new process would. */
	@Before
	public void startCollector() throws Exception {
		idle();
		field(Agent.class, "mAgent").set(null, null);
		field(Agent.class, "mReceiver").set(null, null);
		((AtomicBoolean) field(Agent.class, "mRegisterFlag").get(null)).set(false);
		StandInServer.EVENTS.clear();
		app.onCreate();
		idle();
		CnAgent.setSessionContinueMillis(app, 0);
		credits = Robolectric.buildActivity(CreditsActivity.class).setup();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits for CnAgent.register's scheduler and the agent's message worker to finish. */
	private static void idle() throws Exception {
		((ExecutorService) field(CnAgent.class, "scheduler").get(null)).submit(() -> {}).get();
		await(() -> !MessageExecutor.getRun().get());
	}

	private static void await(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** The first upload of an event of the _type the stand-in received ({"path","event"}), once there. */
	private static JSONObject received(String type) throws Exception {
		JSONObject[] found = new JSONObject[1];
		await(() -> StandInServer.EVENTS.stream()
				.anyMatch(e -> type.equals((found[0] = e).optJSONObject("event").optString("_type"))));
		return found[0];
	}

	private static JSONObject customEvent(String type, String key) throws Exception {
		return received(type).getJSONObject("event").getJSONObject("customEvents").getJSONObject(key);
	}

	/** The user leaves the screen and comes back after the session window (0 ms): a new session starts. */
	private void nextSession() throws Exception {
		credits.pause();
		Thread.sleep(5);
		credits.resume();
	}

	@Test
	public void appStartProvisionsAndAScreenSessionArrivesAsActivityFlow() throws Exception {
		nextSession();
		// custom_events is on only in the config that provisioning fetched
		assertEquals("/api/apps/collageapp/unverified-events", received("_unverified_activity_flows").getString("path"));
		JSONObject terminate = customEvent("_unverified_activity_flows", "terminate");
		assertEquals(CreditsActivity.class.getName(), terminate.getJSONArray("activities").get(0));
	}

	/** The first custom event goes up at once; the next waits in the log until custom_events' interval (a day) has passed. */
	@Test
	public void customEventArrivesAsCustomEventAndTheNextOnceTheIntervalHasPassed() throws Exception {
		CnAgent.onCustomizedEvent(credits.get(), "share", "twitter");
		nextSession();
		JSONObject event = customEvent("_unverified_custom_events", "events");
		assertEquals("share", event.getString("event_name"));
		assertEquals("twitter", event.getString("description"));
		await(() -> !Storage.getCustomEventLog(app).exists());

		CnAgent.onCustomizedEvent(credits.get(), "second");
		nextSession();
		Thread.sleep(500);
		assertTrue(Storage.readLines(Storage.getCustomEventLog(app)).get(0).contains("second"));
		app.getSharedPreferences("com.brivelor.collector.setting", 0).edit()
				.putLong("last_send_custom_events_time", System.currentTimeMillis() - 86400000L).commit();
		nextSession();
		await(() -> StandInServer.EVENTS.toString().contains("\"second\""));
	}

	@Test
	public void dueDeviceProfileCarriesTheAppsPackageAndVersion() throws Exception {
		JSONObject profile = received("dev_profile").getJSONObject("event");
		assertEquals("/api/apps/collageapp/events", received("dev_profile").getString("path"));
		assertEquals(app.getPackageName(), profile.getString("app_pkg"));
		assertEquals("1.0", profile.getString("app_ver"));
	}

	@Test
	public void eventsStayInTheLogWhileTheServerIsDownAndGoOutOnTheNextSend() throws Exception {
		StandInServer.stop();
		try {
			CnAgent.onCustomizedEvent(app, "offline");
			nextSession();
			await(() -> Storage.getPermanentLogFile(app).exists()); // the upload was tried
			Thread.sleep(500);
		} finally {
			StandInServer.ensureStarted();
		}
		assertEquals(2, Storage.readLines(Storage.getCustomEventLog(app)).size()); // the event and the session
		nextSession();
		assertEquals("offline", customEvent("_unverified_custom_events", "events").getString("event_name"));
		await(() -> !Storage.getCustomEventLog(app).exists());
	}

	/** One upload carries at most fifty events; the rest stay in the log for the next send. */
	@Test
	public void oneSendPostsAtMostFiftyEventsAndKeepsTheRest() throws Exception {
		for (int i = 0; i < 51; i++) {
			Storage.writeLine(Storage.getCustomEventLog(app), "{\"events\":{\"event_name\":\"e" + i + "\"}}");
		}
		nextSession();
		await(() -> StandInServer.EVENTS.toString().contains("\"e49\""));
		Thread.sleep(1000);
		assertEquals(50, StandInServer.EVENTS.stream().filter(e -> e.optString("path").endsWith("/unverified-events")).count());
		assertTrue(Storage.readLines(Storage.getCustomEventLog(app)).get(0).contains("\"e50\""));
	}

	/** An event logged while an upload is on its way waits in the log for the next send. */
	@Test
	public void eventLoggedDuringAnUploadStaysInTheLog() throws Exception {
		String path = "/api/apps/[^/]+/(unverified-)?events";
		StandInServer.Route real = StandInServer.ROUTES.get(path);
		AtomicBoolean once = new AtomicBoolean();
		StandInServer.ROUTES.put(path, r -> {
			if (r.body.contains("\"first\"") && once.compareAndSet(false, true)) {
				CnAgent.onCustomizedEvent(app, "meanwhile");
			}
			real.handle(r);
		});
		try {
			CnAgent.onCustomizedEvent(app, "first");
			nextSession();
			customEvent("_unverified_custom_events", "events");
			Thread.sleep(500);
		} finally {
			StandInServer.ROUTES.put(path, real);
		}
		assertTrue(Storage.readLines(Storage.getCustomEventLog(app)).toString().contains("\"meanwhile\""));
	}

	/** A line cut short in the log (a crash while writing) is dropped; the events around it still go up. */
	@Test
	public void truncatedLineInTheLogIsDroppedAndTheOthersAreSent() throws Exception {
		Storage.writeLine(Storage.getCustomEventLog(app), "{\"events\":{\"event_na");
		CnAgent.onCustomizedEvent(app, "after");
		nextSession();
		assertEquals("after", customEvent("_unverified_custom_events", "events").getString("event_name"));
		await(() -> !Storage.getCustomEventLog(app).exists());
	}

	@Test
	public void screenSessionArrivesAsOneUserProfileWithItsStartAndEnd() throws Exception {
		Thread.sleep(5);
		long unlock = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject usage = received("user_profile").getJSONObject("event");
		idle();
		assertEquals(1, StandInServer.EVENTS.stream().filter(e -> e.toString().contains("user_profile")).count());
		assertTrue(usage.getLong("start") >= unlock && usage.getLong("end") >= usage.getLong("start"));
	}
}
