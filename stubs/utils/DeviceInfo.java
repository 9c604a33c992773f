/*
 * Stand-in for the protection SDK's device helper (top-level package utils), which is not here:
 * what the device and the app's process run on.
 */
package utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class DeviceInfo {
    /**
     * The instruction set the app's process runs: Android starts it in the bitness of the
     * libraries installed for it, whose folder is named by the instruction set (arm, arm64, x86, x86_64).
     */
    public static String getInstructionSet(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir).getName();
    }

    public static String getProcessBits(Context context) {
        return getInstructionSet(context).contains("64") ? "64" : "32";
    }

    /** The device's primary ABI. */
    public static String getCpuAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /** False on a rooted device: an su binary in one of the system's paths. */
    public static boolean isSecure(Context context) {
        for (String dir : new String[]{"/system/bin", "/system/xbin", "/sbin", "/system/sbin", "/vendor/bin"}) {
            if (new File(dir, "su").exists()) {
                return false;
            }
        }
        return true;
    }
}
