/*
 * Runs 500 ms alpha animations on a given view: fadeIn goes from transparent to opaque and fadeOut
 * the reverse. Since no fill-after is set, the view returns to its own alpha when an animation
 * ends.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewFader {

    public ViewFader(Context context) {
        new Handler();
    }

    public void fadeIn(View viewToFade) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        viewToFade.startAnimation(fadeIn);
    }

    public void fadeOut(View viewToFade) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        viewToFade.startAnimation(fadeOut);
    }
}
