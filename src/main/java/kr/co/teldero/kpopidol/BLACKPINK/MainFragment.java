/*
 * Builds a home screen of horizontal lists (members, albums, songs, music videos, stage and TV
 * clips, choreography, curated playlists, tweets and news) above a featured music video shown on a
 * cross-fading background. onCreateView inflates the layout, sets up every list and posts a
 * staggered burst of chart, news and tweet requests on one Handler, then one catch-up pass at 6 s
 * that asks again only for lists whose adapter is still missing or empty. The public set*Items
 * methods and setSingleMv take loaded results, and each one installs a fresh adapter or swaps the
 * background image. While the fragment is resumed, two self-reposting runnables on the same
 * Handler request the featured video chart every 5 s and advance the news row every 10 s. onPause
 * stops both, and onDestroyView clears everything queued on the Handler.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Click handlers here cast getActivity() to MainActivity, so this fragment only works when hosted
 * by that activity.
 */
public class MainFragment extends Fragment {
    /**
     * Kept after onCreateView so setSingleMv can find the cover button long after inflation.
     */
    private ViewGroup rootView;
    /**
     * Each adapter field stays null until its setter runs, and loadAllRunnable treats null and
     * zero items the same way by requesting that list again.
     */
    private MusicAdapter songAdapter;
    private MusicAdapter mvAdapter;
    private MusicAdapter tvAdapter;
    private MusicAdapter showAdapter;
    private MusicAdapter choreographyAdapter;
    private ArtistAdapter artistAdapter;
    private AlbumAdapter albumAdapter;
    private PlaylistAdapter playlistAdapter;
    private TwitterAdapter twitterAdapter;

    private RecyclerView songRecycler;
    private RecyclerView mvRecycler;
    private RecyclerView tvRecycler;
    private RecyclerView showRecycler;
    private RecyclerView choreographyRecycler;
    private RecyclerView artistRecycler;
    private RecyclerView albumRecycler;
    private RecyclerView playlistRecycler;
    private RecyclerView twitterRecycler;

    /**
     * Hidden until setSingleMv has received at least one video, then made visible.
     */
    private ImageView singleMvPlayButton;

    /**
     * Position the news row was last scrolled to; newsScrollRunnable keeps it in the range 0 to
     * 11.
     */
    private int newsIndex;
    private NewsAdapter newsAdapter;
    private RecyclerView newsRecycler;
    /**
     * Held as a field because newsScrollRunnable drives smooth scrolling through the layout
     * manager rather than through the RecyclerView.
     */
    private RecyclerView.LayoutManager newsLayoutManager;

    /**
     * Two stacked background views take turns: setSingleMv loads into one of them and
     * flipBackground makes that one visible.
     */
    private ImageView bgImage;
    private ImageView nextBgImage;
    /**
     * One Handler carries the initial loads, the retry pass, the 5 s polling and the 10 s news
     * scroll, which is why onDestroyView can cancel all of them with one call.
     */
    private Handler handler = new Handler();
    private DeviceInfo deviceInfo;
    /**
     * Only the parity matters: setSingleMv uses (flipCount + 1) % 2 to pick the view for the next
     * image, and flipBackground increments it after every flip.
     */
    private int flipCount;
    /**
     * Created in onCreateView and shared by the initial staggered requests and by loadAllRunnable.
     */
    public CloudChartLoader apiClient;
    /**
     * One PlaylistItem per album, rebuilt by buildTracks and handed to MainActivity when an album
     * without a list id is clicked.
     */
    private ArrayList<PlaylistItem> tracks;

