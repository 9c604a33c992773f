/*
 * Checks how HttpConstant builds the identity URLs and how HttpUtils posts over HTTPS and parses
 * results, running under Robolectric against StandInServer's TLS listener. Tests that post start
 * StandInServer and a Start.Game whose replies go into the replies list, then pump the game's loop
 * until enough replies arrive. HttpConstant and GLIdentifyProfile hold static settings, so reset
 * puts them back after every test. The assertions read replies by position, so they rely on
 * replies arriving in the order the calls were made.
 */
package com.netease.gl.glidentify.http;

import android.provider.Settings;

import com.netease.gl.glidentify.constant.BusinessType;
import com.netease.gl.glidentify.constant.Source;
import com.netease.gl.glidentify.http.result.GLResult;
import com.netease.gl.glidentify.utils.GLIdentifyProfile;
import com.netease.mrzh.vivo.example.Start;

import com.sun.net.httpserver.Headers;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The identity endpoints and their HTTPS posts, against the stand-in's TLS listener. */
@RunWith(RobolectricTestRunner.class)
public class IdentityHttpTest {
    /**
     * Filled both by the game's reply callback and by the HttpUtils callbacks. JUnit makes a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> replies = new ArrayList<>();

    /**
     * The URL test expects the default host on its first line, so it depends on this reset leaving
     * the overrides empty and debug off.
     */
    @After
    public void reset() {
        HttpConstant.setDebug(false);
        HttpConstant.setUrlHostReleaseInput("");
        HttpConstant.setUrlLogInput("");
        // The profile is cleared to no context, game or account, with the LOGIN business, so
        // headers and the appeal URL do not carry values from an earlier test.
        GLIdentifyProfile.init(null, null, Source.UNI_SDK, BusinessType.LOGIN);
        GLIdentifyProfile.setAccount(null, null);
    }

    /**
     * StandInServer is started before the game, so its listeners already exist when a game command
     * or a post names them.
     */
    private Start.Game start() throws Exception {
        StandInServer.start();
        return Start.Game.start(new JSONObject(), replies::add);
    }

    /**
     * Idles the game in 20 ms steps until count replies exist or 250 steps (about 5 s) have
     * passed. It returns quietly on timeout, so a missing reply shows up as a failing get or
     * assertion in the caller.
     */
    private void await(Start.Game game, int count) throws InterruptedException {
        for (int i = 0; i < 250 && replies.size() < count; i++) {
            game.idle(20);
        }
    }

    @Test
    public void postAnswersRefusesAndFailsWithoutServer() throws Exception {
        Start.Game game = start();
        // Points the identity host at the TLS listener, so the two posts that follow reach
        // StandInServer.
        game.call("host {tls}");
        game.call("post VerifyID {\"name\":\"Li Lei\",\"idNum\":\"11010519491231002X\"}");
        game.call("post VerifyID {\"name\":\"Li Lei\"}");
        // Nothing listens on port 1 of the loopback, so the next post fails to connect. It still
        // produces a reply whose result is null, the same as a refused request.
        game.call("host 127.0.0.1:1");
        game.call("post VerifyID {\"name\":\"Li Lei\",\"idNum\":\"11010519491231002X\"}");
        await(game, 3);
        // The game wraps the server's answer under "result", and that answer nests its own code
        // and result.
        JSONObject ok = new JSONObject(replies.get(0)).getJSONObject("result");
        assertEquals(200, ok.getInt("code"));
        assertTrue(ok.getJSONObject("result").getBoolean("adult"));
        // A request without idNum gets a null result, with no code, exactly like the connection
        // failure after it.
        assertEquals("{\"post\":\"VerifyID\",\"result\":null}", replies.get(1));
        assertEquals("{\"post\":\"VerifyID\",\"result\":null}", replies.get(2));
    }

