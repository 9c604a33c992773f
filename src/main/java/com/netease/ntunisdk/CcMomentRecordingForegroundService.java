/*
 * Keeps a screen recording alive as a foreground service. The projection consent arrives in the
 * start or bind intent and is kept in three fields. The binder's startRecord puts the service in
 * the foreground first and then passes the stored consent to the CCRecorder. onStartCommand also
 * goes to the foreground, so a started-only service meets the foreground rule too.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.netease.cc.screen_record.codec.CCRecorder;

/**
 * Holds a screen recording as a foreground service of type mediaProjection, as Android 10 and
 * later require. It is started and bound with the projection's consent (requestCode, resultCode,
 * data); RecordingServiceBinder.startRecord goes to the foreground and hands the consent to the
 * recorder.
 */
public class CcMomentRecordingForegroundService extends Service {
    private static final String CHANNEL_ID = "cc_moment_recording";
    private static final int NOTIFICATION_ID = 10665;

    private int mRequestCode;
    private int mResultCode;
    private Intent mData;

    /**
     * An inner class, so startRecord reads the consent that readConsent stored on this service
     * instance.
     */
    public class RecordingServiceBinder extends Binder {
        public void startRecord(Activity activity, CCRecorder recorder) {
            goForeground();
            recorder.onActivityResult(activity, mRequestCode, mResultCode, mData);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readConsent(intent);
        goForeground();
        // The service is not restarted after the system kills it, because the consent held in
        // memory would be lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readConsent(intent);
        return new RecordingServiceBinder();
    }

    private void readConsent(Intent intent) {
        // Fields are replaced only when "resultCode" is present. An intent without it, such as a
        // rebind, keeps the earlier consent, and a missing requestCode becomes 0.
        if (intent != null && intent.hasExtra("resultCode")) {
            mRequestCode = intent.getIntExtra("requestCode", 0);
            mResultCode = intent.getIntExtra("resultCode", 0);
            mData = intent.getParcelableExtra("data");
        }
    }

    private void goForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run on every call.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("Recording the screen")
                .setSmallIcon(android.R.drawable.presence_video_online).build();
        // From Android 10 the service type must be passed explicitly, while older releases take
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
