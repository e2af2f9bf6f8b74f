package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * One curated playlist of the chart server. listId is a YouTube playlist id or the text "null";
 * albumArtUrl may hold several cover urls joined with "!@#".
 */
public class PlaylistItem2 {
    private String listId;
    private String ownerName;
    private String title;
    private String englishName;
    private String artist;
    private String ownerImageUrl;
    private String albumArtUrl;
    private String videoId;

    public PlaylistItem2(String listId, String ownerName, String title, String englishName, String artist, String ownerImageUrl,
                         String albumArtUrl, String description, String englishDescription, String videoId) {
        this.listId = listId;
        this.ownerName = ownerName;
        this.title = title;
        this.englishName = englishName;
        this.artist = artist;
        this.ownerImageUrl = ownerImageUrl;
        this.albumArtUrl = albumArtUrl;
        this.videoId = videoId;
    }

    public String getListId() {
        return listId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getTitle() {
        return title;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getArtist() {
        return artist;
    }

    public String getOwnerImageUrl() {
        return ownerImageUrl;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public String getVideoId() {
        return videoId;
    }
}
