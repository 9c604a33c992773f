/*
 * Decides whether the player should move on to another song after a play error, by asking the
 * system whether the network is up right now.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.cloudmusic.mini.common.MiniSDKContext;

public class MiniPlayerUtils {
    /**
     * Moving to another song after a play error only helps while the network is up: without it
     * the next song fails the same way.
     */
    public static boolean canSwitchOnError() {
        ConnectivityManager cm = (ConnectivityManager) MiniSDKContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is missing, or there is no active network, the result falls
        // through to false, so the player never switches songs in that case.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
