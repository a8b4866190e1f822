package com.brivelor.cloud.cncollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;
import com.brivelor.cloud.util.MetadataUtil;
import com.brivelor.cloud.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Builds one "dev_profile" event carrying app identity, operator codes and cell area code, and
 * schedules its own next upload from a time stored in SharedPreferences.
 */
public class CnDeviceInfoCollector extends Collector {

    private static final String APP_VERSION_CODE = "app_version_code";

    private static final String APP_VER = "app_ver";

    private static final String APP_PACKAGE = "app_pkg";

    private static final String FIELD_LOCATION_AREA_CODE = "lac";

    private static final String FIELD_NETWORK_OPERATOR = "network";

    private static final String FIELD_SIM_OPERATOR = "sim";

    /**
     * Guards initialize() so the stored time is read and the schedule set at most once per
     * instance.
     */
    private AtomicBoolean initialized;

    public CnDeviceInfoCollector() {
        initialized = new AtomicBoolean(false);
    }

    /**
     * Stores the last successful upload time; readUpdateTime() returns it as the base for the next
     * schedule.
     */
    private void saveUpdateTime(long current) {
        SharedPreferences sp = Agent.getInstance().getContext()
                .getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("dev_profile", current);
        editor.commit();
    }

    private long readUpdateTime() {
        SharedPreferences sp = Agent.getInstance().getContext()
                .getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
        return sp.getLong("dev_profile", 0);
    }

    @Override
    public void initialize() {
        // compareAndSet lets only the first caller through, even under concurrent calls.
        if (!initialized.compareAndSet(false, true))
            return;
        if (isCategoryEnabled("device_info")
                || isCategoryEnabled("location_info")) {
            // With no stored time this is 0 + interval, a time far in the past, so the next send
            // comes due at once.
            setNextSendTime(readUpdateTime() + getUploadInterval());
        }
    }

    /**
     * Uses the device interval only when it is positive and smaller than the location interval,
     * else the location one. Example: 3600000 and 7200000 give 3600000; 0 and 7200000 give
     * 7200000.
     */
    private static long getUploadInterval() {
        Agent ag = Agent.getInstance();
        long deviceInterval = ag.getSetting().getUploadInterval("device_info");
        long locationInterval = ag.getSetting().getUploadInterval("location_info");

        final long interval = (deviceInterval < locationInterval && deviceInterval > 0) ? deviceInterval
                : locationInterval;
        return interval;
    }

    @Override
    public boolean send(final long current) {
        final Agent ag = Agent.getInstance();
        Context context = ag.getContext();
        final long interval = getUploadInterval();
        // A negative interval turns uploading off even when a category is enabled.
        if ((isCategoryEnabled("device_info") || isCategoryEnabled("location_info"))
                && interval >= 0) {
            Event ev = getDeviceInfoEvent(current, context);
            JSONArray ary = new JSONArray();
            ary.put(ev.toJSON());
            final int ret = ag.sendEvents(ary);
            // sendEvents returns the number of events sent, so 0 means nothing went out.
            if (ret != 0) { // success
                saveUpdateTime(current);
                // ret is a length of json array;
                setNextSendTime(current + interval);
            } else { // fail
                // Retries at half the interval. Example: 3600000 gives a retry 1800000 ms later,
                // with no stored time update.
                setNextSendTime(current + interval / 2);
            }
        }
        // Always reports true, whether the upload was skipped, sent or failed.
        return true;
    }

    private Event getDeviceInfoEvent(long current, Context context) {
        Event event = Agent.getInstance().getDeviceEvent();
        event.put("_type", "dev_profile");
        event.put("_triggeredAt", current);
        event.put(APP_PACKAGE, context.getPackageName());
        event.put(APP_VER, MetadataUtil.getVersionName(context));
        event.put(APP_VERSION_CODE, MetadataUtil.getVersionCode(context));

        TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (isCategoryEnabled("location_info")) {

            // Operator codes need READ_PHONE_STATE; without it the fields are simply left out.
            if (Utils.isPermissionGranted(context, android.Manifest.permission.READ_PHONE_STATE)) {
                try {
                    String network = t.getNetworkOperator();
                    if (!TextUtils.isEmpty(network)) {
                        event.put(FIELD_NETWORK_OPERATOR, network);
                    }

                    String sim = t.getSimOperator();
                    if (!TextUtils.isEmpty(sim)) {
                        event.put(FIELD_SIM_OPERATOR, sim);
                    }
                } catch (Exception e) {
                    // On any exception all three fields are overwritten with "UNKNOWN", including
                    // values already put.
                    setEmptyValue(event);
                }
            }

            if (Utils.isPermissionGranted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    || Utils.isPermissionGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                CellLocation loc = t.getCellLocation();
                if (loc != null) {
                    try {
                        // Only GSM and CDMA cells give an area code; other cell types leave the
                        // field out.
                        if (loc instanceof GsmCellLocation) {
                            int lac = ((GsmCellLocation) loc).getLac();
                            event.put(FIELD_LOCATION_AREA_CODE, String.valueOf(lac));
                        } else if (loc instanceof CdmaCellLocation) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                                // For CDMA the network id is sent under the same "lac" key.
                                int lac = ((CdmaCellLocation) loc).getNetworkId();
                                event.put(FIELD_LOCATION_AREA_CODE, String.valueOf(lac));
                            }
                        }
                    } catch (Exception e) {
                        setEmptyValue(event);
                    }
                }
            }
        } else {
            // With location_info off the event still carries the three fields, set to "UNKNOWN".
            setEmptyValue(event);
        }
        return event;
    }

    private static void setEmptyValue(Event event) {
        event.put(FIELD_NETWORK_OPERATOR, "UNKNOWN");
        event.put(FIELD_SIM_OPERATOR, "UNKNOWN");
        event.put(FIELD_LOCATION_AREA_CODE, "UNKNOWN");
    }
}
