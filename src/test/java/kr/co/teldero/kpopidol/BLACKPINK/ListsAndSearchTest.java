/*
 * Robolectric tests of the category lists and of search. Each test starts the host, keeping the
 * PlayerService it returns so it can read the queue, and launches MainActivity. Category buttons
 * open MultiListFragment, held as main.artistFragment, whose list is polled until it reaches an
 * expected row count; searches go through the search box and the editor's search action. The
 * keyword history is seeded and read straight from the database, so a test can set it before
 * launch and check it afterwards.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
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

/** J3: the category lists (MultiListFragment) and their filter; J4: search (SearchFragment) and its history. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndSearchTest {
    /**
     * Owns the queue; tests read getMusicList to see what a tap queued.
     */
    private PlayerService service;
    private MainActivity main;

    @Before
    public void setUp() {
        service = TestSupport.startHost();
    }

    @After
    public void tearDown() {
        TestSupport.stopApp();
    }

    private void launch() {
        main = TestSupport.launch(MainActivity.class, new Intent()).get();
        TestSupport.advance(100);
    }

    /**
     * The fragment's view must already exist, because getView returns null before it is created.
     */
    private static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static int count(RecyclerView view) {
        return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    /** The texts of one view in every row, after a layout pass. */
    private static List<String> column(RecyclerView view, int id) {
        TestSupport.advance(100);
        List<String> texts = new ArrayList<>();
        // Reads only up to the adapter count, and each position must have a laid-out holder or
        // this throws.
        for (int i = 0; i < count(view); i++) {
            texts.add(((TextView) view.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView view, int position) {
        TestSupport.advance(100);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a category button of the home screen; the list opens after the interstitial. */
    private RecyclerView openCategory(int button, int rows) {
        main.findViewById(button).performClick();
        TestSupport.advance(100);
        RecyclerView view = list(main.artistFragment, R.id.recycle_music_list);
        TestSupport.waitFor("category rows", () -> count(view) == rows);
        return view;
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH, as the keyboard's search key would, then lets
     * posted work run.
     */
    private void submit(String keyword) {
        AutoCompleteTextView box = main.findViewById(R.id.et_search);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.advance(100);
    }

    /** The saved keywords; with a keyword, saves it first. */
    private static List<String> history(String... save) {
        // Opens the KPP_DB database at version 7 on the app context; the helper is closed in
        // finally even if an insert throws.
        PlaylistDatabaseHelper db = new PlaylistDatabaseHelper(TestSupport.app(), "KPP_DB", null, 7);
        try {
            for (String keyword : save) {
                db.insertSearchHistory(keyword);
            }
            return db.getSearchHistory();
        } finally {
            db.close();
        }
    }

    @Test
    public void aCategoryButtonListsThatTypeAndARowTapQueuesTheListAndOpensThePlayer() {
        launch();
        RecyclerView mvs = openCategory(R.id.bt_mv_btn, 4);
        assertEquals("Music Video", main.getTitleText());
        // Ranks are the row positions 1 to 4, as text.
        assertEquals(Arrays.asList("1", "2", "3", "4"), column(mvs, R.id.tv_ranking));
        assertEquals(Arrays.asList("Pink Venom M/V", "Lovesick Girls M/V", "How You Like That M/V", "Kill This Love M/V"),
                column(mvs, R.id.tv_title));   // newest first
        assertEquals("BLACKPINK", column(mvs, R.id.tv_artist).get(0));

        // Tapping the second row queues the whole shown list of four with the tapped video at
        // index 1. After the interstitial it starts the player with ACTION_PLAY_NEXT and the bare
        // category name as container, where the home screen sends ACTION_PLAY and a "BLACKPINK - "
        // prefix.
        row(mvs, 1).findViewById(R.id.layout_music_item).performClick();
        assertEquals(4, service.getMusicList().size());
        assertEquals("mKaUyvBPs0j", service.getMusicList().get(1).getVideoId());
        assertNull(shadowOf(main).getNextStartedActivity());   // the interstitial comes first
        TestSupport.advance(100);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("mKaUyvBPs0j", play.getStringExtra("videoID"));
        assertEquals("Lovesick Girls M/V", play.getStringExtra("title"));
        assertEquals(PlayAction.ACTION_PLAY_NEXT, play.getIntExtra("callerID", -1));
        assertEquals("Music Video", play.getStringExtra("container"));
    }

    @Test
    public void moreOpensTheItemMenuWhoseAddToQueueAndPlayActOnThatRow() {
        launch();
        RecyclerView practice = openCategory(R.id.bt_choreography_btn, 3);
        assertEquals("Choreography", main.getTitleText());

        row(practice, 0).findViewById(R.id.iv_more).performClick();
        PopupMenuDialog menu = (PopupMenuDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        for (int shown : new int[] {R.id.layout_play, R.id.layout_add_queue, R.id.layout_add_playlist, R.id.layout_share}) {
            assertEquals(View.VISIBLE, menu.findViewById(shown).getVisibility());
        }
        assertEquals(View.GONE, menu.findViewById(R.id.layout_delete_playlist).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_delete_queue).getVisibility());
        assertEquals("Pink Venom Dance Practice", ((TextView) menu.findViewById(R.id.tv_popup_title)).getText().toString());

        // idle lets the posted work run before the closed menu and the list_added toast are
        // checked.
        menu.findViewById(R.id.layout_add_queue).performClick();
        TestSupport.idle();
        assertFalse(menu.isShowing());
        assertEquals(main.getString(R.string.list_added), ShadowToast.getTextOfLatestToast());
        ArrayList<PlaylistItem> queue = service.getMusicList();   // an empty queue takes the shown list
        assertEquals(3, queue.size());
        assertEquals("gjTrD8Osj_L", queue.get(0).getVideoId());
        assertTrue(main.isPlayerVisible());                        // and the row becomes the current song

        // Play from the third row's menu starts YouTubeActivity with that row's video id once the
        // interstitial has passed.
        row(practice, 2).findViewById(R.id.iv_more).performClick();
        ((PopupMenuDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.layout_play).performClick();
        TestSupport.advance(100);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("7TPNbpjava1", play.getStringExtra("videoID"));
    }

    @Test
    public void theSearchBoxFiltersTheListBackRestoresItAndAnUnknownKeywordSearchesTheServerInstead() {
        launch();
        RecyclerView songs = openCategory(R.id.bt_song_btn, 8);

        main.findViewById(R.id.bt_search).performClick();
        TestSupport.advance(100);
        // Opening the search box over a category list fills the suggestions with each row's title
        // followed by its artist, so 8 rows give 16 entries in row order.
        ListAdapter suggestions = ((AutoCompleteTextView) main.findViewById(R.id.et_search)).getAdapter();
        assertEquals(16, suggestions.getCount());            // title and artist of each row
        assertEquals("Typa Girl", suggestions.getItem(0));
        assertEquals("BLACKPINK", suggestions.getItem(1));

        // A keyword found in titles filters the shown list in place, ignoring case, renumbers the
        // ranks from 1 and keeps the category title and fragment.
        submit("girl");
        assertSame(main.artistFragment, main.mCurFragment);
        assertTrue(main.artistFragment.isVisible());
        assertEquals(Arrays.asList("Typa Girl", "Lovesick Girls"), column(songs, R.id.tv_title));
        assertEquals(Arrays.asList("1", "2"), column(songs, R.id.tv_ranking));
        assertEquals("Song", main.getTitleText());

        // Back clears the filter and restores all 8 rows without leaving the list.
        main.onBackPressed();
        TestSupport.advance(100);
        assertEquals(8, count(songs));
        assertFalse(main.artistFragment.isFiltered());
        assertSame(main.artistFragment, main.mCurFragment);

        main.findViewById(R.id.bt_search).performClick();
        TestSupport.advance(100);
        // A keyword that matches no row leaves the list unfiltered and switches to searchFragment
        // for a server search.
        submit("Fancam");
        assertEquals(8, count(songs));
        assertFalse(main.artistFragment.isFiltered());
        assertSame(main.searchFragment, main.mCurFragment);
        RecyclerView results = list(main.searchFragment, R.id.recycle_music_list);
        TestSupport.waitFor("search results", () -> count(results) == 2);
        assertEquals(Arrays.asList("BLACKPINK Airport Arrival Fancam", "BLACKPINK Seoul Concert Fancam"),
                column(results, R.id.tv_title));
        // Both keywords are saved, newest first, so a filter submission is recorded like a search.
        assertEquals(Arrays.asList("Fancam", "girl"), history());

        // After filtering songs, a new filter on the MV list must act on the MV rows and not on
        // the songs filtered earlier.
        main.findViewById(R.id.layout_home).performClick();      // filtered, then another type
        openCategory(R.id.bt_song_btn, 8);
        main.findViewById(R.id.bt_search).performClick();
        submit("girl");
        main.findViewById(R.id.layout_home).performClick();
        RecyclerView mvs = openCategory(R.id.bt_mv_btn, 4);
        main.findViewById(R.id.bt_search).performClick();
        submit("Venom");
        assertEquals(Arrays.asList("Pink Venom M/V"), column(mvs, R.id.tv_title));
    }

    @Test
    public void aKeywordSearchListsResultsWithTheirCategoryOrDetailLineAndIsSavedFirstInTheHistory() {
        // Seeds one keyword before launch so the history list has a row to show.
        history("Lovesick");
        launch();
        main.findViewById(R.id.bt_search).performClick();
        TestSupport.advance(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_search_textbox).getVisibility());
        assertTrue(main.searchFragment.isVisible());
        RecyclerView saved = list(main.searchFragment, R.id.recycle_search_history);
        assertEquals(Arrays.asList("Lovesick"), column(saved, R.id.tv_title));

        submit("Concert");
        RecyclerView results = list(main.searchFragment, R.id.recycle_music_list);
        TestSupport.waitFor("search results", () -> count(results) == 2);
        // Results take the place of the history list, which goes INVISIBLE after a typed search.
        assertEquals(View.INVISIBLE, saved.getVisibility());
        assertEquals(Arrays.asList("Pink Venom @ Summer Concert Series", "BLACKPINK Seoul Concert Fancam"),
                column(results, R.id.tv_title));
        // The second row's detail line fills in after the row is shown, hence the wait; its years
        // are matched loosely because they depend on the current date.
        TextView upload = row(results, 1).findViewById(R.id.tv_subinfo);
        TestSupport.waitFor("detail line", () -> upload.getText().length() > 0);
        // A row with a category shows the category's name, here Show, where a row without one
        // shows the detail line.
        assertEquals("Show", column(results, R.id.tv_subinfo).get(0));
        assertTrue(upload.getText().toString(),
                upload.getText().toString().matches("BLACKPINK Seoul Concert Fancam · \\d+ years ago · 2M views"));
        // The new keyword goes first, ahead of the seeded one.
        assertEquals(Arrays.asList("Concert", "Lovesick"), history());

        submit("Girls & Boys");                                   // the whole keyword is searched: no title has it
        // waitForTasks lets the search finish; no title contains the whole keyword, and the
        // earlier results stay on screen.
        TestSupport.waitForTasks();
        assertEquals(Arrays.asList("Pink Venom @ Summer Concert Series", "BLACKPINK Seoul Concert Fancam"),
                column(results, R.id.tv_title));
    }

    @Test
    public void anEmptyKeywordOnlyWarnsAndTappingASavedKeywordSearchesItAgain() {
        history("Kill This Love");
        launch();
        main.findViewById(R.id.bt_search).performClick();
        TestSupport.advance(100);
        RecyclerView saved = list(main.searchFragment, R.id.recycle_search_history);

        // An empty keyword only brings the input_search_keyword toast: the history stays visible
        // and nothing is saved.
        submit("");
        assertEquals(main.getString(R.string.input_search_keyword), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, saved.getVisibility());
        assertEquals(Arrays.asList("Kill This Love"), history());

        // Tapping a saved keyword hides the history as GONE, puts the keyword in the box and
        // searches it; each result shows its category as the detail line.
        row(saved, 0).performClick();
        assertEquals(View.GONE, saved.getVisibility());
        assertEquals("Kill This Love", ((TextView) main.findViewById(R.id.et_search)).getText().toString());
        RecyclerView results = list(main.searchFragment, R.id.recycle_music_list);
        TestSupport.waitFor("search results", () -> count(results) == 3);
        assertEquals(Arrays.asList("Kill This Love", "Kill This Love M/V", "KILL THIS LOVE"), column(results, R.id.tv_title));
        assertEquals(Arrays.asList("Song", "Music Video", "Album"), column(results, R.id.tv_subinfo));
        // Searching a saved keyword again adds no duplicate, so the history still holds one entry.
        assertEquals(Arrays.asList("Kill This Love"), history());
    }
}
