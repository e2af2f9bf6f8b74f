// Stand-in for image hosts: YouTube thumbnails (i.ytimg.com/vi/<videoId>/<name>.jpg for the video ids the
// data knows) and the image URLs that stubs/data uses (e.g. https://chart.example/img/<name>.png). Each is
// answered with one of the placeholder pictures in stubs/data/img, picked by a hash of the video id or
// path, so one picture serves many URLs.
package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Images {
    static final int PLACEHOLDERS = 4;

    private final Catalog data;
    private final List<byte[]> png = new ArrayList<>();
    private final List<byte[]> jpg = new ArrayList<>();

    Images(Catalog data) {
        this.data = data;
        Path dir = data.dataDir.resolve("img");
        try {
            for (int i = 0; i < PLACEHOLDERS; i++) {
                png.add(Files.readAllBytes(dir.resolve("placeholder-" + i + ".png")));
                jpg.add(Files.readAllBytes(dir.resolve("placeholder-" + i + ".jpg")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in placeholder images missing in " + dir, e);
        }
    }

    /** https://i.ytimg.com/vi/<videoId>/<name>.jpg */
    void youtubeThumbnail(Exchange ex) throws IOException {
        String[] parts = ex.path.split("/");
        if (parts.length == 4 && parts[1].equals("vi") && data.knownVideoIds.contains(parts[2])
                && parts[3].matches("[A-Za-z0-9_]+\\.jpg")) {
            send(ex, parts[2], true);
        } else {
            ex.notFound();
        }
    }

    /** An image URL named in the data, on the host it names; false when it is not one. */
    boolean dataImage(Exchange ex) throws IOException {
        if (!data.knownImages.contains(ex.host + ex.path)) {
            return false;
        }
        String p = ex.path.toLowerCase(Locale.ROOT);
        send(ex, ex.path, p.endsWith(".jpg") || p.endsWith(".jpeg"));
        return true;
    }

    private void send(Exchange ex, String key, boolean jpeg) throws IOException {
        int pick = Math.floorMod(key.hashCode(), PLACEHOLDERS);
        ex.http.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
        ex.bytes(200, jpeg ? "image/jpeg" : "image/png", (jpeg ? jpg : png).get(pick));
    }
}
