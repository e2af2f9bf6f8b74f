// Stand-in for android-youtube-player's YouTubePlayerTracker: a listener that remembers the last
// reported state (-1 until one is reported), and current second.
package com.pierfrancescosoffritti.youtubeplayer.utils;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;

public class YouTubePlayerTracker extends AbstractPlayerListener {
    private int state = -1;
    private float currentSecond;

    @Override
    public void onStateChange(int state) {
        this.state = state;
    }

    @Override
    public void setCurrentSecond(float second) {
        this.currentSecond = second;
    }

    public int getState() {
        return state;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }
}
