/*
 * Defines a Binder contract between a client and the playback service. Stub decodes transactions
 * on the service side and Proxy encodes calls on the client side, and both must agree on every
 * transaction code and on the order of values in each Parcel. Codes come in ranges: 1–6 for
 * commands and single getters, 10–16 for int queries, 20–32 for boolean queries without argument
 * and 40–42 for boolean queries with a long. onTransact hands each of the last three ranges to one
 * helper. asInterface returns the Stub itself when the binder lives in the caller's process, so
 * such calls skip Parcels entirely.
 */
package com.netease.cloudmusic.mini.player.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;

/**
 * The client-to-service interface of PlayService: commands go in through call/call2, the state
 * comes back through the getters and is* queries.
 */
public interface PlayController extends IInterface {

    /**
     * Service side: a subclass supplies the PlayController methods, and onTransact turns each
     * incoming code into one of those calls, writing the result into the reply.
     */
    public static abstract class Stub extends Binder implements PlayController {

        /**
         * Written by Proxy as the first value of every request and checked by enforceInterface
         * here; both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.netease.cloudmusic.mini.player.aidl.PlayController";

        /**
         * Each code is what Proxy sends and what onTransact dispatches on, so changing one means
         * changing both sides. Any code outside the ranges handled in onTransact falls through to
         * Binder.onTransact.
         */
        static final int TRANSACTION_call = 1;
        static final int TRANSACTION_call2 = 2;
        static final int TRANSACTION_setCallback = 3;
        static final int TRANSACTION_addRPCCallback = 4;
        static final int TRANSACTION_getAudioVolume = 5;
        static final int TRANSACTION_getPlayingSimpleMusic = 6;
        // the int queries, in the order of INT_QUERIES
        static final int TRANSACTION_getAudioSessionId = 10;
        static final int TRANSACTION_getCurrentTime = 11;
        static final int TRANSACTION_getPlayMode = 12;
        static final int TRANSACTION_getPlayingState = 13;
        static final int TRANSACTION_getPlayType = 14;
        static final int TRANSACTION_getPlaybackState = 15;
        /**
         * This is the upper bound of the int range test in onTransact, so a new int query needs
         * that bound moved and a case added in intQuery.
         */
        static final int TRANSACTION_getCurrentPlayIndex = 16;
        // the boolean queries without argument
        static final int TRANSACTION_isPlayingPausedByUserOrStopped = 20;
        static final int TRANSACTION_isPlayingMusicInfo = 21;
        static final int TRANSACTION_isDlnaPlaying = 22;
        static final int TRANSACTION_isRealPlaying = 23;
        static final int TRANSACTION_isVehiclePlayerManager = 24;
        static final int TRANSACTION_isPlayingFullTrialMusic = 25;
        static final int TRANSACTION_isPlayingListenedFullTrialMusic = 26;
        static final int TRANSACTION_isPlayerNotInit = 27;
        static final int TRANSACTION_isPlayingRadioInfo = 28;
        static final int TRANSACTION_isPlayingProgramInfo = 29;
        static final int TRANSACTION_isPlayingSportRadio = 30;
        static final int TRANSACTION_isStopPlayAfterComplete = 31;
        /**
         * Ends the argument-less block; from code 40 on, booleanQuery reads a long argument first.
         */
        static final int TRANSACTION_canAddMusicToNextPlay = 32;
        // the boolean queries with a long argument
        static final int TRANSACTION_isPlayingProgram = 40;
        static final int TRANSACTION_isPlayingRadio = 41;
        /**
         * Highest code, and the upper bound of the boolean range test in onTransact.
         */
        static final int TRANSACTION_isMusicCacheComplete = 42;

        public Stub() {
            // attachInterface records this object under DESCRIPTOR, which is what
            // queryLocalInterface finds in asInterface when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a local binder yields the Stub itself. Any other binder is wrapped
         * in a new Proxy on every call.
         */
        public static PlayController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof PlayController) {
                return (PlayController) iInterface;
            }
            return new PlayController.Stub.Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Called by onTransact only for codes 10–16, so the default case stands for
         * getCurrentPlayIndex, code 16.
         */
        private int intQuery(int code) throws RemoteException {
            switch (code) {
                case TRANSACTION_getAudioSessionId: return getAudioSessionId();
                case TRANSACTION_getCurrentTime: return getCurrentTime();
                case TRANSACTION_getPlayMode: return getPlayMode();
                case TRANSACTION_getPlayingState: return getPlayingState();
                case TRANSACTION_getPlayType: return getPlayType();
                case TRANSACTION_getPlaybackState: return getPlaybackState();
                default: return getCurrentPlayIndex();
            }
        }

