// Stand-in for android-youtube-player's AbstractPlayerListener: a PlayerListener whose every
// method does nothing, to override only what is needed.
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractPlayerListener implements PlayerListener {
    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(int state) {
    }

    @Override
    public void setCurrentSecond(float second) {
    }

    @Override
    public void setVideoId(String videoId) {
    }

    @Override
    public void onVideoStart(int second) {
    }

    @Override
    public void onError(int error) {
    }

    @Override
    public void onVideoResumed(String videoId, float second) {
    }

    @Override
    public void onVideoPlaying(String videoId, float second) {
    }
}
