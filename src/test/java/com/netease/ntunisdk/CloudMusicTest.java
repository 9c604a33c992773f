/*
 * Drives the cloudmusic plug-in under Robolectric by starting a game from example/cloudmusic.json,
 * sending it JSON method lines and checking the JSON replies it pushes into replies. start builds
 * the config and runs initMiniPlayer. call sends a line and polls only the replies that arrive
 * after it. openPage shows the player activity so that page can call its bridge and capture what
 * the bridge prints to System.out. Every test must call start first, because game stays null until
 * then and every helper goes through it.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager;
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences;
import com.netease.cloudmusic.miniui.R;
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity;
import com.netease.cloudmusic.miniui.webview.WebViewFragment;
import com.netease.mrzh.vivo.example.Start;

import standin.Page;
import standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloudmusic plug-in, its player page and the page's bridge, started as example/cloudmusic.json starts them. */
@RunWith(RobolectricTestRunner.class)
public class CloudMusicTest {
    /**
     * Holds every line the game pushes, in arrival order; it grows for the whole test, so call
     * only scans the entries added after its own line was sent.
     */
    private final List<String> replies = new ArrayList<>();
    private Start.Game game;

    /** The example's start with the props given removed, then initMiniPlayer; returns its push. */
    private JSONObject start(String... without) throws Exception {
        // The {standin} text in the example file is replaced with what StandInServer.start()
        // returns before parsing, so the config refers to that server.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("example/cloudmusic.json")),
                StandardCharsets.UTF_8).replace("{standin}", StandInServer.start()));
        // Each named prop is dropped from the props object before the game starts; for example,
        // start("APPID") starts without an app id.
        for (String prop : without) {
            config.getJSONObject("props").remove(prop);
        }
        // Passing replies::add as the callback is what fills replies.
        game = Start.Game.start(config, replies::add);
        // The quoted "\"initMiniPlayer\"" is matched rather than the bare name, so the reply has
        // to carry the method name as a JSON string.
        return call("{\"methodId\":\"initMiniPlayer\",\"channel\":\"cloudmusic\"}", "\"initMiniPlayer\"");
    }

    /** Runs the line, then waits for the first reply from then on that holds the text. */
    private JSONObject call(String line, String text) throws Exception {
        // Remembering the size skips earlier replies that may hold the same text, such as an
        // earlier getPlayMode answer.
        int from = replies.size();
        game.call(line);
        // Checks up to 100 times with idle(100) between checks, then fails with the line and the
        // text it waited for.
        for (int i = 0; i < 100; i++) {
            // The sublist is taken again on each round because replies can grow while the game
            // idles.
            for (String r : replies.subList(from, replies.size())) {
                if (r.contains(text)) {
                    return new JSONObject(r);
                }
            }
            game.idle(100);
        }
        throw new AssertionError("no reply with " + text + " to " + line);
    }

    /**
     * more is pasted inside the JSON object after the channel, so it must be empty or start with a
     * comma, as in ",\"volume\":40"; the reply is matched on the bare method name.
     */
    private JSONObject cloudmusic(String method, String more) throws Exception {
        return call("{\"methodId\":\"" + method + "\",\"channel\":\"cloudmusic\"" + more + "}", method);
    }

    private Activity openPage() throws Exception {
        call("{\"methodId\":\"showMiniPlayer\",\"channel\":\"cloudmusic\",\"theme\":100}", "showMiniPlayer");
        // launch hands back the activity that showMiniPlayer asked for, and only after that is
        // "page load" sent to the game.
        Activity page = game.launch();
        game.call("page load");
        return page;
    }

    /** The page calls the bridge; returns what the line form printed: what the app sent back to the page. */
    private String page(String method, String params, int seq) throws Exception {
        // The bridge's answers are read from standard output, so System.out is swapped for a
        // buffer during the call and put back in finally, even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            game.call("page {\"method\":\"" + method + "\",\"params\":" + params + ",\"seq\":" + seq + "}");
        } finally {
            System.setOut(out);
        }
        // Escaped quotes are turned back into plain quotes so tests can match the JSON inside the
        // MNBCallback text directly.
        return printed.toString("UTF-8").replace("\\\"", "\"");
    }

    @Test
    public void initPushesItsResult() throws Exception {
        JSONObject init = start();
        assertTrue(init.getBoolean("result"));
        assertEquals(0, init.getInt("errorCode"));
    }

    @Test
    public void aMissingAppIdIsReportedWithItsCodes() throws Exception {
        // With APPID removed, init reports result false, errorCode 2, code 2000 and subCode 400
        // together.
        JSONObject init = start("APPID");
        assertEquals(false, init.getBoolean("result"));
        assertEquals(2, init.getInt("errorCode"));
        assertEquals(2000, init.getInt("code"));
        assertEquals(400, init.getInt("subCode"));
    }

    @Test
    public void extendFuncMethods() throws Exception {
        start();
        // Each of the four modes is set and then read back through getPlayMode.
        for (int mode : new int[]{100, 200, 300, 400}) {
            cloudmusic("setPlayMode", ",\"playMode\":" + mode);
            game.idle(200);  // the player service takes commands on its own thread
            assertEquals(mode, cloudmusic("getPlayMode", "").getInt("playMode"));
        }
        // setPlayMode without a playMode answers respCode 3, while an unknown method on this
        // channel answers respCode 2.
        assertEquals(3, cloudmusic("setPlayMode", "").getInt("respCode"));
        assertEquals(2, cloudmusic("noSuchMethod", "").getInt("respCode"));
        int before = replies.size();
        // A call on any other channel gets no reply at all, so the reply count must not change.
        game.call("{\"methodId\":\"noSuchMethod\",\"channel\":\"other\"}");
        assertEquals(before, replies.size());

        // Waiting for "\"state\":100" means playback has started; an onMusicInfo push with an id
        // must already be among the replies by then.
        call("{\"methodId\":\"playRecommendList\",\"channel\":\"cloudmusic\"}", "\"state\":100");
        assertTrue(replies.stream().anyMatch(r -> r.startsWith("{\"methodId\":\"onMusicInfo\",\"channel\":\"cloudmusic\",\"id\"")));
        call("{\"methodId\":\"setPlayState\",\"channel\":\"cloudmusic\",\"playState\":200}", "\"state\":200");
        assertEquals(200, cloudmusic("getPlayState", "").getInt("state"));
        call("{\"methodId\":\"setPlayState\",\"channel\":\"cloudmusic\",\"playState\":100}", "\"state\":100");

        cloudmusic("setPlayerVolume", ",\"volume\":40");
        game.idle(200);
        assertEquals(40, cloudmusic("getPlayerVolume", "").getInt("volume"));

        // loginDoneCode 1 must leave a ticket starting with "ticket-" in
        // ApplicationCloudMusic.ticket.
        game.call("{\"methodId\":\"loginPlugin\",\"channel\":\"cloudmusic\",\"loginDoneCode\":1}");
        assertTrue(ApplicationCloudMusic.ticket.startsWith("ticket-"));
    }

    @Test
    public void showMiniPlayerOpensThePageAndHideWindowClosesIt() throws Exception {
        start();
        Activity page = openPage();
        assertEquals(MiniPlayerActivity.class, page.getClass());
        assertTrue(replies.contains("{\"methodId\":\"onPageCreate\",\"channel\":\"cloudmusic\"}"));
        // hideWindow from the page must both finish the activity and push onPageDestroy, just as
        // opening it pushed onPageCreate.
        page("nm.miniPlayer.hideWindow", "{}", 1);
        assertTrue(page.isFinishing());
        assertTrue(replies.contains("{\"methodId\":\"onPageDestroy\",\"channel\":\"cloudmusic\"}"));
    }

    @Test
    public void theBridgeAnswersThePage() throws Exception {
        start();
        openPage();
        // Each answer is MNBCallback(seq, error, result): a success has a null error, and an
        // unknown method such as nm.nosuch.x has a null result and a 404 error.
        assertTrue(page("nm.miniPlayer.getAppOpenAPIInfo", "{}", 1).contains(
                "MNBCallback(1, null, {\"appId\":\"standin-app\",\"appIdOS\":\"android\",\"clientType\":\"android\",\"code\":200}"));
        assertTrue(page("nm.audio.setupIds", "{\"ids\":[\"1\",\"2\"]}", 2).contains("MNBCallback(2, null, {\"code\":200}"));
        assertTrue(page("nm.nosuch.x", "{}", 3).contains("MNBCallback(3, {\"code\":404,\"message\":\"CODE_NOT_FOUND\"}, null"));
        assertTrue(page("nm.audio.setPlayMode", "{\"mode\":\"order\"}", 4).contains("MNBCallback(4, null, {\"code\":200}"));
    }

    @Test
    public void onlyThePlayersOwnPageHasItsParamsSigned() throws Exception {
        start();
        openPage();
        assertTrue(page("nm.miniPlayer.signRequestParams", "{\"params\":\"a=1\"}", 1).contains("\"signResult\":"));
        // the page goes on to another site, which asks the same
        WebView view = game.top.findViewById(R.id.webView);
        // The WebViewClient is told that another origin has started loading, so the same sign
        // request with seq 2 must now fail with code 403.
        view.getWebViewClient().onPageStarted(view, "https://other.example/", null);
        String other = page("nm.miniPlayer.signRequestParams", "{\"params\":\"a=1\"}", 2);
        assertTrue(other, other.contains("MNBCallback(2, {\"code\":403"));
    }

    @Test
    public void backWithABackTitleLeavesThePage() throws Exception {
        start();
        openPage();
        // The fragment is found by its tag, "miniPlayWebView", in the player activity's support
        // fragment manager.
        WebViewFragment fragment = (WebViewFragment) ((FragmentActivity) game.top).getSupportFragmentManager()
                .findFragmentByTag("miniPlayWebView");
        fragment.setCloseMode(WebViewFragment.CLOSE_MODE_BACK_TITLE);
        fragment.setBackTitle("Back");
        // no page history: the press is left to the activity
        ((ShadowWebView) Shadow.extract(fragment.getWebView())).setCanGoBack(false);
        // In back-title mode with no history, onBackPressed returns false, so the fragment does
        // not consume the press.
        assertFalse(fragment.onBackPressed());
    }

    @Test
    public void withoutTheMusicAppAuthGoesToItsDownloadAndTheRedirectGivesTheCode() throws Exception {
        start();
        // a browser is installed: the download page can be opened
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        shadowOf(game.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(game.app.getPackageManager()).addIntentFilterForActivity(browser, http);
        openPage();
        // Activities started while the page opened are cleared, so getNextStartedActivity returns
        // the one oauthWithApp starts.
        shadowOf(game.app).clearNextStartedActivities();

        // The first answer to seq 1 holds only {"page":[]}; the grant code comes later as a second
        // MNBCallback with the same seq.
        assertTrue(page("nm.miniPlayer.oauthWithApp", "{\"redirectUrl\":\"https://auth.example/done\"}", 1).contains("{\"page\":[]}"));
        // the music app's download page, for this app id
        assertTrue(shadowOf(game.app).getNextStartedActivity().getDataString().endsWith("/download?appId=standin-app"));
        // Without the music app, a toast with the install_cloud_music text is shown.
        assertEquals(game.app.getString(com.netease.cloudmusic.opensdk.R.string.install_cloud_music),
                ShadowToast.getTextOfLatestToast());

        WebView view = game.top.findViewById(R.id.webView);
        // The redirect comes back as a start of the game through the app's scheme, wrapping the
        // encoded redirect URL with the saved state; the bridge then pushes the code to the page
        // and also keeps it for getOauthWithAppGrantCode.
        game.call("start standin-app://miniui?url=" + Uri.encode("https://auth.example/done?code=grant-42&state=" + state()));
        assertTrue(String.join("\n", Page.sent(view)).contains("MNBCallback(1, null, {\"code\":200,\"grantCode\":\"grant-42\"}"));
        assertTrue(page("nm.miniPlayer.getOauthWithAppGrantCode", "{}", 2).contains("{\"code\":200,\"grantCode\":\"grant-42\"}"));
    }

    /** The state the last authorization request sent. */
    private static String state() {
        // Read from CMSharedPreferences under CloudMusicAuthLoginManager's grant-state key; it is
        // null until a request has saved one.
        return CMSharedPreferences.INSTANCE.getString(CloudMusicAuthLoginManager.SP_KEY_GRANT_STATE, null);
    }

    @Test
    public void anAuthAnswerWithoutTheRequestsStateIsNotTaken() throws Exception {
        start();
        openPage();
        WebView view = game.top.findViewById(R.id.webView);
        page("nm.miniPlayer.oauthWithApp", "{\"redirectUrl\":\"https://auth.example/done\"}", 1);

        // the music app's broadcast answer and the redirect, each with a code but not the state sent
        game.app.sendBroadcast(new Intent("com.netease.cloudmusic.opensdk.action.AUTH").putExtra("code", "other-1"));
        // The idle lets the broadcast be delivered before the page output is checked.
        game.idle(200);
        assertFalse(String.join("\n", Page.sent(view)).contains("other-1"));
        game.call("start standin-app://miniui?url=" + Uri.encode("https://auth.example/done?code=other-2&state=x"));
        assertFalse(String.join("\n", Page.sent(view)).contains("other-2"));
        // Neither refused code is stored for a later getOauthWithAppGrantCode.
        assertFalse(page("nm.miniPlayer.getOauthWithAppGrantCode", "{}", 2).contains("other-"));

        // the broadcast answer that carries it is taken
        game.app.sendBroadcast(new Intent("com.netease.cloudmusic.opensdk.action.AUTH")
                .putExtra("code", "grant-7").putExtra("state", state()));
        game.idle(200);
        assertTrue(String.join("\n", Page.sent(view)).contains("MNBCallback(1, null, {\"code\":200,\"grantCode\":\"grant-7\"}"));
    }

    @Test
    public void theBrowserAuthHearsItsRedirect() throws Exception {
        start();
        Activity page = openPage();
        List<Pair<Integer, String>> heard = new ArrayList<>();
        // authByH5 registers the callback; parseCodeByUrl, given a redirect that carries the saved
        // state, must call it exactly once with (200, "h5-1").
        CloudMusicAuthLoginManager.INSTANCE.authByH5(page, result -> {
            heard.add(result);
            return Unit.INSTANCE;
        });
        CloudMusicAuthLoginManager.INSTANCE.parseCodeByUrl(
                "standin-app://miniui?url=" + Uri.encode("https://auth.example/done?code=h5-1&state=" + state()));
        assertEquals(List.of(new Pair<>(200, "h5-1")), heard);
    }
}
