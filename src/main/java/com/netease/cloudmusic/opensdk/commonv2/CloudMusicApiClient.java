/*
 * Lets a host app request authorization from the CloudMusic app by launching that app's auth
 * activity and receiving the answer as a broadcast. AuthApi collects the request fields from the
 * chained setters. callApi first runs isSupportedAndSigned, which checks that the target package
 * declares open-sdk support in its metadata and carries the expected signing certificate. It then
 * either has AuthApi start the auth activity or sends the user to a download page. Answers arrive
 * only while a receiver from registerResultCallback is live, so callers register before callApi
 * and unregister when done.
 */
package com.netease.cloudmusic.opensdk.commonv2;

import static com.netease.cloudmusic.opensdk.commonv2.Constants.BROADCAST_ACTION_AUTH;
import static com.netease.cloudmusic.opensdk.commonv2.Constants.CLOUD_MUSIC_PACKAGE_NAME;
import static com.netease.cloudmusic.opensdk.commonv2.Constants.TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.netease.cloudmusic.opensdk.R;

import java.util.HashMap;
import java.util.Map;

public class CloudMusicApiClient {
    private Context context;
    private String appId;
    private AuthApi authApi;

    /**
     * Cached support level from the target's metadata; 0 means unknown or unsupported, so the
     * lookup repeats on every check until a positive value is seen.
     */
    private int supportVersion;

    /**
     * Scope is fixed here and handed to AuthApi, which also keeps this context for registering the
     * result receiver.
     */
    public CloudMusicApiClient(Context context, String appId, String scope) {
        this.context = context;
        this.appId = appId;
        this.authApi = new AuthApi(context, scope);
    }

    /**
     * Setters forward to AuthApi and return this for chaining; AuthApi reads the values only when
     * execute builds the intent, so set them before callApi.
     */
    public CloudMusicApiClient setState(String state) {
        this.authApi.setState(state);
        return this;
    }

    public CloudMusicApiClient setClientType(String clientType) {
        this.authApi.setClientType(clientType);
        return this;
    }

    public CloudMusicApiClient setRedirectUrl(String redirectUrl) {
        this.authApi.setRedirectUrl(redirectUrl);
        return this;
    }

    public CloudMusicApiClient setOs(String os) {
        this.authApi.setOs(os);
        return this;
    }

    public CloudMusicApiClient setChannel(String channel) {
        this.authApi.setChannel(channel);
        return this;
    }

    public CloudMusicApiClient setBrand(String brand) {
        this.authApi.setBrand(brand);
        return this;
    }

    public CloudMusicApiClient setSchemaUrl(String schemaUrl) {
        this.authApi.setSchemaUrl(schemaUrl);
        return this;
    }

    /**
     * Replaces rather than merges the extra map; a null map is allowed and adds nothing.
     */
    public CloudMusicApiClient setExtra(Map<String, String> extra) {
        this.authApi.setExtra(extra);
        return this;
    }

    /**
     * Registering again drops the earlier receiver, so only the latest callback gets results.
     */
    public CloudMusicApiClient registerResultCallback(ResultCallback<AuthResult> callback) {
        this.authApi.registerResultCallback(callback);
        return this;
    }

    public CloudMusicApiClient unregisterResultCallback() {
        this.authApi.unregisterResultCallback();
        return this;
    }

    /**
     * Runs the full check including the signature; if it fails, no auth request is sent at all.
     */
    public void callApi() {
        if (!isSupportedAndSigned(true)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://music.163.com/download?appId=" + appId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The check avoids calling startActivity when no app can open the view intent, since
            // that call would throw.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
            // The toast is shown whether or not a page could be opened.
            Toast.makeText(context, R.string.install_cloud_music, Toast.LENGTH_LONG).show();
        } else {
            // The 1 or -1 status from execute is dropped, so a failed launch shows only in the
            // log.
            authApi.execute(context, appId);
        }
    }

    /**
     * Tells whether the CloudMusic has been installed and support open sdk
     *
     * @return true if the CloudMusic installed and support open sdk
     */
    public boolean isCouldMusicInstalledAndSupportOpenSdk() {
        return isSupportedAndSigned(true);
    }