        /**
         * Called only for codes 20–42. The three codes from 40 read their long straight after the
         * interface token, where Proxy writes it, and the default case stands for
         * isMusicCacheComplete, code 42.
         */
        private boolean booleanQuery(int code, Parcel data) throws RemoteException {
            switch (code) {
                case TRANSACTION_isPlayingPausedByUserOrStopped: return isPlayingPausedByUserOrStopped();
                case TRANSACTION_isPlayingMusicInfo: return isPlayingMusicInfo();
                case TRANSACTION_isDlnaPlaying: return isDlnaPlaying();
                case TRANSACTION_isRealPlaying: return isRealPlaying();
                case TRANSACTION_isVehiclePlayerManager: return isVehiclePlayerManager();
                case TRANSACTION_isPlayingFullTrialMusic: return isPlayingFullTrialMusic();
                case TRANSACTION_isPlayingListenedFullTrialMusic: return isPlayingListenedFullTrialMusic();
                case TRANSACTION_isPlayerNotInit: return isPlayerNotInit();
                case TRANSACTION_isPlayingRadioInfo: return isPlayingRadioInfo();
                case TRANSACTION_isPlayingProgramInfo: return isPlayingProgramInfo();
                case TRANSACTION_isPlayingSportRadio: return isPlayingSportRadio();
                case TRANSACTION_isStopPlayAfterComplete: return isStopPlayAfterComplete();
                case TRANSACTION_canAddMusicToNextPlay: return canAddMusicToNextPlay();
                case TRANSACTION_isPlayingProgram: return isPlayingProgram(data.readLong());
                case TRANSACTION_isPlayingRadio: return isPlayingRadio(data.readLong());
                default: return isMusicCacheComplete(data.readLong());
            }
        }

        /**
         * Returns true when the code is handled here; any other code goes to Binder.onTransact.
         * Every handled reply starts with writeNoException, which Proxy reads before any result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the platform's descriptor query with DESCRIPTOR; no token check is made
                // for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_call: {
                    // enforceInterface reads the token Proxy wrote and throws SecurityException
                    // when it differs, so it must come before the arguments that follow the token.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // A 0 flag means the object was null; otherwise a PlayControllCallbackObject
                    // follows, in the layout Proxy.command writes.
                    PlayControllCallbackObject _arg3 = data.readInt() != 0 ? PlayControllCallbackObject.CREATOR.createFromParcel(data) : null;
                    this.call(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_call2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // Same layout as call, with an Intent in place of the callback object.
                    Intent _arg3 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.call2(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder, as Proxy.setCallback writes it, and is
                    // turned back into a PlayControllCallback.
                    this.setCallback(PlayControllCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addRPCCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // name is read before the binder, the order in which Proxy.addRPCCallback
                    // writes them.
                    String _arg0 = data.readString();
                    this.addRPCCallback(_arg0, PlayControllCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAudioVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getAudioVolume();
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_getPlayingSimpleMusic: {
                    data.enforceInterface(DESCRIPTOR);
                    SimpleMusicInfo _result = this.getPlayingSimpleMusic();
                    reply.writeNoException();
                    // A 1 or 0 flag before the object tells Proxy whether a SimpleMusicInfo
                    // follows, so a null result needs no placeholder.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // All int queries share one reply shape: the header, then the getter's int.
            if (code >= TRANSACTION_getAudioSessionId && code <= TRANSACTION_getCurrentPlayIndex) {
                data.enforceInterface(DESCRIPTOR);
                int _result = intQuery(code);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            if (code >= TRANSACTION_isPlayingPausedByUserOrStopped && code <= TRANSACTION_isMusicCacheComplete) {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = booleanQuery(code, data);
                reply.writeNoException();
                // Booleans travel as int 1 or 0, and Proxy reads any non-zero int as true.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each call writes the token and arguments, sends them through mRemote and
         * reads the reply in the order Stub wrote it. transact uses flags 0, so each call blocks
         * until the service method has returned.
         */
        public static class Proxy implements PlayController {

            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** Sends the transaction with data; its reply, read past the exception, is left to read. */
            private Parcel transact(int code, Parcel _data) throws RemoteException {
                // The reply is handed back read only past its header, and the caller must recycle
                // it; on failure it is recycled here first. _data is always recycled, so callers
                // never touch it afterwards.
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, so no
                    // result is read after a failure.
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
                return _reply;
            }

