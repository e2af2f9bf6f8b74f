// Stand-in for android-youtube-player's YouTubePlayerTracker: a listener that remembers the last
// reported state (-1 until one is reported), current second and video id.
package com.pierfrancescosoffritti.youtubeplayer.utils;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;

public class YouTubePlayerTracker extends AbstractPlayerListener {
    private int state = -1;
    private float currentSecond;
    private String videoId;

    @Override
    public void onStateChange(int state) {
        this.state = state;
    }

    @Override
    public void setCurrentSecond(float second) {
        this.currentSecond = second;
    }

    @Override
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public int getState() {
        return state;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public String getVideoId() {
        return videoId;
    }
}
