/*
 * Robolectric tests for helpers the screens use: playback state tracking, outlined text drawing,
 * device and display figures, volume sync, preferences, fading, and chart URL and text formatting.
 * Each test builds its object directly, without launching MainActivity. The private
 * CloudChartLoader formatters are reached by reflection, so renaming them or changing their
 * parameter types breaks the test at lookup rather than at compile time.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.PlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.tracker.PlaybackTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J15: the small parts the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void playbackTrackerTellsAResumeFromAFirstPlayOncePerStart() {
        PlaybackTracker tracker = new PlaybackTracker();
        final List<String> calls = new ArrayList<>();
        PlayerListener listener = new AbstractPlayerListener() {
            @Override
            public void onVideoResumed(String videoId, float second) {
                calls.add("resumed " + videoId + " " + second);
            }

            @Override
            public void onVideoPlaying(String videoId, float second) {
                calls.add("playing " + videoId + " " + second);
            }
        };
        tracker.setVideoId("v1");
        // The current second set here is what each notification carries, printed as 12.0.
        tracker.setCurrentSecond(12f);
        // Trace: with no state seen yet, the first start (1) is reported as playing; start 2
        // queues nothing; after onStateChange(1) the next start is reported as resumed, and after
        // onStateChange(2) as playing again.
        tracker.onVideoStart(1);
        // A report queued by a start is delivered to the listener once.
        tracker.notifyListener(listener);
        tracker.notifyListener(listener);            // nothing pending any more
        tracker.onStateChange(1);
        tracker.onVideoStart(2);                     // only 1 marks a start
        tracker.notifyListener(listener);
        tracker.onVideoStart(1);
        tracker.notifyListener(listener);
        tracker.onStateChange(2);
        tracker.onVideoStart(1);
        tracker.notifyListener(listener);
        assertEquals(Arrays.asList("playing v1 12.0", "resumed v1 12.0", "playing v1 12.0"), calls);
    }

    /**
     * NATIVE graphics mode rasterises real pixels, which the pixel count below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void outlineTextViewStrokesItsTextOnlyWhenItsAttributeSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Red only appears where the stroke is drawn, since the fill is white on black.
        assertTrue(redPixels(outlined(activity, "true")) > 0);
        assertEquals(0, redPixels(outlined(activity, "false")));
    }

    private static OutlineTextView outlined(Context context, String stroke) {
        // Attributes built in code: the stroke flag from the argument, an opaque red stroke colour
        // and a width of 6.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textStroke, stroke)
                .addAttribute(R.attr.textStrokeColor, "#FFFF0000")
                .addAttribute(R.attr.textStrokeWidth, "6")
                .build();
        OutlineTextView view = new OutlineTextView(context, attrs);
        view.setText("BLACKPINK");
        view.setTextSize(40);
        view.setTextColor(Color.WHITE);
        return view;
    }

    private static int redPixels(OutlineTextView view) {
        // Measured and laid out at exactly 600 by 200 so drawing has a size; the bitmap matches
        // it.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 200);
        Bitmap bitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black background keeps the white fill and the red stroke apart from the background.
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        assertEquals(Color.WHITE, view.getCurrentTextColor());   // the fill colour comes back
        int red = 0;
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 200; y++) {
                int p = bitmap.getPixel(x, y);
                // Only strongly red pixels count; antialiased edges that mix red with white or
                // black are mostly left out by these bounds.
                if (Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60) {
                    red++;
                }
            }
        }
        return red;
    }

    @Test
    @Config(qualifiers = "en-rUS-w360dp-h640dp-xxhdpi")
    public void deviceAndDisplayFiguresFollowTheDevice() {
        Context context = TestSupport.app();
        DeviceInfo info = new DeviceInfo(context);
        // xxhdpi gives density 3, so 10 dp becomes 30 px.
        assertEquals(30f, info.dpToPx(10f), 0.01f);
        assertEquals("en_US", info.getLocaleCode());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // 7 of 15 is 46.7 percent, truncated to 46.
        assertEquals(46, info.getVolumePercent());

        DisplaySupport display = new DisplaySupport(context);
        // xxhdpi is 480 dpi, and a width of 360 dp is 1080 real pixels.
        assertEquals(480, display.densityDpi);
        assertEquals(360, display.width);
        assertEquals(1080, display.realWidth);
    }

    @Test
    public void volumeObserverPushesTheDeviceVolumeToThePlayer() {
        Context context = TestSupport.app();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 3 of 10 gives 30, the value pushed to the player.
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        final List<Integer> volumes = new ArrayList<>();
        YouTubePlayer player = new YouTubePlayer() {
            public boolean addListener(PlayerListener listener) { return true; }
            public void loadVideo(String videoId, float startSeconds) { }
            public void seekTo(float seconds) { }
            public void setVolume(int volume) { volumes.add(volume); }
            public void play() { }
            public void pause() { }
        };
        new VolumeObserver(new Handler(), context, player).onChange(false);
        // With a null player the change is ignored without error, so only one value is recorded.
        new VolumeObserver(new Handler(), context, null).onChange(false);   // no player: ignored
        assertEquals(Arrays.asList(30), volumes);
    }

    @Test
    public void prefsRememberTheFirstRunAndThePlayerModes() {
        PrefsManager prefs = new PrefsManager(TestSupport.app());
        // The first check records the first run, and a new instance then reads it as done, so the
        // flag persists in storage rather than in the object.
        assertTrue(prefs.checkFirstRun());
        assertFalse(new PrefsManager(TestSupport.app()).checkFirstRun());
        // Defaults are repeat mode 0, shuffle off and no order id stored.
        assertEquals(0, prefs.getRepeatMode());
        assertFalse(prefs.isShuffleOn());
        assertNull(prefs.getStringPref("no_ads_0001"));
        prefs.setRepeatMode(2);
        prefs.setShuffleOn(true);
        prefs.setPosition(40, 80);
        // A new instance reads back every value set above.
        PrefsManager again = new PrefsManager(TestSupport.app());
        assertEquals(2, again.getRepeatMode());
        assertTrue(again.isShuffleOn());
        assertEquals(40, again.getXPos());
        assertEquals(80, again.getYPos());
    }

    @Test
    public void viewFaderAnimatesAlphaOnlyAndLeavesVisibilityAlone() {
        View view = new View(TestSupport.app());
        view.setVisibility(View.VISIBLE);
        // fadeOut starts a 500 ms alpha animation and leaves visibility as it was.
        new ViewFader(TestSupport.app()).fadeOut(view);
        assertTrue(view.getAnimation() instanceof AlphaAnimation);
        assertEquals(500, view.getAnimation().getDuration());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void chartUrlsAreBuiltPerMode() {
        CloudChartLoader loader = new CloudChartLoader(TestSupport.app());
        // Each mode maps to its own query, and the en-rUS qualifier supplies the locale that mode
        // 3 appends; 6 uses the argument as a playlist id, 7 adds it as the album title, and 8
        // gives null.
        assertEquals("https://chart-api.example/kpop_idol?songAll=BLACKPINK", loader.buildChartUrl(0, null));
        assertEquals("https://chart-api.example/kpop_idol?albumAll=BLACKPINK", loader.buildChartUrl(1, null));
        assertEquals("https://chart-api.example/kpop_idol?mvAll=BLACKPINK", loader.buildChartUrl(2, null));
        assertEquals("https://chart-api.example/kpop_idol?showAll=BLACKPINK&showAllLocale=en_US", loader.buildChartUrl(3, null));
        assertEquals("https://chart-api.example/kpop_idol?tvAll=BLACKPINK", loader.buildChartUrl(4, null));
        assertEquals("https://chart-api.example/kpop_idol?choreographyAll=BLACKPINK", loader.buildChartUrl(5, null));
        assertEquals("https://chart-api.example/kpop_idol?playListAll=PL1", loader.buildChartUrl(6, "PL1"));
        assertEquals("https://chart-api.example/kpop_idol?songsOfAlbumArtist=BLACKPINK&songsOfAlbumTitle=THE ALBUM",
                loader.buildChartUrl(7, "THE ALBUM"));
        assertNull(loader.buildChartUrl(8, null));
    }

    @Test
    public void timeAgoAndCountsUseStrictBounds() throws Exception {
        // Sets the default locale because the count format depends on it.
        Locale.setDefault(Locale.US);
        CloudChartLoader loader = new CloudChartLoader(TestSupport.app());
        long day = 86400000L;
        Date now = new Date();
        // One day apart is 86400 seconds, and equal dates give 0.
        assertEquals(86400, CloudChartLoader.secondsBetween(new Date(now.getTime() - day), now));
        assertEquals(0, CloudChartLoader.secondsBetween(now, now));

        // formatTimeAgo is private, so it is looked up and opened through reflection.
        Method timeAgo = CloudChartLoader.class.getDeclaredMethod("formatTimeAgo", Date.class);
        timeAgo.setAccessible(true);
        String days = TestSupport.app().getString(R.string.days_ago);
        String hours = TestSupport.app().getString(R.string.hours_ago);
        String years = TestSupport.app().getString(R.string.years_ago);
        assertEquals(TestSupport.app().getString(R.string.just_before), timeAgo.invoke(loader, now));
        // A full day still reads as 24 hours, and 400 days reads as 1 year.
        assertEquals("24" + hours, timeAgo.invoke(loader, new Date(now.getTime() - day)));
        assertEquals("3" + hours, timeAgo.invoke(loader, new Date(now.getTime() - 3 * 3600000L)));
        assertEquals("5" + TestSupport.app().getString(R.string.minutes_ago), timeAgo.invoke(loader, new Date(now.getTime() - 300000L)));
        assertEquals("2" + days, timeAgo.invoke(loader, new Date(now.getTime() - 2 * day)));
        assertEquals("1" + years, timeAgo.invoke(loader, new Date(now.getTime() - 400 * day)));

        Method count = CloudChartLoader.class.getDeclaredMethod("formatCount", int.class);
        count.setAccessible(true);
        String views = TestSupport.app().getString(R.string.views);
        String thousand = TestSupport.app().getString(R.string.thousand);
        String million = TestSupport.app().getString(R.string.million);
        // Exactly 1000 stays a plain view count; 1999 becomes 1 thousand by truncation, and
        // 2500000 becomes 2 million.
        assertEquals("1000" + views, count.invoke(loader, 1000));
        assertEquals("1" + thousand, count.invoke(loader, 1999));
        assertEquals("2" + million, count.invoke(loader, 2500000));
        // The Korean locale counts in units of ten thousand, so 25000 becomes 2.
        Locale.setDefault(Locale.KOREA);
        assertEquals("2" + TestSupport.app().getString(R.string.ten_thousand), count.invoke(loader, 25000));
        // Puts US back as the default locale.
        Locale.setDefault(Locale.US);
    }
}
