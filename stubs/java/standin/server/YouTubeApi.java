// Stand-in for the YouTube Data API v3 playlistItems list (youtube.googleapis.com and
// www.googleapis.com /youtube/v3/playlistItems): pages through the playlists of
// stubs/data/playlist_items.tsv by pageToken, five items a page, each with the video id, title and
// publication time the app asks for; an unknown playlist gets Google's JSON error body.
package standin.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class YouTubeApi {
    static final int PAGE_SIZE = 5;
    private static final Gson GSON = new Gson();

    private final Catalog data;

    YouTubeApi(Catalog data) {
        this.data = data;
    }

    void handle(Exchange ex) throws IOException {
        List<String> ids = ex.path.equals("/youtube/v3/playlistItems") ? data.playlistItems.get(ex.param("playlistId")) : null;
        if (ids == null) {
            String message = "The playlist identified with the request's playlistId parameter cannot be found.";
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", 404);
            error.put("message", message);
            error.put("errors", List.of(Map.of("domain", "youtube.playlistItem", "reason", "playlistNotFound",
                    "message", message)));
            ex.json(404, GSON.toJson(Map.of("error", error)));
            return;
        }
        // A page token is the position of the page's first item; an empty one means the first page.
        String token = ex.param("pageToken");
        int offset = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int end = Math.min(ids.size(), offset + PAGE_SIZE);
        List<Object> items = new ArrayList<>();
        for (String id : ids.subList(offset, end)) {
            Catalog.Video v = data.videosById.get(id);
            items.add(Map.of("contentDetails", Map.of("videoId", v.videoId()),
                    "snippet", Map.of("title", v.title(),
                            "publishedAt", Instant.ofEpochMilli(v.publishedMillis()).toString())));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("items", items);
        if (end < ids.size()) {
            response.put("nextPageToken", String.valueOf(end));
        }
        response.put("pageInfo", Map.of("totalResults", ids.size(), "resultsPerPage", PAGE_SIZE));
        ex.json(200, GSON.toJson(response));
    }
}
