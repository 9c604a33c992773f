/*
 * Stand-in for the share SDK's chat-app callback activity (com.netease.ntsharesdk.platform), which
 * is not here; the chat app is another program. It takes the callback intent it was opened with
 * (and any later one), keeps it and closes.
 */
package com.netease.ntsharesdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXEntry extends Activity {
    public static Intent lastCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        lastCallback = intent;
        Log.i("WXEntry", "callback " + intent.getExtras());
        finish();
    }
}
