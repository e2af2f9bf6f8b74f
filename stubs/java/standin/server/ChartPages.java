// Stand-in for the app's chart servers (chart.example, chart-api.example, kpop-server.example,
// music-server.example): answers each query with an HTML page holding <table class="chart_list"><tbody>
// rows whose cells carry the column name as class, built from stubs/data by the query's parameters.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

final class ChartPages {
    static final List<String> MEMBER_CELLS = List.of("id", "group_name", "name", "eng_name", "real_name",
            "eng_real_name", "born_date", "position", "photo_path", "genres", "height", "weight", "description",
            "eng_description");
    static final List<String> PLAYLIST_CELLS = List.of("playlistID", "owner", "title", "eng_title", "artist",
            "owner_photo", "playlist_thumbnail", "description", "eng_description", "videoID");
    static final List<String> ALBUM_CELLS = List.of("tot_count", "artist", "title", "videoID", "thumbnail_default",
            "thumbnail_standard", "listID", "type", "albumart_path", "release_date", "description");
    static final List<String> VIDEO_CELLS = List.of("id", "videoID", "listID", "thumbDef", "thumbStd", "title",
            "artist", "album");
    static final List<String> SONG_OF_ALBUM_CELLS = List.of("id", "videoID", "listID", "thumbDef", "thumbStd",
            "title", "artist", "album", "tot_count", "thumbnail_default", "thumbnail_standard", "type",
            "albumart_path", "release_date", "description");
    static final List<String> DETAIL_CELLS = List.of("id", "videoID", "listID", "thumbDef", "thumbStd", "title",
            "artist", "album", "favorite", "date");

    private static final int TOP_LIMIT = 30;
    private static final int SIMILAR_LIMIT = 30;

    private final Catalog data;

    ChartPages(Catalog data) {
        this.data = data;
    }

    /** Which id a video row carries: the data row number (chart hosts) or the category code (search hosts). */
    private enum IdKind { ROW, CATEGORY }

