// Stand-in web server support: the data behind the stand-in hosts (stands in for the databases of the
// chart servers, YouTube, Bing News and Twitter), loaded once from the files in stubs/data.
package standin.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalog {
    static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /** A video row of videos.tsv; rowNumber counts from 1 in file order. */
    record Video(int rowNumber, String videoId, String category, String artist, String title, String album,
                 String listId, String locale, long views, long publishedMillis) {
        /** The search category code: 0 song, 2 MV, 3 show, 4 TV, 5 practice, -1 plain upload. */
        int categoryCode() {
            switch (category) {
                case "song": return 0;
                case "mv": return 2;
                case "show": return 3;
                case "tv": return 4;
                case "practice": return 5;
                default: return -1;
            }
        }

        boolean isUpload() {
            return category.equals("upload");
        }
    }

    record Album(String artist, String title, String videoId, String listId, int type, String albumArtPath,
                 String releaseDate, String description) {
    }

    /** The versions of one song: lower-case key (audio, lyrics, mv, stage) -> video id. */
    record Song(String artist, String title, Map<String, String> versions) {
    }

    record News(long publishedMillis, String source, String url, String title, String snippet) {
    }

    record Tweet(String account, String statusId, long createdMillis, String text, String picture) {
    }

    static final List<String> VIDEO_CATEGORIES = List.of("song", "mv", "show", "tv", "practice", "upload");
    static final List<String> VERSION_KEYS = List.of("audio", "lyrics", "MV", "stage");

    final List<Map<String, String>> members;
    final List<Map<String, String>> playlists;
    final List<Album> albums = new ArrayList<>();
    final List<Video> videos = new ArrayList<>();
    final Map<String, Video> videosById = new LinkedHashMap<>();
    final List<Song> songs = new ArrayList<>();
    /** YouTube playlist id -> video ids in playlist order. */
    final Map<String, List<String>> playlistItems = new LinkedHashMap<>();
    final List<News> news = new ArrayList<>();
    final List<Tweet> tweets = new ArrayList<>();
    /** Every artist or group name the data knows, lower case. */
    final Set<String> artists = new HashSet<>();
    /** Every 11-character video id the data names (rows, versions, albums, playlists). */
    final Set<String> knownVideoIds = new HashSet<>();
    /** host + path of every image URL the data uses outside i.ytimg.com, e.g. "chart.example/img/x.png". */
    final Set<String> knownImages = new HashSet<>();
    final Path dataDir;

    private Catalog(Path dir) {
        this.dataDir = dir;
        members = Tsv.read(dir.resolve("members.tsv"), "id", "group_name", "name", "eng_name", "real_name",
                "eng_real_name", "born_date", "position", "photo_path", "genres", "height", "weight",
                "description", "eng_description");
        for (Map<String, String> m : members) {
            Integer.parseInt(m.get("id"));
            artists.add(lower(m.get("group_name")));
            noteImages(m.get("photo_path"));
        }

        List<Map<String, String>> rows = Tsv.read(dir.resolve("videos.tsv"), "videoID", "category", "artist",
                "title", "album", "listID", "locale", "views", "published");
        int n = 0;
        for (Map<String, String> r : rows) {
            String category = r.get("category");
            if (!VIDEO_CATEGORIES.contains(category)) {
                throw new IllegalStateException("videos.tsv: unknown category " + category);
            }
            long views = Long.parseLong(r.get("views"));
            // A row whose views exceed the int range stops the whole load, although real YouTube
            // view counts can run past that range.
            if (views > Integer.MAX_VALUE) {
                throw new IllegalStateException("videos.tsv: views must fit an int: " + views);
            }
            Video v = new Video(++n, videoId(r.get("videoID")), category, r.get("artist"), r.get("title"),
                    r.get("album"), r.get("listID"), r.get("locale"), views, parseTime(r.get("published")));
            if (videosById.put(v.videoId(), v) != null) {
                throw new IllegalStateException("videos.tsv: duplicate video id " + v.videoId());
            }
            videos.add(v);
            artists.add(lower(v.artist()));
        }

        for (Map<String, String> r : Tsv.read(dir.resolve("albums.tsv"), "artist", "title", "videoID", "listID",
                "type", "albumart_path", "release_date", "description")) {
            Album a = new Album(r.get("artist"), r.get("title"), videoId(r.get("videoID")), r.get("listID"),
                    Integer.parseInt(r.get("type")), r.get("albumart_path"), r.get("release_date"),
                    r.get("description"));
            albums.add(a);
            artists.add(lower(a.artist()));
            noteImages(a.albumArtPath());
        }

        for (Map<String, String> r : Tsv.read(dir.resolve("songs.tsv"), "artist", "title", "audio", "lyrics",
                "MV", "stage")) {
            Map<String, String> versions = new LinkedHashMap<>();
            for (String key : VERSION_KEYS) {
                versions.put(lower(key), videoId(r.get(key)));
            }
            Song s = new Song(r.get("artist"), r.get("title"), Collections.unmodifiableMap(versions));
            if (songRow(s) == null) {
                throw new IllegalStateException("songs.tsv: no song row in videos.tsv for " + s.title());
            }
            songs.add(s);
        }

        for (Map<String, String> r : Tsv.read(dir.resolve("playlist_items.tsv"), "playlistID", "videoID")) {
            String id = r.get("videoID");
            if (!videosById.containsKey(id)) {
                throw new IllegalStateException("playlist_items.tsv: video " + id + " is not in videos.tsv");
            }
            playlistItems.computeIfAbsent(r.get("playlistID"), k -> new ArrayList<>()).add(id);
        }

        playlists = Tsv.read(dir.resolve("playlists.tsv"), "playlistID", "owner", "title", "eng_title", "artist",
                "owner_photo", "playlist_thumbnail", "description", "eng_description", "videoID");
        for (Map<String, String> p : playlists) {
            artists.add(lower(p.get("artist")));
            videoId(p.get("videoID"));
            noteImages(p.get("owner_photo"));
            noteImages(p.get("playlist_thumbnail"));
        }

        for (Map<String, String> r : Tsv.read(dir.resolve("news.tsv"), "published", "source", "url", "title",
                "snippet")) {
            news.add(new News(parseTime(r.get("published")), r.get("source"), r.get("url"), r.get("title"),
                    r.get("snippet")));
        }
        news.sort((a, b) -> Long.compare(b.publishedMillis(), a.publishedMillis()));

        for (Map<String, String> r : Tsv.read(dir.resolve("tweets.tsv"), "account", "statusID", "created", "text",
                "picture")) {
            Tweet t = new Tweet(r.get("account"), r.get("statusID"), parseTime(r.get("created")), r.get("text"),
                    r.get("picture"));
            if (!t.statusId().matches("[0-9]{1,19}")) {
                throw new IllegalStateException("tweets.tsv: bad status id " + t.statusId());
            }
            tweets.add(t);
            noteImages(t.picture());
        }
        tweets.sort((a, b) -> Long.compare(b.createdMillis(), a.createdMillis()));
    }

    static Catalog load(Path dir) {
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("stand-in data directory not found: " + dir.toAbsolutePath());
        }
        return new Catalog(dir);
    }

    boolean knowsArtist(String artist) {
        return artist != null && artists.contains(lower(artist));
    }

    /** The song row (category song) of videos.tsv for a song of songs.tsv. */
    Video songRow(Song s) {
        for (Video v : videos) {
            if (v.category().equals("song") && v.artist().equalsIgnoreCase(s.artist())
                    && v.title().equalsIgnoreCase(s.title())) {
                return v;
            }
        }
        return null;
    }

    /** Number of song rows of this album. */
    int trackCount(Album a) {
        int count = 0;
        for (Video v : videos) {
            if (v.category().equals("song") && v.artist().equalsIgnoreCase(a.artist())
                    && v.album().equalsIgnoreCase(a.title())) {
                count++;
            }
        }
        return count;
    }

    private String videoId(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            throw new IllegalStateException("not an 11-character video id: " + id);
        }
        knownVideoIds.add(id);
        return id;
    }

    /** Records the image URLs of a cell (several may be joined with "!@#"). */
    private void noteImages(String cell) {
        if (cell == null || cell.isEmpty()) {
            return;
        }
        for (String url : cell.split("!@#")) {
            java.net.URI uri = java.net.URI.create(url.trim());
            if ("i.ytimg.com".equalsIgnoreCase(uri.getHost())) {
                String[] parts = uri.getPath().split("/");
                if (parts.length == 4 && parts[1].equals("vi")) {
                    videoId(parts[2]);
                }
                continue;
            }
            if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
                throw new IllegalStateException("image URL without http(s): " + url);
            }
            knownImages.add(lower(uri.getHost()) + uri.getPath());
        }
    }

    static long parseTime(String text) {
        return LocalDateTime.parse(text, DATA_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
