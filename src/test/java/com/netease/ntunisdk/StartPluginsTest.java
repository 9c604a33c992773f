/*
 * Starts a game with a single plug-in or application and checks what each one does at start:
 * SdkDownload's init reply, the orbit file it copies and its dialog, the launch record
 * ApplicationExtend keeps, and the package name ApplicationVivo reads. start passes the JSON
 * config through and collects the replies in order.
 */
package com.netease.ntunisdk;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.TextView;

import com.netease.mrzh.vivo.example.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first plug-ins, started as the example starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartPluginsTest {
    private final List<String> replies = new ArrayList<>();

    private Start.Game start(String config) throws Exception {
        return Start.Game.start(new JSONObject(config), replies::add);
    }

    @Test
    public void downloadCopiesOrbitAtInitAndShowsItsDialog() throws Exception {
        Start.Game game = start("{\"plugins\":[\"SdkDownload\"]}");
        // The very first reply must be the download channel's finishInit with code 0.
        assertEquals("{\"callback\":\"finishInit\",\"channel\":\"download\",\"code\":0}", replies.get(0));
        byte[] raw;
        try (InputStream in = game.app.getResources().openRawResource(com.dev.downloader.R.raw.orbit)) {
            raw = in.readAllBytes();
        }
        // The orbit file written to the files dir must match the raw resource byte for byte.
        assertArrayEquals(raw, Files.readAllBytes(new File(game.app.getFilesDir(), "orbit").toPath()));

        game.call("{\"methodId\":\"testOrbitV3\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.app.getString(com.dev.downloader.R.string.unikas_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void extendRecordsEachLaunchAndConfigurationChange() throws Exception {
        Start.Game game = start("{\"applications\":[\"ApplicationExtend\"]}");
        SharedPreferences prefs = game.app.getSharedPreferences("ExtendStartupRecord", 0);
        // A single attach gives LAUNCH_COUNT 1 and a positive ATTACH_TIME.
        assertEquals(1, prefs.getInt("LAUNCH_COUNT", 0));
        assertTrue(prefs.getLong("ATTACH_TIME", 0) > 0);

        // handlers.get(0) is the only configured application's handler. A configuration change
        // sets CONFIG_CHANGING, and a second attach raises LAUNCH_COUNT to 2.
        game.handlers.get(0).handleOnApplicationConfigurationChanged(game.app, game.app, new Configuration());
        assertTrue(prefs.getBoolean("CONFIG_CHANGING", false));
        game.handlers.get(0).handleOnApplicationAttachBaseContext(game.app.getBaseContext(), game.app);
        assertEquals(2, prefs.getInt("LAUNCH_COUNT", 0));
    }

    @Test
    public void vivoReadsThePackageNameAtAttach() throws Exception {
        start("{\"applications\":[\"ApplicationVivo\"]}");
        // VEPackageName is a static field, filled during the start's attach.
        assertEquals("com.netease.mrzh.vivo", ApplicationVivo.VEPackageName);
    }
}
