/*
 * Stand-in for the outside task-parsing service that AbuGahlClient calls (not the real service):
 * a small working replacement for this machine. Run: java stubs/ParseEndpoint.java PORT [TOKEN]
 * It listens on 127.0.0.1:PORT. POST a JSON {text, now, locale}; the reply is computed from the
 * text: {title, deadline "yyyy-MM-ddTHH:mm:ss" (a relative time counted from now, omitted when the
 * text has none), priority "urgent"|"important"|"normal", notes}. With a TOKEN, a request without
 * "Authorization: Bearer TOKEN" gets 401; a body without text gets 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseEndpoint {
    private static final Pattern RELATIVE = Pattern.compile(
            "(?:بعد|in)\\s*(\\d+)?\\s*(ساعتين|ساعات|ساعة|ساعه|دقيقتين|دقائق|دقايق|دقيقة|دقيقه|يومين|أيام|ايام|يوم|hours?|minutes?|mins?|days?)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NOTES = Pattern.compile("(?:ملاحظات|ملاحظة|notes?)\\s*:?\\s*(.*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern URGENT = Pattern.compile("عاجلة|عاجل|urgent", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMPORTANT = Pattern.compile("مهمة جدا|مهم جدا|مهم|important", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, token);
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        System.out.println("parse endpoint on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange ex, String token) throws java.io.IOException {
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "{\"error\":\"POST only\"}"); return; }
        if (!token.isEmpty() && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = field(body, "text");
        if (text == null || text.isBlank()) { send(ex, 400, "{\"error\":\"text required\"}"); return; }
        String now = field(body, "now");
        send(ex, 200, reply(digits(text), now == null ? LocalDateTime.now() : LocalDateTime.parse(now)));
    }

    static String reply(String text, LocalDateTime now) {
        String notes = "";
        Matcher n = NOTES.matcher(text);
        if (n.find()) { notes = n.group(1).trim(); text = text.substring(0, n.start()); }
        String priority = "normal";
        Matcher p = URGENT.matcher(text);
        if (p.find()) priority = "urgent";
        else if ((p = IMPORTANT.matcher(text)).find()) priority = "important";
        if (!"normal".equals(priority)) text = text.substring(0, p.start()) + " " + text.substring(p.end());
        String deadline = null;
        Matcher r = RELATIVE.matcher(text);
        if (r.find()) {
            String unit = r.group(2).toLowerCase();
            long count = r.group(1) != null ? Long.parseLong(r.group(1)) : unit.endsWith("ين") ? 2 : 1;
            ChronoUnit u = unit.startsWith("د") || unit.startsWith("min") ? ChronoUnit.MINUTES
                    : unit.startsWith("ي") || unit.startsWith("أ") || unit.startsWith("ا") || unit.startsWith("day") ? ChronoUnit.DAYS
                    : ChronoUnit.HOURS;
            deadline = now.plus(count, u).withNano(0).format(FORMAT);
            text = text.substring(0, r.start()) + " " + text.substring(r.end());
        }
        String title = text.replaceAll("\\s+", " ").trim();
        return "{\"title\":" + quote(title) + (deadline == null ? "" : ",\"deadline\":" + quote(deadline))
                + ",\"priority\":" + quote(priority) + ",\"notes\":" + quote(notes) + "}";
    }

    /** Arabic-Indic and Eastern Arabic-Indic digits to ASCII. */
    private static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0'));
            else b.append(c);
        }
        return b.toString();
    }

    /** The string value of a top-level key of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        for (int i = m.end(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            char e = json.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        throw new IllegalArgumentException("unterminated string");
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
