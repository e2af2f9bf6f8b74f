// Stand-in for the YouTube Android Player API's YouTubePlayerView: a black FrameLayout usable from
// layout XML; initialize() hands out a stand-in player (nothing is decoded) on the main looper.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private StandInYouTubePlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (player == null) {
            player = new StandInYouTubePlayer();
        }
        final StandInYouTubePlayer initialized = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationSuccess(YouTubePlayerView.this, initialized, false);
                }
            }
        });
    }
}
