/*
 * Robolectric tests of the home screen: before each test the host is started, and after it the app
 * is stopped. A test launches MainActivity, moves the clock until the lists are filled, then taps
 * rows and buttons and reads the intents that were started. Taps that play media go through an
 * interstitial, so the helpers pass time before they read the next started activity; link taps
 * start their intent at once.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2: the home screen filled from the chart server, and what its taps and launch extras open. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs before each test, so every launch finds the host already up.
     */
    @Before
    public void setUp() {
        TestSupport.startHost();
    }

    /**
     * Shuts the app down after each test so no state carries into the next one.
     */
    @After
    public void tearDown() {
        TestSupport.stopApp();
    }

    /**
     * Reads zero while the adapter is still unset, so a polling condition can call it before the
     * data arrives without a null dereference.
     */
    private static int rows(MainActivity main, int id) {
        RecyclerView view = main.findViewById(id);
        return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    /** The row's view at position, after a layout pass. */
    private static View row(MainActivity main, int id, int position) {
        // Without this pass, findViewHolderForAdapterPosition returns null for a row not yet laid
        // out, and the itemView access throws.
        TestSupport.advance(100);
        RecyclerView view = main.findViewById(id);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Launches with an empty intent and polls until all ten home lists have rows and the single MV
     * play icon is visible, so each test starts from a fully filled screen.
     */
    private static MainActivity launchHome() {
        MainActivity main = TestSupport.launch(MainActivity.class, new Intent()).get();
        TestSupport.advance(800);
        TestSupport.waitFor("home rows", () -> rows(main, R.id.view_song) > 0 && rows(main, R.id.view_mv) > 0
                && rows(main, R.id.view_tv) > 0 && rows(main, R.id.view_show) > 0 && rows(main, R.id.view_artist) > 0
                && rows(main, R.id.view_album) > 0 && rows(main, R.id.view_playlist) > 0
                && rows(main, R.id.view_choreography) > 0 && rows(main, R.id.view_news) > 0
                && rows(main, R.id.view_twitter) > 0
                && main.findViewById(R.id.iv_single_mv_play).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Lets the interstitial stand-in close, then returns the activity MainActivity started. */
    private static Intent startedAfterTheAd(MainActivity main) {
        TestSupport.advance(100);
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // one or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Covers the activity being torn down before any of its posted loads have run.
     */
    @Test
    public void leavingTheHomeScreenAtOnceDropsItsPendingLoads() {
        TestSupport.launch(MainActivity.class, new Intent()).pause().stop().destroy();
        TestSupport.advance(7000);   // past every posted load and the retry: one that reached the gone fragment would throw here
    }

    @Test
    public void rowsFillFromTheServerAndASongOrTheSingleMvTapPlaysItAfterTheAd() {
        MainActivity main = launchHome();
        assertEquals(8, rows(main, R.id.view_song));         // every song of videos.tsv, most viewed first
        assertEquals(4, rows(main, R.id.view_mv));
        assertEquals(4, rows(main, R.id.view_artist));
        assertEquals(3, rows(main, R.id.view_album));
        assertEquals(3, rows(main, R.id.view_choreography));
        assertEquals(3, rows(main, R.id.view_tv));
        assertEquals(2, rows(main, R.id.view_show));         // en_US device: the US show and the one for every country
        assertEquals(3, rows(main, R.id.view_playlist));
        assertEquals(4, rows(main, R.id.view_twitter));
        View song = row(main, R.id.view_song, 0);
        assertEquals("How You Like That", text(song, R.id.tv_song_title));
        assertEquals("THE ALBUM", text(song, R.id.tv_album_name));

        song.findViewById(R.id.bt_music).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());   // the interstitial comes first
        Intent play = startedAfterTheAd(main);
        assertEquals(YouTubeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("RHtUVQcDMpg", play.getStringExtra("videoID"));
        assertEquals("How You Like That", play.getStringExtra("title"));
        assertEquals("BLACKPINK", play.getStringExtra("artist"));
        assertEquals("https://i.ytimg.com/vi/RHtUVQcDMpg/default.jpg", play.getStringExtra("imgPath"));
        // Home taps send ACTION_PLAY; a launch extra whose list id lacks "playlist" sends
        // ACTION_REMOVE instead, as the last test checks.
        assertEquals(PlayAction.ACTION_PLAY, play.getIntExtra("callerID", -1));
        assertEquals("BLACKPINK - Song", play.getStringExtra("container"));
        assertEquals(0, play.getIntExtra("type", -1));

        // the background cover plays the newest MV
        main.findViewById(R.id.bt_single_mv_cover).performClick();
        Intent mv = startedAfterTheAd(main);
        assertEquals("SO2Jkf08MMF", mv.getStringExtra("videoID"));
        assertEquals("BLACKPINK - Music Video", mv.getStringExtra("container"));
        assertEquals(2, mv.getIntExtra("type", -1));
    }

    /**
     * Waits until the photo is no longer the R.mipmap.disk placeholder and holds a bitmap, since
     * the dialog is then expected to show that very Drawable instance.
     */
    @Test
    public void aMemberTapShowsTheirPhotoAndFormattedProfile() {
        MainActivity main = launchHome();
        View jisoo = row(main, R.id.view_artist, 0);
        assertEquals("JISOO", text(jisoo, R.id.tv_artist));
        ImageView photo = jisoo.findViewById(R.id.iv_albumart);
        TestSupport.waitFor("the member photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.mipmap.disk
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);

        jisoo.findViewById(R.id.bt_music).performClick();
        ImageDialog dialog = (ImageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(photo.getDrawable(), ((ImageView) dialog.findViewById(R.id.iv_image)).getDrawable());
        // The profile joins name and real name, then birth date, position, height and weight, then
        // a blank line and the info text; empty height and weight leave nothing after their
        // labels.
        assertEquals("Name : JISOO / Real name : Kim Ji-soo\nBorn : 1995-01-03\nPosition : Vocal, Visual\n"
                        + "Height :  / Weight : \n\nThe eldest member and a vocalist of BLACKPINK.",
                ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
    }

    /**
     * News and tweet taps are read without moving the clock, so they start an ACTION_VIEW intent
     * at once, with no interstitial first.
     */
    @Test
    public void newsCardsAndTweetLinksOpenTheirPages() {
        MainActivity main = launchHome();
        View news = row(main, R.id.view_news, 0);
        assertEquals("BLACKPINK adds encore dates to world tour", text(news, R.id.tv_title));
        news.findViewById(R.id.layout_news).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://news.example/kpop-daily/blackpink-world-tour-encore", page.getDataString());

        // A tweet opens through its link button, while a news card opens from its whole layout.
        row(main, R.id.view_twitter, 0).findViewById(R.id.bt_twitter_link).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/ygofficialblink/status/1868123456789012345", tweet.getDataString());
    }

    /**
     * Launch extras alone start playback: MainActivity passes the video id, title and list id to
     * YouTubeActivity after the interstitial and builds the thumbnail as hqdefault.jpg from the
     * id, where home rows send default.jpg.
     */
    @Test
    public void aLaunchWithAVideoPlaysItAndOneWithADirectUrlOpensTheMall() {
        MainActivity main = TestSupport.launch(MainActivity.class, new Intent().putExtra("videoID", "0TMkxpdzPaE")
                .putExtra("title", "Lovesick Girls").putExtra("artist", "BLACKPINK").putExtra("type", 0)
                .putExtra("listID", "PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu")).get();
        Intent play = startedAfterTheAd(main);
        assertEquals(YouTubeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("0TMkxpdzPaE", play.getStringExtra("videoID"));
        assertEquals("Lovesick Girls", play.getStringExtra("title"));
        assertEquals("PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu", play.getStringExtra("listID"));
        assertEquals("https://i.ytimg.com/vi/0TMkxpdzPaE/hqdefault.jpg", play.getStringExtra("imgPath"));
        assertEquals(PlayAction.ACTION_REMOVE, play.getIntExtra("callerID", -1));   // a list id without "playlist"

        // A directUrl extra instead shows the mall fragment titled "K-POP Mall" and loads that
        // exact url in its WebView, starting no activity.
        String url = "https://mall.example/goods/123";
        MainActivity mall = TestSupport.launch(MainActivity.class, new Intent().putExtra("directUrl", url)).get();
        TestSupport.advance(100);
        assertTrue(mall.mallFragment.isVisible());
        assertEquals("K-POP Mall", mall.getTitleText());
        WebView web = mall.findViewById(R.id.webview_mall);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(mall).getNextStartedActivity());
    }
}
