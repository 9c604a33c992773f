/* Stand-in for the vendor union SDK's logger (com.vivo.unionsdk.utils), which no registry serves. */
package com.vivo.unionsdk.utils;

import android.util.Log;

public class LOG {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
