/*
 * Reads typed values from an org.json JSONObject without throwing: a null object or a missing or
 * mistyped key is logged and yields null or zero. It also packs red, green and blue components
 * into an opaque ARGB colour int.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static String getStringFromJSON(JSONObject jsonObject, String key) {
        if (jsonObject != null) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
        return null;
    }
    
    /**
     * A result of 0 cannot be told apart from a stored 0; getInt also accepts numeric strings such
     * as "12".
     */
    public static int getIntFromJSON(JSONObject jsonObject, String key) {
        int value = 0;
        if (jsonObject != null) {
            try {
                value = jsonObject.getInt(key);
            } catch (JSONException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
        return value;
    }
    
    public static float getFloatFromJSON(JSONObject jsonObject, String key) {
        float value = 0f;
        if (jsonObject != null) {
            try {
                // A value that is not a number, e.g. "abc", makes parseFloat throw
                // NumberFormatException, which is caught here and leaves the default.
                value = Float.parseFloat(jsonObject.getString(key));
            } catch (JSONException | NumberFormatException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
        return value;
    }
    
    public static JSONObject getJSONObjectFromJSON(JSONObject jsonObject, String key) {
        JSONObject result = null;
        if (jsonObject != null) {
            try {
                result = jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
        return result;
    }
    /**
     * Alpha is fixed at 0xFF, and each component is masked to its low 8 bits after shifting, so
     * 255, 128, 0 gives 0xFFFF8000, and a red of 300 keeps only 0x2C. Shifts bind tighter than &,
     * which binds tighter than |.
     */
    public static int getIntFromColor(int rColor, int gColor, int bColor) {
        return 0xFF << 24
                | (rColor << 16) & 0x00FF0000
                | (gColor << 8) & 0x0000FF00
                | bColor & 0x000000FF;
    }
}