    /**
     * Returns true only when the support level is positive and, if checkSign is set, one of the
     * package's signatures matches. Example: support 2 with a matching signature gives true;
     * support 2 with no match, or a missing package, gives false.
     */
    private boolean isSupportedAndSigned(boolean checkSign) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (supportVersion == 0) {
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(CLOUD_MUSIC_PACKAGE_NAME, PackageManager.GET_META_DATA);
                    // Reads the integer metadata flag with a default of 0, so a package without
                    // the key counts as unsupported.
                    supportVersion = info.metaData.getInt("com.netease.cloudmusic.opensdk.support", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "CloudMusicApiClient#isCouldMusicInstalledAndSupportOpenSdk: getApplicationInfo failed, package name not found.", e);
                }
            }

            Log.d(TAG, "CloudMusicApiClient#isCouldMusicInstalledAndSupportOpenSdk: cloud music support version: " + supportVersion);

            boolean b = supportVersion > 0;

            if (b && checkSign) {
                try {
                    // Expected signing certificate as a lowercase hex string, compared against
                    // each installed signature's character form.
                    String ver = "3082038f30820277a00302010202041b2514e1300d06092a864886f70d01010b05003077310f300d060355040613063331303030303111300f060355040813085a68654a69616e673111300f0603550407130848616e675a686f7531133011060355040a130a436c6f75644d7573696331153013060355040b130c436f72702e4e65746561736531123010060355040313094c69616e674a69616e3020170d3133303132303134343332305a180f32303633303130383134343332305a3077310f300d060355040613063331303030303111300f060355040813085a68654a69616e673111300f0603550407130848616e675a686f7531133011060355040a130a436c6f75644d7573696331153013060355040b130c436f72702e4e65746561736531123010060355040313094c69616e674a69616e30820122300d06092a864886f70d01010105000382010f003082010a0282010100d4eb1197057d6aadc01780a5374f6317b7300937ee2689e4532442c1f645889b35987003b7399b65f402e83fa2713ff4eb948d51a9ff58eb826fcc4d3df0d27aba22205f91f871946990d5c95b438262d7aaec6ca43f6f0b9e1c82f96300156e0647232873699b5194807121f15836003a05caf5b9a1e1835f511f9fcced9cc8019487d0dd8b54838ee334d75abee122c84e7b50e32196d909ca7cdc6b42f720491624bdcb08d24a5b91025a49aa1a5314ca21321655bd9dd2b530e3adbb2511faf4eb33c250a750991548abfdc0a25a113ee775d70db9776af68230cf4db54348871b16b3ac7e36abc2ea674bda2e7398443ed5a516efc7e6cc647e49b651750203010001a321301f301d0603551d0e04160414afecb0251960e67e88fcf419f9bf29d90feabb70300d06092a864886f70d01010b050003820101006348db444925ca715103a9a3d1eb4874dcc5b85034dc56e812091043fce64f10bdf584635bf90b6f16d5d4afa189972fac9588f2988afb33fe9a564383f0789a8ec820cdeb96a724df35f79bdbe08127c3ba2564b3c86a561e552728cb24b979a93c4d85d4265f81b0cb0482e1fb0ceedc87209fbc1a0173b0f37b24521a64e7cd24279cb1cc2ff9ca0dcff772296e34388c0599339ef7690e3cba988085e0a7951d7b539d35f70e7e5ec46e16a0a89b27edcbed76f1990ec8521ebad2311e73aa25e18902a87e55747c0a9fb4c0be1dfea47d172cbee1c090a4cbd393f13be9599a4088e3892c9a2363ef0c0cbbe5b276a9b6ff18828812449df0bb10c8bbf2";

                    PackageInfo packageInfo = packageManager.getPackageInfo(CLOUD_MUSIC_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
                    Signature[] signatures = packageInfo.signatures;

                    boolean signMatched = false;
                    for (Signature signature : signatures) {
                        // Lower-casing keeps the compare aligned with the lowercase constant; any
                        // single match is enough and ends the loop.
                        String sign = signature.toCharsString().toLowerCase();
                        if (ver.equals(sign)) {
                            signMatched = true;
                            break;
                        }
                    }
                    Log.d(TAG, "CloudMusicApiClient#isCouldMusicInstalledAndSupportOpenSdk: cloud music signature validate: " + signMatched);

                    b = b && signMatched;
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package is gone by now, even with a cached support level, the check
                    // fails.
                    b = false;
                    Log.d(TAG, "CloudMusicApiClient#isCouldMusicInstalledAndSupportOpenSdk: getPackageInfo failed, package name not found.", e);
                }
            }

            return b;
        } catch (Exception e) {
            Log.e(TAG, "CloudMusicApiClient#isCouldMusicInstalledAndSupportOpenSdk: get whether cloud music installed and support open sdk occurs exception.", e);
        }

        return false;
    }

    /**
     * Holds the auth request fields and the result receiver; fields stay null until set, and null
     * ones are left out of the launch intent.
     */
    private static class AuthApi implements CloudMusicApi {
        private Context context;
        /**
         * Auth activity class name from the target's metadata, cached after the first non-empty
         * read.
         */
        private String authClassName;
        private String scope;
        private String state = null;
        private String clientType = null;
        private String redirectUrl = null;
        private String os = null;
        private String channel = null;
        private String brand = null;
        private String schemaUrl = null;
        /**
         * Starts empty, so putExtras adds nothing unless setExtra supplies entries.
         */
        private Map<String, String> extra = new HashMap<>();
        private BroadcastReceiver resultReceiver;

        public AuthApi(Context context, String scope) {
            this.context = context;
            this.scope = scope;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setClientType(String clientType) {
            this.clientType = clientType;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setSchemaUrl(String schemaUrl) {
            this.schemaUrl = schemaUrl;
        }

        public void setExtra(Map<String, String> extra) {
            this.extra = extra;
        }

        @Override
        public int execute(Context context, String appId) {
            // The class name is looked up once; a failed or empty lookup is retried on the next
            // execute.
            if (TextUtils.isEmpty(authClassName)) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(CLOUD_MUSIC_PACKAGE_NAME, PackageManager.GET_META_DATA);
                    authClassName = info.metaData.getString("com.netease.cloudmusic.opensdk.auth.activity", null);
                } catch (Exception e) {
                    Log.e(TAG, "AuthApi#execute: get auth class name occurs exception.", e);
                }
            }

            // Returns -1 without launching when the target declares no auth activity.
            if (TextUtils.isEmpty(authClassName)) {
                Log.e(TAG, "AuthApi#execute: auth class name is empty!");
                return -1;
            }

            try {
                Intent intent = new Intent();
                intent.setClassName(CLOUD_MUSIC_PACKAGE_NAME, authClassName);
                // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK clears
                // the task it is launched into first.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("app_id", appId);
                intent.putExtra("package_name", context.getPackageName());
                putIfNotNull(intent, "scope", scope);
                putIfNotNull(intent, "state", state);
                putIfNotNull(intent, "clientType", clientType);
                putIfNotNull(intent, "redirectUrl", redirectUrl);
                putIfNotNull(intent, "os", os);
                putIfNotNull(intent, "channel", channel);
                putIfNotNull(intent, "brand", brand);
                putIfNotNull(intent, "schemaUrl", schemaUrl);
                // Extras go in last, so an extra key equal to a named one wins; for example extra
                // {"state": "b"} replaces a state of "a" in the intent, while the receiver still
                // compares against "a".
                putExtras(intent, extra);

                context.startActivity(intent);

                // 1 means the activity was started, not that authorization succeeded; that answer
                // arrives later by broadcast.
                return 1;
            } catch (Exception e) {
                Log.e(TAG, "AuthApi#execute: start auth activity failed.", e);
                return -1;
            }
        }

        /**
         * A null value leaves the key absent; an empty string is still sent.
         */
        private void putIfNotNull(Intent intent, String key, String value) {
            if (value != null) {
                intent.putExtra(key, value);
            }
        }

        private void putExtras(Intent intent, Map<String, String> map) {
            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Unregisters any previous receiver first, so two receivers never both deliver results.
         */
        public void registerResultCallback(final ResultCallback<AuthResult> callback) {
            if (resultReceiver != null) {
                context.unregisterReceiver(resultReceiver);
            }
            // The receiver reads the state field when a broadcast arrives, so changing state after
            // registering changes which answers are accepted, and with no state set none is ever
            // accepted.
            resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String code = intent.getStringExtra("code");
                    // The answer must carry back the state this request sent.
                    if (!TextUtils.isEmpty(code) && state != null && state.equals(intent.getStringExtra("state"))) {
                        // Only STATUS_OK results are built here; broadcasts lacking a code or
                        // carrying another state are dropped without calling the callback.
                        callback.onResult(new AuthResult(Result.STATUS_OK, code));
                    }
                }
            };
            // Uses the constructor's context, the same one unregisterResultCallback uses to
            // release it.
            context.registerReceiver(resultReceiver, new IntentFilter(BROADCAST_ACTION_AUTH));
        }

        /**
         * Does nothing when no receiver is registered; clearing the field lets a later register
         * skip its own unregister.
         */
        public void unregisterResultCallback() {
            if (resultReceiver != null) {
                context.unregisterReceiver(resultReceiver);
                resultReceiver = null;
            }
        }
    }
}
