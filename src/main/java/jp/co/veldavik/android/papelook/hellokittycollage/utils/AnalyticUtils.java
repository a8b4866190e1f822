/*
 * Sends Google Analytics event and screen-view hits through the tracker held by SessionData, and
 * does nothing while that tracker is null.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import com.google.android.gms.analytics.HitBuilders;

public class AnalyticUtils {

    public static void sendEvent(String category, String action, String label, Long value) {
        if (SessionData.getGaTracker() != null) {
            SessionData.getGaTracker().send(
                    new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).setLabel(label).setValue(value)
                            .build());
        }
    }

    public static void sendView(String screenLabel) {
        if (SessionData.getGaTracker() != null) {
            // The screen name is set on the tracker before the hit, so this view hit carries it.
            SessionData.getGaTracker().setScreenName(screenLabel);
            SessionData.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


}
