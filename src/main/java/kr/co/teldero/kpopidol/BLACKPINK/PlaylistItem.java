package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * One video row of a chart, search result, queue or stored playlist. Callers read the two
 * thumbnails and the id under several names; each name below says which field it returns.
 */
public class PlaylistItem {
    private int id;
    private String videoId;
    private String listId;
    private String thumbDef;
    private String thumbStd;
    private String title;
    private String artist;
    private String album;

    public PlaylistItem(int id, String videoId, String listId, String thumbDef, String thumbStd, String title, String artist, String album) {
        this.id = id;
        this.videoId = videoId;
        this.listId = listId;
        this.thumbDef = thumbDef;
        this.thumbStd = thumbStd;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public int getId() {
        return id;
    }

    /**
     * Search rows carry their category code (or -1) in the id slot.
     */
    public int getCategory() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getListId() {
        return listId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumName() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    // thumbDef
    public String getImageUrl() {
        return thumbDef;
    }

    public String getThumbnailPath() {
        return thumbDef;
    }

    // thumbStd
    public String getThumbnailUrl() {
        return thumbStd;
    }

    public String getImagePath() {
        return thumbStd;
    }

    public String getImgPath() {
        return thumbStd;
    }
}
