// Stand-in for android-youtube-player's YouTubePlayerView: a black FrameLayout holding a stand-in
// player (no web view, no network). initialize() posts onInitSuccess and then, posted again,
// onReady to the listeners added by then.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController;

public class YouTubePlayerView extends FrameLayout {
    private final StandInPlayer player = new StandInPlayer();
    private final PlayerUIController playerUIController = new PlayerUIController();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** handleNetworkEvents has no effect: the stand-in never uses the network. */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initListener != null) {
                    initListener.onInitSuccess(player);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        player.reportReady();
                    }
                });
            }
        });
    }

    public PlayerUIController getPlayerUIController() {
        return playerUIController;
    }

    public void release() {
        player.release();
    }
}
