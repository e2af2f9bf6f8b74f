/*
 * Shows a search screen. Saved search keywords from the playlist database appear first. A keyword
 * search sends a server query through CloudChartLoader and hides that history, and setMusicData
 * fills the result list when it is given results. Each result row loads its thumbnail and category
 * in the background, plays through MainActivity on tap, and opens a PopupMenuDialog from its more
 * button. The fragment binds to PlayerService in onCreate, and playerService stays null until the
 * connection callback arrives, so queue and list updates made before then are skipped.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    /**
     * Current search results. The result adapter, showItemDialog, playItem and syncMusicList all
     * read this same list, and setMusicData replaces it.
     */
    private ArrayList<PlaylistItem> musicList;
    private PlaylistDatabaseHelper databaseHelper;
    private CloudChartLoader chartLoader;
    private RecyclerView searchRecycler, historyRecycler;
    private SearchAdapter searchAdapter;
    private HistoryAdapter historyAdapter;
    /**
     * Set by onServiceConnected and null until the asynchronous bind completes; every use in this
     * class checks for null first.
     */
    private PlayerService playerService;
    private ViewGroup rootView;
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("SearchFragment", "+++ RemoteService connected +++");
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("SearchFragment", "+++ RemoteService disconnected +++");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("SearchFragment", "+++ onCreate +++");
        super.onCreate(savedInstanceState);
        chartLoader = new CloudChartLoader(getActivity());
        // onCreate runs before onCreateView, so this helper already exists when setupHistory reads
        // the search history.
        databaseHelper = new PlaylistDatabaseHelper(getActivity(), "KPP_DB", null, 7);
        Intent intent = new Intent(getActivity(), PlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. This binding is paired with
        // the unbindService call in onDestroy.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("SearchFragment", "+++ onCreateView +++");
        rootView = (ViewGroup) inflater.inflate(R.layout.search_fragment, container, false);
        // initViews must run first, because it assigns historyRecycler and searchRecycler, which
        // setupHistory and later setMusicData use.
        initViews(rootView);
        setupHistory();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d("SearchFragment", "+++ onDestroy +++");
        // Releases the binding made in onCreate. Unbinding a connection that is not bound throws
        // IllegalArgumentException.
        getActivity().unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Sets up both lists as vertical LinearLayoutManager lists and resets musicList to an empty
     * list, so each newly created view starts with no results.
     */
    private void initViews(ViewGroup view) {
        LinearLayout layout = view.findViewById(R.id.layout_music_list);

        searchRecycler = view.findViewById(R.id.recycle_music_list);
        // setHasFixedSize(true) tells RecyclerView that adapter content changes do not alter its
        // own size, so it can skip a full relayout when items change.
        searchRecycler.setHasFixedSize(true);
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        searchRecycler.setLayoutManager(searchLayoutManager);

        historyRecycler = view.findViewById(R.id.recycle_search_history);
        historyRecycler.setHasFixedSize(true);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        historyRecycler.setLayoutManager(historyLayoutManager);

        musicList = new ArrayList<>();
    }

    /**
     * Reads the stored keywords each time the view is created and shows them. A null list from the
     * helper gives zero rows through HistoryAdapter.getItemCount.
     */
    private void setupHistory() {
        ArrayList<String> list = databaseHelper.getSearchHistory();
        historyAdapter = new HistoryAdapter(getActivity(), list);
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the results with a fresh adapter over the given list. An empty list returns early,
     * so any previous results stay on screen. For example, a three-item list makes the result list
     * visible with three rows.
     */
    public void setMusicData(ArrayList<PlaylistItem> list) {
        Log.d("SearchFragment", "+++ getMusicData:musicList.size() " + list.size() + " +++ ");
        if (list.size() == 0) {
            return;
        }
        searchRecycler.setVisibility(View.VISIBLE);
        musicList = list;
        searchAdapter = new SearchAdapter(getActivity(), musicList, 0);
        searchRecycler.setAdapter(searchAdapter);
    }

    /**
     * The keyword goes through Uri.encode so that spaces and ampersands become %20 and %26 and
     * cannot break the parameter list. For example, the keyword "a b&c" is sent as a%20b%26c.
     */
    public void search(String keyword) {
        String query = "https://kpop-server.example/kpop_idol?searchInDBArtist=" + getString(R.string.idol_uniqe_name) + "&searchInDBTitle=" + Uri.encode(keyword);
        chartLoader.fetchChart(query, -1, 10);
        // INVISIBLE hides the history but keeps its layout space, while the history click path
        // uses GONE.
        historyRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * Lists past search keywords with a clock icon; tapping one hands the keyword to
     * MainActivity.searchFor.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<SearchFragment.HistoryAdapter.HistoryHolder> {
        private ArrayList<String> keywords;

        public HistoryAdapter(Context context, ArrayList<String> list) {
            keywords = list;
        }

        @Override
        public int getItemCount() {
            // A null keyword list counts as zero rows instead of throwing.
            return keywords == null ? 0 : keywords.size();
        }

        @Override
        public void onBindViewHolder(HistoryHolder holder, final int position) {
            holder.titleView.setText(keywords.get(position));
            holder.iconView.setImageResource(R.mipmap.ic_time);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) SearchFragment.this.getActivity()).searchFor(keywords.get(position));
                    // GONE, unlike INVISIBLE, also frees the history list's layout space.
                    historyRecycler.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_list_item, viewGroup, false);
            return new HistoryHolder(v);
        }

        /**
         * Caches the row's views once per inflated item so that rebinding does not repeat
         * findViewById.
         */
        public class HistoryHolder extends RecyclerView.ViewHolder {
            private LinearLayout layout;
            private TextView titleView;
            private ImageView iconView;

            public HistoryHolder(View view) {
                super(view);
                this.layout = view.findViewById(R.id.layout_history_item);
                this.titleView = view.findViewById(R.id.tv_title);
                this.iconView = view.findViewById(R.id.iv_icon);
            }
        }
    }

    /**
     * Shows search results. When built by setMusicData, items is the same list object as
     * musicList, so one position indexes both.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchFragment.SearchAdapter.SearchHolder> {
        private Context context;
        private ArrayList<PlaylistItem> items;

        public SearchAdapter(Context context, ArrayList<PlaylistItem> list, int type) {
            items = list;
            this.context = context;
        }

        /**
         * Maps category codes 0 to 5 to display strings. Any other code yields null, which
         * TextView.setText shows as empty text.
         */
        private String categoryName(int type) {
            String category;
            switch (type) {
                case 0:
                    category = SearchFragment.this.getString(R.string.idol_song);
                    break;
                case 1:
                    category = SearchFragment.this.getString(R.string.idol_album);
                    break;
                case 2:
                    category = SearchFragment.this.getString(R.string.idol_music_video);
                    break;
                case 3:
                    category = SearchFragment.this.getString(R.string.idol_show_video);
                    break;
                case 4:
                    category = SearchFragment.this.getString(R.string.idol_tv);
                    break;
                case 5:
                    category = SearchFragment.this.getString(R.string.idol_practice_video);
                    break;
                default:
                    category = null;
                    break;
            }
            return category;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final SearchHolder holder, final int position) {
            // A new download task starts on every bind, including rebinds of recycled rows.
            // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of one at a time on
            // AsyncTask's default serial executor.
            new ImageDownloadTask(context, holder.albumArtLayout, items.get(position).getThumbnailUrl())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            int type = items.get(position).getCategory();
            if (items.get(position).getCategory() == -1) {
                // Category not known yet: load the video details from the server
                String query = "https://kpop-server.example/kpop_idol?YTGetDetailInfoVideoID=" + items.get(position).getVideoId();
                new CloudChartLoader(SearchFragment.this.getActivity()).fetchWithView(query, holder.subInfoView, 100, position, items);
            } else {
                String category = categoryName(type);
                holder.subInfoView.setText(category);
            }
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The service receives the current results before the launch call runs, so it
                    // holds the list the user is looking at.
                    syncMusicList();
                    ((MainActivity) SearchFragment.this.getActivity()).launchWithAdCheck(items.get(position).getVideoId(), items.get(position).getTitle(), items.get(position).getArtist(), items.get(position).getThumbnailUrl(), PlayAction.ACTION_PLAY_NEXT, SearchFragment.this.getString(R.string.queue), 4);
                }
            });
            holder.titleView.setText(items.get(position).getTitle());
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the album art layout's background as it is at click time;
                    // showItemDialog copies it before giving it to the dialog.
                    showItemDialog(holder.albumArtLayout.getBackground(), items.get(position).getVideoId(), items.get(position).getTitle(), items.get(position).getArtist(), items.get(position).getThumbnailUrl(), position);
                }
            });
            // A TextView runs a marquee only while selected, so this lets long titles scroll when
            // the layout uses marquee ellipsizing.
            holder.titleView.setSelected(true);
        }

        @Override
        public SearchHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_list_item, viewGroup, false);
            return new SearchHolder(v);
        }

        public class SearchHolder extends RecyclerView.ViewHolder {
            private LinearLayout layout;
            private LinearLayout albumArtLayout;
            private TextView titleView, subInfoView;
            private ImageView moreButton;

            public SearchHolder(View view) {
                super(view);
                this.layout = view.findViewById(R.id.layout_music_item);
                this.albumArtLayout = view.findViewById(R.id.layout_albumart);
                this.titleView = view.findViewById(R.id.tv_title);
                this.subInfoView = view.findViewById(R.id.tv_subinfo);
                this.moreButton = view.findViewById(R.id.iv_more);
            }
        }
    }

    /**
     * Adds the item at this position to the service queue, together with the whole result list and
     * whether the player is visible. Nothing happens while the service is unbound.
     */
    private void playItem(int position) {
        if (playerService != null) {
            PlaylistItem item = musicList.get(position);
            boolean playerVisible = ((MainActivity) getActivity()).isPlayerVisible();
            playerService.addQueue(item, musicList, playerVisible);
        }
    }

    /**
     * Acts on the user's choice only after the dialog is dismissed, including a dismissal by
     * touching outside. Any selected action other than 1 or 3 does nothing.
     */
    private void showItemDialog(Drawable icon, final String videoID, final String videoTitle, final String artist, final String url,
                                final int position) {

        // newDrawable builds a separate Drawable from the shared constant state, so bounds or
        // state changes in the dialog do not touch the row's own drawable instance.
        Drawable musicIcon = icon.getConstantState().newDrawable();
        // The thumbnail path and URL are read from musicList, the list the adapter shows, at the
        // row's position.
        final String videoThumbnail = musicList.get(position).getThumbnailPath();
        final String thumbnailUrl = musicList.get(position).getThumbnailUrl();
        PopupMenuDialog myDialog = new PopupMenuDialog(getActivity(), musicIcon, videoID, videoTitle, artist, videoThumbnail,
                thumbnailUrl, 0);
        myDialog.setCanceledOnTouchOutside(true);
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                int selectedAction = ((PopupMenuDialog) dialogInterface).getSelectedAction();
                Log.d("SearchFragment", "+++ getType : " + selectedAction + " +++");
                // 1: play next, 3: add to the player queue
                switch (selectedAction) {
                    case 1:
                        syncMusicList();
                        ((MainActivity) getActivity()).launchWithAdCheck(videoID, videoTitle, artist, url, PlayAction.ACTION_PLAY_NEXT, getString(R.string.queue), 4);
                        break;
                    case 3:
                        playItem(position);
                        break;
                }
            }
        });
        myDialog.show();
    }

    /**
     * Pushes the current result list to the service if it is bound. Before binding completes this
     * does nothing, and the service keeps whatever list it already had.
     */
    private void syncMusicList() {
        Log.d("SearchFragment", "+++ setMusicList:mService : " + playerService + " +++");
        if (playerService != null) {
            Log.d("SearchFragment", "+++ setMusicList:mMusicList : " + musicList + " +++");
            playerService.setMusicList(musicList);
        }
    }
}
