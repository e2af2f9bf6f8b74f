// Stand-in for android-youtube-player's web-view player: nothing is loaded or decoded; it keeps the
// video id, state and current second (a nominal 180 s per video) and reports to its listeners
// like the real one, on a later main-looper turn. A main-looper ticker advances the second while
// playing.
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class StandInPlayer implements YouTubePlayer {
    static final float NOMINAL_DURATION_SECONDS = 180f;
    private static final long TICK_MILLIS = 1000;

    static final int STATE_UNSTARTED = -1;
    static final int STATE_ENDED = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_PAUSED = 2;

    /** One report to every listener. */
    private interface Event {
        void deliver(PlayerListener listener);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();

    private String videoId;
    private int state = STATE_UNSTARTED;
    private float currentSecond;
    private boolean released;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_PLAYING) {
                return;
            }
            currentSecond = Math.min(NOMINAL_DURATION_SECONDS, currentSecond + TICK_MILLIS / 1000f);
            if (currentSecond >= NOMINAL_DURATION_SECONDS) {
                reportSecond(currentSecond);
                changeState(STATE_ENDED);
            } else {
                handler.postDelayed(this, TICK_MILLIS);
                reportSecond(currentSecond);
            }
        }
    };

    @Override
    public boolean addListener(PlayerListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    @Override
    public void loadVideo(final String id, float startSeconds) {
        if (released) {
            return;
        }
        videoId = id;
        currentSecond = clamp(startSeconds);
        final float second = currentSecond;
        dispatch(new Event() {
            @Override
            public void deliver(PlayerListener listener) {
                listener.setVideoId(id);
            }
        });
        reportSecond(second);
        changeState(STATE_PLAYING);
    }

    @Override
    public void seekTo(float seconds) {
        if (released || videoId == null) {
            return;
        }
        currentSecond = clamp(seconds);
        reportSecond(currentSecond);
        if (state == STATE_PLAYING) {
            handler.removeCallbacks(ticker);
            if (currentSecond >= NOMINAL_DURATION_SECONDS) {
                changeState(STATE_ENDED);
            } else {
                handler.postDelayed(ticker, TICK_MILLIS);
            }
        }
    }

    @Override
    public void setVolume(int volumePercent) {
        // nothing is played, so there is no sound to set
    }

    @Override
    public void play() {
        if (released || videoId == null || state == STATE_PLAYING) {
            return;
        }
        if (currentSecond >= NOMINAL_DURATION_SECONDS) {
            currentSecond = 0f;
            reportSecond(currentSecond);
        }
        changeState(STATE_PLAYING);
    }

    @Override
    public void pause() {
        if (released || videoId == null || state != STATE_PLAYING) {
            return;
        }
        changeState(STATE_PAUSED);
    }

    /** Stops the ticker for good; later calls are ignored. */
    void release() {
        released = true;
        handler.removeCallbacks(ticker);
    }

    /** Tells every listener added so far that the player is ready. */
    void reportReady() {
        dispatch(new Event() {
            @Override
            public void deliver(PlayerListener listener) {
                listener.onReady();
            }
        });
    }

    /** Sets the state (and the ticker) at once, then reports it. */
    private void changeState(final int newState) {
        state = newState;
        handler.removeCallbacks(ticker);
        if (newState == STATE_PLAYING) {
            handler.postDelayed(ticker, TICK_MILLIS);
        }
        dispatch(new Event() {
            @Override
            public void deliver(PlayerListener listener) {
                listener.onStateChange(newState);
            }
        });
    }

    private void reportSecond(final float second) {
        dispatch(new Event() {
            @Override
            public void deliver(PlayerListener listener) {
                listener.setCurrentSecond(second);
            }
        });
    }

    /** Reports reach the listeners on a later main-looper turn, in order, as the web player's do. */
    private void dispatch(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                    event.deliver(listener);
                }
            }
        });
    }

    private static float clamp(float seconds) {
        return Math.max(0f, Math.min(NOMINAL_DURATION_SECONDS, seconds));
    }
}
