package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * A stored playlist: its row id, name, song count and the cover of one of its songs (or null).
 */
public class Playlist {
    private int id;
    private String title;
    private int songCount;
    private String imageUrl;

    public Playlist(int id, String title, int songCount, String imageUrl) {
        this.id = id;
        this.title = title;
        this.songCount = songCount;
        this.imageUrl = imageUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getSongCount() {
        return songCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
