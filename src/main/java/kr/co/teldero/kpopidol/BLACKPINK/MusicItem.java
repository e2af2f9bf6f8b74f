package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * Fields are set only in the constructor and never changed afterwards; the class offers read
 * access only.
 */
public class MusicItem {

	private int type;
	private String title;
	private String imageUrl;
	private String link;
	private String artist;
	private boolean active;

	public MusicItem(int type, String title, String imageUrl, String link, String artist, boolean active) {
		this.type = type;
		this.title = title;
		this.imageUrl = imageUrl;
		this.link = link;
		this.artist = artist;
		this.active = active;
	}

	public String getLink() {
		return link;
	}

	public String getArtist() {
		return artist;
	}

	public boolean isActive() {
		return active;
	}

	public int getType() {
		return type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}
}
