// Stand-in web server support: one request to the stand-in server (host, path, decoded query parameters)
// and the ways to answer it (HTML, JSON, plain text, bytes; gzip when the client accepts it).
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class Exchange {
    final HttpExchange http;
    /** Lower-case host name from the Host header, without the port. */
    final String host;
    /** Decoded path, e.g. "/kpop_idol". */
    final String path;
    /** Decoded query parameters in request order; the first of repeated names wins. */
    final Map<String, String> query = new LinkedHashMap<>();

    Exchange(HttpExchange http) {
        this.http = http;
        String h = http.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "";
        }
        h = h.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) {
            h = h.substring(0, colon);
        }
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        this.host = h;
        this.path = http.getRequestURI().getPath();
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.putIfAbsent(name, value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': take the text as written
        }
    }

    String param(String name) {
        return query.get(name);
    }

    boolean has(String name) {
        return query.containsKey(name);
    }

    void html(int status, String body) throws IOException {
        text(status, "text/html; charset=UTF-8", body);
    }

    void json(int status, String body) throws IOException {
        text(status, "application/json; charset=UTF-8", body);
    }

    void plain(int status, String body) throws IOException {
        text(status, "text/plain; charset=UTF-8", body);
    }

    void notFound() throws IOException {
        plain(404, "404 Not Found: " + host + http.getRequestURI() + "\n");
    }

    void text(int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String accept = http.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip") && bytes.length > 0) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
                gz.write(bytes);
            }
            bytes = buf.toByteArray();
            http.getResponseHeaders().set("Content-Encoding", "gzip");
            http.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        bytes(status, contentType, bytes);
    }

    void bytes(int status, String contentType, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.getResponseHeaders().set("Server", "standin");
        if (http.getRequestMethod().equals("HEAD")) {
            http.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            http.sendResponseHeaders(status, -1);
            http.close();
            return;
        }
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
