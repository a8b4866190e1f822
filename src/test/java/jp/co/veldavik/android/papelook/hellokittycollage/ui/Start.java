package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import standin.StandInServer;

/** Starts screens as the app does: a fresh process (no session data yet), the stand-in server running. */
final class Start {

	static void freshProcess() throws Exception {
		StandInServer.ensureStarted();
		SessionData.clearAllSessionData();
	}

	/** The launcher's intent for this app (the manifest's MAIN/LAUNCHER activity). */
	static Intent launcher() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the screen that the given one opens next, once its background work has opened it. */
	static Activity next(Activity a) throws Exception {
		return start(waitFor(() -> shadowOf(a).getNextStartedActivity()));
	}

	/** Runs the main looper until the value is there (not null, not false), for at most a minute. */
	static <T> T waitFor(Supplier<T> value) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = value.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
		}
		fail("timed out");
		return null;
	}

	/** Clicks the view showing this text, as the user taps a button. */
	static void tap(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tap(((ViewGroup) v).getChildAt(i), text);
		}
	}
}
