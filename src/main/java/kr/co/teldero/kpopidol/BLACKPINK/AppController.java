package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Application;

/**
 * The application. The activities report their pause and resume here, so PlayerService can tell
 * whether any screen of the app is in front before it shows the floating player.
 */
public class AppController extends Application {
    private static boolean activityShowing;

    public static boolean isActivityShowing() {
        return activityShowing;
    }

    public static void activityResumed() {
        activityShowing = true;
    }

    public static void activityPaused() {
        activityShowing = false;
    }
}