            private Parcel request() {
                // Every request starts with the interface token that Stub.enforceInterface checks.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            private int intQuery(int code) throws RemoteException {
                return intQuery(code, request());
            }

            /**
             * Booleans share the int path: Stub sends 1 or 0, and any non-zero int reads as true.
             */
            private boolean booleanQuery(int code, Parcel _data) throws RemoteException {
                return intQuery(code, _data) != 0;
            }

            /**
             * Reads one int, then recycles the reply even when readInt throws; transact has
             * already recycled _data.
             */
            private int intQuery(int code, Parcel _data) throws RemoteException {
                Parcel _reply = transact(code, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            private boolean booleanQuery(int code) throws RemoteException {
                return booleanQuery(code, request());
            }

            private boolean booleanQuery(int code, long arg) throws RemoteException {
                Parcel _data = request();
                // The long goes straight after the token, where Stub.booleanQuery reads it for
                // codes 40–42.
                _data.writeLong(arg);
                return booleanQuery(code, _data);
            }

            /**
             * Shared layout of call and call2: three ints, then a 1 or 0 flag and, after a 1, the
             * Parcelable. The empty reply is recycled at once.
             */
            private void command(int code, int arg0, int arg1, int arg2, android.os.Parcelable obj) throws RemoteException {
                Parcel _data = request();
                _data.writeInt(arg0);
                _data.writeInt(arg1);
                _data.writeInt(arg2);
                if (obj != null) {
                    _data.writeInt(1);
                    obj.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                transact(code, _data).recycle();
            }

            @Override
            public void call(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException {
                // The method's code travels as the first int of the request and is distinct from
                // the transaction code TRANSACTION_call.
                command(Stub.TRANSACTION_call, code, arg1, arg2, obj);
            }

            @Override
            public void call2(int code, int arg1, int arg2, Intent intent) throws RemoteException {
                // Same layout as call; Stub reads the Parcelable back as an Intent.
                command(Stub.TRANSACTION_call2, code, arg1, arg2, intent);
            }

            @Override
            public void setCallback(PlayControllCallback callback) throws RemoteException {
                Parcel _data = request();
                // A null callback is sent as a null binder.
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(Stub.TRANSACTION_setCallback, _data).recycle();
            }

            @Override
            public void addRPCCallback(String name, PlayControllCallback callback) throws RemoteException {
                Parcel _data = request();
                _data.writeString(name);
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(Stub.TRANSACTION_addRPCCallback, _data).recycle();
            }

            @Override
            public float getAudioVolume() throws RemoteException {
                // The float follows the reply header, and the reply is recycled even if reading it
                // throws.
                Parcel _reply = transact(Stub.TRANSACTION_getAudioVolume, request());
                try {
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException {
                Parcel _reply = transact(Stub.TRANSACTION_getPlayingSimpleMusic, request());
                try {
                    // Flag 0 means the service had no SimpleMusicInfo, and null is returned
                    // without reading further.
                    return _reply.readInt() != 0 ? SimpleMusicInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getAudioSessionId() throws RemoteException {
                // Each int getter is one round trip with a token-only request. A RemoteException
                // from the binder reaches the caller unchanged.
                return intQuery(Stub.TRANSACTION_getAudioSessionId);
            }

            @Override
            public int getCurrentTime() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getCurrentTime);
            }

            @Override
            public int getPlayMode() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getPlayMode);
            }

            @Override
            public int getPlayingState() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getPlayingState);
            }

            @Override
            public int getPlayType() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getPlayType);
            }

            @Override
            public int getPlaybackState() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getPlaybackState);
            }

            @Override
            public int getCurrentPlayIndex() throws RemoteException {
                return intQuery(Stub.TRANSACTION_getCurrentPlayIndex);
            }

            @Override
            public boolean isPlayingPausedByUserOrStopped() throws RemoteException {
                // Each boolean getter is its own round trip, so several of them read one after
                // another may see the service's state at different moments.
                return booleanQuery(Stub.TRANSACTION_isPlayingPausedByUserOrStopped);
            }