    @Test
    public void hostsTakeTheSchemeRuleAndDebugWinsOverRelease() {
        assertEquals("https://identity.example/v1/certification/sdk/sms/send", HttpConstant.getUrlSendSms());
        HttpConstant.setUrlHostReleaseInput("127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443/v1/certification/sdk/sms/verify", HttpConstant.getUrlVerifySms());
        HttpConstant.setUrlHostReleaseInput("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/v1/certification/open/static/config-list", HttpConstant.getUrlConfigList());
        HttpConstant.setUrlLogInput("127.0.0.1:9000");
        // With debug on, getUrlInit switches to the dev host even though a release override is
        // set. The log URL still uses its own override, with https added.
        HttpConstant.setDebug(true);
        assertEquals("https://identity-dev.example/v1/certification/sdk/bio-detect/init/v2", HttpConstant.getUrlInit());
        assertEquals("https://127.0.0.1:9000", HttpConstant.getUrlLog());
        assertTrue(HttpConstant.getAppealUrl().startsWith("https://appeal.example/ds/ulinks/test/"));
        // account and gameCode come from the profile, which reset left null. business is the LOGIN
        // value written in lowercase.
        assertTrue(HttpConstant.getAppealUrl().endsWith("utm_term=wyds_dl_underage_dssdk&account=null&gameCode=null&business=login"));
        assertTrue(HttpUtils.verifyURL(HttpConstant.getUrlCheck()));
        // A URL without a scheme fails verifyURL.
        assertFalse(HttpUtils.verifyURL("127.0.0.1:8443/v1/certification/sdk/sms/send"));
    }

    @Test
    public void headersCarryTheProfileAndOnlyA200PassesUnlessStrict() throws Exception {
        Start.Game game = start();
        AtomicReference<Headers> got = new AtomicReference<>();
        // Records the request headers and echoes the body with status 202, so the test can tell
        // how each post variant treats a status other than 200.
        StandInServer.handle("/header-check", exchange -> {
            got.set(exchange.getRequestHeaders());
            StandInServer.sendJson(exchange, 202, new String(StandInServer.body(exchange), "UTF-8"));
        });
        // ANDROID_ID is set so the Cer-Device header can be compared with a known value.
        Settings.Secure.putString(game.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GLIdentifyProfile.init(game.app, "g37", Source.UNI_SDK, BusinessType.LOGIN);
        GLIdentifyProfile.setAccount("acc", "tok");
        String url = StandInServer.tlsBase() + "/header-check";
        HttpUtils.postHttps(url, "{\"a\":1}", r -> replies.add("plain " + r));
        await(game, 1);
        Headers headers = got.get();
        assertEquals("50", headers.getFirst("Cer-ClientType"));
        assertEquals("a1b2c3", headers.getFirst("Cer-Device"));
        assertEquals("tok", headers.getFirst("Cer-Token"));
        assertEquals("1.4.7", headers.getFirst("Cer-Version"));
        assertEquals("application/json", headers.getFirst("Content-Type"));
        // postHttps hands null to its callback for the 202 answer even though the body was echoed.
        assertEquals("plain null", replies.get(0));

        // With no context the device header falls back to the fixed string checked below. An empty
        // token makes the post leave Cer-Token out entirely.
        GLIdentifyProfile.init(null, null, Source.GAME, BusinessType.PAY);
        GLIdentifyProfile.setAccount(null, "");
        HttpUtils.postHttpsStrict(url, "{\"a\":2}", r -> replies.add("strict " + r));
        await(game, 2);
        // The strict post passes the 202 body through unchanged.
        assertEquals("strict {\"a\":2}", replies.get(1));
        assertEquals("0000000000", got.get().getFirst("Cer-Device"));
        assertFalse(got.get().containsKey("Cer-Token"));

        // no fields: the request goes out with an empty body
        HttpUtils.postHttpsStrict(url, (Map<String, Object>) null, r -> replies.add("strict " + r));
        // A null field map still reaches the callback, with an empty string rather than null.
        await(game, 3);
        assertEquals("strict ", replies.get(2));
    }

    @Test
    public void transformParsesThePayloadOnlyOnSuccess() {
        // The processor reads age from the payload. It wraps JSONException in an unchecked
        // exception, so a bad payload throws out of the lambda.
        HttpUtils.Processor<Integer> age = json -> {
            try {
                return new JSONObject(json).getInt("age");
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        };
        GLResult<Integer> ok = HttpUtils.transform("{\"code\":200,\"result\":{\"age\":30}}", age);
        assertTrue(ok.getProtoResult().isSuccess());
        assertEquals(Integer.valueOf(30), ok.getData());
        // For a non-200 code, transform keeps the code but never applies the processor, even
        // though the payload holds a valid age.
        GLResult<Integer> refused = HttpUtils.transform("{\"code\":1401,\"result\":{\"age\":30}}", age);
        assertEquals(1401, refused.getProtoResult().getCode());
        assertNull(refused.getData());
        // Here the processor throws because "x" is no object. transform does not let that escape,
        // and the data is simply null.
        assertNull(HttpUtils.transform("{\"code\":200,\"result\":\"x\"}", age).getData());
        // A null response gives a result that reports failure instead of throwing.
        assertFalse(HttpUtils.transform(null, age).getProtoResult().isSuccess());
    }
}
