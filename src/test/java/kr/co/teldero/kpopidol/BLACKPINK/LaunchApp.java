/*
 * Runs the app as the host would and dumps the result. SplashActivity is built and the clock moved
 * until it starts the next activity; MainActivity is built from that intent, and the test polls
 * until each list under frame_main has rows. It then prints the title and the visible texts of
 * each list, draws the whole window into a bitmap and saves it as a PNG.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start command (see README): launches SplashActivity as the host would, with the stand-in
 * server up, waits for the home rows, prints what the screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.startHost();
        ShadowChoreographer.setPaused(true);     // frames only as the clock is moved, not while waiting
        // Reports the overlay permission as granted, so code that checks Settings.canDrawOverlays
        // takes its granted path.
        ShadowSettings.setCanDrawOverlays(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestSupport.advance(1600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ViewGroup home = main.findViewById(R.id.frame_main);
        // Walks the view tree again on each poll, because lists can appear later; with the
        // choreographer paused, the advance on an empty list is what lets loads and layout move
        // on.
        TestSupport.waitFor("the home rows", () -> {
            for (RecyclerView row : rows(home, new ArrayList<>())) {
                if (row.getAdapter() == null || row.getAdapter().getItemCount() == 0) {
                    TestSupport.advance(100);
                    return false;
                }
            }
            return true;
        });
        TestSupport.advance(3000);    // pictures arrive, layout settles

        System.out.println("== " + ((TextView) main.findViewById(R.id.tv_app_title)).getText() + " ==");
        for (RecyclerView row : rows(home, new ArrayList<>())) {
            // Each list needs an id, since getResourceEntryName throws for a view without one.
            String name = row.getResources().getResourceEntryName(row.getId());
            List<String> texts = new ArrayList<>();
            // Only attached children are read, so a long list prints the texts of its laid-out
            // rows while the count in brackets covers the whole adapter.
            for (int i = 0; i < row.getChildCount(); i++) {
                texts(row.getChildAt(i), texts);
            }
            System.out.println(name + " (" + row.getAdapter().getItemCount() + "): " + String.join(" | ", texts));
        }

        View window = main.getWindow().getDecorView();
        // The decor view must already be measured; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Resolved against the working directory, whose target folder must exist or the stream
        // cannot be opened.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Collects depth first and stops at each RecyclerView, so lists nested inside a list's rows
     * are not added on their own.
     */
    private static List<RecyclerView> rows(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Checks only the TextView's own visibility, so a visible text inside a hidden parent is still
     * collected; newlines become spaces so each list prints on one line.
     */
    private static void texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
