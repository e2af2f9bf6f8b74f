/*
 * Stores playlists, their videos and search history in a local SQLite database.
 * PLAYLIST_TITLE_TABLE holds one row per playlist, PLAYLIST_TABLE holds its videos keyed back to
 * it with ON DELETE CASCADE, and SEARCH_HISTORY_TABLE logs every search text. Each write opens the
 * writable database, requests WAL mode, runs one statement inside a transaction and closes the
 * database in finally; reads open the readable database and close only their cursors. Text values
 * are quoted with DatabaseUtils.sqlEscapeString, while integer ids are concatenated straight into
 * the SQL.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistDatabaseHelper extends SQLiteOpenHelper
{
    public PlaylistDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Fills the two references with the item count and one image URL for a playlist. The WHERE and
     * GROUP BY leave at most one row; img_def is a bare column beside count(*), so SQLite takes it
     * from one of the group's rows without fixing which. An empty playlist returns no rows, and
     * the references keep whatever the caller put in them.
     */
    private void loadPlaylistInfo(int playlistId, AtomicReference<Integer> itemCount, AtomicReference<String> imageUrl)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT count(*) as count, img_def as img ");
        sb.append("FROM PLAYLIST_TABLE where PLAYLIST_ID = " + playlistId + " group by PLAYLIST_ID");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                String uri = cursor.getString(cursor.getColumnIndex("img"));

                itemCount.set(count);
                imageUrl.set(uri);
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    public void insertPlaylistItem(int playlistId, String videoId, String title, String artist, String imgDef, String imgStd)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.rawQuery("PRAGMA journal_mode = WAL;", null).close();
        db.beginTransaction();

        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(" INSERT INTO PLAYLIST_TABLE ( ");
            sb.append(" PLAYLIST_ID, VIDEOID, TITLE, ARTIST, IMG_DEF, IMG_STD) ");
            // sqlEscapeString quotes each value and doubles embedded single quotes, so It's
            // becomes 'It''s'. String.valueOf turns a null videoId or image URL into the text
            // null, which the NOT NULL columns accept; FAVORITE stays null and DATA_DATE takes its
            // local-time default.
            sb.append(" VALUES (" +
                      playlistId + "," +
                      DatabaseUtils.sqlEscapeString(String.valueOf(videoId)) + "," +
                      DatabaseUtils.sqlEscapeString(title) + "," +
                      DatabaseUtils.sqlEscapeString(artist) + "," +
                      DatabaseUtils.sqlEscapeString(String.valueOf(imgDef)) + "," +
                      DatabaseUtils.sqlEscapeString(String.valueOf(imgStd)) + ") ");

            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            // Closing in finally releases the connection even when execSQL throws; in that case
            // the transaction is rolled back, because it was never marked successful.
            db.close();
        }
    }

    public void insertPlaylistTitle(String title)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.rawQuery("PRAGMA journal_mode = WAL;", null).close();
        db.beginTransaction();

        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(" INSERT INTO PLAYLIST_TITLE_TABLE ( ");
            sb.append(" PLAYLIST_NAME ) ");
            // PLAYLIST_ID is not supplied; as an INTEGER PRIMARY KEY it aliases the rowid, so
            // SQLite assigns it, starting at 1 in an empty table.
            sb.append(" VALUES ("+ DatabaseUtils.sqlEscapeString(title) + ") ");

            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    public void insertSearchHistory(String searchTxt)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.rawQuery("PRAGMA journal_mode = WAL;", null).close();
        db.beginTransaction();

        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append(" INSERT INTO SEARCH_HISTORY_TABLE ( ");
            sb.append(" SEARCH_TXT ) ");
            sb.append(" VALUES (" + DatabaseUtils.sqlEscapeString(searchTxt) + ") ");

            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst needs no check. The comparison uses
     * SQLite's default binary collation, so titles that differ only in case do not count as
     * duplicates.
     */
    public boolean checkDuplicatedTitle(String title)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT COUNT(*) FROM PLAYLIST_TITLE_TABLE ");
        sb.append("WHERE PLAYLIST_NAME = " + DatabaseUtils.sqlEscapeString(title));

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        Log.d("DBHelper", "+++ checkDuplicated:title, ret : " + title + ", " + (count > 0) + " +++");
        return (count > 0) ? true : false;
    }

    public void deletePlaylistTitle(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.rawQuery("PRAGMA journal_mode = WAL;", null).close();
        db.beginTransaction();

        try
        {
            StringBuffer sb = new StringBuffer();
            // With foreign keys enabled in onOpen, deleting the title row also deletes all of that
            // playlist's PLAYLIST_TABLE rows through ON DELETE CASCADE.
            sb.append(" delete from PLAYLIST_TITLE_TABLE where PLAYLIST_ID = " + id);

            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    public void deletePlaylistItem(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.rawQuery("PRAGMA journal_mode = WAL;", null).close();
        db.beginTransaction();

        try
        {
            StringBuffer sb = new StringBuffer();
            // Removes a single video by its row _ID, not a whole playlist.
            sb.append(" delete from PLAYLIST_TABLE where _ID = " + id);

            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    public ArrayList<PlaylistItem> getPlaylistItems(int playlistId)
    {
        ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();

        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT _ID, VIDEOID, TITLE, ARTIST, IMG_DEF, IMG_STD, FAVORITE, DATA_DATE ");
        sb.append("FROM PLAYLIST_TABLE ");
        sb.append("WHERE PLAYLIST_ID = " + playlistId);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            do
            {
                int id = cursor.getInt(cursor.getColumnIndex("_ID"));
                String videoId = cursor.getString(cursor.getColumnIndex("VIDEOID"));
                String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                String artist = cursor.getString(cursor.getColumnIndex("ARTIST"));
                String imgDef = cursor.getString(cursor.getColumnIndex("IMG_DEF"));
                String imgStd = cursor.getString(cursor.getColumnIndex("IMG_STD"));
                String dateStr = cursor.getString(cursor.getColumnIndex("DATA_DATE"));

                // parse dateStr, only a failure is logged
                DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try
                {
                    // The parsed value is discarded, so this only checks DATA_DATE; parse reads
                    // from the start and ignores trailing text, so seconds after HH:mm do not
                    // cause a failure.
                    iso8601.parse(dateStr);
                }
                catch (ParseException e)
                {
                    Log.e("DBHelper", "+++ Parsing ISO8601 datetime failed", e);
                }

                items.add(new PlaylistItem(id, videoId, null, imgDef, imgStd, title, artist, null));
            } while(cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    public ArrayList<Playlist> getPlaylists()
    {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT PLAYLIST_ID as id, PLAYLIST_NAME as name ");
        sb.append("FROM PLAYLIST_TITLE_TABLE");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            do
            {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                AtomicReference<Integer> itemCount = new AtomicReference<Integer>(0);
                AtomicReference<String> imageUrl = new AtomicReference<String>(null);

                // Runs one extra query per playlist; the references start at 0 and null, so an
                // empty playlist reports a count of 0 and no image.
                loadPlaylistInfo(id, itemCount, imageUrl);

                int count = itemCount.get();
                String uri = imageUrl.get();
                playlists.add(new Playlist(id, name, count, uri));
            } while(cursor.moveToNext());
        }
        cursor.close();

        return playlists;
    }

    public int getPlaylistIdByTitle(String title)
    {
        // Stays 0 when no title matches; if several rows share the title, the last one read wins.
        int id = 0;

        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT PLAYLIST_ID FROM PLAYLIST_TITLE_TABLE ");
        sb.append("where PLAYLIST_NAME = " + DatabaseUtils.sqlEscapeString(title));


        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                id = cursor.getInt(cursor.getColumnIndex("PLAYLIST_ID"));
            }while(cursor.moveToNext());
        }
        cursor.close();

        return id;
    }

    public ArrayList<Playlist> getPlaylistTitles()
    {
        ArrayList<Playlist> list = new ArrayList<Playlist>();

        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT * FROM PLAYLIST_TITLE_TABLE");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                int id = cursor.getInt(cursor.getColumnIndex("PLAYLIST_ID"));
                String title = cursor.getString(cursor.getColumnIndex("PLAYLIST_NAME"));

                // Only id and name are loaded here, with count 0 and no image, unlike
                // getPlaylists, which queries both.
                list.add(new Playlist(id, title, 0, null));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(" CREATE TABLE SEARCH_HISTORY_TABLE ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" SEARCH_TXT TEXT NOT NULL) ");

        db.execSQL(sb.toString());


        sb.setLength(0);
        sb.append(" CREATE TABLE PLAYLIST_TITLE_TABLE ( ");
        sb.append(" PLAYLIST_ID INTEGER PRIMARY KEY NOT NULL, ");
        sb.append(" PLAYLIST_NAME TEXT NOT NULL) ");

        db.execSQL(sb.toString());


        sb.setLength(0);
        sb.append(" CREATE TABLE PLAYLIST_TABLE ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // While foreign keys are on, each item's PLAYLIST_ID must name an existing title row, so a
        // playlist's title has to be inserted before its items.
        sb.append(" PLAYLIST_ID INTEGER REFERENCES PLAYLIST_TITLE_TABLE (PLAYLIST_ID) ON DELETE CASCADE NOT NULL, ");
        sb.append(" VIDEOID TEXT NOT NULL, ");
        sb.append(" TITLE TEXT NOT NULL, ");
        sb.append(" ARTIST TEXT NOT NULL, ");
        sb.append(" IMG_DEF TEXT NOT NULL, ");
        sb.append(" IMG_STD TEXT NOT NULL, ");
        sb.append(" FAVORITE INTEGER, ");
        // datetime('now','localtime') stores text in the form YYYY-MM-DD HH:MM:SS, which
        // getPlaylistItems later parses.
        sb.append(" DATA_DATE DATETIME DEFAULT (datetime('now','localtime'))) ");

        db.execSQL(sb.toString());

        Log.d("DBHelper", "+++ Table 생성완료 +++");
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // SQLite enforces foreign keys per connection and leaves them off by default, so this runs
        // on every open; without it the ON DELETE CASCADE in PLAYLIST_TABLE would not fire.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d("DBHelper", "+++ onUpgrade:oldVersion, newVersion : " + oldVersion + ", " + newVersion + " +++");

        // Every upgrade drops all three tables, losing stored playlists and history, then rebuilds
        // the current schema.
        db.execSQL("drop table if exists SEARCH_HISTORY_TABLE");
        db.execSQL("drop table if exists PLAYLIST_TITLE_TABLE");
        db.execSQL("drop table if exists PLAYLIST_TABLE");

        onCreate(db);
    }

    public ArrayList<String> getSearchHistory()
    {
        ArrayList<String> history = new ArrayList<String>();

        StringBuffer sb = new StringBuffer();

        // Grouping by text collapses repeats, and max(_ID) places each at its latest entry:
        // inserts a (1), b (2), a (3) come back as a, b.
        sb.append(" SELECT max(_ID) as ID, SEARCH_TXT FROM SEARCH_HISTORY_TABLE ");
        sb.append("GROUP BY SEARCH_TXT ORDER BY ID DESC");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                String search = cursor.getString(cursor.getColumnIndex("SEARCH_TXT"));
                history.add(search);
            } while(cursor.moveToNext());
        }

        cursor.close();

        return history;
    }
}
