package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches every page of the playlist's items in the background and hands the result to the
 * activity or service that started it.
 */
public class YouTubePlaylistTask extends AsyncTask<String, Void, Void>
{
    private static final b.d.c.a.b.t transport = new b.d.c.a.b.a0.e();
    private static final b.d.c.a.c.c_2 jsonFactory = new b.d.c.a.c.j.a_2();

    /**
     * Static, so it is shared by all tasks and rebuilt on every run.
     */
    private static b.d.c.b.a.a_2 youtube;

    public YouTubePlaylistTask(Context context, String id, String title)
    {
        new Handler();
        mContext = context;
        mPlaylistId = id;
        mPlaylistTitle = title;
    }

    /**
     * Called from doInBackground, so delivery and the broadcast happen on the worker thread.
     */
    private void broadcastPlaylistUpdate(Iterator<b.d.c.b.a.c.a_2> playlist_it)
    {
        ArrayList<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

        // items cannot be converted here; the first item aborts the update
        if (playlist_it.hasNext())
        {
            b.d.c.b.a.c.a_2 playlist_item = playlist_it.next();
            playlist_item.o().k();
            // This propagates to the Throwable catch in doInBackground, so a non-empty result is
            // neither delivered nor broadcast.
            throw new NullPointerException();
        }

        deliverPlaylist(playlist);

        // just broadcast playlist updated
        Intent intent = new Intent("kr.co.teldero.kpopplayer.PLAYLIST_DATA_UPDATED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Only YouTubeActivity and PlayerService receive the list; any other context gets nothing.
     */
    private void deliverPlaylist(final ArrayList<PlaylistItem> playlist)
    {
        if (mContext == null)
            return;

        if (mContext instanceof YouTubeActivity)
        {
            Log.d("YouTubePlayListCls", "+++ setMusicList:mCurTitle : " + mCurTitle + " +++");
            ((YouTubeActivity)mContext).setSongTitle(mCurTitle);
            ((YouTubeActivity) mContext).setMusicList(playlist);
        }
        else if (mContext instanceof PlayerService)
        {
            ((PlayerService)mContext).setMusicList(playlist);
            ((PlayerService)mContext).playFirstSong();
        }
    }

    @Override
    protected Void doInBackground(String... param)
    {
        final ApplicationInfo app;
        String yt_key = "";
        try
        {
            PackageManager manager = mContext.getPackageManager();
            app = manager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            yt_key = app.metaData.getString("youtubeKey");

            // google youtube 관련 객체 생성
            youtube = new b.d.c.b.a.a_2.a_3(transport, jsonFactory, new b.d.c.a.b.o()
            {
                @Override
                public void b(b.d.c.a.b.m arg0)
                {
                }
            }).i("K-Pop Player").h();

            // query the playlist items
            b.d.c.b.a.a_2.b_2.a_3 playlistItems_list = youtube.k().a("id,contentDetails,snippet");

            playlistItems_list.F(mPlaylistId);
            playlistItems_list.D(yt_key);
            playlistItems_list.C("items(contentDetails/videoId,snippet/title,snippet/publishedAt),nextPageToken,pageInfo");

            List<b.d.c.b.a.c.a_2> videos = new ArrayList<b.d.c.b.a.c.a_2>();
            String nextToken = "";

            // The first request uses an empty token. The loop ends when a response has no next
            // token, and all pages are collected before any delivery.
            do
            {
                playlistItems_list.E(nextToken);
                b.d.c.b.a.c.b_2 response = playlistItems_list.i();

                videos.addAll(response.o());
                nextToken = response.r();
            }
            while (nextToken != null);

            broadcastPlaylistUpdate(videos.iterator());
        }
        catch (b.d.c.a.a.c.b_2 e)
        {
            System.err.println("+++ There was a service error: " + e.c().o() + " : " + e.c().r());
        }
        catch (IOException e)
        {
            System.err.println("+++ There was an IO error: " + e.getCause() + " : " + e.getMessage());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return null;
    }


    private Context mContext;
    private String mCurTitle;
    private String mPlaylistId;
    private String mPlaylistTitle;
}
