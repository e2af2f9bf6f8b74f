/*
 * Fetches every video of one YouTube playlist through the YouTube Data API in the background and
 * hands the list to the component that started the task. doInBackground reads the API key from the
 * app's manifest meta-data, pages through playlistItems until no next-page token remains, and
 * passes all items to broadcastPlaylistUpdate. That method converts them to the app's
 * PlaylistItem, delivers them to a YouTubeActivity or PlayerService context, then sends a
 * PLAYLIST_DATA_UPDATED broadcast. Any failure is only printed, and then nothing is delivered or
 * broadcast.
 */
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

public class YouTubePlaylistTask extends AsyncTask<String, Void, Void>
{
    /**
     * The transport and JSON factory are static and shared by all tasks; the youtube client is
     * rebuilt on every run.
     */
    private static final com.google.api.client.http.HttpTransport transport = new com.google.api.client.http.javanet.NetHttpTransport();
    private static final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();

    private static com.google.api.services.youtube.YouTube youtube;

    public YouTubePlaylistTask(Context context, String id, String title)
    {
        new Handler();
        mContext = context;
        mPlaylistId = id;
        mPlaylistTitle = title;
    }

    private void broadcastPlaylistUpdate(Iterator<com.google.api.services.youtube.model.PlaylistItem> playlist_it)
    {
        ArrayList<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

        // convert each item; the first item's title becomes mCurTitle
        while (playlist_it.hasNext())
        {
            com.google.api.services.youtube.model.PlaylistItem playlist_item = playlist_it.next();
            String videoId = playlist_item.getContentDetails().getVideoId();
            String title = playlist_item.getSnippet().getTitle();
            // The thumbnail URL is built from the video id rather than read from the response, and
            // the same URL fills both image slots.
            String thumb = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";

            if (playlist.isEmpty())
                mCurTitle = title;

            // Taking playlist.size() before the add numbers items 0, 1, 2 in playlist order; the
            // artist is always the idol_name string.
            playlist.add(new PlaylistItem(playlist.size(), videoId, null, thumb, thumb, title, mContext.getString(R.string.idol_name), mPlaylistTitle));
        }

        deliverPlaylist(playlist);

        // just broadcast playlist updated
        Intent intent = new Intent("kr.co.teldero.kpopplayer.PLAYLIST_DATA_UPDATED");
        // The broadcast carries no extras and goes out after delivery, even when the context is
        // neither type and received nothing.
        mContext.sendBroadcast(intent);
    }

    private void deliverPlaylist(final ArrayList<PlaylistItem> playlist)
    {
        if (mContext == null)
            return;

        // A YouTubeActivity gets the first title before the list; a PlayerService must receive the
        // list before startPlaylist is called.
        if (mContext instanceof YouTubeActivity)
        {
            Log.d("YouTubePlayListCls", "+++ setMusicList:mCurTitle : " + mCurTitle + " +++");
            ((YouTubeActivity)mContext).setSongTitle(mCurTitle);
            ((YouTubeActivity) mContext).setMusicList(playlist);
        }
        else if (mContext instanceof PlayerService)
        {
            ((PlayerService)mContext).setMusicList(playlist);
            ((PlayerService)mContext).startPlaylist();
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
            // metaData is null when the manifest defines none, so getString throws and the
            // Throwable catch below ends the run.
            yt_key = app.metaData.getString("youtubeKey");

            // google youtube 관련 객체 생성
            youtube = new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, new com.google.api.client.http.HttpRequestInitializer()
            {
                @Override
                public void initialize(com.google.api.client.http.HttpRequest arg0)
                {
                }
            }).setApplicationName("K-Pop Player").build();

            // query the playlist items
            com.google.api.services.youtube.YouTube.PlaylistItems.List playlistItems_list = youtube.playlistItems().list(java.util.Collections.singletonList("id,contentDetails,snippet"));

            playlistItems_list.setPlaylistId(mPlaylistId);
            playlistItems_list.setKey(yt_key);
            // Partial response: only these fields come back, and they cover the video id and title
            // that broadcastPlaylistUpdate reads.
            playlistItems_list.setFields("items(contentDetails/videoId,snippet/title,snippet/publishedAt),nextPageToken,pageInfo");

            List<com.google.api.services.youtube.model.PlaylistItem> videos = new ArrayList<com.google.api.services.youtube.model.PlaylistItem>();
            // An empty token fetches the first page; each response's nextPageToken drives the next
            // request until it is null, so all pages accumulate in videos.
            String nextToken = "";

            do
            {
                playlistItems_list.setPageToken(nextToken);
                com.google.api.services.youtube.model.PlaylistItemListResponse response = playlistItems_list.execute();

                videos.addAll(response.getItems());
                nextToken = response.getNextPageToken();
            }
            while (nextToken != null);

            broadcastPlaylistUpdate(videos.iterator());
        }
        catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e)
        {
            // GoogleJsonResponseException is a subclass of IOException, so this clause has to come
            // before the IOException one.
            System.err.println("+++ There was a service error: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage());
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
