package kr.co.teldero.kpopidol.BLACKPINK;

/**
 * Fields are set only in the constructor and never changed afterwards; the class offers read
 * access only. It is the adjacent queue entry that PlayerService.getAdjacentSong hands to MainActivity.
 */
public class MusicItem {

	private int seekTime;
	private String videoId;
	private String title;
	private String artist;
	private String imagePath;
	private boolean playing;

	public MusicItem(int seekTime, String videoId, String title, String artist, String imagePath, boolean playing) {
		this.seekTime = seekTime;
		this.videoId = videoId;
		this.title = title;
		this.artist = artist;
		this.imagePath = imagePath;
		this.playing = playing;
	}

	public String getArtist() {
		return artist;
	}

	public String getImagePath() {
		return imagePath;
	}

	public boolean isPlaying() {
		return playing;
	}

	public int getSeekTime() {
		return seekTime;
	}

	public String getTitle() {
		return title;
	}

	public String getVideoId() {
		return videoId;
	}
}