            @Override
            public boolean isPlayingMusicInfo() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingMusicInfo);
            }

            @Override
            public boolean isDlnaPlaying() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isDlnaPlaying);
            }

            @Override
            public boolean isRealPlaying() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isRealPlaying);
            }

            @Override
            public boolean isVehiclePlayerManager() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isVehiclePlayerManager);
            }

            @Override
            public boolean isPlayingFullTrialMusic() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingFullTrialMusic);
            }

            @Override
            public boolean isPlayingListenedFullTrialMusic() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingListenedFullTrialMusic);
            }

            @Override
            public boolean isPlayerNotInit() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayerNotInit);
            }

            @Override
            public boolean isPlayingRadioInfo() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingRadioInfo);
            }

            @Override
            public boolean isPlayingProgramInfo() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingProgramInfo);
            }

            @Override
            public boolean isPlayingSportRadio() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingSportRadio);
            }

            @Override
            public boolean isStopPlayAfterComplete() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isStopPlayAfterComplete);
            }

            @Override
            public boolean canAddMusicToNextPlay() throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_canAddMusicToNextPlay);
            }

            @Override
            public boolean isPlayingProgram(long radioId) throws RemoteException {
                // radioId is the long written after the token.
                return booleanQuery(Stub.TRANSACTION_isPlayingProgram, radioId);
            }

            @Override
            public boolean isPlayingRadio(long radioId) throws RemoteException {
                return booleanQuery(Stub.TRANSACTION_isPlayingRadio, radioId);
            }

            @Override
            public boolean isMusicCacheComplete(long musicId) throws RemoteException {
                // Code 42, which Stub's booleanQuery reaches through its default case.
                return booleanQuery(Stub.TRANSACTION_isMusicCacheComplete, musicId);
            }
        }
    }

    /**
     * Sent as TRANSACTION_call; it returns once the service's call has run and its empty reply has
     * come back.
     */
    public void call(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException;

    /**
     * Sent as TRANSACTION_call2; a null intent arrives at the service as null.
     */
    public void call2(int code, int arg1, int arg2, Intent intent) throws RemoteException;

    /**
     * The callback is passed by its binder, not copied into the Parcel.
     */
    public void setCallback(PlayControllCallback callback) throws RemoteException;

    /**
     * name is sent before the callback's binder.
     */
    public void addRPCCallback(String name, PlayControllCallback callback) throws RemoteException;

    public float getAudioVolume() throws RemoteException;

    /**
     * A null result crosses as a 0 flag and comes back to a remote caller as null.
     */
    public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException;

    /**
     * This getter and the six below use codes 10–16 in the same order and answer an int.
     */
    public int getAudioSessionId() throws RemoteException;

    public int getCurrentTime() throws RemoteException;

    public int getPlayMode() throws RemoteException;

    public int getPlayingState() throws RemoteException;

    public int getPlayType() throws RemoteException;

    public int getPlaybackState() throws RemoteException;

    public int getCurrentPlayIndex() throws RemoteException;

    /**
     * This getter through canAddMusicToNextPlay use codes 20–32 in order and cross as int 1 or 0.
     */
    public boolean isPlayingPausedByUserOrStopped() throws RemoteException;

    public boolean isPlayingMusicInfo() throws RemoteException;

    public boolean isDlnaPlaying() throws RemoteException;

    public boolean isRealPlaying() throws RemoteException;

    public boolean isVehiclePlayerManager() throws RemoteException;

    public boolean isPlayingFullTrialMusic() throws RemoteException;

    public boolean isPlayingListenedFullTrialMusic() throws RemoteException;

    public boolean isPlayerNotInit() throws RemoteException;

    public boolean isPlayingRadioInfo() throws RemoteException;

    public boolean isPlayingProgramInfo() throws RemoteException;

    public boolean isPlayingSportRadio() throws RemoteException;

    public boolean isStopPlayAfterComplete() throws RemoteException;

    public boolean canAddMusicToNextPlay() throws RemoteException;

    /**
     * This query and the two below take a long and use codes 40–42.
     */
    public boolean isPlayingProgram(long radioId) throws RemoteException;

    public boolean isPlayingRadio(long radioId) throws RemoteException;

    /**
     * Through a Proxy every call is a new round trip; no answer is kept on the client.
     */
    public boolean isMusicCacheComplete(long musicId) throws RemoteException;
}
