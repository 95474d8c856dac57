/*
 * Stand-in for the ntfy-style topic feed that TaskSync polls (not the real server): a small working
 * replacement, kept in memory. Run: java stubs/FeedServer.java PORT   (listens on 127.0.0.1:PORT)
 *   POST or PUT /<topic>    publishes the body as a message; answers the stored event
 *                           {id, time, event "message", topic, message}
 *   DELETE /<topic>/<id>    adds {id, time, event "message_delete", topic, sequence_id <id>}
 *   GET /<topic>, /<topic>/json (any query)   the topic's events, oldest first, one JSON object a line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedServer {
    private static final Map<String, List<String>> TOPICS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        System.out.println("feed on http://127.0.0.1:" + port + "/<topic>");
    }

    private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String topic = path[0];
        String method = ex.getRequestMethod();
        if (topic.isEmpty()) { send(ex, 404, "{\"error\":\"no topic\"}\n"); return; }
        List<String> events = TOPICS.computeIfAbsent(topic, t -> new ArrayList<>());
        if ("GET".equals(method) && (path.length == 1 || (path.length == 2 && "json".equals(path[1])))) {
            StringBuilder out = new StringBuilder();
            for (String e : events) out.append(e).append('\n');
            send(ex, 200, out.toString());
        } else if (("POST".equals(method) || "PUT".equals(method)) && path.length == 1) {
            String message = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String event = event(topic, "message", "\"message\":" + quote(message));
            events.add(event);
            send(ex, 200, event + "\n");
        } else if ("DELETE".equals(method) && path.length == 2) {
            String event = event(topic, "message_delete", "\"sequence_id\":" + quote(path[1]));
            events.add(event);
            send(ex, 200, event + "\n");
        } else {
            send(ex, 404, "{\"error\":\"not found\"}\n");
        }
    }

    private static String event(String topic, String kind, String rest) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return "{\"id\":" + quote(id) + ",\"time\":" + System.currentTimeMillis() / 1000 + ",\"event\":" + quote(kind)
                + ",\"topic\":" + quote(topic) + "," + rest + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
