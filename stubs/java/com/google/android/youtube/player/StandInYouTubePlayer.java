// Stand-in for the YouTube Android Player API's player behind YouTubePlayerView: nothing is decoded;
// it keeps the video id, playing flag and position (a nominal 180000 ms per video) and calls the
// listeners the way the real player does (drawing, styles, fullscreen and playlists are not
// modelled). Main-looper only.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class StandInYouTubePlayer implements YouTubePlayer {
    /** Nothing is decoded, so every video gets the same nominal length. */
    static final int NOMINAL_DURATION_MILLIS = 180000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;

    private String videoId;
    private boolean playing;
    private boolean startedThisVideo;
    /** Position when not playing, or where the current run of playing began. */
    private int positionMillis;
    /** SystemClock.uptimeMillis() when the current run of playing began. */
    private long playStartUptime;
    /** Bumped by every loadVideo so a stale posted onLoaded is dropped. */
    private int loadGeneration;

    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            playing = false;
            positionMillis = NOMINAL_DURATION_MILLIS;
            if (playbackListener != null) {
                playbackListener.onStopped();
            }
            if (stateListener != null) {
                stateListener.onVideoEnded();
            }
        }
    };

    @Override
    public void loadVideo(final String id, int timeMillis) {
        stopClock();
        playing = false;
        startedThisVideo = false;
        videoId = id;
        positionMillis = clamp(timeMillis);
        final int generation = ++loadGeneration;
        if (stateListener != null) {
            stateListener.onLoading();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != loadGeneration) {
                    return;
                }
                if (stateListener != null) {
                    stateListener.onLoaded(id);
                }
                // A loaded video starts playing unless the listener already started or changed it.
                if (generation == loadGeneration && !playing) {
                    play();
                }
            }
        });
    }

    @Override
    public void loadPlaylist(String playlistId) {
        // the playlist's videos are unknown here: nothing to play
    }

    @Override
    public void play() {
        if (videoId == null || playing) {
            return;
        }
        if (positionMillis >= NOMINAL_DURATION_MILLIS) {
            positionMillis = 0;
        }
        playing = true;
        startClock();
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
        if (!startedThisVideo && playing) {
            startedThisVideo = true;
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
        }
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        positionMillis = getCurrentTimeMillis();
        playing = false;
        stopClock();
        if (playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!playing) {
            return positionMillis;
        }
        long elapsed = SystemClock.uptimeMillis() - playStartUptime;
        return (int) Math.min(NOMINAL_DURATION_MILLIS, positionMillis + elapsed);
    }

    @Override
    public int getDurationMillis() {
        return videoId != null ? NOMINAL_DURATION_MILLIS : 0;
    }

    @Override
    public void seekToMillis(int milliSeconds) {
        if (videoId == null) {
            return;
        }
        positionMillis = clamp(milliSeconds);
        if (playing) {
            stopClock();
            startClock();
        }
        if (playbackListener != null) {
            playbackListener.onSeekTo(positionMillis);
        }
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.playbackListener = listener;
    }

    @Override
    public void setPlaylistEventListener(PlaylistEventListener listener) {
    }

    private void startClock() {
        playStartUptime = SystemClock.uptimeMillis();
        handler.postDelayed(endTask, NOMINAL_DURATION_MILLIS - positionMillis);
    }

    private void stopClock() {
        handler.removeCallbacks(endTask);
    }

    private static int clamp(int millis) {
        return Math.max(0, Math.min(NOMINAL_DURATION_MILLIS, millis));
    }
}
