/*
 * Starts a game with unifix on and ApplicationUniFix as its application, passing example data
 * folders along with it, and then reads the JSON info files the loader writes under the app's data
 * dir to see which checks the patch passed. config reads unifixApkConfig.info and appInfo reads
 * unifixApplication.info, so both can only be called after start. The launch records in
 * AppTimeRecorder_v2 decide whether the last launches were short enough to roll a patch back.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import com.netease.mrzh.vivo.example.Start;
import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.unifix_hotfix_library.util.ApkInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The hot-fix loader at the game's attach, with the example's staged patch in the app's dirs. */
@RunWith(RobolectricTestRunner.class)
public class UniFixLoaderTest {
    /**
     * The signature that the matching tests start the game with; the refused case uses a different
     * value.
     */
    private static final String SIGNATURE = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c3a1";
    private Start.Game game;

    @Before
    public void newProcess() {
        // AppTimeRecorder keeps a static instance, so it is cleared before each test, and between
        // two starts in one test, so that every start reads its records fresh.
        ReflectionHelpers.setStaticField(AppTimeRecorder.class, "instance", null);
    }

    private void start(String signature, String... data) throws Exception {
        // Replies are ignored here, and the results are read from the files the loader writes.
        game = Start.Game.start(new JSONObject().put("unifix", true).put("signature", signature)
                .put("applications", new JSONArray().put("ApplicationUniFix")).put("data", new JSONArray(data)), reply -> { });
    }

    private JSONObject config() throws Exception {
        return new JSONObject(read("app_uf/unifix/unifixApkConfig.info"));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(game.app.getDataDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    private JSONObject appInfo() throws Exception {
        return new JSONObject(read("app_uf/unifix/unifixApplication.info"));
    }

    @Test
    public void matchingPatchPassesEveryGateUpToTheDexLoadTheHostRefuses() throws Exception {
        start(SIGNATURE, "example/unifix/patch");
        JSONObject config = config();
        // A matching patch marks the main process as run and keeps the patch allowed, with no
        // application mismatch and a recorded launch time.
        assertEquals(1, config.getInt("has_run_in_main_process"));
        assertEquals(1, config.getInt("allow_unifix"));
        assertEquals(0, config.getInt("is_unifix"));  // set to 1 only once dex, resources and manifest are in
        assertEquals(0, appInfo().getInt("application_match_failed"));
        assertTrue(Long.parseLong(read("app_uf_data/launch_time.info")) > 0);
        // The started activity must be tracked by the lifecycle listener's list.
        assertTrue(ActivityLifecycleListener.ACTIVITIES.contains(game.activity));
    }

    @Test
    public void recorderKeepsEachLaunchAndListsTheEarlierOnesNewestFirst() throws Exception {
        start(SIGNATURE, "example/unifix/crash");
        // The crash data brings CNT to 5, and getRecords lists the earlier launches newest first:
        // 900, 2500, 800, 1200.
        assertEquals(5, game.app.getSharedPreferences("AppTimeRecorder_v2", 0).getInt("CNT", 0));
        assertArrayEquals(new int[]{900, 2500, 800, 1200}, AppTimeRecorder.getInstance(null).getRecords());
    }

    @Test
    public void patchForAnotherVersionOrSignerIsRefused() throws Exception {
        // Adding the version data sets application_match_failed to 1; after the recorder is reset,
        // starting with another signature does the same.
        start(SIGNATURE, "example/unifix/patch", "example/unifix/version");
        assertEquals(1, appInfo().getInt("application_match_failed"));
        newProcess();
        start("308201223000", "example/unifix/patch");
        assertEquals(1, appInfo().getInt("application_match_failed"));
        // The patch's sign_md5 does not match the app when it is started with the other signature.
        assertFalse(ApkInfoUtil.checkSignature(game.app, Collections.singletonList(config().getString("sign_md5")), "MD5"));
    }

    @Test
    public void threeShortLaunchesRollThePatchBackAndKeepItOff() throws Exception {
        start(SIGNATURE, "example/unifix/patch", "example/unifix/crash");
        JSONObject config = config();
        // The crash records turn the patch off, set application_match_failed to 3, copy
        // new_apk_md5 into the application info and save the earlier launch times as survive_time.
        assertEquals(0, config.getInt("allow_unifix"));
        assertEquals(3, appInfo().getInt("application_match_failed"));
        assertEquals(config.getString("new_apk_md5"), appInfo().getString("new_apk_md5"));
        assertEquals("[900, 2500, 800, 1200]", new JSONObject(read("app_uf_data/apk_lc.info")).getString("survive_time"));
    }

    @Test
    public void oneLongLaunchAmongTheLastThreeIsNoCrashLoop() throws Exception {
        File prefs = new File(Files.createTempDirectory("records").toFile(), "shared_prefs");
        prefs.mkdirs();
        // Writes a record with CNT 3 and PTR 2, holding 800, 5000 and 1200; the 5000 among the
        // last three launches keeps the patch allowed.
        Files.write(new File(prefs, "AppTimeRecorder_v2.xml").toPath(), ("<map><int name=\"CNT\" value=\"3\"/>"
                + "<int name=\"PTR\" value=\"2\"/><int name=\"RECORD_0\" value=\"800\"/><int name=\"RECORD_1\" value=\"5000\"/>"
                + "<int name=\"RECORD_2\" value=\"1200\"/></map>").getBytes(StandardCharsets.UTF_8));
        // prefs.getParent() is the temp folder that holds shared_prefs, passed along as a data
        // folder.
        start(SIGNATURE, "example/unifix/patch", prefs.getParent());
        assertEquals(1, config().getInt("allow_unifix"));
        assertEquals(0, appInfo().getInt("application_match_failed"));
    }
}