    /** https://chart.example/api?... */
    void chart(Exchange ex) throws IOException {
        if (!ex.path.equals("/api")) {
            ex.notFound();
            return;
        }
        String artist;
        if ((artist = ex.param("members")) != null) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> m : data.members) {
                if (m.get("group_name").equalsIgnoreCase(artist)) {
                    rows.add(m);
                }
            }
            if (rows.isEmpty()) {
                ex.notFound();
                return;
            }
            ex.html(200, page("members " + artist, MEMBER_CELLS, rows));
        } else if ((artist = ex.param("playList")) != null) {
            if (!data.knowsArtist(artist)) {
                ex.notFound();
                return;
            }
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> p : data.playlists) {
                if (p.get("artist").equalsIgnoreCase(artist)) {
                    rows.add(p);
                }
            }
            ex.html(200, page("playlists " + artist, PLAYLIST_CELLS, rows));
        } else if ((artist = ex.param("album")) != null) {
            albums(ex, artist);
        } else if ((artist = ex.param("song30")) != null) {
            videos(ex, artist, "song", null, byViews(), TOP_LIMIT, IdKind.ROW);
        } else if ((artist = ex.param("mv30")) != null) {
            videos(ex, artist, "mv", null, byViews(), TOP_LIMIT, IdKind.ROW);
        } else if ((artist = ex.param("choreography30")) != null) {
            videos(ex, artist, "practice", null, byViews(), TOP_LIMIT, IdKind.ROW);
        } else if ((artist = ex.param("tv30")) != null) {
            videos(ex, artist, "tv", null, byViews(), TOP_LIMIT, IdKind.ROW);
        } else if ((artist = ex.param("show30")) != null) {
            videos(ex, artist, "show", localeFilter(ex.param("show30Locale")), byViews(), TOP_LIMIT, IdKind.ROW);
        } else if ((artist = ex.param("singleMV")) != null) {
            videos(ex, artist, "mv", null, newestFirst(), 1, IdKind.ROW);
        } else {
            ex.notFound();
        }
    }

    /** https://chart-api.example/kpop_idol?... */
    void chartApi(Exchange ex) throws IOException {
        if (!ex.path.equals("/kpop_idol")) {
            ex.notFound();
            return;
        }
        String artist;
        if ((artist = ex.param("songAll")) != null) {
            videos(ex, artist, "song", null, newestFirst(), Integer.MAX_VALUE, IdKind.ROW);
        } else if ((artist = ex.param("mvAll")) != null) {
            videos(ex, artist, "mv", null, newestFirst(), Integer.MAX_VALUE, IdKind.ROW);
        } else if ((artist = ex.param("tvAll")) != null) {
            videos(ex, artist, "tv", null, newestFirst(), Integer.MAX_VALUE, IdKind.ROW);
        } else if ((artist = ex.param("choreographyAll")) != null) {
            videos(ex, artist, "practice", null, newestFirst(), Integer.MAX_VALUE, IdKind.ROW);
        } else if ((artist = ex.param("showAll")) != null) {
            videos(ex, artist, "show", localeFilter(ex.param("showAllLocale")), newestFirst(), Integer.MAX_VALUE,
                    IdKind.ROW);
        } else if ((artist = ex.param("albumAll")) != null) {
            albums(ex, artist);
        } else if (ex.has("playListAll")) {
            List<String> ids = data.playlistItems.get(ex.param("playListAll"));
            if (ids == null) {
                ex.notFound();
                return;
            }
            List<Map<String, String>> rows = new ArrayList<>();
            for (String id : ids) {
                rows.add(videoCells(data.videosById.get(id), IdKind.ROW));
            }
            ex.html(200, page("playlist " + ex.param("playListAll"), VIDEO_CELLS, rows));
        } else if (ex.has("songsOfAlbumArtist") && ex.has("songsOfAlbumTitle")) {
            artist = ex.param("songsOfAlbumArtist");
            String album = ex.param("songsOfAlbumTitle").trim();
            Catalog.Album found = null;
            for (Catalog.Album a : data.albums) {
                if (a.artist().equalsIgnoreCase(artist) && a.title().equalsIgnoreCase(album)) {
                    found = a;
                }
            }
            if (found == null) {
                ex.notFound();
                return;
            }
            // The app reads these rows as song rows, or as album rows when it asked for an album's list.
            List<Map<String, String>> rows = new ArrayList<>();
            for (Catalog.Video v : data.videos) {
                if (v.category().equals("song") && v.artist().equalsIgnoreCase(artist)
                        && v.album().equalsIgnoreCase(album)) {
                    Map<String, String> row = videoCells(v, IdKind.ROW);
                    row.put("tot_count", String.valueOf(data.trackCount(found)));
                    row.put("thumbnail_default", thumbDefault(v.videoId()));
                    row.put("thumbnail_standard", thumbStandard(v.videoId()));
                    row.put("type", String.valueOf(found.type()));
                    row.put("albumart_path", found.albumArtPath());
                    row.put("release_date", found.releaseDate());
                    row.put("description", found.description());
                    rows.add(row);
                }
            }
            ex.html(200, page("songs of " + album, SONG_OF_ALBUM_CELLS, rows));
        } else {
            ex.notFound();
        }
    }

    /** https://kpop-server.example/kpop_idol?... */
    void kpopServer(Exchange ex) throws IOException {
        if (!ex.path.equals("/kpop_idol")) {
            ex.notFound();
        } else if (ex.has("searchInDBArtist") && ex.has("searchInDBTitle")) {
            String artist = ex.param("searchInDBArtist");
            if (!data.knowsArtist(artist)) {
                ex.notFound();
                return;
            }
            String keyword = ex.param("searchInDBTitle").trim().toLowerCase(Locale.ROOT);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Catalog.Video v : data.videos) {
                if (v.artist().equalsIgnoreCase(artist) && v.title().toLowerCase(Locale.ROOT).contains(keyword)) {
                    rows.add(videoCells(v, IdKind.CATEGORY));
                }
            }
            for (Catalog.Album a : data.albums) {
                if (a.artist().equalsIgnoreCase(artist) && a.title().toLowerCase(Locale.ROOT).contains(keyword)) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("id", "1");
                    row.put("videoID", a.videoId());
                    row.put("listID", a.listId());
                    row.put("thumbDef", thumbDefault(a.videoId()));
                    row.put("thumbStd", thumbStandard(a.videoId()));
                    row.put("title", a.title());
                    row.put("artist", a.artist());
                    row.put("album", a.title());
                    rows.add(row);
                }
            }
            ex.html(200, page("search " + keyword, VIDEO_CELLS, rows));
        } else if (ex.has("YTGetDetailInfoVideoID")) {
            detail(ex);
        } else {
            ex.notFound();
        }
    }

    /** https://music-server.example/kpop_idol?... */
    void musicServer(Exchange ex) throws IOException {
        if (!ex.path.equals("/kpop_idol")) {
            ex.notFound();
        } else if (ex.has("YTRowSearch")) {
            similar(ex, ex.param("YTRowSearch"));
        } else if (ex.has("YTRowMusicType")) {
            musicType(ex, ex.param("YTRowMusicType"));
        } else if (ex.has("YTGetDetailInfoVideoID")) {
            detail(ex);
        } else {
            ex.notFound();
        }
    }

    private void albums(Exchange ex, String artist) throws IOException {
        if (!data.knowsArtist(artist)) {
            ex.notFound();
            return;
        }
        List<Catalog.Album> list = new ArrayList<>();
        for (Catalog.Album a : data.albums) {
            if (a.artist().equalsIgnoreCase(artist)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparing(Catalog.Album::releaseDate).reversed());
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalog.Album a : list) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("tot_count", String.valueOf(data.trackCount(a)));
            row.put("artist", a.artist());
            row.put("title", a.title());
            row.put("videoID", a.videoId());
            row.put("thumbnail_default", thumbDefault(a.videoId()));
            row.put("thumbnail_standard", thumbStandard(a.videoId()));
            row.put("listID", a.listId());
            row.put("type", String.valueOf(a.type()));
            row.put("albumart_path", a.albumArtPath());
            row.put("release_date", a.releaseDate());
            row.put("description", a.description());
            rows.add(row);
        }
        ex.html(200, page("albums " + artist, ALBUM_CELLS, rows));
    }

    private void videos(Exchange ex, String artist, String category, Predicate<Catalog.Video> extra,
                        Comparator<Catalog.Video> order, int limit, IdKind idKind) throws IOException {
        if (!data.knowsArtist(artist)) {
            ex.notFound();
            return;
        }
        List<Catalog.Video> list = new ArrayList<>();
        for (Catalog.Video v : data.videos) {
            if (v.category().equals(category) && v.artist().equalsIgnoreCase(artist)
                    && (extra == null || extra.test(v))) {
                list.add(v);
            }
        }
        list.sort(order);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalog.Video v : list.subList(0, Math.min(limit, list.size()))) {
            rows.add(videoCells(v, idKind));
        }
        ex.html(200, page(category + " " + artist, VIDEO_CELLS, rows));
    }

    /** A row's locale matches when it is empty (every country) or names the asked country. */
    private static Predicate<Catalog.Video> localeFilter(String asked) {
        if (asked == null) {
            return null;
        }
        String country = asked.trim();
        int sep = Math.max(country.lastIndexOf('_'), country.lastIndexOf('-'));
        if (sep >= 0) {
            country = country.substring(sep + 1);
        }
        final String c = country;
        return v -> v.locale().isEmpty() || v.locale().equalsIgnoreCase(c);
    }

    private static Comparator<Catalog.Video> byViews() {
        return Comparator.comparingLong(Catalog.Video::views).reversed();
    }

    private static Comparator<Catalog.Video> newestFirst() {
        return Comparator.comparingLong(Catalog.Video::publishedMillis).reversed();
    }

    private void detail(Exchange ex) throws IOException {
        Catalog.Video v = data.videosById.get(ex.param("YTGetDetailInfoVideoID").trim());
        if (v == null) {
            ex.notFound();
            return;
        }
        Map<String, String> row = videoCells(v, IdKind.CATEGORY);
        row.put("artist", v.artist());
        row.put("favorite", String.valueOf(v.views()));
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        row.put("date", f.format(new java.util.Date(v.publishedMillis())));
        ex.html(200, page("detail " + v.videoId(), DETAIL_CELLS, List.of(row)));
    }

    /** Video rows whose title shares a word (2+ letters or digits) with the query, most shared words first. */
    private void similar(Exchange ex, String q) throws IOException {
        Set<String> words = words(q);
        List<Catalog.Video> hits = new ArrayList<>();
        Map<Catalog.Video, Integer> score = new LinkedHashMap<>();
        for (Catalog.Video v : data.videos) {
            int shared = 0;
            for (String w : words(v.title())) {
                if (words.contains(w)) {
                    shared++;
                }
            }
            if (shared > 0) {
                hits.add(v);
                score.put(v, shared);
            }
        }
        hits.sort((a, b) -> Integer.compare(score.get(b), score.get(a)));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalog.Video v : hits.subList(0, Math.min(SIMILAR_LIMIT, hits.size()))) {
            rows.add(videoCells(v, IdKind.CATEGORY));
        }
        ex.html(200, page("similar " + q, VIDEO_CELLS, rows));
    }

    /**
     * "singer title key": key (the last word) is audio, lyrics, MV or stage; the song is the one whose
     * title appears in the rest (the longest such title; one whose artist also appears wins). One row,
     * album cell = the video id of that version.
     */
    private void musicType(Exchange ex, String q) throws IOException {
        String text = q.trim();
        int space = text.lastIndexOf(' ');
        String key = (space < 0 ? text : text.substring(space + 1)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(0, space);
        Catalog.Song best = null;
        int bestRank = -1;
        for (Catalog.Song s : data.songs) {
            if (!s.versions().containsKey(key) || !containsPhrase(rest, s.title())) {
                continue;
            }
            int rank = s.title().length() * 2 + (containsPhrase(rest, s.artist()) ? 1 : 0);
            if (rank > bestRank) {
                best = s;
                bestRank = rank;
            }
        }
        if (best == null) {
            ex.notFound();
            return;
        }
        Map<String, String> row = videoCells(data.songRow(best), IdKind.CATEGORY);
        row.put("album", best.versions().get(key));
        ex.html(200, page("music type " + key, VIDEO_CELLS, List.of(row)));
    }

    /** Case-insensitive containment with a non letter-or-digit (or the end) on both sides. */
    static boolean containsPhrase(String text, String phrase) {
        if (phrase.isEmpty()) {
            return false;
        }
        String t = text.toLowerCase(Locale.ROOT);
        String p = phrase.toLowerCase(Locale.ROOT);
        for (int at = t.indexOf(p); at >= 0; at = t.indexOf(p, at + 1)) {
            int end = at + p.length();
            boolean startOk = at == 0 || !Character.isLetterOrDigit(t.charAt(at - 1));
            boolean endOk = end == t.length() || !Character.isLetterOrDigit(t.charAt(end));
            if (startOk && endOk) {
                return true;
            }
        }
        return false;
    }

    static Set<String> words(String s) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 2) {
                out.add(w);
            }
        }
        return out;
    }

    private Map<String, String> videoCells(Catalog.Video v, IdKind idKind) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(idKind == IdKind.ROW ? v.rowNumber() : v.categoryCode()));
        row.put("videoID", v.videoId());
        row.put("listID", v.listId());
        row.put("thumbDef", thumbDefault(v.videoId()));
        row.put("thumbStd", thumbStandard(v.videoId()));
        row.put("title", v.title());
        // Rows from YouTube searches do not know the artist of a plain upload.
        row.put("artist", idKind == IdKind.CATEGORY && v.isUpload() ? "" : v.artist());
        row.put("album", v.album());
        return row;
    }

    static String thumbDefault(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/default.jpg";
    }

    static String thumbStandard(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/sddefault.jpg";
    }

    static String page(String title, List<String> cells, List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder(1024);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(Exchange.escape(title)).append("</title></head><body>\n");
        b.append("<table class=\"chart_list\">\n<thead><tr>");
        for (String c : cells) {
            b.append("<th>").append(c).append("</th>");
        }
        b.append("</tr></thead>\n<tbody>\n");
        for (Map<String, String> row : rows) {
            b.append("<tr>");
            for (String c : cells) {
                b.append("<td class=\"").append(c).append("\">").append(Exchange.escape(row.get(c))).append("</td>");
            }
            b.append("</tr>\n");
        }
        b.append("</tbody>\n</table>\n</body></html>\n");
        return b.toString();
    }
}
