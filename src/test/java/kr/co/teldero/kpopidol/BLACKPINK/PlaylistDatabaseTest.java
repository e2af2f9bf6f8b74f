/*
 * Exercises PlaylistDatabaseHelper against the Robolectric application. The first test checks that
 * a repeated search keyword is moved rather than added twice. The second builds two playlists and
 * follows one of them from creation through adding songs and deleting a song to deleting the
 * playlist, checking song counts, cover images and what remains.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store behind J4-J6: search history, playlists and their songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDatabaseTest {
    /**
     * JUnit makes a new test instance for each test method, so each test builds its own helper on
     * this name and schema version.
     */
    private final PlaylistDatabaseHelper db = new PlaylistDatabaseHelper(TestSupport.app(), "KPP_DB", null, 7);

    @Test
    public void historyListsEachKeywordOnceNewestFirst() {
        db.insertSearchHistory("a");
        db.insertSearchHistory("b");
        db.insertSearchHistory("a");
        // Tracing a, b, a: the second "a" moves to the front instead of adding a third entry,
        // giving [a, b].
        assertEquals(Arrays.asList("a", "b"), db.getSearchHistory());
    }

    @Test
    public void playlistsCountTheirSongsShowACoverAndTakeTheirSongsWithThem() {
        db.insertPlaylistTitle("Mine");
        db.insertPlaylistTitle("Empty");
        assertTrue(db.checkDuplicatedTitle("Mine"));
        assertFalse(db.checkDuplicatedTitle("Other"));
        int mine = db.getPlaylistIdByTitle("Mine");
        int empty = db.getPlaylistIdByTitle("Empty");
        // A title with no playlist gives id 0, so callers can treat 0 as "not found".
        assertEquals(0, db.getPlaylistIdByTitle("Other"));
        db.insertPlaylistItem(mine, "v1", "Song 1", "BLACKPINK", "https://i.ytimg.com/vi/v1/hqdefault.jpg", null);
        db.insertPlaylistItem(mine, "v2", "Song 2", "BLACKPINK", "https://i.ytimg.com/vi/v2/hqdefault.jpg", null);

        ArrayList<Playlist> lists = db.getPlaylists();
        assertEquals(2, lists.size());
        // The order of getPlaylists() is not assumed; the two entries are told apart by id.
        Playlist first = lists.get(0).getId() == mine ? lists.get(0) : lists.get(1);
        Playlist second = first == lists.get(0) ? lists.get(1) : lists.get(0);
        assertEquals(2, first.getSongCount());
        // Only the prefix is checked, because either song's image may serve as the cover.
        assertTrue(first.getImageUrl().startsWith("https://i.ytimg.com/vi/v"));
        assertEquals(0, second.getSongCount());
        // A playlist without songs has no cover, so its image URL is null rather than empty.
        assertNull(second.getImageUrl());

        ArrayList<PlaylistItem> songs = db.getPlaylistItems(mine);
        assertEquals(2, songs.size());
        assertEquals("null", songs.get(0).getImagePath());      // a missing second image is stored as text
        db.deletePlaylistItem(songs.get(0).getId());
        assertEquals(1, db.getPlaylistItems(mine).size());

        db.deletePlaylistTitle(mine);
        assertEquals(0, db.getPlaylistItems(mine).size());       // cascade
        assertEquals(1, db.getPlaylistTitles().size());
        assertEquals(empty, db.getPlaylistTitles().get(0).getId());
    }
}
