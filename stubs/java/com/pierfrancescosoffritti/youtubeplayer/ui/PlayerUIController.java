// Stand-in for android-youtube-player's PlayerUIController: the stand-in view draws no controls,
// so it only remembers which buttons were asked for.
package com.pierfrancescosoffritti.youtubeplayer.ui;

public class PlayerUIController {
    private boolean fullscreenButtonShown = true;
    private boolean youTubeButtonShown = true;

    public void showFullscreenButton(boolean show) {
        fullscreenButtonShown = show;
    }

    public void showYouTubeButton(boolean show) {
        youTubeButtonShown = show;
    }

    public boolean isFullscreenButtonShown() {
        return fullscreenButtonShown;
    }

    public boolean isYouTubeButtonShown() {
        return youTubeButtonShown;
    }
}
