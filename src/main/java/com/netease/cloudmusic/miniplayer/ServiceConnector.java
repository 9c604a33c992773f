/*
 * Binds to a service, also starting it, and tracks whether a bind is in progress or done, with a
 * timeout and one retry. As a Handler on the main looper, it receives its timeout messages on the
 * main thread. connect runs doConnect, which posts a delayed timeout message; onServiceConnected
 * cancels that message, while onTimeout either retries with the attempt count raised or gives up.
 * Subclasses react through onBinderReady and onConnectionLost.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class ServiceConnector extends Handler
                    implements ServiceConnection {

    public static final int MSG_BIND = 1;
    public static final int MSG_CONNECT_TIMEOUT = 1;

    public static final int TIMEOUT_MS = 15000;

    public static final String TAG_SUFFIX = "ServiceConnection";

    public boolean isConnecting;
    public boolean isConnected;

    public final Context context;
    public final Intent intent;

    public final String tag;

    public ServiceConnector(Context context, Intent intent, String tagPrefix) {
        super(context.getMainLooper());
        this.context = context;
        this.intent = intent;
        this.tag = tagPrefix + TAG_SUFFIX;
    }

    public boolean isBound() {
        return isConnected;
    }

    public boolean isConnectingNow() {
        return isConnecting;
    }

    public final void connect() {
        connect(false);
    }

    /**
     * Context.unbindService throws IllegalArgumentException when this connection is not
     * registered, so the exception is swallowed and unbinding twice does no harm.
     */
    public final void unbind() {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_CONNECT_TIMEOUT) {
            onTimeout(msg.arg1);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.e(tag, "onServiceConnected: binder#" + iBinder);
        // A null binder is ignored and the timeout stays pending, so a retry can still follow.
        if (iBinder == null ) {
            return;
        }
        removeMessages(MSG_CONNECT_TIMEOUT);
        isConnecting = false;
        isConnected = true;
        onBinderReady(iBinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e(tag, "onServiceDisconnected");
        isConnecting = false;
        isConnected = false;
        onConnectionLost();
    }

    /**
     * force clears both flags so a new attempt starts even while connected or connecting; without
     * it such a call only logs and returns.
     */
    public final void connect(boolean force) {
        if (force) {
            isConnected = false;
            isConnecting = false;
        }
        if (isConnected) {
            Log.e(tag, "connect: connected");
            return;
        }
        if (isConnecting) {
            Log.e(tag, "connect: connecting...");
            return;
        }
        isConnecting = true;
        doConnect(0);
    }

    /**
     * isConnected stays true unless force is set.
     */
    public final void disconnect(boolean force) {
        unbind();
        removeMessages(MSG_CONNECT_TIMEOUT);
        isConnecting = false;
        if (force) {
            isConnected = false;
        }
    }

    public final void onTimeout(int count) {
        Log.e(tag, "doTimeout: count#" + count);
        // A timeout of attempt 0 starts attempt 1, and a timeout of attempt 1 ends connecting
        // without success, so at most two attempts run.
        if (count >= 1) {
            isConnecting = false;
            return;
        }
        doConnect(count + 1);
    }

    public final void doConnect(int count) {
        Log.e(tag, "doConnect: count#" + count);
        // A retry first unbinds and stops the service before starting and binding it again.
        if (count > 0) {
            Log.e(tag, "doConnect: unbind & stop service#" + intent);
            unbind();
            stopServiceIntent(intent);
        }
        Message message = Message.obtain();
        message.what = MSG_CONNECT_TIMEOUT;
        message.arg1 = count;
        Log.e(tag, "doConnect: start & bind service#" + intent);
        context.startService(intent);
        sendMessageDelayed(message, TIMEOUT_MS);
        // bindService reports false only when binding threw SecurityException; the service is then
        // stopped and bound once more, and that second result is ignored.
        if (!bindService(intent)) {
            Log.e(tag, "doConnect: stop & bind service#" + intent);
            stopServiceIntent(intent);
            bindService(intent);
        }
    }

    public final void stopServiceIntent(Intent intent) {
        context.stopService(intent);
    }

    public final boolean bindService(Intent intent) {
        try {
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onBinderReady(IBinder iBinder) {
    }

    public void onConnectionLost() {
    }
}
