/*
 * Robolectric tests that drive the app's three players (the full-screen YouTubeActivity, the mini
 * player inside MainActivity and the floating overlay window) against the queue held by
 * PlayerService and the repeat, shuffle and position settings held by PrefsManager. setUp starts a
 * host service before each test and tearDown stops the app afterwards, while TestSupport.advance
 * moves the clock so that playback progress, transitions and end-of-video events happen at known
 * times. The players hand playback to each other through the OVERLAY_PLAYER_SHOW broadcast, so
 * many assertions read its video id, title, playTime and isPlaying extras. The private helpers
 * open the big player with launch extras, read text and icon resource ids from views, filter
 * recorded broadcasts, and find the floating window through the shadow window manager.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J7 big player, J8 mini player, J9 floating player and the queue rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Broadcast action that carries a video from one player to another; the big player sends it on
     * home or minimize, and announce() sends it to show the mini player.
     */
    private static final String SHOW = "kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW";
    // children of the floating player's root layout, in the order PlayerService adds them
    private static final int MENU = 3, CLOSE = 5, PREV = 6, PLAY = 7, NEXT = 8, SHUFFLE = 9, REPEAT = 10;

    /**
     * The running host service returned by TestSupport.startHost; its queue, selected index and
     * player state are the shared state every player reads.
     */
    private PlayerService service;
    /**
     * Reads and sets repeat mode (0, 1 or 2), shuffle and the saved floating-window position that
     * the players consult.
     */
    private PrefsManager prefs;

    /**
     * Runs before each test, so every test starts with a started service and a PrefsManager built
     * on the application context.
     */
    @Before
    public void setUp() {
        service = TestSupport.startHost();
        prefs = new PrefsManager(TestSupport.app());
    }

    /**
     * Runs after each test and stops the app that setUp started.
     */
    @After
    public void tearDown() {
        TestSupport.stopApp();
    }

    // ---- helpers ----

    /** Opens YouTubeActivity with the extras MainActivity.startYouTubeForType puts, and waits for the server's list. */
    private ActivityController<YouTubeActivity> open(String videoId, String title, int type, String listId, String container, int chnId) {
        // Defaults the caller id to PlayAction.ACTION_PLAY; the anAlbum test is the only one that
        // passes a different caller.
        return open(videoId, title, type, listId, container, chnId, PlayAction.ACTION_PLAY);
    }

    private ActivityController<YouTubeActivity> open(String videoId, String title, int type, String listId, String container, int chnId,
                                                     int callerId) {
        // The type extra picks which server list is queued: in these tests type 0 yields 8 songs,
        // type 1 yields 3 albums and type 6 yields 9 playlist rows.
        Intent intent = new Intent(TestSupport.app(), YouTubeActivity.class).putExtra("videoID", videoId)
                .putExtra("listID", listId).putExtra("title", title).putExtra("artist", "BLACKPINK")
                .putExtra("imgPath", "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg")
                .putExtra("callerID", callerId).putExtra("chnID", chnId).putExtra("type", type)
                .putExtra("container", container);
        ActivityController<YouTubeActivity> controller = TestSupport.launch(YouTubeActivity.class, intent);
        // The first advance lets the launch settle before the queue is polled.
        TestSupport.advance(100);
        // Returns at once if the service already holds a queue, which is why tests call
        // clearMusicList before opening the player again.
        TestSupport.waitFor("the queue from the server", () -> service.getMusicList() != null);
        // Gives the activity time to show the first entry of the newly arrived queue.
        TestSupport.advance(100);
        return controller;
    }

    private ActivityController<YouTubeActivity> openSong(String videoId, String title) {
        // A single song: type 0, no list id and channel id -1.
        return open(videoId, title, 0, null, "BLACKPINK - Song", -1);
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static int icon(View root, int id) {
        // Returns the resource id the ImageView's drawable was created from, which lets assertions
        // compare play and repeat states against R.mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        // The 100 ms advance after the click lets posted UI work and listeners finish before the
        // caller asserts.
        a.findViewById(id).performClick();
        TestSupport.advance(100);
    }

    private static RecyclerView.ViewHolder row(Activity a, int recycler, int position) {
        RecyclerView view = a.findViewById(recycler);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the row is
        // scrolled into view and given 1000 ms to bind first.
        view.scrollToPosition(position);
        TestSupport.advance(1000);
        return view.findViewHolderForAdapterPosition(position);
    }

    private static void showControls(Activity a) {
        // Clicking layout_topCtl toggles the controls, so the click happens only when layout_down
        // is hidden; calling this twice leaves them shown.
        if (a.findViewById(R.id.layout_down).getVisibility() != View.VISIBLE) click(a, R.id.layout_topCtl);
    }

    private static String sharedLink(YouTubeActivity yt) {
        // Each call clicks share again and takes one intent off Robolectric's started-activity
        // queue, which lets it be polled inside waitFor.
        yt.findViewById(R.id.bt_share).performClick();
        Intent chooser = shadowOf(yt).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT
        // holds the watch link.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // Keeps the broadcasts recorded by the shadow application in send order, so the last match
        // is the newest one.
        for (Intent i : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> all = broadcasts(action);
        // Null when nothing with this action was sent, which the playlist test polls on.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The floating player's root layout, or null when its window is not added. */
    private static ViewGroup floating() {
        ShadowWindowManagerImpl wm = Shadow.extract(TestSupport.app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Matches the class exactly, so a LinearLayout subclass window is skipped; the
            // floating root is the first child of that window view.
            if (v.getClass() == android.widget.LinearLayout.class) return (ViewGroup) ((ViewGroup) v).getChildAt(0);
        }
        return null;
    }

    /** Minimizes the big player with back, as the system then pauses it, and returns the floating player. */
    private static ViewGroup minimize(ActivityController<YouTubeActivity> controller) {
        // Back alone does not drive the lifecycle under Robolectric, so pause and stop are called
        // by hand.
        controller.get().onBackPressed();
        controller.pause().stop();
        // The 600 ms gives the service time to add the overlay window before floating() looks for
        // it.
        TestSupport.advance(600);
        return floating();
    }

    private static void touch(View v, long downTime, long time, int action, float x, float y) {
        // Events of one gesture share a downTime; metaState 0 means no modifier keys.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    private static PlaylistItem song(String videoId, String title, String listId) {
        // The same default.jpg link is used for both art fields; addQueue later announces it as
        // imgPath.
        String art = "https://i.ytimg.com/vi/" + videoId + "/default.jpg";
        // Every item has id 0 and the same artist and album; listId is null for a plain song or a
        // playlist id for a playlist entry.
        return new PlaylistItem(0, videoId, listId, art, art, title, "BLACKPINK", "THE ALBUM");
    }

    private static ArrayList<PlaylistItem> list(PlaylistItem... items) {
        // A new mutable list, because the service may keep the instance and grow it, as the
        // addQueue test checks with assertSame.
        ArrayList<PlaylistItem> l = new ArrayList<>();
        for (PlaylistItem i : items) l.add(i);
        return l;
    }

    // ---- J7 big player ----

    @Test
    public void bigPlayerPlaysTheServersListAndStepsRepeatsShufflesAndSeeks() {
        YouTubeActivity yt = openSong("RHtUVQcDMpg", "How You Like That").get();
        assertEquals(8, service.getMusicList().size());                  // songAll, newest first
        assertEquals("Don't Know What To Do", text(yt, R.id.tv_next_info));
        TestSupport.advance(90000);                                      // the seek bar follows playback
        SeekBar bar = yt.findViewById(R.id.video_seekbar);
        assertEquals("03:00", text(yt, R.id.tv_tot_duration));
        // Parses mm:ss into seconds; for example 01:31 gives 91.
        String[] at = text(yt, R.id.tv_cur_play_time).split(":");
        int second = Integer.parseInt(at[0]) * 60 + Integer.parseInt(at[1]);
        assertTrue("played " + second + " s", second >= 80);
        // The bar is in percent of the 180 s video: at 90 s both bounds are 50, since 90*100/180
        // and 91*100/180 both truncate to 50.
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= second * 100 / 180 && bar.getProgress() <= (second + 1) * 100 / 180);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Dropping the thumb at 25 percent of 180 s seeks to 45 s, shown as 00:45.
        bar.setProgress(25);
        drag.onStopTrackingTouch(bar);
        TestSupport.advance(100);
        assertEquals("00:45", text(yt, R.id.tv_cur_play_time));

        // Fast-forward moves one entry on, and the next-info text moves with it.
        click(yt, R.id.bt_ff);
        assertEquals("Don't Know What To Do", text(yt, R.id.tv_title));
        assertEquals("Kill This Love", text(yt, R.id.tv_next_info));
        // Two rewinds step back past the launched song to the entry before it in the server's
        // order.
        click(yt, R.id.bt_rew);
        click(yt, R.id.bt_rew);
        assertEquals("Ice Cream", text(yt, R.id.tv_title));

        // Each click cycles the mode 0 to 1 to 2 to 0, so the expected mode is (i + 1) % 3 and the
        // icons are all-repeat, one-repeat, then plain play; this assumes the mode starts at 0.
        int[] icons = {R.mipmap.all_repeat_btn, R.mipmap.one_repeat_btn, R.mipmap.all_play};
        for (int i = 0; i < 3; i++) {
            click(yt, R.id.bt_repeat);
            assertEquals((i + 1) % 3, prefs.getRepeatMode());
            assertEquals(icons[i], icon(yt.getWindow().getDecorView(), R.id.iv_repeat));
        }

        // Turning shuffle on builds the shuffled list with the playing entry at index 0 and the
        // same entries as the queue, so next-info shows index 1.
        click(yt, R.id.bt_shuffle);
        assertTrue(prefs.isShuffleOn());
        ArrayList<PlaylistItem> shuffled = service.getShuffledList();
        assertEquals("Ice Cream", shuffled.get(0).getTitle());           // current video stays first
        assertEquals(new HashSet<>(service.getMusicList()), new HashSet<>(shuffled));
        assertEquals(shuffled.get(1).getTitle(), text(yt, R.id.tv_next_info));
        click(yt, R.id.bt_ff);
        assertEquals(shuffled.get(1).getTitle(), text(yt, R.id.tv_title));
        // Turning shuffle off makes next-info come from the plain queue again.
        click(yt, R.id.bt_shuffle);
        assertTrue(!prefs.isShuffleOn());
        List<String> titles = new ArrayList<>();                         // next is read from the plain list again
        for (PlaylistItem item : service.getMusicList()) titles.add(item.getTitle());
        int current = titles.indexOf(text(yt, R.id.tv_title));
        // When the playing entry is last in the queue, next-info shows the no_more_next_song
        // string instead of a title.
        assertEquals(current + 1 < titles.size() ? titles.get(current + 1) : yt.getString(R.string.no_more_next_song),
                text(yt, R.id.tv_next_info));
    }

    @Test
    public void theQueueAndTheRelatedListShowPlayAddAndRemove() {
        YouTubeActivity yt = openSong("RHtUVQcDMpg", "How You Like That").get();
        RecyclerView queue = yt.findViewById(R.id.recycle_music_list);
        // Toggles the queue list; a second click hides it again.
        click(yt, R.id.layout_music_list);
        assertEquals(View.VISIBLE, queue.getVisibility());
        assertEquals(8, queue.getAdapter().getItemCount());
        row(yt, R.id.recycle_music_list, 7).itemView.findViewById(R.id.iv_more).performClick();   // the last row, below the shown ones
        // The more button opens a dialog whose delete row takes the entry out of the queue, so the
        // count drops from 8 to 7.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_delete_queue).performClick();
        TestSupport.advance(100);
        assertEquals(7, queue.getAdapter().getItemCount());
        // Tapping a queue row plays that entry and hides the queue list.
        row(yt, R.id.recycle_music_list, 0).itemView.performClick();
        TestSupport.advance(100);
        assertEquals("Typa Girl", text(yt, R.id.tv_title));
        assertEquals(View.GONE, queue.getVisibility());

        click(yt, R.id.layout_music_list);                               // remove "Shut Down" from the queue
        row(yt, R.id.recycle_music_list, 1).itemView.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_delete_queue).performClick();
        TestSupport.advance(100);
        assertEquals(6, service.getMusicList().size());
        assertEquals(6, queue.getAdapter().getItemCount());
        // Removing index 1 shifts the later entries down, so what was index 2 becomes index 1.
        assertEquals("Pink Venom", service.getMusicList().get(1).getTitle());
        click(yt, R.id.layout_music_list);

        click(yt, R.id.bt_list);                                         // related videos
        RecyclerView related = yt.findViewById(R.id.recycle_similar_list);
        assertEquals(View.VISIBLE, yt.findViewById(R.id.layout_similar_root).getVisibility());
        // The related list's adapter is set only after the related videos arrive, so the test
        // waits for it.
        TestSupport.waitFor("related videos", () -> related.getAdapter() != null);
        // The second row's holder is kept so it can be tapped after the add-to-queue and
        // add-to-playlist steps.
        RecyclerView.ViewHolder second = row(yt, R.id.recycle_similar_list, 1);
        String secondTitle = text(second.itemView, R.id.tv_title);
        row(yt, R.id.recycle_similar_list, 2).itemView.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_add_queue).performClick();
        TestSupport.advance(100);
        // Adding one related video to the queue takes it from 6 to 7 entries and shows the
        // list_added toast.
        assertEquals(7, service.getMusicList().size());
        assertEquals(yt.getString(R.string.list_added), ShadowToast.getTextOfLatestToast());

        PlaylistDatabaseHelper db = new PlaylistDatabaseHelper(yt, "KPP_DB", null, 7);   // its paths go to a playlist
        // Creating one playlist title makes sure the add-to-playlist dialog has a row at position
        // 0.
        db.insertPlaylistTitle("Favourites");
        row(yt, R.id.recycle_similar_list, 3).itemView.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_add_playlist).performClick();
        TestSupport.advance(100);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycle_playlist)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.layout_playlist_item).performClick();
        // The item stored in the first playlist must keep a thumbnail link that contains its own
        // video id.
        PlaylistItem added = db.getPlaylistItems(db.getPlaylistTitles().get(0).getId()).get(0);
        assertTrue(added.getThumbnailPath(), added.getThumbnailPath().contains(added.getVideoId()));

        // Tapping a related row replaces the queue with the whole related list, renames the
        // container to the queue string and hides the related panel.
        second.itemView.findViewById(R.id.layout_music_item).performClick();
        TestSupport.advance(100);
        assertEquals(secondTitle, text(yt, R.id.tv_title));
        assertEquals(yt.getString(R.string.queue), text(yt, R.id.tv_container_title));
        assertEquals(related.getAdapter().getItemCount(), service.getMusicList().size());
        assertEquals(View.GONE, yt.findViewById(R.id.layout_similar_root).getVisibility());

        click(yt, R.id.layout_music_list);                               // remove a song before the playing one
        // Plays row 2 so that the following delete removes an entry before the playing one.
        row(yt, R.id.recycle_music_list, 2).itemView.performClick();
        TestSupport.advance(100);
        click(yt, R.id.layout_music_list);
        row(yt, R.id.recycle_music_list, 1).itemView.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_delete_queue).performClick();
        TestSupport.advance(100);
        // After removing index 1 the playing entry moves from index 2 to 1, so next-info must show
        // the entry now at index 2.
        assertEquals(service.getMusicList().get(2).getTitle(), text(yt, R.id.tv_next_info));
    }

    @Test
    public void songButtonsSwitchVersionsAtTheSamePositionAndShareAndAddToPlaylistUseTheVideo() {
        YouTubeActivity yt = openSong("RHtUVQcDMpg", "How You Like That").get();
        showControls(yt);                                                // with the song buttons
        assertEquals(View.VISIBLE, yt.findViewById(R.id.layout_music_stage).getVisibility());
        // The shared link is the watch URL of the playing video id.
        assertEquals("https://www.youtube.com/watch?v=RHtUVQcDMpg", sharedLink(yt));

        PlaylistDatabaseHelper db = new PlaylistDatabaseHelper(yt, "KPP_DB", null, 7);
        db.insertPlaylistTitle("Favourites");
        // The add-to-playlist button stores the playing video, so the new playlist's first item
        // carries its id.
        click(yt, R.id.bt_add_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.advance(100);
        ((RecyclerView) dialog.findViewById(R.id.recycle_playlist)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.layout_playlist_item).performClick();
        int playlistId = db.getPlaylistTitles().get(0).getId();
        assertEquals("RHtUVQcDMpg", db.getPlaylistItems(playlistId).get(0).getVideoId());

        // Plays 20 s so the position reads 00:2x before the version buttons are tried.
        TestSupport.advance(20000);
        int[] buttons = {R.id.bt_music_mv, R.id.bt_music_lyrics, R.id.bt_music_stage, R.id.bt_music_only};
        String[] versions = {"xxKhg5QjWV1", "75y4SXvE9rw", "27dFanUrOSE", "RHtUVQcDMpg"};   // songs.tsv
        for (int i = 0; i < buttons.length; i++) {
            // Each button switches to another video of the same song; the switch is waited for by
            // polling the share link.
            yt.findViewById(buttons[i]).performClick();
            String link = "https://www.youtube.com/watch?v=" + versions[i];
            TestSupport.waitFor(versions[i], () -> link.equals(sharedLink(yt)));
            // The switch keeps the position, so the clock still reads in the twenties of seconds.
            assertTrue(text(yt, R.id.tv_cur_play_time).startsWith("00:2"));
        }
    }

    @Test
    public void homeAndMinimizeHandThePlayingVideoOn() {
        // Grants the overlay permission in Robolectric's settings so the floating player can be
        // added.
        ShadowSettings.setCanDrawOverlays(true);
        // The launch time bounds the handed playTime from above, since no more time than this can
        // have played.
        long launchedAt = SystemClock.uptimeMillis();
        ActivityController<YouTubeActivity> controller = openSong("RHtUVQcDMpg", "How You Like That");
        YouTubeActivity yt = controller.get();
        TestSupport.advance(20000);
        // Home sends SHOW with the playing video, its title and position, and starts MainActivity.
        click(yt, R.id.bt_home);
        Intent shown = lastBroadcast(SHOW);
        assertEquals("RHtUVQcDMpg", shown.getStringExtra("videoID"));
        assertEquals("How You Like That", shown.getStringExtra("title"));
        int playTime = shown.getIntExtra("playTime", 0);                 // the clock also moves with the UI's frames
        assertTrue("played " + playTime, playTime >= 20000 && playTime <= SystemClock.uptimeMillis() - launchedAt);
        assertEquals(MainActivity.class.getName(), shadowOf(yt).getNextStartedActivity().getComponent().getClassName());

        // The down button minimizes and sends a second SHOW, so exactly two are recorded: one from
        // home, one from down.
        click(yt, R.id.bt_down);
        assertTrue("handed on playing", lastBroadcast(SHOW).getBooleanExtra("isPlaying", false));
        int handedAt = lastBroadcast(SHOW).getIntExtra("playTime", -1);
        assertEquals(2, broadcasts(SHOW).size());
        controller.pause().stop();                                       // the system pauses the minimized activity
        TestSupport.advance(600);
        assertNotNull("floating player window", floating());
        // The service starts the floating player at the position the big player handed on.
        assertEquals(handedAt, service.getCurPlayingTime());
    }

    @Test
    public void anAlbumOrPlaylistLaunchQueuesTheServersRowsWithoutTheSongButtons() {
        // Type 1 with channel id 1000 queues the album rows instead of songs.
        YouTubeActivity albums = open("SO2Jkf08MMF", "BORN PINK", 1, null, "BLACKPINK - Album", 1000).get();
        assertEquals(3, service.getMusicList().size());                  // albumAll rows, newest first
        assertEquals("THE ALBUM", text(albums, R.id.tv_next_info));
        showControls(albums);
        // Album launches hide the song-version buttons.
        assertEquals(View.GONE, albums.findViewById(R.id.layout_music_mv).getVisibility());

        // Clearing the queue makes open() wait for the album's own songs rather than return at
        // once on the old queue.
        service.clearMusicList();                                        // an album row that has a list id
        open("SO2Jkf08MMF", "BORN PINK", 1, "PL3g9DYpQaxEN-cNljiRkV71kDRuIr2jhT", "BORN PINK", 1000, PlayAction.ACTION_REMOVE);
        assertEquals(3, service.getMusicList().size());                  // the album's songs
        assertEquals("Pink Venom", service.getMusicList().get(0).getTitle());

        service.clearMusicList();
        // Type 6 with a playlist id queues the playlist rows and plays the row of the launched
        // video.
        YouTubeActivity playlist = open("0TMkxpdzPaE", "BLACKPINK Hits", 6, "PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu",
                "Playlist - BLACKPINK Hits", -1).get();
        assertEquals(9, service.getMusicList().size());                  // playListAll rows
        assertEquals("Lovesick Girls", text(playlist, R.id.tv_title));   // the entry of the launched video
    }

    // ---- J8 mini player ----

    private static void announce(String videoId, String title, int playTime) {
        TestSupport.app().sendBroadcast(new Intent(SHOW).putExtra("playTime", playTime).putExtra("title", title)
                .putExtra("artist", "BLACKPINK").putExtra("videoID", videoId).putExtra("isPlaying", true)
                .putExtra("imgPath", "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg"));
        TestSupport.advance(100);
    }

    private MainActivity startMain() {
        // Launches MainActivity with an empty intent and gives it 1000 ms to settle.
        ActivityController<MainActivity> controller = TestSupport.launch(MainActivity.class, new Intent());
        TestSupport.advance(1000);
        return controller.get();
    }

    @Test
    public void miniPlayerShowsTogglesOpensTheBigPlayerStopsAndHides() {
        MainActivity main = startMain();
        View mini = main.findViewById(R.id.layout_player);
        // The mini player stays hidden until a SHOW broadcast arrives.
        assertEquals(View.GONE, mini.getVisibility());
        long announcedAt = SystemClock.uptimeMillis();
        announce("VJWDBt2hWdQ", "Pink Venom", 30000);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("Pink Venom", text(mini, R.id.tv_title));
        // Because the announcement says isPlaying, the button shows the pause icon; one click
        // pauses, a second resumes.
        assertEquals(R.mipmap.ic_pause, icon(mini, R.id.iv_play));     // it plays what was announced
        click(main, R.id.iv_play);
        assertEquals(R.mipmap.ic_play, icon(mini, R.id.iv_play));
        // Rounds down to whole seconds, for example 1350 ms gives 1000, as the bound on time
        // played before the pause.
        long heldAtMost = (SystemClock.uptimeMillis() - announcedAt) / 1000 * 1000;   // the UI's frames move the clock too
        long playFrom = SystemClock.uptimeMillis();
        click(main, R.id.iv_play);
        assertEquals(R.mipmap.ic_pause, icon(mini, R.id.iv_play));

        TestSupport.advance(5000);
        long played = (SystemClock.uptimeMillis() - playFrom) / 1000 * 1000;   // the player counts whole seconds
        click(main, R.id.layout_music_info);
        Intent big = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("VJWDBt2hWdQ", big.getStringExtra("videoID"));
        int seek = big.getIntExtra("seekMils", 0);
        // The seek passed to the big player is the announced 30000 ms plus the time played after
        // resuming, and at most also the time played before the pause.
        assertTrue("seek " + seek, seek >= 30000 + played && seek <= 30000 + heldAtMost + played);
        // Opening the big player hides the mini player.
        assertEquals(View.GONE, mini.getVisibility());
        ImageView art = main.findViewById(R.id.iv_albumart);
        // The album art is loaded asynchronously, so the test polls until a bitmap is present.
        TestSupport.waitFor("album art", () -> art.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap() != null);

        TestSupport.advance(1000);                                       // let the hide transition end
        announce("VJWDBt2hWdQ", "Pink Venom", 0);
        // The exit button hides the mini player, and a later announcement shows it again.
        click(main, R.id.iv_exit);
        assertEquals(View.GONE, mini.getVisibility());
        TestSupport.advance(1000);
        announce("VJWDBt2hWdQ", "Pink Venom", 0);
        assertEquals(View.VISIBLE, mini.getVisibility());
        // The OVERLAY_PLAYER_HIDE broadcast hides the mini player as well.
        TestSupport.app().sendBroadcast(new Intent("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_HIDE"));
        TestSupport.advance(100);
        assertEquals(View.GONE, mini.getVisibility());
    }

    @Test
    public void miniPlayerEndOfVideoFollowsTheRepeatMode() {
        // Two songs with the second selected, so the announced song is the last in the queue.
        service.setMusicList(list(song("RHtUVQcDMpg", "How You Like That", null), song("0TMkxpdzPaE", "Lovesick Girls", null)));
        service.setSelectedIndex(1);
        MainActivity main = startMain();
        View mini = main.findViewById(R.id.layout_player);
        announce("0TMkxpdzPaE", "Lovesick Girls", 0);
        // Only clicks play if the mini player came up paused, so the song is playing before the
        // clock runs.
        if (icon(mini, R.id.iv_play) == R.mipmap.ic_play) click(main, R.id.iv_play);
        TestSupport.advance(181000);                                     // 0: the last song stops
        assertEquals("Lovesick Girls", text(mini, R.id.tv_title));
        assertEquals(R.mipmap.ic_play, icon(mini, R.id.iv_play));

        // The mode is set directly in prefs; clicking play restarts the stopped song.
        prefs.setRepeatMode(2);                                          // 2: the song plays again
        click(main, R.id.iv_play);
        TestSupport.advance(181000);
        assertEquals("Lovesick Girls", text(mini, R.id.tv_title));
        assertEquals(R.mipmap.ic_pause, icon(mini, R.id.iv_play));
        // Repeat-one keeps the selection on the last entry.
        assertTrue(service.isLastSong());

        prefs.setRepeatMode(1);                                          // 1: the queue wraps
        // Repeat-all wraps from the last song to the first.
        TestSupport.advance(180000);
        assertEquals("How You Like That", text(mini, R.id.tv_title));
        assertEquals(R.mipmap.ic_pause, icon(mini, R.id.iv_play));
    }

    // ---- J9 floating player ----

    @Test
    public void floatingPlayerMenuPlayStepRepeatShuffleAndDoubleTap() {
        ShadowSettings.setCanDrawOverlays(true);
        ViewGroup f = minimize(openSong("sjGHb6HrlEO", "Kill This Love"));   // the last of 8 songs
        assertNotNull("floating player window", f);
        // The control buttons start hidden; the menu loop below shows, hides and shows them again,
        // each with 1500 ms for the transition, so they end up visible for the clicks that follow.
        assertEquals(View.INVISIBLE, f.getChildAt(NEXT).getVisibility());
        for (int visibility : new int[] {View.VISIBLE, View.INVISIBLE, View.VISIBLE}) {
            f.getChildAt(MENU).performClick();
            TestSupport.advance(1500);
            for (int i = MENU + 1; i <= REPEAT; i++) assertEquals("button " + i, visibility, f.getChildAt(i).getVisibility());
        }

        // Only requires that play swaps states 1 and 2 and a second click restores the first
        // state; idle runs the posted work between clicks.
        int state = service.getPlayerState();
        f.getChildAt(PLAY).performClick();
        TestSupport.idle();
        assertEquals(state == 1 ? 2 : 1, service.getPlayerState());
        f.getChildAt(PLAY).performClick();
        TestSupport.idle();
        assertEquals(state, service.getPlayerState());

        // Next from the last of 8 entries must leave the last position, and prev must return to
        // it.
        f.getChildAt(NEXT).performClick();                               // wraps to the first
        assertTrue(!service.isLastSong());
        f.getChildAt(PREV).performClick();                               // and back to the last
        assertTrue(service.isLastSong());

        // Assumes the mode starts at 0, so three clicks give 1, 2 and back to 0.
        for (int mode : new int[] {1, 2, 0}) {
            f.getChildAt(REPEAT).performClick();
            assertEquals(mode, prefs.getRepeatMode());
        }
        f.getChildAt(SHUFFLE).performClick();
        assertTrue(prefs.isShuffleOn());
        // Shuffle keeps the playing video at index 0 of the shuffled list.
        assertEquals("sjGHb6HrlEO", service.getShuffledList().get(0).getVideoId());
        f.getChildAt(NEXT).performClick();                               // follows the shuffled list
        TestSupport.advance(100);

        // The drag handle is child 1 of the container at index 2.
        View handle = ((ViewGroup) f.getChildAt(2)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // Two downs 100 ms apart on the handle count as a double tap, which opens the big player
        // for the entry now playing and removes the window.
        touch(handle, t, t, MotionEvent.ACTION_DOWN, 50, 50);
        touch(handle, t, t + 10, MotionEvent.ACTION_UP, 50, 50);
        touch(handle, t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50);
        Intent big = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), big.getComponent().getClassName());
        // Next was pressed after shuffle, so the playing entry is index 1 of the shuffled list.
        assertEquals(service.getShuffledList().get(1).getTitle(), big.getStringExtra("title"));
        assertTrue(big.getBooleanExtra("isFloating", false));
        assertNull("window removed", floating());
    }

    @Test
    public void floatingPlayerRemembersItsDraggedPlaceAndCloseEndsTheApp() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<YouTubeActivity> controller = openSong("RHtUVQcDMpg", "How You Like That");
        ViewGroup f = minimize(controller);
        View handle = ((ViewGroup) f.getChildAt(2)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // A drag from (100, 100) to (140, 160) moves the window by 40 and 60, so from a start at
        // 0, 0 its place ends at x 40, y 60.
        touch(handle, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(handle, t, t + 50, MotionEvent.ACTION_MOVE, 140, 160);
        touch(handle, t, t + 60, MotionEvent.ACTION_UP, 140, 160);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) ((View) f.getParent()).getLayoutParams();
        assertEquals(40, place.x);
        assertEquals(60, place.y);

        // The menu must be opened first so the close button is visible.
        f.getChildAt(MENU).performClick();
        TestSupport.advance(1500);
        f.getChildAt(CLOSE).performClick();
        TestSupport.advance(100);
        // Close sends TERMINATE_APP once, saves the dragged place, removes the window, drops the
        // queue and finishes the big player.
        assertEquals(1, broadcasts("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP").size());
        assertEquals(40, prefs.getXPos());
        assertEquals(60, prefs.getYPos());
        assertNull("window removed", floating());
        assertNull(service.getMusicList());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aYouTubePlaylistEntryLoadsEveryPageAndStartsItsFirstSong() {
        // A queue whose only entry carries a playlist id.
        service.setMusicList(list(song("RHtUVQcDMpg", "BLACKPINK Hits", "PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu")));
        TestSupport.advance(1000);
        assertNull(service.getAdjacentSong(true));                      // handed to YouTubePlaylistTask
        TestSupport.waitFor("the playlist's first song", () -> lastBroadcast(SHOW) != null);
        TestSupport.idle();
        assertEquals(9, service.getMusicList().size());                  // two pages of the data API
        assertEquals("1ulMMCw3XVy", service.getMusicList().get(8).getVideoId());
        Intent started = lastBroadcast(SHOW);
        // The first song of the loaded playlist is announced, and it is not the last entry.
        assertEquals("RHtUVQcDMpg", started.getStringExtra("videoID"));
        assertEquals("How You Like That", started.getStringExtra("title"));
        assertTrue(!service.isLastSong());
    }

    // ---- rules ----

    @Test
    public void adjacentSongWrapsAtBothEndsAndFollowsTheShuffledList() {
        assertNull(service.getAdjacentSong(true));                      // no queue yet
        PlaylistItem a = song("RHtUVQcDMpg", "How You Like That", null);
        PlaylistItem b = song("0TMkxpdzPaE", "Lovesick Girls", null);
        PlaylistItem c = song("MM1ZA7V0FhH", "Ice Cream", "null");      // the text "null" is no list
        // Three entries with index 2 selected, the last one.
        service.setMusicList(list(a, b, c));
        service.setSelectedIndex(2);
        // getAdjacentSong returns the adjacent entry as a MusicItem (video id, title, ...),
        // which MainActivity.playNextSong reads back.
        assertEquals("RHtUVQcDMpg", service.getAdjacentSong(true).getVideoId());
        // The previous call moved the selection to index 0, so going back from 0 wraps to index 2.
        assertEquals("Ice Cream", service.getAdjacentSong(false).getTitle());
        assertTrue(service.isLastSong());

        prefs.setShuffleOn(true);
        // With shuffle on, stepping reads the shuffled list c, a, b instead of the queue.
        service.setShuffledList(list(c, a, b));
        service.setSelectedIndex(0);
        assertEquals("RHtUVQcDMpg", service.getAdjacentSong(true).getVideoId());
        // The selection is reset because the previous call moved it to 1; going back from 0 wraps
        // to the last shuffled entry, b.
        service.setSelectedIndex(0);
        assertEquals("0TMkxpdzPaE", service.getAdjacentSong(false).getVideoId());
    }

    @Test
    public void serviceEndOfVideoFollowsTheRepeatMode() {
        service.setMusicList(list(song("RHtUVQcDMpg", "How You Like That", null), song("0TMkxpdzPaE", "Lovesick Girls", null)));
        service.setSelectedIndex(0);
        // Marks the app's activities as paused before the floating player is shown.
        AppController.activityPaused();
        TestSupport.advance(1000);
        service.checkNShowFloatingPlayer(true, 0, "RHtUVQcDMpg", null, "How You Like That", "BLACKPINK", true, 0, 0);
        TestSupport.advance(181000);                                     // 0: goes on to the next song
        assertTrue(service.isLastSong());
        // Player state 1 means still playing after moving to the next song; state 0 is checked as
        // stopped.
        assertEquals(1, service.getPlayerState());
        TestSupport.advance(180000);                                     // 0: stops after the last
        assertEquals(0, service.getPlayerState());

        prefs.setRepeatMode(2);                                          // 2: the same song again
        // Play on the floating player restarts the stopped last song.
        floating().getChildAt(PLAY).performClick();
        TestSupport.advance(181000);
        assertEquals(1, service.getPlayerState());
        assertTrue(service.isLastSong());

        prefs.setRepeatMode(1);                                          // 1: wraps to the first
        TestSupport.advance(180000);
        assertEquals(1, service.getPlayerState());
        // Repeat-all moves from the last entry back to the first.
        assertTrue(!service.isLastSong());

        service.clearMusicList();                                        // 0: a video without a queue stops
        prefs.setRepeatMode(0);
        TestSupport.advance(181000);
        assertEquals(0, service.getPlayerState());
    }

    @Test
    public void theBigPlayerTurnsBeforeItsPlayerIsReadyAndStopsItsProgressWhenClosed() {
        Intent intent = new Intent(TestSupport.app(), YouTubeActivity.class).putExtra("videoID", "RHtUVQcDMpg")
                .putExtra("title", "How You Like That").putExtra("artist", "BLACKPINK").putExtra("type", 0)
                .putExtra("callerID", PlayAction.ACTION_PLAY).putExtra("chnID", -1).putExtra("container", "BLACKPINK - Song");
        // Only onCreate runs here, so the configuration change below reaches the activity before
        // its player is ready.
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class, intent).create();
        Configuration portrait = new Configuration(controller.get().getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.get().onConfigurationChanged(portrait);              // the player is not ready yet
        // The remaining lifecycle steps run after the early configuration change.
        controller.start().postCreate(null).resume().visible();
        TestSupport.waitFor("the queue from the server", () -> service.getMusicList() != null);
        TestSupport.advance(3000);

        // After destroy the shown play time must stay the same over the next 3 s, so progress
        // updates have stopped.
        controller.pause().stop().destroy();
        String at = text(controller.get(), R.id.tv_cur_play_time);
        TestSupport.advance(3000);
        assertEquals(at, text(controller.get(), R.id.tv_cur_play_time));
    }

    @Test
    public void bigPlayerEndOfVideoFollowsTheRepeatMode() {
        YouTubeActivity yt = openSong("sjGHb6HrlEO", "Kill This Love").get();   // the last song
        TestSupport.advance(181000);                                     // 0: stops
        assertEquals("Kill This Love", text(yt, R.id.tv_title));
        // In mode 0 the last song stops at its end, leaving the play icon shown.
        assertEquals(R.mipmap.music_play_btn, icon(yt.getWindow().getDecorView(), R.id.iv_play));

        // Two clicks take the mode from 0 through 1 to 2.
        click(yt, R.id.bt_repeat);
        click(yt, R.id.bt_repeat);                                       // 2: plays it again
        click(yt, R.id.bt_play);
        TestSupport.advance(181000);
        assertEquals("Kill This Love", text(yt, R.id.tv_title));
        assertEquals(R.mipmap.music_pause_btn, icon(yt.getWindow().getDecorView(), R.id.iv_play));
        // Repeat-one restarts the song, so the clock reads under ten seconds.
        assertTrue(text(yt, R.id.tv_cur_play_time).startsWith("00:0"));

        // Two more clicks take the mode from 2 through 0 to 1.
        click(yt, R.id.bt_repeat);
        click(yt, R.id.bt_repeat);                                       // 1: wraps to the first
        TestSupport.advance(180000);
        // Repeat-all wraps from the last song to the first, the song queued first by the server.
        assertEquals("Typa Girl", text(yt, R.id.tv_title));
    }

    @Test
    public void addQueueAdoptsTheCallersListOrAppendsAndAnnouncesTheNewSong() {
        ArrayList<PlaylistItem> callers = list(song("RHtUVQcDMpg", "How You Like That", null));
        service.addQueue(callers.get(0), callers, false);               // no queue yet: adopts the list
        // The service keeps the caller's list instance, announces the new song with its art and
        // shows the list_added toast.
        assertSame(callers, service.getMusicList());
        assertEquals("How You Like That", lastBroadcast(SHOW).getStringExtra("title"));
        assertEquals("https://i.ytimg.com/vi/RHtUVQcDMpg/default.jpg", lastBroadcast(SHOW).getStringExtra("imgPath"));
        assertEquals(TestSupport.app().getString(R.string.list_added), ShadowToast.getTextOfLatestToast());

        service.addQueue(song("0TMkxpdzPaE", "Lovesick Girls", null), null, true);   // keeps the current song
        // Appending into the adopted list grows the caller's own instance to 2, and no new SHOW is
        // sent.
        assertEquals(2, callers.size());
        assertEquals(1, broadcasts(SHOW).size());

        prefs.setShuffleOn(true);
        ArrayList<PlaylistItem> shuffled = list(callers.get(1), callers.get(0));
        service.setShuffledList(shuffled);
        PlaylistItem iceCream = song("MM1ZA7V0FhH", "Ice Cream", null);
        // With shuffle on, the song is appended to the queue and to the end of the shuffled list;
        // passing false announces it as the new song.
        service.addQueue(iceCream, null, false);
        assertEquals(3, callers.size());
        assertSame(iceCream, shuffled.get(2));
        assertEquals("Ice Cream", lastBroadcast(SHOW).getStringExtra("title"));
    }
}
