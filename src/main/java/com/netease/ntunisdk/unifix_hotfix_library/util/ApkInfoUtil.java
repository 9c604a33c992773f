/*
 * Helpers the hot-fix code uses to locate and read its staged files and to describe the installed
 * app. Paths come from getUnifixDir and getApkDir. The info files are JSON objects read as text by
 * readTextFile and queried by the get*Field methods, which parse on every call and fall back to a
 * default on bad JSON. Writes go through put, a read-modify-write of one whole file. The package
 * methods read the installed app's version, signatures and meta-data through PackageManager.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * The staged patch's info files in the unifix dir (JSON text: unifixApkConfig.info, unifixOther.info,
 * unifixApplication.info) and the installed app's identity.
 */
public class ApkInfoUtil {
    private static final String TAG = "ApkInfoUtil";
    private static final String APK_CONFIG = "unifixApkConfig.info";
    private static final String APPLICATION_INFO = "unifixApplication.info";

    public static String getUnifixDir(Context context) {
        // getDir creates the private folder if missing; the unifix subfolder itself is not created
        // here.
        return context.getDir("uf", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "unifix";
    }

    public static String getBaseApkPath(Context context) {
        // sourceDir is the path of the installed base APK.
        return context.getApplicationInfo().sourceDir;
    }

    public static boolean hasApkHotFixConfig(Context context) {
        return new File(getUnifixDir(context), APK_CONFIG).isFile();
    }

    public static boolean isOtherInfoExist(Context context) {
        return new File(getUnifixDir(context), "unifixOther.info").isFile();
    }

    /** Each patched APK sits in a folder named by its md5. */
    public static String getApkDir(String unifixDir, String newApkMd5) {
        return unifixDir + File.separator + newApkMd5;
    }

    /**
     * The APK must be a file in apkDir; with a count of 0 or more, apkDir must also hold that many
     * split APKs (the libraries' splits) beside it.
     */
    public static boolean checkApkFile(String apkDir, String apkName, int splitApkLibSum) {
        // Checked first, so a missing main APK fails whatever the split count.
        if (!new File(apkDir, apkName).isFile()) {
            return false;
        }
        // A negative count skips the split check.
        if (splitApkLibSum < 0) {
            return true;
        }
        // Splits are every other .apk in the folder. Example: base.apk plus two splits with a
        // count of 2 gives true; a stray third .apk makes it false.
        File[] splits = new File(apkDir).listFiles((dir, name) -> name.endsWith(".apk") && !name.equals(apkName));
        return splits != null && splits.length == splitApkLibSum;
    }

    /** The file's text as UTF-8, or "" when it cannot be read. */
    public static String readTextFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded only after the whole file is read, so a multi-byte character split across
            // buffer reads stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing file and a read error both give "", which parse then turns into null.
            return "";
        }
    }

    /**
     * True only for a JSON object; a JSON array or plain text gives false.
     */
    public static boolean isJsonString(String text) {
        return parse(text) != null;
    }

    public static int getIntField(String key, String json, int defValue) {
        JSONObject object = parse(json);
        // optInt also converts numeric strings, so {"a":"3"} gives 3; a missing key or an
        // unconvertible value gives defValue.
        return object == null ? defValue : object.optInt(key, defValue);
    }

    public static String getStringField(String key, String json, String defValue) {
        JSONObject object = parse(json);
        // optString turns non-string values into text, so a stored 3 comes back as "3".
        return object == null ? defValue : object.optString(key, defValue);
    }

    /** Sets a field of unifixApkConfig.info. */
    public static void setIntField(String unifixDir, String key, int value) {
        put(new File(unifixDir, APK_CONFIG), key, value);
    }

    /** Sets a field of unifixApplication.info, the record the app and the unifix SDK read. */
    public static void setAppIntField(String unifixDir, String key, int value) {
        put(new File(unifixDir, APPLICATION_INFO), key, value);
    }

    public static void setAppStringField(String unifixDir, String key, String value) {
        put(new File(unifixDir, APPLICATION_INFO), key, value);
    }

    private static void put(File file, String key, Object value) {
        // Unreadable or non-object content starts a fresh object, so the old contents are replaced
        // on this write.
        JSONObject object = parse(readTextFile(file.getAbsolutePath()));
        try {
            object = object == null ? new JSONObject() : object;
            // put rejects a null key with JSONException, and then nothing is written.
            object.put(key, value);
        } catch (JSONException e) {
            LogUtil.w(TAG, "put " + key + " -> e: " + e);
            return;
        }
        // The write's result is ignored; a failure is only logged inside FileWriteUtil.
        FileWriteUtil.writeFile(file.getAbsolutePath(), object.toString());
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        // -1 marks that the package info could not be read.
        return info == null ? -1 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? "" : info.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * True when the digest (algorithm "MD5" or "SHA1") of one of the installed app's signing
     * certificates is in digests, compared as hex without colons, in any case.
     */
    public static boolean checkSignature(Context context, List<String> digests, String algorithm) {
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null) {
            return false;
        }
        try {
            // MessageDigest knows SHA-1 under the name "SHA-1", so "SHA1" is mapped while "MD5"
            // passes as is. An unknown name throws, is caught below and ends as false.
            MessageDigest md = MessageDigest.getInstance("SHA1".equals(algorithm) ? "SHA-1" : algorithm);
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // digest() also resets md, so the same instance serves the next certificate.
                for (byte b : md.digest(signature.toByteArray())) {
                    // Two lowercase hex digits per byte: bytes 0x0A, 0xFF give "0aff", which
                    // matches an entry "0A:FF".
                    hex.append(String.format("%02x", b));
                }
                // A null entry in digests throws and ends as false via the catch.
                for (String digest : digests) {
                    if (digest.replace(":", "").equalsIgnoreCase(hex.toString())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "checkSignature -> e: " + e);
        }
        return false;
    }

    /** A meta-data value of the app's manifest as text; "" when it has none. */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.get keeps the stored type, so a numeric or boolean value is turned into text
            // by String.valueOf; for example, 5 becomes "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Flags 0 fetch only the basic fields; GET_SIGNATURES adds the signatures.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getPackageInfo -> e: " + e);
            return null;
        }
    }
}
