/*
 * Stand-in for the host framework's activity start hook
 * (com.netease.ntunisdk.modules.personalinfolist): starts the activity.
 */
package com.netease.ntunisdk.modules.personalinfolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class HookManager {
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
