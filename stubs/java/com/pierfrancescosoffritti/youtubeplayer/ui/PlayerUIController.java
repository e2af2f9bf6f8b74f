// Stand-in for android-youtube-player's PlayerUIController: the stand-in view draws no controls,
// so showing or hiding a button changes nothing.
package com.pierfrancescosoffritti.youtubeplayer.ui;

public class PlayerUIController {
    public void showFullscreenButton(boolean show) {
    }

    public void showYouTubeButton(boolean show) {
    }
}
