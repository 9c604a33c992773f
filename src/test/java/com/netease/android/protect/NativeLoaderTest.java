/*
 * Robolectric tests of NativeLoader that check its on-disk results. They cover which assets land
 * in the version folder, when they are copied again, how the folder is named for an applied unifix
 * patch, how the ABI list changes, and how the x86 library is taken from the APK. setUp starts the
 * game, whose start already runs the loader once; several tests then construct NativeLoader again
 * to run it a second time. Replies from the game collect in replies, LibraryLoader.LOADED records
 * loaded library names, and restoreBuild puts the Build fields back.
 */
package com.netease.android.protect;

import android.content.Context;
import android.os.Build;

import com.netease.mrzh.vivo.example.Start;
import com.netease.ntsharesdk.platform.WXEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import utils.LibraryLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The protection loader as the game's Application runs it at start, with the opaque payload assets made for it,
 * and the chat app's callback activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {
    /**
     * Every string the game reports lands here, and the first one is parsed as the loader's JSON
     * config.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Captured when each test instance is made, so restoreBuild can put back the Build values that
     * tests overwrite.
     */
    private final String[] abis = Build.SUPPORTED_ABIS;
    private final String incremental = Build.VERSION.INCREMENTAL;
    private Start.Game game;
    private File version;

    @Before
    public void start() throws Exception {
        // LOADED is static and would otherwise keep names from earlier tests.
        LibraryLoader.LOADED.clear();
        // With protect set to true, the game's start runs the loader, so every test begins after
        // one full first run.
        game = Start.Game.start(new JSONObject("{\"protect\":true}"), replies::add);
        // The loader's folder for version name 1.0 and code 1; the unifix test shows 1.1 and 2
        // giving 1.1_2.
        version = new File(game.app.getDir("ntp0", Context.MODE_PRIVATE), "1.0_1");
    }

    @After
    public void restoreBuild() {
        // Resetting the static Build fields keeps ABI and build changes from leaking into later
        // tests.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "INCREMENTAL", incremental);
    }

    private byte[] asset(String name) throws Exception {
        // The asset is read as packaged, so it can be compared byte for byte with what the loader
        // copied.
        try (InputStream in = game.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void firstStartCopiesThePayloadReadOnlyAndLoadsTheLibrary() throws Exception {
        // The payload asset is copied unchanged, under a new name, into the version folder.
        assertArrayEquals(asset("_ntcfg_.data"), Files.readAllBytes(new File(version, ".ntp.dex").toPath()));
        File dex2 = new File(version, ".unzip/classes2.dex");
        assertArrayEquals(asset("_ntcfgss2.dat"), Files.readAllBytes(dex2.toPath()));
        // The extracted dex is read-only for owner, group and others.
        assertEquals("r--r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dex2.toPath())));
        // List equality proves that unisec alone was loaded, and only once.
        assertEquals(List.of("unisec"), LibraryLoader.LOADED);
        JSONObject config = new JSONObject(replies.get(0));
        assertEquals("g1_standin", config.getString("unisecGuard"));
        assertEquals("1.0.0-standin", config.getString("version"));
        // oatPath is compared as a literal path inside the version folder's .unzip tree.
        assertEquals(new File(version, ".unzip/oat/arm").getPath(), config.getString("oatPath"));
    }

    @Test
    public void payloadIsCopiedAgainOnlyForAnotherMd5SdkLevelOrBuild() throws Exception {
        File copied = new File(version, ".ntp.dex");
        // With the copy deleted, any later copy shows up as the file coming back.
        copied.delete();
        new NativeLoader(game.app, game.app, "");
        // With the md5, SDK level and build all unchanged, the copy stays missing, so the decision
        // rests on stored preferences and not on the file itself.
        assertFalse(copied.exists());

        // A stored md5 that differs from the asset's forces a new copy.
        game.app.getSharedPreferences("ntp_prefs", 0).edit().putString("_ntcfg_md5", "other").commit();
        new NativeLoader(game.app, game.app, "");
        // A true result from delete proves the file was written again, and it also clears the file
        // for the next step.
        assertTrue(copied.delete());

        // A recorded sdk_int that does not match the running level also triggers the copy.
        game.app.getSharedPreferences("ntp_prefs", 0).edit().putLong("sdk_int", 34).commit();
        new NativeLoader(game.app, game.app, "");
        assertTrue(copied.delete());

        // A new Build.VERSION.INCREMENTAL is the third trigger; restoreBuild puts the old value
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "INCREMENTAL", "build-2");
        new NativeLoader(game.app, game.app, "");
        assertTrue(copied.exists());
    }

    @Test
    public void appliedUnifixPatchGetsItsOwnVersionFolder() throws Exception {
        // The patch lives under app_uf/unifix in a folder named like new_apk_md5.
        File unifix = new File(game.app.getDir("uf", 0), "unifix/5f");
        unifix.mkdirs();
        Files.write(new File(unifix, "patch.apk").toPath(), new byte[]{1});
        // is_unifix 1 together with version name 1.1 and code 2 makes the loader take a folder
        // named after the patch's version.
        Files.write(new File(unifix.getParentFile(), "unifixApkConfig.info").toPath(), ("{\"is_unifix\":1,\"new_apk_md5\":\"5f\","
                + "\"new_apk_name\":\"patch.apk\",\"new_apk_version_name\":\"1.1\",\"new_apk_version_code\":2}").getBytes());
        File patched = new File(version.getParentFile(), "1.1_2");
        // baseDir moves from 1.0_1 to 1.1_2, a sibling under the same parent folder.
        assertEquals(patched.getPath(), new NativeLoader(game.app, game.app, "").getConfig().baseDir);
        // The patched folder gets .ntp2.dex in addition to the usual payload copy.
        assertTrue(new File(patched, ".ntp2.dex").exists());
        assertArrayEquals(asset("_ntcfg_.data"), Files.readAllBytes(new File(patched, ".ntp.dex").toPath()));
    }

    @Test
    public void thirtyTwoBitProcessOnSixtyFourBitDeviceDropsThePrimaryAbi() throws Exception {
        // A list led by a 64-bit ABI, followed by 32-bit ones.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"});
        new NativeLoader(game.app, game.app, "");
        // The loader dropped only the leading 64-bit entry and kept the 32-bit ones in order.
        assertArrayEquals(new String[]{"armeabi-v7a", "armeabi"}, Build.SUPPORTED_ABIS);
    }

    @Test
    public void x86DeviceExtractsItsLibraryFromTheApkByCrcOrFindsNone() throws Exception {
        // An x86-only device, where the library comes from the APK's assets.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86"});
        File lib = new File(version, "libunisec_x86.so");
        try {
            // The extracted bytes cannot be loaded on the host, so loading must throw, and
            // reaching the next line fails the test.
            new NativeLoader(game.app, game.app, "");
            fail("the opaque bytes are no library the host can load");
        } catch (UnsatisfiedLinkError e) {
            // Although loading failed, the file was written first, and its bytes equal the
            // asset's.
            assertArrayEquals(asset("libunisec_x86.so"), Files.readAllBytes(lib.toPath()));
        }
        try (ZipFile apk = new ZipFile(game.app.getApplicationInfo().sourceDir)) {
            // The preference named after the library holds the zip entry's CRC; 0 is only the
            // default for reading.
            assertEquals(apk.getEntry("assets/libunisec_x86.so").getCrc(),
                    game.app.getSharedPreferences("ntp_prefs", 0).getLong("libunisec_x86.so", 0));
        }
        // A 64-bit library folder is set for the next run, which should then fall back to loading
        // unisec as usual.
        game.app.getApplicationInfo().nativeLibraryDir = new File(game.app.getDataDir(), "lib/arm64").getPath();
        // no x86_64 library in the apk: the regular loader loads unisec
        LibraryLoader.LOADED.clear();
        new NativeLoader(game.app, game.app, "");
        assertEquals(List.of("unisec"), LibraryLoader.LOADED);
        // No x86_64 file was extracted; the path used is the same folder as version.
        assertFalse(new File(version.getParentFile(), "1.0_1/libunisec_x86_64.so").exists());
    }

    @Test
    public void chatAppCallbackOpensWxEntryActivityWithItsIntent() throws Exception {
        // The URI names the WXEntryActivity component and carries one string extra, and launch
        // must return that activity.
        assertTrue(game.launch(android.content.Intent.parseUri("intent:#Intent;component=com.netease.mrzh.vivo/"
                + ".wxapi.WXEntryActivity;S._wxapi_baseresp_errcode=0;end", 0)) instanceof com.netease.mrzh.vivo.wxapi.WXEntryActivity);
        // WXEntry keeps the last callback Intent in a static field, so its extra shows the
        // activity handed its intent on.
        assertEquals("0", WXEntry.lastCallback.getStringExtra("_wxapi_baseresp_errcode"));
    }
}
