/* Stand-in for the protection SDK's logger (top-level package utils), which is not here. */
package utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "NativeLoader";

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
