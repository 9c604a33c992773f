/*
 * Drives the channel_auth plug-in and its two activities through game calls, launched intents and
 * a token server on StandInServer. Each test calls start with props that are merged over the base
 * props. start also clears the static flags and URLs the plug-in keeps between tests. A token
 * comes either from the game (mode 0, asked for with a cbgChannelAuthRequest reply and answered
 * with a cbgChannelAuthResult call) or from the server (mode 1). The tests check where that token
 * goes: onto a callback intent, appended to a deep-link URL, or onto an H5 page, and never to an
 * unaccepted caller or a URL off the trusted hosts.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.netease.mrzh.vivo.example.Start;
import com.netease.ntunisdk.activity.ChannelAuthActivity;
import com.netease.ntunisdk.activity.ChannelAuthH5Activity;
import com.netease.ntunisdk.base.SdkMgr;

import standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel_auth plug-in and its two activities, started as the example starts them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAuthTest {
    /**
     * Emitted when a cbg start is accepted.
     */
    private static final String STARTUP = "{\"methodId\":\"cbgStartupRequest\"}";
    /**
     * Emitted when the plug-in asks the game for a token.
     */
    private static final String REQUEST = "{\"methodId\":\"cbgChannelAuthRequest\"}";
    private final List<String> replies = new ArrayList<>();
    private Start.Game game;
    private SdkChannelAuth auth;
    private String token;
    /**
     * Set by the auth callback. -1 means no callback yet, which is what awaitServer waits on.
     */
    private int code = -1;

    /** CHANNEL_AUTH_MODE 0 (the game gives the token) unless props say otherwise. */
    private void start(String props) throws Exception {
        // These statics would otherwise survive from an earlier test in the same JVM.
        SdkChannelAuth.isJfSauth = false;
        SdkChannelAuth.isCbgStartUp = false;
        ChannelAuthActivity.setUrl(null);
        ChannelAuthH5Activity.setUrl(null);
        // JF_LOG_KEY must match the key the server checks, and CBG_TRUSTED_HOSTS names the hosts
        // that may receive a token in a URL.
        JSONObject all = new JSONObject().put("UNISDK_JF_GAS3_URL", StandInServer.start() + "/gas3/")
                .put("JF_LOG_KEY", "example-client-key").put("SAUTH_JSON", "{\"sdkuid\":\"player-1\"}")
                .put("CBG_TRUSTED_HOSTS", "cbg.example,h5.example");
        JSONObject extra = new JSONObject(props);
        // A key in props replaces the base value, such as the unreachable GAS3 URL in the failure
        // test.
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            all.put(key, extra.get(key));
        }
        game = Start.Game.start(new JSONObject().put("props", all)
                .put("plugins", new JSONArray().put("SdkChannelAuth")), replies::add);
        auth = (SdkChannelAuth) SdkMgr.getInst().getSdkInstMap().get(SdkChannelAuth.CHANNEL);
    }

    private void listen() {
        // The callback only overwrites. A test that waits twice must reset code to -1 itself, as
        // the signature test does before its second request.
        auth.setAuthCallBack((t, c) -> {
            token = t;
            code = c;
        });
    }

    /** The loading dialog shows a second after it is asked for. */
    private void afterDelay() {
        // Advances the main looper's clock by exactly one second, so the delayed dialog and
        // anything posted with it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void awaitServer() throws Exception {
        // Waits up to 100 × 100 ms, about 10 s, for the callback to run.
        for (int i = 0; i < 100 && code == -1; i++) {
            game.idle(100);
        }
    }

    private String last() {
        return replies.get(replies.size() - 1);
    }

    /**
     * Aims at ChannelAuthActivity and carries, as cbgCbIntent, the URI form of an intent for the
     * caller's CallbackActivity. The package given decides whether the start is accepted.
     */
    private static Intent byCbg(String cbPackage) {
        Intent cb = new Intent().setComponent(new ComponentName(cbPackage, cbPackage + ".CallbackActivity"));
        return new Intent().setClassName("com.netease.mrzh.vivo", ChannelAuthActivity.class.getName())
                .putExtra("cbgCbIntent", cb.toUri(0));
    }

    @Test
    public void loginSetsTheSessionAndUid() throws Exception {
        start("{}");
        assertEquals("not_login", auth.getLoginSession());
        assertEquals("", auth.getLoginUid());
        // loginDone is read right after login, so the reply is emitted synchronously.
        auth.login();
        assertEquals("{\"callback\":\"loginDone\",\"channel\":\"channel_auth\",\"code\":0}", last());
        assertEquals("ChannelAuthSession", auth.getLoginSession());
        assertEquals("ChannelAuthUid", auth.getLoginUid());
    }

    @Test
    public void serverTokenOpensTheH5PageWithIt() throws Exception {
        start("{\"CHANNEL_AUTH_MODE\":1}");
        listen();
        // The "@channel_auth" prefix sends the call to this plug-in.
        game.call("@channel_auth {\"methodId\":\"OPPOH5ChannelAuth\",\"url\":\"https://h5.example/m?id=5\"}");
        assertEquals(ChannelAuthH5Activity.class, game.launch().getClass());
        awaitServer();
        assertEquals(1, code);
        assertTrue(token.startsWith("sauth-"));
        // The page URL already has a query, so the token is joined with &. Afterwards the stored
        // URL is cleared and the dialog is closed.
        assertEquals("https://h5.example/m?id=5&cbgToken=" + token,
                shadowOf(game.app).getNextStartedActivity().getDataString());
        assertNull(ChannelAuthH5Activity.getUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gameTokenGoesBackOnTheCallbackIntent() throws Exception {
        start("{}");
        // An accepted caller finishes the activity at once, emits the startup reply and brings the
        // game activity forward.
        assertTrue(game.launch(byCbg("com.netease.channelcbg")).isFinishing());
        assertEquals(STARTUP, last());
        assertEquals(Start.GameActivity.class.getName(),
                shadowOf(game.app).getNextStartedActivity().getComponent().getClassName());

        // Marks the game's own login as done, so the auth page can be shown.
        game.call("{\"methodId\":\"finishJfSauth\",\"isJfSauth\":true}");
        Activity page = game.launch();
        assertEquals("mrzh", ((TextView) page.findViewById(
                ResIdReader.getId(page, "unisdk_cgb_game_name_tv"))).getText().toString());
        // The login click asks the game for a token only after the one-second delay.
        game.call("click unisdk_cgb_login_btn");
        afterDelay();
        assertEquals(REQUEST, last());
        game.call("{\"methodId\":\"cbgChannelAuthResult\",\"token\":\"game-token\",\"code\":1}");
        Intent back = shadowOf(game.app).getNextStartedActivity();
        assertEquals("com.netease.channelcbg", back.getComponent().getPackageName());
        // The token goes back to the caller's package as the cbgToken extra, and the start flag is
        // then cleared.
        assertEquals("game-token", back.getStringExtra("cbgToken"));
        assertFalse(SdkChannelAuth.isCbgStartUp);
    }

    @Test
    public void deepLinkGetsTheTokenAppendedToItsUrl() throws Exception {
        start("{}");
        game.call("{\"methodId\":\"finishJfSauth\",\"isJfSauth\":true}");
        // With no pending start, finishing the game login launches nothing.
        assertNull("idle: nothing starts", shadowOf(game.app).getNextStartedActivity());
        game.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cbg-ingame://com.netease.mrzh.vivo/channelauth?url="
                + Uri.encode("https://cbg.example/back"))));
        game.call("click unisdk_cgb_login_btn");
        afterDelay();
        game.call("{\"methodId\":\"cbgChannelAuthResult\",\"token\":\"game-token\"}");
        // The URL has no query, so the token is added with ?.
        assertEquals("https://cbg.example/back?cbgToken=game-token",
                shadowOf(game.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noTokenGoesToAUrlOffTheTrustedHosts() throws Exception {
        start("{}");
        game.call("{\"methodId\":\"finishJfSauth\",\"isJfSauth\":true}");
        // Rejected cases: a host off the list, the http scheme, and a URL whose text names a
        // trusted host only after a backslash and @. For each, no started activity may carry data,
        // so the token never leaves in a URL.
        for (String url : new String[] {"https://other.example/back", "http://cbg.example/back", "https://other.example\\@cbg.example/"}) {
            game.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cbg-ingame://com.netease.mrzh.vivo/channelauth?url=" + Uri.encode(url))));
            game.call("click unisdk_cgb_login_btn");
            afterDelay();
            game.call("{\"methodId\":\"cbgChannelAuthResult\",\"token\":\"game-token\"}");
            for (Intent started; (started = shadowOf(game.app).getNextStartedActivity()) != null; ) {
                assertNull(url, started.getData());
            }
        }
        // The H5 method with a page off the trusted hosts ends in the failure toast rather than
        // opening the page.
        game.call("@channel_auth {\"methodId\":\"oppoH5ChannelAuth\",\"url\":\"https://other.example/m\"}");
        game.launch();
        afterDelay();
        game.call("{\"methodId\":\"cbgChannelAuthResult\",\"token\":\"game-token\"}");
        for (Intent started; (started = shadowOf(game.app).getNextStartedActivity()) != null; ) {
            assertNull(started.getData());
        }
        assertEquals(game.app.getString(ResIdReader.getStringId(game.app, "h5_cbg_auth_failed")),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedTokenRequestClosesTheDialogWithCodeZero() throws Exception {
        // Nothing listens on port 1, so the token request fails.
        start("{\"CHANNEL_AUTH_MODE\":1,\"UNISDK_JF_GAS3_URL\":\"http://127.0.0.1:1/gas3\"}");
        listen();
        auth.showChannelAuthLoadingDialog();
        awaitServer();
        // The failure reaches the callback as code 0, and the dialog is closed.
        assertEquals(0, code);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void h5WithoutATokenToasts() throws Exception {
        start("{}");
        listen();
        // With no url, the H5 method starts a cbg-ingame h5auth deep link carrying the default
        // page. peek leaves that intent queued, so launch() can start it.
        game.call("@channel_auth {\"methodId\":\"oppoH5ChannelAuth\"}");
        assertEquals("cbg-ingame://com.netease.mrzh.vivo/h5auth?url=https%3A%2F%2Fh5auth.example",
                shadowOf(game.app).peekNextStartedActivity().getDataString());
        game.launch();
        afterDelay();
        assertEquals(REQUEST, last());
        // A result with code 0 and no token gives code 0, the failure toast and a cleared URL.
        game.call("{\"methodId\":\"cbgChannelAuthResult\",\"code\":0}");
        assertEquals(0, code);
        assertEquals(game.app.getString(ResIdReader.getStringId(game.app, "h5_cbg_auth_failed")),
                ShadowToast.getTextOfLatestToast());
        assertNull(ChannelAuthH5Activity.getUrl());
    }

    @Test
    public void onlyTheTwoCbgPackagesAndUrlLinksMayStartTheAuth() throws Exception {
        start("{}");
        // An unknown package, and a channelauth link without a url, both finish at once and change
        // nothing.
        assertTrue(game.launch(byCbg("com.other.app")).isFinishing());
        assertTrue(game.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("cbg-ingame://com.netease.mrzh.vivo/channelauth"))).isFinishing());
        assertFalse(SdkChannelAuth.isCbgStartUp);
        assertFalse(replies.contains(STARTUP));
        assertNull(shadowOf(game.app).getNextStartedActivity());

        // The debug package is accepted as well.
        game.launch(byCbg("com.netease.channelcbg.debug"));
        assertTrue(SdkChannelAuth.isCbgStartUp);
        assertEquals(STARTUP, last());
    }

    @Test
    public void theServerTakesOnlyARequestSignedWithTheClientKey() throws Exception {
        start("{\"CHANNEL_AUTH_MODE\":1,\"JF_LOG_KEY\":\"another-key\"}");
        listen();
        auth.showChannelAuthLoadingDialog();
        awaitServer();
        // The server rejects a request signed with the other key, and the callback gets an empty
        // token with code 0.
        assertEquals("", token);
        assertEquals(0, code);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        code = -1;
        // With the matching key, the same request succeeds.
        SdkMgr.getInst().setPropStr("JF_LOG_KEY", "example-client-key");
        auth.showChannelAuthLoadingDialog();
        awaitServer();
        assertEquals(1, code);
        assertTrue(token.startsWith("sauth-"));
    }

    @Test
    public void aPendingLoginLastsThirtyMinutesOrUntilExit() throws Exception {
        // CBG_PROGRESS_CANCELABLE makes the loading dialog cancelable, which the last step of this
        // test uses.
        start("{\"CBG_PROGRESS_CANCELABLE\":true}");
        game.launch(byCbg("com.netease.channelcbg"));
        auth.sdkOnResume();
        // After resume, the pending start holds for 29 minutes and is dropped at the thirtieth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(SdkChannelAuth.isCbgStartUp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(SdkChannelAuth.isCbgStartUp);

        game.launch(byCbg("com.netease.channelcbg"));
        // exit drops a pending start at once.
        auth.exit();
        assertFalse(SdkChannelAuth.isCbgStartUp);

        auth.showChannelAuthLoadingDialog();
        afterDelay();
        ShadowDialog.getLatestDialog().cancel();
        game.idle(0);
        // The reply has a space after the colon, and it is compared as exact text.
        assertEquals("{\"methodId\": \"cbgChannelAuthRequestCanceled\"}", last());
    }
}
