/*
 * Holds one curated playlist as its caller parsed it: the constructor stores the texts in private
 * fields and the getters hand them back unchanged, leaving any reading of listId or the cover list
 * to the caller.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * One curated playlist of the chart server. listId is a YouTube playlist id or the text "null";
 * albumArtUrl may hold several cover urls joined with "!@#".
 */
public class CuratedPlaylist {
    private String listId;
    private String ownerName;
    private String title;
    private String englishTitle;
    private String artist;
    private String ownerImageUrl;
    /**
     * getAlbumArtUrl returns this text unsplit, so a caller that wants a single cover must split
     * it itself; a lone url passes through as is.
     */
    private String albumArtUrl;
    private String videoId;

    public CuratedPlaylist(String listId, String ownerName, String title, String englishTitle, String artist, String ownerImageUrl,
                         String albumArtUrl, String description, String englishDescription, String videoId) {
        this.listId = listId;
        this.ownerName = ownerName;
        this.title = title;
        this.englishTitle = englishTitle;
        this.artist = artist;
        this.ownerImageUrl = ownerImageUrl;
        this.albumArtUrl = albumArtUrl;
        this.videoId = videoId;
    }

    /**
     * The "null" case is a string here, so a caller has to compare text rather than test for a
     * null reference.
     */
    public String getListId() {
        return listId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getTitle() {
        return title;
    }

    public String getEnglishTitle() {
        return englishTitle;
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
