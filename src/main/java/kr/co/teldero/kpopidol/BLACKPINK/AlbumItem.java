/*
 * Carries one album record into the app's lists: the constructor copies its arguments into private
 * fields and the class offers only getters, so a built row never changes and every reader sees the
 * values it was created with.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * One album row of the chart server. totalCount is the album's track count.
 */
public class AlbumItem {
    private int totalCount;
    private String artist;
    private String title;
    private String videoId;
    private String thumbDefault;
    private String thumbStandard;
    private String listId;
    /**
     * An int code kept exactly as given; nothing here checks its range.
     */
    private int type;
    private String albumArtUrl;
    /**
     * Kept as the raw text supplied and never parsed into a date, so comparing or sorting by it is
     * a plain string comparison.
     */
    private String releaseDate;

    public AlbumItem(int totalCount, String artist, String title, String videoId, String thumbDefault, String thumbStandard,
                     String listId, int type, String albumArtUrl, String releaseDate, String description) {
        this.totalCount = totalCount;
        this.artist = artist;
        this.title = title;
        this.videoId = videoId;
        this.thumbDefault = thumbDefault;
        this.thumbStandard = thumbStandard;
        this.listId = listId;
        this.type = type;
        this.albumArtUrl = albumArtUrl;
        this.releaseDate = releaseDate;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getThumbDefault() {
        return thumbDefault;
    }

    public String getThumbStandard() {
        return thumbStandard;
    }

    public String getListId() {
        return listId;
    }

    public int getType() {
        return type;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getReleaseDate() {
        return releaseDate;
    }
}
