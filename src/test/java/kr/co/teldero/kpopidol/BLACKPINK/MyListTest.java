/*
 * Robolectric tests for the library screen and the add-to-playlist dialog. Tests seed playlists
 * straight into the app's SQLite database through PlaylistDatabaseHelper before launch, then open
 * the library and read rows from its RecyclerView. row advances the clock before asking for a view
 * holder, because findViewHolderForAdapterPosition returns null for a position not laid out yet.
 * Assertions check both the screen and the database, so a change must keep the two in step.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5: the library screen (playlists and their songs); J6: adding a song to a playlist from its menu. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {
    /**
     * One thumbnail URL shared by every seeded song.
     */
    private static final String THUMB = "https://i.ytimg.com/vi/RHtUVQcDMpg/default.jpg";

    /**
     * The PlayerService from startHost, read to check the play queue.
     */
    private PlayerService service;
    private PlaylistDatabaseHelper db;
    private MainActivity main;

    @Before
    public void setUp() {
        service = TestSupport.startHost();
        // Opened with the database name and version given here; the rows the tests seed through it
        // are the ones the app reads.
        db = new PlaylistDatabaseHelper(TestSupport.app(), "KPP_DB", null, 7);
    }

    @After
    public void tearDown() {
        // Closed before stopApp so the helper's connection is not left open.
        db.close();
        TestSupport.stopApp();
    }

    /** Stores a playlist with the given songs (video id, title pairs) as the app's database would hold it. */
    private int seed(String name, String... songs) {
        db.insertPlaylistTitle(name);
        int id = db.getPlaylistIdByTitle(name);
        // Songs are read in pairs: seed("Road", "a", "A", "b", "B") inserts two items, at i = 0
        // and i = 2, and an odd count fails on songs[i + 1].
        for (int i = 0; i < songs.length; i += 2) {
            db.insertPlaylistItem(id, songs[i], songs[i + 1], "BLACKPINK", THUMB, "null");
        }
        return id;
    }

    private void openLibrary() {
        // 1.5 seconds lets startup finish before the library tile is tapped, then 0.5 seconds lets
        // the fragment open.
        main = TestSupport.launch(MainActivity.class, new Intent()).get();
        TestSupport.advance(1500);
        main.findViewById(R.id.layout_library).performClick();
        TestSupport.advance(500);
    }

    private View screen() {
        // libraryFragment is only set once openLibrary has run.
        return main.libraryFragment.getView();
    }

    private RecyclerView list() {
        return screen().findViewById(R.id.recycle_music_list);
    }

    private View row(RecyclerView recycler, int position) {
        // 100 ms lets a layout pass bind the position; an unbound position yields a null holder
        // and a NullPointerException here.
        TestSupport.advance(100);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The item count is read again on each pass, and each row call advances the clock.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(text(row(list(), i), R.id.tv_title));
        }
        return titles;
    }

    private void typeAndDone(View root, String name) {
        EditText input = root.findViewById(R.id.et_playlist);
        input.setText(name);
        // Triggers the field's editor action listener the way the keyboard's Done key does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
    }

    @Test
    public void createsAPlaylistByNameAndRefusesAnEmptyOrTakenName() {
        openLibrary();
        assertEquals("Library", ((TextView) main.findViewById(R.id.tv_app_title)).getText().toString());
        View input = screen().findViewById(R.id.layout_create_playlist_root);
        screen().findViewById(R.id.layout_create_playlist).performClick();
        assertEquals(View.VISIBLE, input.getVisibility());
        main.onBackPressed();                                   // back first closes the name input
        // Closed means INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, input.getVisibility());
        assertTrue(main.libraryFragment == main.mCurFragment);

        screen().findViewById(R.id.layout_create_playlist).performClick();
        // Creating with an empty name shows a toast and writes nothing.
        screen().findViewById(R.id.tv_create_playlist).performClick();
        assertEquals("Please enter a playlist name.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getPlaylists().size());

        // Done both creates the playlist and hides the input.
        typeAndDone(screen(), "Road");
        assertEquals(View.INVISIBLE, input.getVisibility());
        View road = row(list(), 0);
        assertEquals("Road", text(road, R.id.tv_title));
        // An empty playlist shows a song count of 0 and the folder icon as its cover.
        assertEquals("노래 0 곡", text(road, R.id.tv_artist));
        assertEquals(R.mipmap.ic_mylist_folder,
                shadowOf(((ImageView) road.findViewById(R.id.iv_albumart)).getDrawable()).getCreatedFromResId());

        // This time the name is only typed and the create button tapped, without Done.
        screen().findViewById(R.id.layout_create_playlist).performClick();
        ((EditText) screen().findViewById(R.id.et_playlist)).setText("Road");
        screen().findViewById(R.id.tv_create_playlist).performClick();
        assertEquals("A playlist with this name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getPlaylists().size());
        // The duplicate adds no row on screen either.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void listsPlaylistsWithCountAndCoverOpensOneAndBackReturns() {
        // Road gets two songs and Empty none, so their rows differ in count and cover.
        seed("Road", "RHtUVQcDMpg", "How You Like That", "0TMkxpdzPaE", "Lovesick Girls");
        seed("Empty");
        openLibrary();
        final View road = row(list(), 0);
        assertEquals("Road", text(road, R.id.tv_title));
        assertEquals("노래 2 곡", text(road, R.id.tv_artist));
        assertEquals("노래 0 곡", text(row(list(), 1), R.id.tv_artist));
        // The cover arrives after binding, so the test polls until the background is a bitmap with
        // pixels.
        TestSupport.waitFor("cover", () -> road.findViewById(R.id.layout_albumart).getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) road.findViewById(R.id.layout_albumart).getBackground()).getBitmap() != null);

        // Opening a playlist switches the same list to its songs: list type 1, and a title path
        // ending in the playlist name.
        road.findViewById(R.id.layout_music_item).performClick();
        assertEquals(1, main.libraryFragment.getListType());
        assertEquals("Library/Road", main.getTitleText());
        assertEquals(2, list().getAdapter().getItemCount());
        // Only membership is checked, not order.
        assertTrue(titles().contains("How You Like That") && titles().contains("Lovesick Girls"));

        main.onBackPressed();
        // Back returns the list to type 0, the playlists.
        assertEquals(0, main.libraryFragment.getListType());
        assertEquals("Library", main.getTitleText());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Road", text(row(list(), 0), R.id.tv_title));
        main.libraryFragment.restoreList();                     // the playlists are their own backup
        // restoreList yields the playlists in the order they were seeded.
        assertEquals(Arrays.asList("Road", "Empty"), titles());
    }

    @Test
    public void aPlaylistsPopupMenuRemovesItWithItsSongs() {
        int road = seed("Road", "RHtUVQcDMpg", "How You Like That");
        seed("Keep");
        openLibrary();
        // The playlist's menu is a PopupWindow, not a Dialog, so its list is found by walking the
        // window's content.
        row(list(), 0).findViewById(R.id.iv_more).performClick();
        TestSupport.idle();
        ViewGroup menu = (ViewGroup) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
        ListView items = findList(menu);
        assertEquals("Remove", items.getAdapter().getItem(0).toString());
        // Clicks position 0, the Remove entry.
        items.performItemClick(null, 0, 0);
        TestSupport.idle();

        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Keep", text(row(list(), 0), R.id.tv_title));
        assertEquals(1, db.getPlaylists().size());
        // Removing the playlist also removes its stored songs.
        assertEquals(0, db.getPlaylistItems(road).size());
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found under the view, or null when
        // there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog songMenu(int position) {
        row(list(), position).findViewById(R.id.iv_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Song rows open a PopupMenuDialog; the assertion guards against a different menu being
        // read.
        assertTrue(menu instanceof PopupMenuDialog);
        return menu;
    }

    @Test
    public void aSongsMenuPlaysFromItQueuesItNextAndRemovesIt() {
        int road = seed("Road", "RHtUVQcDMpg", "How You Like That", "0TMkxpdzPaE", "Lovesick Girls");
        openLibrary();
        row(list(), 0).findViewById(R.id.layout_music_item).performClick();
        // Looked up by title because the order of songs in the list is not fixed by these tests.
        int at = titles().indexOf("Lovesick Girls");

        Dialog menu = songMenu(at);
        // Inside a playlist the song menu offers removal from it.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_delete_playlist).getVisibility());
        menu.findViewById(R.id.layout_add_queue).performClick();          // play from it: queue + mini player
        TestSupport.advance(500);
        assertEquals("Added to the queue.", ShadowToast.getTextOfLatestToast());
        // The queue holds both songs of the playlist, not just the chosen one.
        assertEquals(2, service.getMusicList().size());
        View player = main.findViewById(R.id.layout_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The mini player shows the chosen song.
        assertEquals("Lovesick Girls", text(player, R.id.tv_title));

        songMenu(at).findViewById(R.id.layout_play).performClick();       // play it next: the big player
        TestSupport.advance(500);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Play-next starts YouTubeActivity with the video id, the play-next caller id and the
        // Queue container; getIntExtra falls back to 0 when the extra is missing.
        assertEquals(YouTubeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0TMkxpdzPaE", next.getStringExtra("videoID"));
        assertEquals(PlayAction.ACTION_PLAY_NEXT, next.getIntExtra("callerID", 0));
        assertEquals("Queue", next.getStringExtra("container"));

        songMenu(at).findViewById(R.id.layout_delete_playlist).performClick();
        TestSupport.idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("How You Like That", titles().get(0));
        assertEquals(1, db.getPlaylistItems(road).size());
        // The earlier started intent was already taken, so null here shows that removal started
        // nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addToPlaylistStoresTheSongInAPlaylistPickedOrCreatedThere() {
        seed("Road", "RHtUVQcDMpg", "How You Like That");
        openLibrary();
        row(list(), 0).findViewById(R.id.layout_music_item).performClick();
        // Add-to-playlist opens a picker listing the existing playlists.
        songMenu(0).findViewById(R.id.layout_add_playlist).performClick();
        TestSupport.idle();
        Dialog pick = ShadowDialog.getLatestDialog();
        assertTrue(pick instanceof PlayListMenuDialog);
        RecyclerView playlists = pick.findViewById(R.id.recycle_playlist);
        assertEquals(1, playlists.getAdapter().getItemCount());

        pick.findViewById(R.id.layout_create_playlist).performClick();
        // The name field lives in the dialog's own window, so the search starts at its decor view.
        typeAndDone(pick.getWindow().getDecorView(), "Fresh");
        assertEquals(2, playlists.getAdapter().getItemCount());
        View fresh = row(playlists, 1);
        assertEquals("Fresh", text(fresh, R.id.tv_title));
        // Picking a playlist stores the song there, shows a toast ending with the playlist name
        // and closes the picker.
        fresh.findViewById(R.id.layout_playlist_item).performClick();
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Fresh"));
        assertTrue(!pick.isShowing());

        main.onBackPressed();                                    // back to the playlists
        assertEquals("Fresh", text(row(list(), 1), R.id.tv_title));
        // Fresh now counts one song.
        assertEquals("노래 1 곡", text(row(list(), 1), R.id.tv_artist));
        row(list(), 1).findViewById(R.id.layout_music_item).performClick();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("How You Like That", titles().get(0));
        PlaylistItem stored = db.getPlaylistItems(db.getPlaylistIdByTitle("Fresh")).get(0);
        assertEquals("RHtUVQcDMpg", stored.getVideoId());
        // The thumbnail URL is kept with the copied song.
        assertNotNull(stored.getImageUrl());
    }
}
