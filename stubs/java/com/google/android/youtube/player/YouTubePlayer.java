// Stand-in for the YouTube Android Player API's YouTubePlayer interface and its nested listener and
// enum types (only the members the app uses).
package com.google.android.youtube.player;

/**
 * Lacks many members of the real YouTubePlayer, such as cueVideo and release.
 */
public interface YouTubePlayer {
    enum PlayerStyle {
        DEFAULT,
        CHROMELESS
    }

    /**
     * Has no constants here, while the real ErrorReason names why loading or playback failed.
     */
    enum ErrorReason {
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlaylistEventListener {
        void onPrevious();

        void onNext();

        void onPlaylistEnded();
    }

    void loadVideo(String videoId, int timeMillis);

    void loadPlaylist(String playlistId);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int milliSeconds);

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlaylistEventListener(PlaylistEventListener listener);
}
