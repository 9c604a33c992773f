/*
 * Defines a Binder callback contract for a player service: the Stub runs on the callee side and
 * unpacks each Parcel in the order the Proxy wrote it, while the Proxy packs arguments on the
 * caller side and sends them through the remote IBinder. asInterface returns the local object when
 * one exists in the same process, so those callers skip parceling. Three calls are sent one-way
 * and return at once, while isActivityVisible and serviceDestoryCallback wait for a reply. When
 * transact reports false, the Proxy hands the call to a process-wide default implementation if one
 * was set.
 */
package com.netease.cloudmusic.mini.player.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlayControllCallback extends IInterface {

    public static abstract class Stub extends Binder implements PlayControllCallback {

        /**
         * Every Proxy call writes this token first, and enforceInterface in onTransact checks it,
         * so both sides must use the same string or the call is rejected with an exception.
         */
        private static final String DESCRIPTOR = "com.netease.cloudmusic.mini.player.aidl.PlayControllCallback";

        /**
         * Stub and Proxy share these codes, and each code's argument order forms the wire format,
         * so changing one side alone mismatches calls.
         */
        static final int TRANSACTION_callback = 1;
        static final int TRANSACTION_isActivityVisible = 2;
        static final int TRANSACTION_onFFTDataCapture = 3;
        static final int TRANSACTION_onAudioBeat = 4;
        static final int TRANSACTION_serviceDestoryCallback = 5;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in the
            // same process, which asInterface relies on.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null, and a local object registered under the matching descriptor is returned
         * directly. Any other binder gets a new Proxy, so each call with a remote binder creates a
         * fresh wrapper.
         */
        public static PlayControllCallback asInterface(IBinder iBinder) {
            if(iBinder == null){
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if(iInterface != null && iInterface instanceof PlayControllCallback){
                return (PlayControllCallback) iInterface;
            }
            return new PlayControllCallback.Stub.Proxy(iBinder);
        }

        public static PlayControllCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A second call after a successful set throws. Passing null returns false and leaves the
         * fallback unset, so a later call can still set it.
         */
        public static boolean setDefaultImpl(PlayControllCallback playControllCallback) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (playControllCallback != null) {
                Proxy.sDefaultImpl = playControllCallback;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // A leading int tells whether an object follows: 0 gives null, and any other
                    // value reads the object from the rest of the parcel, matching the 1 or 0
                    // written by Proxy.callback.
                    PlayControllCallbackObject playControllCallbackObject = data.readInt() != 0 ? PlayControllCallbackObject.CREATOR.createFromParcel(data) : null;
                    // The Proxy sends this call one-way with no reply parcel, so nothing is
                    // written back.
                    this.callback(_arg0, _arg1, _arg2, playControllCallbackObject);
                    return true;
                }
                case TRANSACTION_isActivityVisible: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isActivityVisible();
                    // writeNoException goes first so that the Proxy's readException finds a clean
                    // header, and the boolean then travels as 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onFFTDataCapture: {
                    data.enforceInterface(DESCRIPTOR);
                    // createFloatArray reads the length-prefixed array written by writeFloatArray,
                    // so a null array from the caller arrives as null.
                    float[] fb = data.createFloatArray();
                    int fftSampleStart = data.readInt();
                    int fftSampleEnd = data.readInt();
                    this.onFFTDataCapture(fb, fftSampleStart, fftSampleEnd);
                    return true;
                }
                case TRANSACTION_onAudioBeat: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any nonzero value reads as true.
                    boolean isBoost = data.readInt() != 0;
                    float per = data.readFloat();
                    int second = data.readInt();
                    this.onAudioBeat(isBoost, per, second);
                    return true;
                }
                case TRANSACTION_serviceDestoryCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.serviceDestoryCallback();
                    // The empty reply tells the waiting caller that the method has finished.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements PlayControllCallback {

            /**
             * Every call is sent through this remote Binder, and asBinder returns it.
             */
            private IBinder mRemote;

            /**
             * Process-wide fallback used when transact reports false; it is set through
             * Stub.setDefaultImpl.
             */
            public static PlayControllCallback sDefaultImpl;

            public Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void callback(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeInt(arg1);
                    _data.writeInt(arg2);
                    if (obj != null) {
                        _data.writeInt(1);
                        obj.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with no reply parcel makes the call return without waiting for
                    // the callee to run.
                    boolean _status = mRemote.transact(PlayControllCallback.Stub.TRANSACTION_callback, _data, null, FLAG_ONEWAY);
                    // When transact reports false and a fallback is set, the same arguments are
                    // handed to the fallback locally.
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        PlayControllCallback.Stub.getDefaultImpl().callback(code, arg1, arg2, obj);
                    }
                } finally {
                    // The parcel goes back to the pool on every path, including when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public boolean isActivityVisible() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 blocks until the callee sends back its reply.
                    boolean _status = mRemote.transact(PlayControllCallback.Stub.TRANSACTION_isActivityVisible, _data, _reply, 0);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        // The fallback's answer is returned directly, and the finally block still
                        // recycles both parcels.
                        return PlayControllCallback.Stub.getDefaultImpl().isActivityVisible();
                    }
                    // If the callee reported an exception, readException rethrows it before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onFFTDataCapture(float[] fb, int fftSampleStart, int fftSampleEnd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Fields are written as the array, then the start and end ints, which is the
                    // order onTransact reads them.
                    _data.writeFloatArray(fb);
                    _data.writeInt(fftSampleStart);
                    _data.writeInt(fftSampleEnd);
                    boolean _status = mRemote.transact(PlayControllCallback.Stub.TRANSACTION_onFFTDataCapture, _data, null, FLAG_ONEWAY);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        PlayControllCallback.Stub.getDefaultImpl().onFFTDataCapture(fb, fftSampleStart, fftSampleEnd);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onAudioBeat(boolean isBoost, float per, int second) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    _data.writeInt(isBoost ? 1 : 0);
                    _data.writeFloat(per);
                    _data.writeInt(second);
                    boolean _status = mRemote.transact(PlayControllCallback.Stub.TRANSACTION_onAudioBeat, _data, null, FLAG_ONEWAY);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        PlayControllCallback.Stub.getDefaultImpl().onAudioBeat(isBoost, per, second);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void serviceDestoryCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call is sent with flag 0, so the caller waits until the callee has
                    // handled it.
                    boolean _status = mRemote.transact(PlayControllCallback.Stub.TRANSACTION_serviceDestoryCallback, _data, _reply, 0);
                    if (!_status && PlayControllCallback.Stub.getDefaultImpl() != null) {
                        PlayControllCallback.Stub.getDefaultImpl().serviceDestoryCallback();
                        // Returning here skips readException on the unused reply, and the finally
                        // block still recycles both parcels.
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        }

    }

    /**
     * Every method does nothing: isActivityVisible reports false and asBinder gives null, which
     * makes this class usable as the setDefaultImpl fallback.
     */
    public static class Default implements PlayControllCallback {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void callback(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException {
        }

        @Override
        public boolean isActivityVisible() throws RemoteException {
            return false;
        }

        @Override
        public void onAudioBeat(boolean isBoost, float per, int second) throws RemoteException {
        }

        @Override
        public void onFFTDataCapture(float[] fb, int fftSampleStart, int fftSampleEnd) throws RemoteException {
        }

        @Override
        public void serviceDestoryCallback() throws RemoteException {
        }

    }

    /**
     * Carries a code, two int arguments and an optional Serializable payload wrapped in
     * PlayControllCallbackObject, which may be null.
     */
    public void callback(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException;

    public boolean isActivityVisible() throws RemoteException;

    public void onFFTDataCapture(float[] fb, int fftSampleStart, int fftSampleEnd) throws RemoteException;

    public void onAudioBeat(boolean isBoost, float per, int second) throws RemoteException;

    public void serviceDestoryCallback() throws RemoteException;

}
