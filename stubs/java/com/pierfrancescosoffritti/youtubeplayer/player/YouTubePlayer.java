// Stand-in for android-youtube-player's YouTubePlayer interface (the calls the app makes).
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayer {
    boolean addListener(PlayerListener listener);

    void loadVideo(String videoId, float startSeconds);

    void seekTo(float seconds);

    void setVolume(int volumePercent);

    void play();

    void pause();
}
