/*
 * Prepares the app's packaged code and native library at startup. The constructor picks a
 * per-version folder under the private "ntp0" directory. When the stored md5, SDK level or
 * incremental build id no longer match, it copies packed assets into that folder as classes*.dex
 * files. It then loads the unisec library and gathers the settings into a Config. Prefs keeps
 * state between launches: the asset md5, SDK level, incremental id and a CRC for each extracted
 * library. Failures reading the version or guard assets fall back to defaults instead of stopping
 * construction.
 */
package com.netease.android.protect;

import utils.DeviceInfo;
import utils.FileUtil;
import utils.LibraryLoader;
import utils.Logger;
import utils.Prefs;
import utils.ReflectUtil;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.netease.ntunisdk.unifix.shell.UnifixShell;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class NativeLoader {
    private String abi;
    private Context context;
    private Config config;
    private String extraDir;
    private String oatDir;
    private String unzipDir;

    /**
     * Each byte is masked with 255 so that Java's sign extension cannot spill into higher bits.
     * The array must hold at least four bytes. Example: {0x02, 0x01, 0x00, 0x00} gives 0x0102 =
     * 258.
     */
    public static int readIntLE(byte[] bytes) {
        return (bytes[0] & 255) | ((bytes[1] & 255) << 8) | ((bytes[2] & 255) << 16) | ((bytes[3] & 255) << 24);
    }

    /**
     * Gives "versionName_versionCode", such as "1.2_34", or null when the package lookup throws
     * NameNotFoundException.
     */
    private String getVersionString(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("get Version error!!!");
            version = null;
        }
        return version;
    }

    public NativeLoader(Context context, Application app, String exPath) throws IOException {
        this.context = context;
        int sdkLevel = Build.VERSION.SDK_INT;
        // On SDK 20 or lower this is "", so nativePath becomes the ntp0 directory followed by a
        // slash. String.format writes a null version as the text "null".
        String apkVersionOrCrc = resolveLibVersion(context, app, exPath, sdkLevel);
        String nativePath = String.format("%s/%s", this.context.getDir("ntp0", 0).getAbsolutePath(), apkVersionOrCrc);
        this.abi = DeviceInfo.getInstructionSet(context);
        this.extraDir = "";
        this.unzipDir = String.format("%s/.unzip/", nativePath);
        this.oatDir = String.format("%s/.opt", nativePath);
        // On API 26 and up the oat directory sits inside the unzip directory, under "oat/" plus
        // the instruction set name.
        if (Build.VERSION.SDK_INT >= 26) {
            this.oatDir = String.format("%s/.unzip/oat/%s", nativePath, this.abi);
        }
        // This call must come after abi, unzipDir and oatDir are set, because checkAndRecopyData
        // deletes and recreates those directories and fixSupportedAbis reads abi. Its IOException
        // propagates out of the constructor.
        setupNativeLoading(exPath, nativePath, this.unzipDir, app, sdkLevel);
        String unisecGuard = "g0_error";
        String unisecVersion = "0.0.0";
        boolean unisecOversea = false;
        // If getString succeeds but getBoolean throws, the version is still reset to "0.0.0" and
        // oversea stays false.
        try {
            String data = readVersionAsset();
            JSONObject json = new JSONObject(data);
            unisecVersion = json.getString("version");
            unisecOversea = json.getBoolean("isOversea");
        } catch (Exception e) {
            unisecVersion = "0.0.0";
        }
        // A missing guard asset keeps "g0_error". An empty asset yields null, because readLine
        // returns null.
        try {
            unisecGuard = readUnisecGuard();
        } catch (IOException e) {
        }
        boolean multiDex = hasMultipleDex(this.context);
        // The constants 1, 5000 and -1 fill mode, timeoutMs and retryCount, in the order the
        // Config constructor declares them.
        this.config = new Config(unisecGuard, unisecVersion, DeviceInfo.isSecure(context), nativePath, this.unzipDir, this.oatDir, this.extraDir, this.abi, 1, 5000, -1, multiDex, unisecOversea);
    }

    /**
     * A failure to load androidmainruns is only logged, so construction continues. When
     * UnifixShell reports a patch, the patch's version names the folder, keeping its files apart
     * from the base install's.
     */
    private String resolveLibVersion(Context context, Application app, String exPath, int sdkLevel) {
        try {
            Logger.info("load libandroidmainruns.so start!!");
            System.loadLibrary("androidmainruns");
        } catch (Throwable e) {
            Logger.info("androidmainruns not found!!");
        }
        String apkVersionOrCrc = "";
        if (sdkLevel > 20) {
            UnifixShell unifixShell = UnifixShell.getInstance();
            if (unifixShell.hasPatch(app)) {
                String apkPath = unifixShell.getPatchApkPath(app);
                apkVersionOrCrc = unifixShell.getVersionName() + "_" + unifixShell.getVersionCode();
                Logger.info("Using unfix patch, apkpath:%s", apkPath);
            } else {
                apkVersionOrCrc = getVersionString(context);
            }
        }
        return apkVersionOrCrc;
    }

    /**
     * The APK is opened as a zip only to read the entry's CRC. The bytes themselves are copied
     * through AssetManager to dirPath/assetName. Returns the output path, or "" when the entry is
     * absent.
     */
    private String extractSoFromApk(String dirPath, String extractDir, String assetName) {
        File outputFile = new File(dirPath, assetName);
        try {
            String apkPath = this.context.getApplicationInfo().sourceDir;
            String entryPath = "assets/" + assetName;
            ZipFile file = new ZipFile(apkPath);
            ZipEntry entry = file.getEntry(entryPath);
            file.close();
            if (entry == null) {
                return "";
            }
            long storedCrc = Prefs.getLong(this.context, assetName);
            long crcEntry = entry.getCrc();
            // Extracts again when the stored CRC differs from the APK entry or the file is gone.
            // The CRC is cleared before a copy and saved only after it completes.
            if (storedCrc != crcEntry || !outputFile.exists()) {
                Logger.info("crc so not equal crc1=0x%08x crcEntry=0x%08x", storedCrc, crcEntry);
                Prefs.putLong(this.context, assetName, 0);
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = this.context.getAssets().open(assetName);
                copyStream(is, fos);
                fos.close();
                is.close();
                Prefs.putLong(this.context, assetName, crcEntry);
            } else {
                Logger.info("crc so crc1=0x%08x crcEntry=0x%08x", storedCrc, crcEntry);
                return outputFile.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy gives no path either; its CRC stays cleared, so the next start copies again.
            return "";
        }
        Logger.info("after extract so");
        return outputFile.toString();
    }

    /**
     * Parses the header of _ntcfg_.data: a 4-byte little-endian dex count, a 4-byte little-endian
     * length, then that many bytes read as UTF-8. Example: 03 00 00 00 20 00 00 00 followed by 32
     * bytes gives count "3" and a 32-character string. Any short read logs an error and returns
     * null.
     */
    private HashMap<String, String> readConfigMeta(AssetManager assetManager) throws IOException {
        String errMsg;
        InputStream inputStream = assetManager.open("_ntcfg_.data");
        byte[] buf = new byte[4];
        if (inputStream.read(buf) != 4) {
            errMsg = "get count error!";
        } else {
            int dexCount = readIntLE(buf);
            if (inputStream.read(buf) != 4) {
                errMsg = "get md5Len error!";
            } else {
                int len = readIntLE(buf);
                Logger.info("dexCount:%d len:%d", dexCount, len);
                // A negative length read from the asset throws NegativeArraySizeException here.
                byte[] md5Bytes = new byte[len];
                if (inputStream.read(md5Bytes) == len) {
                    String md5 = new String(md5Bytes, "UTF-8");
                    String dexCountStr = String.valueOf(dexCount);
                    Logger.info("md5:%s dexCount:%s", md5, dexCountStr);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("strMd5", md5);
                    map.put("count", dexCountStr);
                    inputStream.close();
                    return map;
                }
                errMsg = "get md5 error!";
            }
        }
        Logger.error(errMsg);
        return null;
    }

    /**
     * Only on a CPU whose ABI string contains "x86", when nativeLibraryDir ends in neither x86 nor
     * x86_64, does this copy a separate unisec library. It picks the 64-bit or 32-bit file by
     * process bits. Otherwise the map stays empty.
     */
    private Map<String, String> collectX86Libs(String nativePath) {
        Map<String, String> dictSo = new HashMap<>();
        if (DeviceInfo.getCpuAbi().contains("x86") && !matchesNativeDir(this.context, "x86") && !matchesNativeDir(this.context, "x86_64")) {
            String soFileName = DeviceInfo.getProcessBits(this.context).equals("64") ? "libunisec_x86_64.so" : "libunisec_x86.so";
            dictSo.put("unisec", extractSoFromApk(nativePath, "x86", soFileName));
            Logger.info("running on x86 platform, loading %s", dictSo.get("unisec"));
        }
        return dictSo;
    }

    /**
     * Copies in 1 MiB chunks. Closing the BufferedOutputStream also closes fos. The input stream
     * is left open for the caller to close.
     */
    private void copyStream(InputStream inputStream, FileOutputStream fos) throws IOException {
        Logger.info("begin copyTo");
        byte[] buffer = new byte[1048576];
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while (true) {
            int length = inputStream.read(buffer);
            if (length != -1) {
                bos.write(buffer, 0, length);
            } else {
                bos.flush();
                bos.close();
                Logger.info("end copyTo");
                return;
            }
        }
    }

    /**
     * The .ntp.dex path receives a copy of the whole _ntcfg_.data asset, and .ntp2.dex is created
     * empty if it is missing. Copying comes first, then the library load, then the ABI list
     * change.
     */
    private void setupNativeLoading(String exPath, String nativePath, String unzipPath, Application app, int sdkInt) throws IOException {
        String assetName = String.format("%s/.ntp.dex", nativePath);
        String defaultDexPath = String.format("%s/.ntp2.dex", nativePath);
        checkAndRecopyData(exPath, assetName, nativePath, unzipPath, defaultDexPath);
        Map<String, String> map = collectX86Libs(nativePath);
        String unisecPath = map.get("unisec");
        // No x86 library extracted (none in the APK, or its copy failed): the regular loader.
        if (unisecPath == null || unisecPath.isEmpty()) {
            LibraryLoader.load("unisec");
        } else {
            Logger.info("run on x86 platform, load x86 so!");
            System.load(unisecPath);
        }
        fixSupportedAbis();
    }

    /**
     * Maps an ABI name to the directory name found in nativeLibraryDir and compares it with the
     * path's last segment. Example: "armeabi-v7a" maps to "arm", so a directory ending in "/arm"
     * matches. Unlisted names map to "" and so do not match a non-empty segment.
     */
    private boolean matchesNativeDir(Context context, String soArch) {
        String arch = "";
        if (!soArch.equals("armeabi") && !soArch.equals("armeabi-v7a")) {
            if (soArch.equals("arm64-v8a")) {
                arch = "arm64";
            } else if (soArch.equals("x86")) {
                arch = "x86";
            } else if (soArch.equals("x86_64")) {
                arch = "x86_64";
            }
        } else {
            arch = "arm";
        }
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        Logger.info("** find native path :%s", nativeLibDir);
        String[] split = nativeLibDir.split("/");
        String lastEndsPart = split[split.length - 1];
        if (lastEndsPart.equals(arch)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first line of the asset is returned, or null if the asset is empty.
     */
    private String readVersionAsset() throws IOException {
        InputStream inputStream = this.context.getAssets().open("__version");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = bufferedReader.readLine();
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        return line;
    }

    /**
     * Counts the entries FileUtil.listFiles returns for the directory that holds the base APK.
     * More than one entry on API 21+ gives true.
     */
    private boolean hasMultipleDex(Context context) {
        if (Build.VERSION.SDK_INT >= 21 && FileUtil.listFiles(new File(context.getApplicationInfo().sourceDir).getParent()).length > 1) {
            return true;
        }
        return false;
    }

    /**
     * Only the first line is read; the constructor keeps its default only when this throws.
     */
    private String readUnisecGuard() throws IOException {
        InputStream inputStream = this.context.getAssets().open("unisec_guard");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = bufferedReader.readLine();
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        return line;
    }

    // Removes the primary 64-bit ABI from Build.SUPPORTED_ABIS when the app itself runs as 32-bit.
    private void fixSupportedAbis() {
        if (Build.VERSION.SDK_INT >= 21) {
            String[] abis = Build.SUPPORTED_ABIS;
            // Index 0 is the device's most preferred ABI.
            String mainAbi = abis[0];
            if (mainAbi.contains("64") && !this.abi.contains("64") && !matchesNativeDir(this.context, mainAbi)) {
                // Example: {"arm64-v8a", "armeabi-v7a", "armeabi"} becomes {"armeabi-v7a",
                // "armeabi"}. The length-1 sizing relies on mainAbi appearing only once in the
                // array.
                String[] supportedAbisNew = new String[abis.length - 1];
                int num = 0;
                for (String v : abis) {
                    if (!v.equals(mainAbi)) {
                        supportedAbisNew[num] = v;
                        num++;
                    }
                }
                // Writes through ReflectUtil, so code in this process that reads
                // Build.SUPPORTED_ABIS afterwards sees the shortened list.
                ReflectUtil.setStaticField(Build.class.getName(), "SUPPORTED_ABIS", supportedAbisNew);
            }
        }
    }

    /**
     * Plain holder for the values gathered by the NativeLoader constructor. Its fields are
     * package-private and are set only by its constructor.
     */
    public class Config {
        String abiName;
        String baseDir;
        String extraPath;
        boolean multiDex;
        int mode;
        boolean overseas;
        String oatPath;
        boolean secureFlag;
        int timeoutMs;
        String unisecGuard;
        String unzipPath;
        String version;
        int retryCount;

        /**
         * Arguments arrive by position, and several adjacent parameters are Strings. Swapping two
         * of them in the call would mix up paths without any compile error.
         */
        Config(String unisecGuard, String version, boolean secureFlag, String baseDir, String unzipPath, String oatPath, String extraPath, String abi, int mode, int timeoutMs, int retryCount, boolean multiDex, boolean overseas) {
            this.unisecGuard = unisecGuard;
            this.version = version;
            this.secureFlag = secureFlag;
            this.baseDir = baseDir;
            this.unzipPath = unzipPath;
            this.oatPath = oatPath;
            this.extraPath = extraPath;
            this.abiName = abi;
            this.mode = mode;
            this.timeoutMs = timeoutMs;
            this.retryCount = retryCount;
            this.multiDex = multiDex;
            this.overseas = overseas;
        }
    }

    /**
     * Set at the end of the constructor, so every constructed loader returns a non-null Config.
     */
    public Config getConfig() {
        return this.config;
    }

    protected void checkAndRecopyData(String exPath, String dataPath, String nativePath, String unzipPath, String defaultDexPath) throws IOException {
        AssetManager assets = this.context.getAssets();
        HashMap<String, String> retInfo = readConfigMeta(assets);
        String strMd5_old = Prefs.getString(this.context, "_ntcfg_md5");
        String strMd5_new = retInfo.get("strMd5");
        long sdkIntOld = Prefs.getLong(this.context, "sdk_int");
        long sdkIntNow = Build.VERSION.SDK_INT;
        String incrementalOld = Prefs.getString(this.context, "incremental");
        String incrementalNow = Build.VERSION.INCREMENTAL;
        String systemV = Build.VERSION.RELEASE;
        File nativeFileDir = new File(nativePath);
        // This is checked before mkdirs, so a folder that has just been created forces a copy.
        boolean newDir = !nativeFileDir.exists();
        if (newDir) {
            nativeFileDir.mkdirs();
        }
        Logger.info("strMd5_old=%s, strMd5_new=%s, sdkIntOld=%d,sdkIntNow=%d,incrementalOld=%s,incrementalNow=%s systemV=%s", strMd5_old, strMd5_new, sdkIntOld, sdkIntNow, incrementalOld, incrementalNow, systemV);
        // Recopies only into a new version folder or when the md5 in the asset, the SDK level or
        // the incremental build id differs from the stored values, and only when
        // DeviceInfo.isSecure passes. Otherwise the previously extracted files are reused.
        if ((newDir || !strMd5_old.equals(strMd5_new) || sdkIntNow != sdkIntOld || !incrementalNow.equals(incrementalOld)) && DeviceInfo.isSecure(this.context)) {
            Logger.info("found crc different, recopy data");
            // The whole asset, header included, is copied to dataPath.
            InputStream is = assets.open("_ntcfg_.data");
            FileOutputStream fos = new FileOutputStream(dataPath);
            copyStream(is, fos);
            fos.close();
            is.close();
            Logger.info("**dexCount:%s", retInfo.get("count"));
            int count = Integer.parseInt(retInfo.get("count"));
            Logger.info("dexCount:%d", count);
            // Old dex files and compiled output are removed before new ones are written. The
            // unzipPath argument holds the same value as unzipDir.
            FileUtil.deleteRecursively(new File(this.unzipDir));
            FileUtil.deleteRecursively(new File(this.oatDir));
            new File(unzipPath).mkdirs();
            // Each packed asset is written out as classes.dex, classes2.dex, ...
            for (int i = 1; i <= count; i++) {
                // Example: for i = 1 the asset is "_ntcfgss.dat"; for i = 3 it is "_ntcfgss3.dat",
                // written out as "classes3.dex".
                String dexfile = i == 1 ? "_ntcfgss.dat" : "_ntcfgss" + i + ".dat";
                InputStream dexIn = assets.open(dexfile);
                // unzipPath already ends in "/", so the result holds a double slash, which File
                // treats as a single one.
                String dexOut = unzipPath + "/" + dexfile.replace("_ntcfgss", "classes").replace(".dat", ".dex");
                FileOutputStream dexOutStream = new FileOutputStream(dexOut);
                copyStream(dexIn, dexOutStream);
                dexOutStream.close();
                dexIn.close();
                try {
                    // A failed chmod or a non-zero exit is only printed. The dex file stays in
                    // place and the loop goes on.
                    String command = "chmod 444 " + dexOut;
                    Process process = Runtime.getRuntime().exec(command);
                    process.waitFor();
                    int exitCode = process.exitValue();
                    if (exitCode == 0) {
                        System.out.println("File is set to read-only.");
                    } else {
                        System.out.println("Failed to set file to read-only.");
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // These keys are saved only after every dex copy has finished. An exception partway
            // through leaves the old values, so the next launch copies again.
            Prefs.putString(this.context, "_ntcfg_md5", strMd5_new);
            Prefs.putLong(this.context, "sdk_int", sdkIntNow);
            Prefs.putString(this.context, "incremental", incrementalNow);
        }
        // Runs whether or not the copy branch ran, so the placeholder file always exists
        // afterwards.
        File defaultDex = new File(defaultDexPath);
        if (!defaultDex.exists()) {
            defaultDex.createNewFile();
        }
        // Recreates both directories in every case. The copy branch deleted them, and on the reuse
        // path they may be missing.
        new File(this.unzipDir).mkdirs();
        new File(this.oatDir).mkdirs();
    }
}
