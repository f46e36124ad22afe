// Stand-in for the order-push backend that OrderPush.API names: a small HTTPS server on this
// machine (port 443 of 127.0.0.1) that keeps each device's registration for the order tokens it
// was started with, and prints one line per request it handles.
// Start: java stubs/push-backend/PushBackend.java KEYSTORE.p12 PASSWORD [--no-sender] ORDER_TOKEN...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushBackend {
    static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    static final String PAIR = "(" + STRING + ")\\s*:\\s*(" + STRING + "|true|false|-?[0-9]+)";
    static final Pattern OBJECT = Pattern.compile("\\{\\s*(?:" + PAIR + "(?:\\s*,\\s*" + PAIR + ")*)?\\s*\\}");
    static final Pattern FIELD = Pattern.compile(PAIR);
    static final Pattern BEARER = Pattern.compile("Bearer ([a-f0-9]{64})");
    /** Requests allowed for one order token within a minute. */
    static final int PER_MINUTE = 5;

    static final Set<String> tokens = new HashSet<>();
    /** Registrations by order token, then by device. */
    static final Map<String, Map<String, Map<String, String>>> devices = new HashMap<>();
    static final Map<String, Deque<Long>> recent = new HashMap<>();
    static boolean sender = true;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        for (String a : Arrays.copyOfRange(args, 2, args.length)) {
            if ("--no-sender".equals(a)) sender = false; else tokens.add(a);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/functions/v1/order-push/", PushBackend::handle);
        server.start();
        System.out.println("listening on https://push-backend.example/functions/v1/order-push/");
    }

    static synchronized void handle(HttpExchange exchange) {
        String action = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code;
            String answer = "{}";
            Matcher bearer = BEARER.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            Map<String, String> fields = parse(new String(body, StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !action.matches("register|disable")) code = 404;
            else if (!bearer.matches()) code = 400;
            else if (!tokens.contains(bearer.group(1))) code = 409;
            else if (limited(bearer.group(1))) code = 429;
            else if (fields == null || fields.getOrDefault("device", "").isEmpty()) code = 400;
            else if ("disable".equals(action)) {
                devices.getOrDefault(bearer.group(1), new HashMap<>()).remove(fields.get("device"));
                code = 200;
            } else if (!fields.keySet().containsAll(Arrays.asList(
                    "fcm", "lang", "orders", "campaigns", "card_token", "version_code"))) code = 400;
            else {
                devices.computeIfAbsent(bearer.group(1), t -> new HashMap<>()).put(fields.get("device"), fields);
                code = 200;
                answer = "{\"configured\":" + sender + "}";
            }
            System.out.println(action + " " + code + (code == 200 ? " " + fields : ""));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
        } catch (Exception e) {
            System.out.println(action + " failed: " + e);
        }
    }

    /** Counts this request against the token's minute; true once more than PER_MINUTE came. */
    static boolean limited(String token) {
        long now = System.currentTimeMillis();
        Deque<Long> times = recent.computeIfAbsent(token, t -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000) times.removeFirst();
        times.addLast(now);
        return times.size() > PER_MINUTE;
    }

    /** A flat JSON object of strings, booleans and integers, or null when the text is not one. */
    static Map<String, String> parse(String text) {
        if (!OBJECT.matcher(text.trim()).matches()) return null;
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher pair = FIELD.matcher(text);
        while (pair.find()) fields.put(unquote(pair.group(1)), unquote(pair.group(2)));
        return fields;
    }

    static String unquote(String value) {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1") : value;
    }
}
