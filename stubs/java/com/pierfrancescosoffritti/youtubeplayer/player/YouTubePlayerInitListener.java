// Stand-in for android-youtube-player's YouTubePlayerInitListener: told when the player is ready
// to take listeners.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
