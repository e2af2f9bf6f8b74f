// Stand-in for the YouTube Data API v3 (youtube.googleapis.com and www.googleapis.com /youtube/v3/playlistItems): pages through the
// playlists of stubs/data/playlist_items.tsv by pageToken and maxResults, honours part and fields, and
// answers errors with Google's JSON error body.
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class YouTubeApi {
    static final int DEFAULT_PAGE_SIZE = 5;
    static final int MAX_PAGE_SIZE = 50;

    private final Catalog data;

    YouTubeApi(Catalog data) {
        this.data = data;
    }

    void handle(Exchange ex) throws IOException {
        if (!ex.path.equals("/youtube/v3/playlistItems")) {
            error(ex, 404, "Not Found", "notFound", "global", null);
            return;
        }
        String key = ex.param("key");
        if (key == null || key.isEmpty()) {
            error(ex, 403, "The request is missing a valid API key.", "forbidden", "global", null);
            return;
        }
        String part = ex.param("part");
        if (part == null || part.isEmpty()) {
            error(ex, 400, "Required parameter: part", "required", "global", "part");
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String p : part.split(",")) {
            String name = p.trim();
            if (!List.of("id", "snippet", "contentDetails", "status").contains(name)) {
                error(ex, 400, "'" + name + "'", "unknownPart", "youtube.part", "part");
                return;
            }
            parts.add(name);
        }
        String playlistId = ex.param("playlistId");
        if (playlistId == null || playlistId.isEmpty()) {
            error(ex, 400, "No filter selected. Expected one of: playlistId, id", "missingRequiredParameter",
                    "youtube.parameter", null);
            return;
        }
        List<String> ids = data.playlistItems.get(playlistId);
        if (ids == null) {
            error(ex, 404, "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.",
                    "playlistNotFound", "youtube.playlistItem", "playlistId");
            return;
        }
        int size = DEFAULT_PAGE_SIZE;
        if (ex.has("maxResults")) {
            try {
                size = Integer.parseInt(ex.param("maxResults"));
            } catch (NumberFormatException e) {
                size = -1;
            }
            if (size < 0 || size > MAX_PAGE_SIZE) {
                error(ex, 400, "Invalid value '" + ex.param("maxResults") + "'. Values must be within the range: [0, 50]",
                        "invalidParameter", "global", "maxResults");
                return;
            }
        }
        int offset = 0;
        String token = ex.param("pageToken");
        if (token != null && !token.isEmpty()) {
            offset = decodeToken(token);
            if (offset < 0 || offset > ids.size()) {
                error(ex, 400, "The request specifies an invalid page token.", "invalidPageToken", "youtube.parameter",
                        "pageToken");
                return;
            }
        }
        Fields fields;
        try {
            fields = Fields.parse(ex.param("fields"));
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Invalid field selection " + e.getMessage(), "invalidParameter", "global", "fields");
            return;
        }

        int end = Math.min(ids.size(), offset + size);
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            items.add(item(playlistId, i, data.videosById.get(ids.get(i)), parts));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("kind", "youtube#playlistItemListResponse");
        response.put("etag", etag(playlistId + "@" + offset + "+" + size));
        if (end < ids.size()) {
            response.put("nextPageToken", encodeToken(end));
        }
        if (offset > 0) {
            response.put("prevPageToken", encodeToken(Math.max(0, offset - size)));
        }
        response.put("items", items);
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("totalResults", ids.size());
        pageInfo.put("resultsPerPage", size);
        response.put("pageInfo", pageInfo);
        ex.json(200, Json.write(fields.apply(response)) + "\n");
    }

    private static Map<String, Object> item(String playlistId, int position, Catalog.Video v, List<String> parts) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("kind", "youtube#playlistItem");
        item.put("etag", etag(playlistId + "/" + v.videoId()));
        item.put("id", Base64.getUrlEncoder().withoutPadding()
                .encodeToString((playlistId + "." + v.videoId()).getBytes(StandardCharsets.UTF_8)));
        String published = Instant.ofEpochMilli(v.publishedMillis()).toString();
        if (parts.contains("snippet")) {
            Map<String, Object> snippet = new LinkedHashMap<>();
            snippet.put("publishedAt", published);
            snippet.put("title", v.title());
            snippet.put("description", "");
            Map<String, Object> thumbs = new LinkedHashMap<>();
            thumbs.put("default", thumb(v.videoId(), "default", 120, 90));
            thumbs.put("medium", thumb(v.videoId(), "mqdefault", 320, 180));
            thumbs.put("high", thumb(v.videoId(), "hqdefault", 480, 360));
            thumbs.put("standard", thumb(v.videoId(), "sddefault", 640, 480));
            snippet.put("thumbnails", thumbs);
            snippet.put("channelTitle", v.artist());
            snippet.put("playlistId", playlistId);
            snippet.put("position", position);
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("kind", "youtube#video");
            resource.put("videoId", v.videoId());
            snippet.put("resourceId", resource);
            snippet.put("videoOwnerChannelTitle", v.artist());
            item.put("snippet", snippet);
        }
        if (parts.contains("contentDetails")) {
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("videoId", v.videoId());
            details.put("videoPublishedAt", published);
            item.put("contentDetails", details);
        }
        if (parts.contains("status")) {
            item.put("status", Map.of("privacyStatus", "public"));
        }
        return item;
    }

    private static Map<String, Object> thumb(String videoId, String name, int w, int h) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("url", "https://i.ytimg.com/vi/" + videoId + "/" + name + ".jpg");
        t.put("width", w);
        t.put("height", h);
        return t;
    }

    private static String etag(String seed) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                Integer.toHexString(seed.hashCode()).getBytes(StandardCharsets.UTF_8));
    }

    static String encodeToken(int offset) {
        return "EA" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    static int decodeToken(String token) {
        try {
            if (!token.startsWith("EA")) {
                return -1;
            }
            String s = new String(Base64.getUrlDecoder().decode(token.substring(2)), StandardCharsets.UTF_8);
            return s.startsWith("offset:") ? Integer.parseInt(s.substring(7)) : -1;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    private static void error(Exchange ex, int code, String message, String reason, String domain, String location)
            throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("message", message);
        detail.put("domain", domain);
        detail.put("reason", reason);
        if (location != null) {
            detail.put("location", location);
            detail.put("locationType", "parameter");
        }
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        err.put("errors", List.of(detail));
        err.put("status", code == 404 ? "NOT_FOUND" : code == 403 ? "PERMISSION_DENIED" : "INVALID_ARGUMENT");
        ex.json(code, Json.write(Map.of("error", err)) + "\n");
    }

    /** Google's partial-response selector, e.g. "items(contentDetails/videoId,snippet/title),nextPageToken". */
    static final class Fields {
        /** name -> sub-selection; a null sub-selection keeps the whole value. Null map = keep everything. */
        final Map<String, Fields> select;

        private Fields(Map<String, Fields> select) {
            this.select = select;
        }

        static Fields parse(String spec) {
            if (spec == null || spec.trim().isEmpty()) {
                return new Fields(null);
            }
            int[] pos = {0};
            String s = spec.replace(" ", "");
            Fields f = parseList(s, pos);
            if (pos[0] != s.length()) {
                throw new IllegalArgumentException("'" + spec + "'");
            }
            return f;
        }

        private static Fields parseList(String s, int[] pos) {
            Map<String, Fields> map = new LinkedHashMap<>();
            while (true) {
                parseField(s, pos, map);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    continue;
                }
                return new Fields(map);
            }
        }

        private static void parseField(String s, int[] pos, Map<String, Fields> into) {
            int start = pos[0];
            while (pos[0] < s.length() && "/(),".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = s.substring(start, pos[0]);
            if (name.isEmpty()) {
                throw new IllegalArgumentException("'" + s + "'");
            }
            Fields sub = into.containsKey(name) ? into.get(name) : null;
            boolean whole = into.containsKey(name) && sub == null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '/') {
                pos[0]++;
                Map<String, Fields> inner = sub == null ? new LinkedHashMap<>() : sub.select;
                parseField(s, pos, inner);
                into.put(name, whole ? null : new Fields(inner));
            } else if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                Fields list = parseList(s, pos);
                if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
                    throw new IllegalArgumentException("'" + s + "'");
                }
                pos[0]++;
                if (sub != null) {
                    sub.select.putAll(list.select);
                    list = sub;
                }
                into.put(name, whole ? null : list);
            } else {
                into.put(name, null);
            }
        }

        @SuppressWarnings("unchecked")
        Object apply(Object value) {
            if (select == null) {
                return value;
            }
            if (value instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object o : (List<Object>) value) {
                    out.add(apply(o));
                }
                return out;
            }
            if (value instanceof Map) {
                Map<String, Object> in = (Map<String, Object>) value;
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : in.entrySet()) {
                    if (select.containsKey(e.getKey())) {
                        Fields sub = select.get(e.getKey());
                        out.put(e.getKey(), sub == null ? e.getValue() : sub.apply(e.getValue()));
                    }
                }
                return out;
            }
            return value;
        }
    }

    /** A small JSON writer for maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private Json() {
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder(512);
            write(value, b);
            return b.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                string((String) v, b);
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    string(e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<Object>) v) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else {
                string(v.toString(), b);
            }
        }

        private static void string(String s, StringBuilder b) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '=' || c == '\'') {
                            b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}
