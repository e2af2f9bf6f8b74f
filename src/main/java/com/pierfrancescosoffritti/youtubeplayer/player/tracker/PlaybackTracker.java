/*
 * Keeps the latest video id, current second and playing flag from player callbacks so
 * notifyListener can replay a start to another PlayerListener. onVideoStart(1) arms a pending
 * marker. The next notifyListener call reports a resume if state 1 was the last state seen, or a
 * playing event otherwise, and then disarms the marker. Without an armed marker, notifyListener
 * reports nothing.
 */
package com.pierfrancescosoffritti.youtubeplayer.player.tracker;

import android.annotation.SuppressLint;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.PlayerListener;

public class PlaybackTracker extends AbstractPlayerListener {
    private String videoId;
    private float currentSecond;
    private boolean isPlaying = false;
    /**
     * Integer.MIN_VALUE means nothing is pending; only the value 1 triggers a report.
     */
    private int pendingStart = Integer.MIN_VALUE;

    // Reports the pending state to the listener once, then clears it.
    public void notifyListener(PlayerListener playerListener) {
        // Example: onVideoStart(1), then onStateChange(1), then notifyListener gives
        // onVideoResumed with the last stored second; with onStateChange(2) instead, it gives
        // onVideoPlaying.
        if (isPlaying && pendingStart == 1) {
            playerListener.onVideoResumed(videoId, currentSecond);
        }else if(!isPlaying && pendingStart == 1){
            playerListener.onVideoPlaying(videoId, currentSecond);
        }

        pendingStart = Integer.MIN_VALUE;
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onStateChange(int state) {
        // Only state 1 counts as playing; 0 and 2 stop it, anything else is ignored
        switch (state) {
            case 1:
                isPlaying = true;
                break;
            case 0:
                isPlaying = false;
                break;
            case 2:
                isPlaying = false;
        }
    }

    @Override
    public void setCurrentSecond(float second) {
        this.currentSecond = second;
    }

    @Override
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onVideoStart(int second) {
        // Any other second is dropped, so a start at second 0 or 5 leaves the marker unchanged.
        if(second == 1){
            pendingStart = second;
        }
    }
}
