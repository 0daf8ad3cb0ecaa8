/*
 * Stand-in for the login-code sign-in service that DeviceApi talks to: not that service, only a
 * plain replacement written from DeviceApi's three calls, so that the device job can run here.
 * The login code it issues is printed on its console, standing in for the e-mail that would carry it.
 *
 *     java stubs/DeviceServer.java PORT TOKEN
 *
 * listens on loopback only (PORT 0 takes a free port; the first line printed names it) and accepts
 * requests with "Authorization: Bearer TOKEN":
 *   POST /api/auth/send-login-code    -> {"challenge"}; more than 3 in a minute: 429 {"code":"rate-limited","error"}
 *   POST /api/auth/verify-login-code  {code, challenge} -> {"verified":true,"deviceToken"}, else 400 {"verified":false,"error"}
 *   POST /api/auth/check-device       {deviceToken} -> {"trusted"}: whether this server issued that token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceServer {
    private static final int SENDS_PER_MINUTE = 3;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued codes by their challenge, the device tokens issued, and the times of recent sends. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Set<String> DEVICES = ConcurrentHashMap.newKeySet();
    private static final ArrayDeque<Long> SENDS = new ArrayDeque<>();

    public static void main(String[] args) throws Exception {
        String token = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/auth/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"Unauthorized.\"}");
                return;
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/api/auth/send-login-code": sendCode(exchange); break;
                case "/api/auth/verify-login-code": verifyCode(exchange, body); break;
                case "/api/auth/check-device":
                    reply(exchange, 200, "{\"trusted\":" + DEVICES.contains(field(body, "deviceToken")) + "}");
                    break;
                default: reply(exchange, 404, "{\"error\":\"Not found.\"}");
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void sendCode(HttpExchange exchange) throws java.io.IOException {
        long now = System.currentTimeMillis();
        synchronized (SENDS) {
            while (!SENDS.isEmpty() && SENDS.peekFirst() < now - 60_000) SENDS.removeFirst();
            if (SENDS.size() >= SENDS_PER_MINUTE) {
                reply(exchange, 429, "{\"code\":\"rate-limited\",\"error\":\"Too many codes: wait a minute.\"}");
                return;
            }
            SENDS.addLast(now);
        }
        String challenge = random(16);
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        CODES.put(challenge, code);
        System.out.println("login code: " + code);
        reply(exchange, 200, "{\"challenge\":\"" + challenge + "\"}");
    }

    private static void verifyCode(HttpExchange exchange, String body) throws java.io.IOException {
        String challenge = field(body, "challenge");
        String code = challenge == null ? null : CODES.get(challenge);
        if (code == null || !code.equals(field(body, "code"))) {
            reply(exchange, 400, "{\"verified\":false,\"error\":\"Wrong code.\"}");
            return;
        }
        CODES.remove(challenge);
        String deviceToken = random(32);
        DEVICES.add(deviceToken);
        reply(exchange, 200, "{\"verified\":true,\"deviceToken\":\"" + deviceToken + "\"}");
    }

    /** A string field of the request's flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
