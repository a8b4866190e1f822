/*
 * Gives the app static logging entry points whose bodies are empty. Callers still evaluate their
 * arguments, so any message strings are built, but nothing is written to the log or to a file.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

// Logging is disabled: every method is a no-op.
public class ALog {
    public static void w(String TAG, String message) {
    }

    public static void e(String TAG, String message) {
    }

    public static void e(String TAG, String message, Exception e) {
    }

    public static void v(String TAG, String message) {
    }

    public static void d(String TAG, String message) {
    }

    public static void i(String TAG, String message) {
    }

    public static void println(int loopLevel, String TAG, String message) {
    }

    public static void printToFile(String text) {

    }
}
