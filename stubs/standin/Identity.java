/*
 * Stand-in for the identity (real-name certification) service under /v1/certification/: checks
 * the client's headers and JSON body and answers the real-name check from the ID number it gets
 * (the ID number's check digit and the holder's age from its birth date).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

public final class Identity {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    private Identity() {
    }

    public static void install() {
        StandInServer.handle("/v1/certification/", Identity::answer);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = null;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || body == null
                || !"50".equals(exchange.getRequestHeaders().getFirst("Cer-ClientType"))
                || exchange.getRequestHeaders().getFirst("Cer-Version") == null) {
            StandInServer.sendJson(exchange, 400, "{\"code\":400,\"msg\":\"bad request\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/v1/certification/sdk/real-name-history/check")) {
            StandInServer.sendJson(exchange, 404, "{\"code\":404,\"msg\":\"no such path\"}");
            return;
        }
        String name = body.optString("name").trim();
        String id = body.optString("idNum").trim().toUpperCase();
        if (name.isEmpty() || !id.matches("\\d{17}[\\dX]")) {
            StandInServer.sendJson(exchange, 400, "{\"code\":400,\"msg\":\"name and an 18-character idNum are needed\"}");
            return;
        }
        LocalDate birth;
        try {
            birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            birth = null;
        }
        if (birth == null || id.charAt(17) != checkDigit(id)) {
            StandInServer.sendJson(exchange, 200, "{\"code\":1401,\"msg\":\"the ID number does not check\"}");
            return;
        }
        int age = Period.between(birth, LocalDate.now()).getYears();
        JSONObject result = new JSONObject();
        try {
            result.put("age", age).put("adult", age >= 18);
            StandInServer.sendJson(exchange, 200, new JSONObject().put("code", 200).put("msg", "ok")
                    .put("result", result).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static char checkDigit(String id) {
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11);
    }
}