    /**
     * Both animations last 2000 ms and are built once in onCreate, then reused by every background
     * flip.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Requests the featured music video chart, then reschedules itself, so it keeps ticking until
     * onPause or onDestroyView removes it.
     */
    private Runnable singleMvRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy before reposting keeps at most one 5 s chain queued, even
            // if the runnable was posted more than once.
            handler.removeCallbacks(singleMvRunnable);
            // A new loader is made on every 5 s tick.
            CloudChartLoader loader = new CloudChartLoader(getActivity());
            loader.fetchChart("https://chart.example/api?singleMV=" + getString(R.string.idol_uniqe_name), -1, 7);
            handler.postDelayed(singleMvRunnable, 1000 * 5);
        }
    };

    /**
     * Advances the news row by one position every 10 s and wraps, giving a carousel over the first
     * 12 positions.
     */
    private Runnable newsScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // onResume, setNewsItems and the fling listener all post this runnable, so removing
            // the pending copy first keeps those posts from stacking into parallel chains.
            handler.removeCallbacks(newsScrollRunnable);
            newsIndex++;
            // Example: from 11 the increment gives 12, which resets to 0, so the row scrolls back
            // to the first item.
            if (newsIndex > 11) {
                newsIndex = 0;
            }
            // The null state argument is allowed here because the layout manager only uses the
            // RecyclerView to start the scroll.
            newsLayoutManager.smoothScrollToPosition(newsRecycler, null, newsIndex);
            handler.postDelayed(newsScrollRunnable, 1000*10);
        }
    };

    /**
     * Posted once, 6000 ms after onCreateView, and it never reposts itself, so it is a single
     * catch-up pass over every list rather than a repeating retry.
     */
    private Runnable loadAllRunnable = new Runnable() {
        @Override
        public void run() {
            // A null adapter means the setter never ran; a count of 0 means an empty result
            // arrived, and both cases trigger a new request.
            if (artistAdapter == null || artistAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?members=" + getString(R.string.idol_uniqe_name), -1, 0);
            }
            if (playlistAdapter == null || playlistAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?playList=" + getString(R.string.idol_uniqe_name), -1, 12);
            }
            if (albumAdapter == null || albumAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?album=" + getString(R.string.idol_uniqe_name), -1, 1);
            }
            if (songAdapter == null || songAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?song30=" + getString(R.string.idol_uniqe_name), -1, 2);
            }
            if (mvAdapter == null || mvAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?mv30=" + getString(R.string.idol_uniqe_name), -1, 4);
            }
            // Unlike the other chart requests, this one depends on deviceInfo, which onCreate
            // creates before any view or runnable exists.
            if (showAdapter == null || showAdapter.getItemCount() == 0) {
                // The show request also sends the device country from deviceInfo.
                apiClient.fetchChart("https://chart.example/api?show30=" + getString(R.string.idol_uniqe_name) + "&show30Locale=" + deviceInfo.getCountry(), -1, 6);
            }
            if (tvAdapter == null || tvAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?tv30=" + getString(R.string.idol_uniqe_name), -1, 8);
            }
            if (twitterAdapter == null || twitterAdapter.getItemCount() == 0) {
                // Tweets come from a separate AsyncTask rather than from apiClient, so this
                // request runs on its own task and not through the shared loader.
                new TweetLoader(getActivity()).execute("https://twitter.com/ygofficialblink/");
            }
            if (choreographyAdapter == null || choreographyAdapter.getItemCount() == 0) {
                apiClient.fetchChart("https://chart.example/api?choreography30=" + getString(R.string.idol_uniqe_name), -1, 11);
            }
            // News is fetched through loadNewsFeed so the retry builds the same language-dependent
            // URL as the first request.
            if (newsAdapter == null || newsAdapter.getItemCount() == 0) {
                loadNewsFeed();
            }
        }
    };

    /**
     * Builds a news search URL from the idol name and starts a NewsFetchTask; it reads the current
     * UI language each time, so a language change affects the next request.
     */
    private void loadNewsFeed() {
        String locale = getResources().getConfiguration().locale.getLanguage();
        String newsUrl = "https://www.bing.com/news/search?q=" + getString(R.string.idol_name);
        // Compares language codes without regard to case; for any UI language other than Korean,
        // an extra form parameter is appended to the same query.
        if (!locale.equalsIgnoreCase(new java.util.Locale("ko").getLanguage())) {
            newsUrl = "https://www.bing.com/news/search?q=" + getString(R.string.idol_name) + "&FORM=HDRSC6";
        }
        new NewsFetchTask(getActivity()).execute(newsUrl);
    }

    /**
     * Looks up every list view, gives each a horizontal LinearLayoutManager and wires the news
     * fling handling; it must run before any setter that dereferences these recycler fields.
     */
    private void initRecyclerViews(ViewGroup rootView) {
        songRecycler = rootView.findViewById(R.id.view_song);
        // setHasFixedSize tells each RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout when items change.
        songRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager songLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songRecycler.setLayoutManager(songLayout);

        artistRecycler = rootView.findViewById(R.id.view_artist);
        artistRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager artistLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistRecycler.setLayoutManager(artistLayout);

        albumRecycler = rootView.findViewById(R.id.view_album);
        albumRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager albumLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumRecycler.setLayoutManager(albumLayout);

        mvRecycler = rootView.findViewById(R.id.view_mv);
        mvRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager mvLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mvRecycler.setLayoutManager(mvLayout);

        showRecycler = rootView.findViewById(R.id.view_show);
        showRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager showLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        showRecycler.setLayoutManager(showLayout);

        tvRecycler = rootView.findViewById(R.id.view_tv);
        tvRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager tvLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        tvRecycler.setLayoutManager(tvLayout);

        twitterRecycler = rootView.findViewById(R.id.view_twitter);
        twitterRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager twitterLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        twitterRecycler.setLayoutManager(twitterLayout);

        choreographyRecycler = rootView.findViewById(R.id.view_choreography);
        choreographyRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager choreographyLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        choreographyRecycler.setLayoutManager(choreographyLayout);

        playlistRecycler = rootView.findViewById(R.id.view_playlist);
        playlistRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager playlistLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        playlistRecycler.setLayoutManager(playlistLayout);

        // The news row keeps its layout manager in newsLayoutManager instead of a local, because
        // the auto-scroll runnable needs it later.
        newsRecycler = rootView.findViewById(R.id.view_news);
        newsRecycler.setHasFixedSize(true);
        newsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        newsRecycler.setLayoutManager(newsLayoutManager);

        // a manual fling restarts the auto-scroll delay
        newsRecycler.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                handler.removeCallbacks(newsScrollRunnable);
                handler.postDelayed(newsScrollRunnable, 1000 * 10);
                // Returning false leaves the fling unhandled by this listener, so RecyclerView
                // still performs its normal fling scroll.
                return false;
            }
        });
    }

    /**
     * Index 0 brings bgImage forward with a cross-fade; any other index hides bgImage with a
     * fade-out and shows nextBgImage, which has no fade-in of its own.
     */
    private void flipBackground(int index) {
        flipCount++;
        if (index == 0) {
            bgImage.setVisibility(View.VISIBLE);
            nextBgImage.setVisibility(View.INVISIBLE);
            bgImage.startAnimation(fadeInAnimation);
            nextBgImage.startAnimation(fadeOutAnimation);
        } else {
            bgImage.setVisibility(View.INVISIBLE);
            nextBgImage.setVisibility(View.VISIBLE);
            bgImage.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Replaces tracks with one PlaylistItem per album. getTitle() fills both the title slot and
     * the last argument.
     */
    private void buildTracks(ArrayList<AlbumItem> albums) {
        // A new list replaces the old one on every call; since setAlbumItems is the only place an
        // AlbumAdapter is installed and it calls this right after, tracks is never null when an
        // album click uses it.
        tracks = new ArrayList<>();
        for(AlbumItem item : albums) {
            // The argument order mirrors playlistToTracks: count, video id, list id, two
            // thumbnails, title, artist, then the title again in the album-name slot.
            PlaylistItem track = new PlaylistItem(item.getTotalCount(), item.getVideoId(), item.getListId(), item.getThumbDefault(), item.getThumbStandard(), item.getTitle(), item.getArtist(), item.getTitle());
            tracks.add(track);
        }
    }

    /**
     * Wraps one playlist as a single-track list with a track count of 0, using the album art URL
     * for both thumbnail slots and the title for the album slot.
     */
    private ArrayList<PlaylistItem> playlistToTracks(CuratedPlaylist playlist) {
        ArrayList<PlaylistItem> tracks = new ArrayList<>();
        PlaylistItem item = new PlaylistItem(0, playlist.getVideoId(), playlist.getListId(), playlist.getAlbumArtUrl(), playlist.getAlbumArtUrl(), playlist.getTitle(), playlist.getArtist(), playlist.getTitle());
        tracks.add(item);

        return tracks;
    }

    /**
     * Each list setter installs a brand-new adapter instead of updating the old one, so every call
     * fully replaces the list contents.
     */
    public void setTvItems(ArrayList<PlaylistItem> items) {
        tvAdapter = new MusicAdapter(getActivity(), items, 4);
        tvRecycler.setAdapter(tvAdapter);
    }

    /**
     * buildTracks runs right after the adapter is installed, so tracks always mirrors the albums
     * currently shown.
     */
    public void setAlbumItems(ArrayList<AlbumItem> items) {
        albumAdapter = new AlbumAdapter(items);
        albumRecycler.setAdapter(albumAdapter);
        buildTracks(items);
    }

    public void setArtistItems(ArrayList<ArtistItem> items) {
        artistAdapter = new ArtistAdapter(items);
        artistRecycler.setAdapter(artistAdapter);
    }

    public void setChoreographyItems(ArrayList<PlaylistItem> items) {
        choreographyAdapter = new MusicAdapter(getActivity(), items, 5);
        choreographyRecycler.setAdapter(choreographyAdapter);
    }

    /**
     * Returns early when the view has not been built yet or the recycler field is unset, dropping
     * that result.
     */
    public void setMvItems(ArrayList<PlaylistItem> items) {
        if (mvRecycler == null) return;
        mvAdapter = new MusicAdapter(getActivity(), items, 2);
        mvRecycler.setAdapter(mvAdapter);
    }

    /**
     * Same early return as setMvItems; type 0 is the only MusicAdapter list that shows album
     * names.
     */
    public void setSongItems(ArrayList<PlaylistItem> items) {
        if (songRecycler == null) return;
        songAdapter = new MusicAdapter(getActivity(), items, 0);
        songRecycler.setAdapter(songAdapter);
    }

    /**
     * Starting the auto-scroll 10 s after the news arrives gives the first page time on screen
     * before it moves.
     */
    public void setNewsItems(ArrayList<NewsItem> items) {
        newsAdapter = new NewsAdapter(items);
        newsRecycler.setAdapter(newsAdapter);
        handler.postDelayed(newsScrollRunnable, 1000 * 10);
    }

    /**
     * An empty list hides the whole playlist section, which is looked up in the activity's view
     * tree. The adapter is still installed, so loadAllRunnable sees a count of 0 and fetches
     * again. A result that arrives after the fragment has left its activity is dropped.
     */
    public void setPlaylistItems(ArrayList<CuratedPlaylist> items) {
        if (getActivity() == null) return;
        LinearLayout playlistLayout = getActivity().findViewById(R.id.layout_playlist);
        if (items.size() == 0) {
            if (playlistLayout != null) {
                playlistLayout.setVisibility(View.GONE);
            }
        } else {
            if (playlistLayout != null) {
                playlistLayout.setVisibility(View.VISIBLE);
            }
        }
        playlistAdapter = new PlaylistAdapter(items);
        playlistRecycler.setAdapter(playlistAdapter);
    }

    /**
     * Show clips use MusicAdapter type 3, which selects the show-video title when a clip is
     * launched.
     */
    public void setShowItems(ArrayList<PlaylistItem> items) {
        if (showRecycler == null) return;
        showAdapter = new MusicAdapter(getActivity(), items, 3);
        showRecycler.setAdapter(showAdapter);
    }

    /**
     * Takes the featured-video chart result: loads its first item's image into the background view
     * that is about to be shown, then flips to it.
     */
    public void setSingleMv(final ArrayList<PlaylistItem> list) {
        // An empty list leaves the background, flipCount and the play button as they were.
        if (list.size() <= 0) return;

        // Example: on the first call flipCount is 0, so index is 1 and the image goes into
        // nextBgImage; flipBackground raises flipCount to 1, so the next call gets index 0 and
        // uses bgImage.
        int index = (flipCount + 1) % 2;
        ImageView iv = (index == 0) ? bgImage : nextBgImage;

        Button coverButton = rootView.findViewById(R.id.bt_single_mv_cover);
        // The listener is replaced on every call and captures this call's list, so a tap always
        // plays the most recently delivered first item.
        coverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.idol_name) + " - " + getString(R.string.idol_music_video);
                MainActivity activity = (MainActivity) getActivity();

                // The last argument, 2, is the same list type the music-video list passes from
                // MusicAdapter.
                activity.launchWithAdCheck(list.get(0).getVideoId(), list.get(0).getTitle(), list.get(0).getArtist(), list.get(0).getImageUrl(), PlayAction.ACTION_PLAY, title, 2);
            }
        });

        // The download runs on the thread pool and the flip below starts at once, so the fade can
        // begin before the new image has arrived.
        new ImageDownloadTask(getActivity(), iv, list.get(0).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        flipBackground(index);
        singleMvPlayButton.setVisibility(View.VISIBLE);
    }

    public void setTwitterItems(ArrayList<NewsItem> items) {
        twitterAdapter = new TwitterAdapter(items);
        twitterRecycler.setAdapter(twitterAdapter);
    }

    /**
     * deviceInfo and the animations are built here, before any view exists, because
     * loadAllRunnable, the show request and TwitterAdapter all read deviceInfo.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        Log.d("MainFragment", "+++ onCreate +++");
        deviceInfo = new DeviceInfo(getActivity());

        // 2000 ms for both directions, so the outgoing and incoming backgrounds cross-fade over
        // the same span.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(1000 * 2);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(1000 * 2);

        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Log.d("MainFragment", "+++ onCreateView +++");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.main_fragment, container, false);
        bgImage = rootView.findViewById(R.id.img_bg);
        nextBgImage = rootView.findViewById(R.id.img_next_bg);
        singleMvPlayButton = rootView.findViewById(R.id.iv_single_mv_play);

        // apiClient must exist before the requests below are posted, since each runnable
        // dereferences it when it fires.
        apiClient = new CloudChartLoader(getActivity());
        initRecyclerViews(rootView);

        // The delays add up to 100 ms for members, 200 ms for news, 250 ms for tweets, 280 ms for
        // playlists, 300 ms for albums, 400 ms for songs, 500 ms for music videos, 550 ms for
        // choreography, 600 ms for shows and 700 ms for TV.
        int timeInterval = 100;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?members=" + getString(R.string.idol_uniqe_name), -1, 0); } }, timeInterval);
        timeInterval += 100;
        handler.postDelayed(new Runnable() { public void run() { loadNewsFeed(); } }, timeInterval);
        timeInterval += 50;
        handler.postDelayed(new Runnable() { public void run() { new TweetLoader(getActivity()).execute("https://twitter.com/ygofficialblink/"); } }, timeInterval);
        timeInterval += 30;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?playList=" + getString(R.string.idol_uniqe_name), -1, 12); } }, timeInterval);
        timeInterval += 20;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?album=" + getString(R.string.idol_uniqe_name), -1, 1); } }, timeInterval);
        timeInterval += 100;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?song30=" + getString(R.string.idol_uniqe_name), -1, 2); } }, timeInterval);
        timeInterval += 100;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?mv30=" + getString(R.string.idol_uniqe_name), -1, 4); } }, timeInterval);
        timeInterval += 50;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?choreography30=" + getString(R.string.idol_uniqe_name), -1, 11); } }, timeInterval);
        timeInterval += 50;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?show30=" + getString(R.string.idol_uniqe_name) +"&show30Locale="+deviceInfo.getCountry(), -1, 6); } }, timeInterval);
        timeInterval += 100;
        handler.postDelayed(new Runnable() { public void run() { apiClient.fetchChart("https://chart.example/api?tv30=" + getString(R.string.idol_uniqe_name), -1, 8); } }, timeInterval);
        // retry anything still empty a few seconds later
        handler.postDelayed(loadAllRunnable, 6000);

        return rootView;
    }

    /**
     * Stops both repeating runnables; the one-shot loads and the retry pass remain queued until
     * they run or onDestroyView clears them.
     */
    @Override
    public void onPause() {
        handler.removeCallbacks(singleMvRunnable);
        handler.removeCallbacks(newsScrollRunnable);
        super.onPause();
    }

    /**
     * post without a delay makes the first chart request and the first news scroll step happen as
     * soon as the fragment resumes.
     */
    @Override
    public void onResume() {
        handler.post(singleMvRunnable);
        handler.post(newsScrollRunnable);
        super.onResume();
    }

    /**
     * Drops the loads posted in onCreateView and anything else still queued, so none of them runs
     * after the view is gone.
     */
    @Override
    public void onDestroyView() {
        // Passing null to removeCallbacksAndMessages removes every callback and message on this
        // Handler, not just the named runnables.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Shows curated playlists, each with one cover or a grid of up to four covers, plus a title,
     * an owner name and an owner image.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistHolder> {
        private ArrayList<CuratedPlaylist> items;

        public PlaylistAdapter(ArrayList<CuratedPlaylist> items) {
            this.items = items;
        }

        public class PlaylistHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView ownerView;
            Button musicButton;
            ImageView albumArt;
            ImageView albumArt0;
            ImageView albumArt1;
            ImageView albumArt2;
            ImageView albumArt3;

            ImageView ownerImage;

            public PlaylistHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tv_title);
                ownerView = view.findViewById(R.id.tv_owner);
                musicButton = view.findViewById(R.id.bt_music);
                LinearLayout albumArtLayout = view.findViewById(R.id.layout_albumart);
                albumArt0 = view.findViewById(R.id.iv_albumart0);
                albumArt1 = view.findViewById(R.id.iv_albumart1);
                albumArt2 = view.findViewById(R.id.iv_albumart2);
                albumArt3 = view.findViewById(R.id.iv_albumart3);
                ownerImage = view.findViewById(R.id.iv_owner);
                albumArt = view.findViewById(R.id.iv_albumart);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(PlaylistHolder holder, int position) {
            final int finalPosition = position;
            // The album-art field holds either one URL or several URLs joined by a separator;
            // thumbUrl starts as the whole value and is replaced in the multi-cover case.
            String albumArt = items.get(position).getAlbumArtUrl();
            String thumbUrl = albumArt;
            // several cover urls are joined with "!@#"
            int index = albumArt.indexOf("!@#");
            // With no separator, only the single large cover view is shown and all four grid slots
            // are hidden.
            if (index == -1) {
                holder.albumArt.setVisibility(View.VISIBLE);
                holder.albumArt0.setVisibility(View.GONE);
                holder.albumArt1.setVisibility(View.GONE);
                holder.albumArt2.setVisibility(View.GONE);
                holder.albumArt3.setVisibility(View.GONE);

                new ImageDownloadTask(getActivity(), holder.albumArt, albumArt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                holder.albumArt.setVisibility(View.GONE);
                holder.albumArt0.setVisibility(View.VISIBLE);
                holder.albumArt1.setVisibility(View.VISIBLE);
                holder.albumArt2.setVisibility(View.VISIBLE);
                holder.albumArt3.setVisibility(View.VISIBLE);

                String[] split = albumArt.split("!@#");
                // The first cover, with every "default" in its URL replaced by "hqdefault",
                // becomes the thumbnail handed to the player. Example:
                // "a/default.jpg!@#b/default.jpg" gives "a/hqdefault.jpg".
                thumbUrl = split[0].replace("default", "hqdefault");
                // slots without a cover of this playlist show none
                holder.albumArt2.setImageDrawable(null);
                holder.albumArt3.setImageDrawable(null);
                // Segment i loads into grid slot i in order, so two segments fill slots 0 and 1
                // and leave the cleared slots 2 and 3 empty.
                for (int i = 0; i < split.length; i++) {
                    ImageView iv = null;
                    switch (i) {
                        case 0: iv = holder.albumArt0; break;
                        case 1: iv = holder.albumArt1; break;
                        case 2: iv = holder.albumArt2; break;
                        case 3: iv = holder.albumArt3; break;
                    }
                    new ImageDownloadTask(getActivity(), iv, split[i]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }

            // The owner image is loaded on every bind; the extra true flag is passed through to
            // ImageDownloadTask unchanged.
            new ImageDownloadTask(getActivity(), holder.ownerImage, items.get(position).getOwnerImageUrl(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            String title = "";
            // A Korean UI language shows getTitle(); any other language shows getEnglishTitle().
            String locale = getResources().getConfiguration().locale.getLanguage();
            if (locale.equalsIgnoreCase(new java.util.Locale("ko").getLanguage())) {
                title = items.get(position).getTitle();
            } else {
                title = items.get(position).getEnglishTitle();
            }
            holder.titleView.setText(title);
            // Marking the title selected is what lets a marquee-ellipsized TextView scroll on its
            // own.
            holder.titleView.setSelected(true);
            holder.ownerView.setText(items.get(position).getOwnerName());

            // Copied into a final local so the click listener below can read the thumbnail chosen
            // for this bind.
            final String albumArtUrl = thumbUrl;
            holder.musicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = null;
                    String albumArt = null;
                    int action = PlayAction.ACTION_REMOVE;
                    String videoId = null;
                    String listId = null;
                    String playlistTitle = null;
                    String artist = null;

                    // A missing list id, either null or the literal text "null", means the
                    // playlist is a single video: it is wrapped as a one-track playlist, passed to
                    // MainActivity and queued with ACTION_PLAY_NEXT together with the chosen
                    // thumbnail.
                    if (items.get(finalPosition).getListId() == null || items.get(finalPosition).getListId().equalsIgnoreCase("null")) {
                        activity = (MainActivity) getActivity();
                        activity.updatePlaylist(playlistToTracks(items.get(finalPosition)));

                        action = PlayAction.ACTION_PLAY_NEXT;
                        videoId = items.get(finalPosition).getVideoId();
                        listId = items.get(finalPosition).getListId();
                        playlistTitle = items.get(finalPosition).getTitle();
                        artist = items.get(finalPosition).getArtist();
                        albumArt = albumArtUrl;
                    } else {
                        // With a list id, the action defaults to ACTION_REMOVE and becomes
                        // ACTION_PLAY only when the id contains "playlist"; this branch passes no
                        // album art.
                        int index = items.get(finalPosition).getListId().indexOf("playlist");
                        if (index != -1) action = PlayAction.ACTION_PLAY;

                        activity = (MainActivity) getActivity();
                        videoId = items.get(finalPosition).getVideoId();
                        listId = items.get(finalPosition).getListId();
                        playlistTitle = items.get(finalPosition).getTitle();
                        artist = items.get(finalPosition).getArtist();
                    }
                    // The first argument, 6, marks a request coming from the playlist list, just
                    // as AlbumAdapter passes 1.
                    activity.playWithAdCheck(6, videoId, listId, playlistTitle, artist, albumArt, action);
                }
            });
        }

        @Override
        public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_item, parent, false);
            return new PlaylistHolder(view);
        }
    }

    /**
     * Shows tweets as cards that are either text only or split between a thumbnail and a text
     * column, each with a link button.
     */
    private class TwitterAdapter extends RecyclerView.Adapter<TwitterAdapter.TwitterHolder> {
        private ArrayList<NewsItem> items;

        public TwitterAdapter(ArrayList<NewsItem> items) {
            this.items = items;
        }

        public class TwitterHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView timeView;
            ImageView thumbView;
            Button linkButton;

            LinearLayout infoLayout;
            LinearLayout titleLayout;

            public TwitterHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tv_twitter_title);
                timeView = view.findViewById(R.id.tv_twitter_time);
                thumbView = view.findViewById(R.id.iv_twitter_img);
                linkButton = view.findViewById(R.id.bt_twitter_link);
                infoLayout = view.findViewById(R.id.layout_twitter_info);
                titleLayout = view.findViewById(R.id.layout_twitter_title);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(TwitterHolder holder, int position) {
            final int finalPosition = position;

            // Without an image, the thumbnail is hidden, the text column takes weight 100, and the
            // title wraps its content with up to 100 lines.
            if (items.get(position).getImageUrl() == null || items.get(position).getImageUrl().isEmpty()) {
                holder.thumbView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.infoLayout.getLayoutParams();
                params.weight = 100;
                holder.infoLayout.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) holder.titleLayout.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.titleLayout.setLayoutParams(params);
                holder.titleView.setMaxLines(100);
            } else {
                holder.thumbView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.thumbView.getLayoutParams();
                params.weight = 60;
                holder.thumbView.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) holder.infoLayout.getLayoutParams();
                params.weight = 40;
                holder.infoLayout.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) holder.titleLayout.getLayoutParams();
                params.height = (int)deviceInfo.dpToPx(50);
                holder.titleLayout.setLayoutParams(params);
                holder.titleView.setMaxLines(4);

                // An image already stored on the item is reused; otherwise the view is cleared
                // first, so a recycled holder never shows another tweet's picture, and the load
                // starts with the item passed alongside the view.
                Drawable thumbImage = items.get(position).getImage();
                if (thumbImage != null) {
                    holder.thumbView.setImageDrawable(thumbImage);
                } else {
                    holder.thumbView.setImageDrawable(null);
                    new ImageLoader(getActivity(), holder.thumbView, items.get(position).getImageUrl(), items.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            holder.titleView.setSelected(true);
            // Android N and later use the fromHtml overload with flags so CSS colors in the tweet
            // markup are kept; older versions only have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.titleView.setText(Html.fromHtml(items.get(position).getTitle(), Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                holder.titleView.setText(Html.fromHtml(items.get(position).getTitle()));
            }
            // The item's summary field is what fills the time line of the card.
            holder.timeView.setText(items.get(position).getSummary());
            // The link opens through an ACTION_VIEW intent, so any app that handles the URL can
            // show it.
            holder.linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = items.get(finalPosition).getLink();
                    Log.d("MainFragment", "+++ news link : " + link + " +++");

                    Uri url = Uri.parse(link);
                    Intent web = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(web);
                }
            });
        }

        @Override
        public TwitterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.twitter_item, parent, false);
            return new TwitterHolder(view);
        }
    }

    /**
     * Shows news items as title, summary and source, with the whole card clickable.
     */
    private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {
        private ArrayList<NewsItem> items;

        public NewsAdapter(ArrayList<NewsItem> items) {
            this.items = items;
        }

        public class NewsHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView summaryView;
            TextView sourceView;
            LinearLayout newsLayout;

            public NewsHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tv_title);
                summaryView = view.findViewById(R.id.tv_summary);
                sourceView = view.findViewById(R.id.tv_source);
                newsLayout = view.findViewById(R.id.layout_news);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(NewsHolder holder, int position) {
            final int finalPosition = position;
            getResources().getConfiguration().locale.getLanguage();
            holder.titleView.setText(items.get(position).getTitle());
            holder.summaryView.setText(items.get(position).getSummary());
            holder.sourceView.setText(items.get(position).getSource());
            // The listener is on the card layout rather than on a button, so a tap anywhere on the
            // item opens the article through ACTION_VIEW.
            holder.newsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = items.get(finalPosition).getLink();
                    Log.d("MainFragment", "+++ news link : " + link + " +++");

                    Uri url = Uri.parse(link);
                    Intent web = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(web);
                }
            });
        }

        @Override
        public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);
            return new NewsHolder(view);
        }
    }

    /**
     * listType picks the layout, whether the album name is shown and the title sent with playback:
     * 0 is songs, 2 music videos, 3 shows, 4 TV and 5 choreography.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder> {
        private ArrayList<PlaylistItem> items;
        private int listType;

        public MusicAdapter(Context context, ArrayList<PlaylistItem> items, int listType) {
            this.items = items;
            this.listType = listType;
        }

        public class MusicHolder extends RecyclerView.ViewHolder {
            TextView songTitleView;
            ImageView albumArtView;
            TextView albumNameView;
            Button musicButton;

            public MusicHolder(View view) {
                super(view);
                songTitleView = view.findViewById(R.id.tv_song_title);
                albumArtView = view.findViewById(R.id.iv_albumart);
                LinearLayout albumArtLayout = view.findViewById(R.id.layout_albumart);
                albumNameView = view.findViewById(R.id.tv_album_name);
                musicButton = view.findViewById(R.id.bt_music);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MusicHolder holder, int position) {
            final int finalPosition = position;
            // The image load starts on each bind, so a scrolled-back item downloads its cover
            // again through ImageDownloadTask.
            new ImageDownloadTask(getActivity(), holder.albumArtView, items.get(position).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            holder.songTitleView.setText(items.get(position).getTitle());
            holder.songTitleView.setSelected(true);

            // Only song lists show the album name; every other type hides that line to make room.
            if (listType == 0) {
                holder.albumNameView.setVisibility(View.VISIBLE);
                holder.albumNameView.setText(items.get(position).getAlbumName());
            } else {
                holder.albumNameView.setVisibility(View.GONE);
            }

            holder.musicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = null;
                    // Builds the "name - category" title for the player from the list type; a type
                    // outside these five cases leaves the title null.
                    switch (listType) {
                        case 0: title = getString(R.string.idol_name) + " - " + getString(R.string.idol_song); break;
                        case 2: title = getString(R.string.idol_name) + " - " + getString(R.string.idol_music_video); break;
                        case 5: title = getString(R.string.idol_name) + " - " + getString(R.string.idol_practice_video); break;
                        case 4: title = getString(R.string.idol_name) + " - " + getString(R.string.idol_tv); break;
                        case 3: title = getString(R.string.idol_name) + " - " + getString(R.string.idol_show_video); break;
                    }
                    MainActivity activity = (MainActivity) getActivity();
                    // listType is passed on as well, so MainActivity receives both the readable
                    // title and the list it came from.
                    activity.launchWithAdCheck(items.get(finalPosition).getVideoId(), items.get(finalPosition).getTitle(), items.get(finalPosition).getArtist(), items.get(finalPosition).getImageUrl(), PlayAction.ACTION_PLAY, title, listType);
                }
            });
        }

        @Override
        public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Music videos use their own item layout; every other type shares the music item
            // layout.
            if (listType == 2)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mv_item, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_item, parent, false);
            return new MusicHolder(view);
        }
    }

    /**
     * Shows member portraits and names, and on tap opens a dialog with the portrait and a profile
     * text in the UI language.
     */
    private class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistHolder> {
        private ArrayList<ArtistItem> items;

        public ArtistAdapter(ArrayList<ArtistItem> items) {
            this.items = items;
        }

        public class ArtistHolder extends RecyclerView.ViewHolder {
            ImageView albumArtView;
            TextView artistView;
            Button musicButton;

            public ArtistHolder(View view) {
                super(view);
                albumArtView = view.findViewById(R.id.iv_albumart);
                artistView = view.findViewById(R.id.tv_artist);
                musicButton = view.findViewById(R.id.bt_music);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ArtistHolder holder, int position) {
            final int finalPosition = position;
            // The language is read once per bind and captured by the click listener, so the dialog
            // uses the same language as the shown name.
            String locale = getResources().getConfiguration().locale.getLanguage();
            new ImageDownloadTask(getActivity(), holder.albumArtView, items.get(position).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (locale.equalsIgnoreCase(new java.util.Locale("ko").getLanguage())) {
                holder.artistView.setText(items.get(position).getName());
            } else {
                holder.artistView.setText(items.get(position).getEnglishName());
            }

            holder.musicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reuses the drawable already in the view; if the portrait has not
                    // finished loading, the tap does nothing.
                    Drawable profile = holder.albumArtView.getDrawable();
                    if (profile == null) return;

                    String textContent = null;
                    if (locale.equalsIgnoreCase(new java.util.Locale("ko").getLanguage())) {
                        // Korean UI uses the local name, real name and info, while other languages
                        // use the English ones; birth date, position, height and weight are shared
                        // by both.
                        textContent = formatArtistInfo(items.get(finalPosition).getName(), items.get(finalPosition).getRealName(), items.get(finalPosition).getBirthDate(), items.get(finalPosition).getPosition(), items.get(finalPosition).getHeight(), items.get(finalPosition).getWeight(), items.get(finalPosition).getInfo());
                    } else {
                        textContent = formatArtistInfo(items.get(finalPosition).getEnglishName(), items.get(finalPosition).getEnglishRealName(), items.get(finalPosition).getBirthDate(), items.get(finalPosition).getPosition(), items.get(finalPosition).getHeight(), items.get(finalPosition).getWeight(), items.get(finalPosition).getEnglishInfo());
                    }

                    MainActivity activity = (MainActivity) getActivity();
                    activity.showImageDialog(profile, textContent);
                }
            });
        }

        /**
         * Produces four lines then a blank line and the info text, for example "Name : A / Real
         * name : B", "Born : C", "Position : D", "Height : E / Weight : F", then the info, with
         * the labels from string resources.
         */
        private String formatArtistInfo(String name, String realName, String birth, String position, String height, String weight, String info) {
            String formattedString = getString(R.string.idol_member_name) + " : " + name + " / " + getString(R.string.idol_member_real_name) + " : " + realName + "\n";
            formattedString += getString(R.string.idol_member_born_date) + " : " + birth + "\n";
            formattedString += getString(R.string.idol_member_position) + " : " + position + "\n";
            formattedString += getString(R.string.idol_member_height) + " : " + height + " / " + getString(R.string.idol_member_weight) + " : " + weight + "\n\n" + info;

            return formattedString;
        }

        @Override
        public ArtistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false);
            return new ArtistHolder(view);
        }
    }

    /**
     * Shows albums with cover, title, type label, release date and, for albums with a list id, a
     * track-count badge.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {
        private ArrayList<AlbumItem> items;

        public AlbumAdapter(ArrayList<AlbumItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class AlbumHolder extends RecyclerView.ViewHolder {
            ImageView albumArtView;
            TextView nameView;
            TextView typeView;
            TextView dateView;
            Button musicButton;
            LinearLayout playlistLayout;
            TextView countView;

            public AlbumHolder(View view) {
                super(view);
                albumArtView = view.findViewById(R.id.iv_albumart);
                nameView = view.findViewById(R.id.tv_album_name);
                typeView = view.findViewById(R.id.tv_album_type);
                dateView = view.findViewById(R.id.tv_album_date);
                musicButton = view.findViewById(R.id.bt_music);
                playlistLayout = view.findViewById(R.id.layout_playlist);
                countView = view.findViewById(R.id.tv_playlist_count);
            }
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            final int finalPosition = position;
            new ImageDownloadTask(getActivity(), holder.albumArtView, items.get(position).getAlbumArtUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // INVISIBLE, not GONE, keeps the badge's space, so cards with and without a list id
            // keep the same layout.
            if (items.get(position).getListId() == null || items.get(position).getListId().equalsIgnoreCase("null")) {
                holder.playlistLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.playlistLayout.setVisibility(View.VISIBLE);
                holder.countView.setText(String.valueOf(items.get(position).getTotalCount()));
            }

            holder.nameView.setSelected(true);
            holder.nameView.setText(items.get(position).getTitle());
            holder.typeView.setText(albumTypeLabel(items.get(position).getType()));
            holder.dateView.setText(items.get(position).getReleaseDate());

            holder.musicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MainFragment", "+++ album:click : " + items.get(finalPosition).getListId() + " +++");

                    MainActivity activity = null;
                    String videoId = null;
                    String listId = null;
                    String title = null;
                    String artist = null;
                    String albumArt = null;
                    int action = 0;

                    // Without a list id, MainActivity gets the whole per-album tracks list built
                    // by buildTracks, and this album is queued with ACTION_PLAY_NEXT.
                    if (items.get(finalPosition).getListId() == null || items.get(finalPosition).getListId().equalsIgnoreCase("null")) {
                        ((MainActivity) getActivity()).updatePlaylist(tracks);

                        activity = (MainActivity) getActivity();
                        videoId = items.get(finalPosition).getVideoId();
                        listId = items.get(finalPosition).getListId();
                        title = items.get(finalPosition).getTitle();
                        artist = items.get(finalPosition).getArtist();
                        albumArt = items.get(finalPosition).getAlbumArtUrl();
                        action = PlayAction.ACTION_PLAY_NEXT;
                    } else {
                        activity = (MainActivity) getActivity();
                        videoId = items.get(finalPosition).getVideoId();
                        listId = items.get(finalPosition).getListId();
                        title = items.get(finalPosition).getTitle();
                        artist = items.get(finalPosition).getArtist();
                        albumArt = items.get(finalPosition).getAlbumArtUrl();
                        action = PlayAction.ACTION_REMOVE;
                    }

                    // The first argument, 1, marks the album list as the source of the request.
                    activity.playWithAdCheck(1, videoId, listId, title, artist, albumArt, action);
                }
            });
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
            return new AlbumHolder(view);
        }

        /**
         * Maps type codes 0 through 7 to bracketed, localized labels such as "[studio]"; any other
         * code returns null, which leaves the type line empty.
         */
        private String albumTypeLabel(int type) {
            String label = null;
            switch (type) {
                case 0: label = "[" + getString(R.string.idol_album_type_studio) + "]"; break;
                case 1: label  = "[" + getString(R.string.idol_album_type_ep) + "]"; break;
                case 2: label  = "[" + getString(R.string.idol_album_type_reuse) + "]"; break;
                case 3: label  = "[" + getString(R.string.idol_album_type_single) + "]"; break;
                case 4: label  = "[" + getString(R.string.idol_album_type_live) + "]"; break;
                case 5: label  = "[" + getString(R.string.idol_album_type_ost) + "]"; break;
                case 6: label  = "[" + getString(R.string.idol_album_type_omnibus) + "]"; break;
                case 7: label  = "[" + getString(R.string.idol_album_type_mixttape) + "]"; break;
            }
            return label;
        }
    }
}
