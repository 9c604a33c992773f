/*
 * Stand-in for the device's screen-capture consent (the system's "start recording?" screen):
 * what the screen hands back when the player allows it, a result Intent holding a projection
 * session. Robolectric has no such session; this one lets a virtual display be made and reports
 * stop to its callback. It has no screen content to give.
 */
package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

public final class ScreenCapture extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;

    private ScreenCapture() {
    }

    /** The result data of an allowed screen-capture request. */
    public static Intent consent() {
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new ScreenCapture());
    }

    @Override
    public void start(IMediaProjectionCallback cb) {
        callback = cb;
    }

    @Override
    public void stop() throws RemoteException {
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        // The flags pass through unchanged, whereas the system's projection adds the flags for its
        // kind of projection.
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback cb) {
        callback = cb;
    }

    /**
     * Unregistering does nothing here, so a callback registered earlier still gets onStop from
     * stop().
     */
    @Override
    public void unregisterCallback(IMediaProjectionCallback cb) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
