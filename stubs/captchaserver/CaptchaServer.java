/*
 * Stand-in for the captcha verification server, which can't be had here. It serves HTTPS on
 * loopback with the key pair of the JVM's javax.net.ssl.keyStore (made at build time, never
 * committed) and answers the verify path from the ticket and random string it receives.
 */
package captchaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class CaptchaServer {

    /** The path that the SDK's command 325 is posted to. */
    public static final String VERIFY_PATH = "/captcha/verify";

    private HttpsServer server;

    /**
     * Starts on a free loopback port and returns it.
     */
    public int start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(VERIFY_PATH, this::verify);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The id a verified pair gets: the first 16 hex digits of the SHA-256 of "ticket:randstr".
     */
    public static String captchaId(String ticket, String randstr) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((ticket + ":" + randstr).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private void verify(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new JSONObject().put("code", 405).put("msg", "POST only"));
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String ticket = form.get("captcha_ticket");
            String randstr = form.get("captcha_randstr");
            if (ticket == null || ticket.isEmpty() || randstr == null || randstr.isEmpty()) {
                send(exchange, 200, new JSONObject().put("code", 1).put("msg", "captcha_ticket and captcha_randstr are required"));
                return;
            }
            send(exchange, 200, new JSONObject().put("code", 0)
                    .put("data", new JSONObject().put("captcha_id", captchaId(ticket, randstr))));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
