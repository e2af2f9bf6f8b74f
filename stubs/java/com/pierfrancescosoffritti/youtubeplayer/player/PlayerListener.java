// Stand-in for android-youtube-player's PlayerListener: the events a YouTubePlayer reports.
// States: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface PlayerListener {
    void onReady();

    void onStateChange(int state);

    void setCurrentSecond(float second);

    void setVideoId(String videoId);

    void onVideoStart(int second);

    void onError(int error);

    void onVideoResumed(String videoId, float second);

    void onVideoPlaying(String videoId, float second);
}
