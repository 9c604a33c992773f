/*
 * Stand-in for the game's sign-in service (/gas3/client_sauth): checks the
 * X-Client-Sign of the request against the client key in data/sauth.json and issues a token for
 * the account the request names, in a base64 unisdk_login_json.
 */
package standin;

import com.netease.ntunisdk.base.utils.Crypto;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

public final class SauthApi {
    private SauthApi() {
    }

    public static void install() {
        StandInServer.handle("/gas3/client_sauth", exchange -> StandInServer.sendJson(exchange, 200, answer(exchange)));
    }

    private static String answer(HttpExchange exchange) {
        try {
            String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            String key = new JSONObject(new String(Files.readAllBytes(
                    new File(StandInServer.DATA, "sauth.json").toPath()), StandardCharsets.UTF_8)).getString("client_key");
            String sign = Crypto.hmacSHA256Signature(key,
                    Crypto.getSignSrc(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body));
            if (!sign.equals(exchange.getRequestHeaders().getFirst("X-Client-Sign"))) {
                return "{\"code\":401,\"message\":\"bad sign\"}";
            }
            JSONObject request = new JSONObject(body);
            String account = request.optString("sdkuid", request.optString("username"));
            if (account.isEmpty()) {
                return "{\"code\":400,\"message\":\"no account\"}";
            }
            JSONObject login = new JSONObject().put("username", account)
                    .put("token", "sauth-" + UUID.randomUUID());
            return new JSONObject().put("code", 200).put("unisdk_login_json",
                    Base64.getEncoder().encodeToString(login.toString().getBytes(StandardCharsets.UTF_8))).toString();
        } catch (Exception e) {
            return "{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }
}
