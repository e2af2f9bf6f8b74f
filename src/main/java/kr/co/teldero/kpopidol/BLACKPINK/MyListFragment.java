/*
 * Shows the user's saved playlists in one RecyclerView and, when a folder row is tapped, shows
 * that playlist's songs in the same view; listType records which of the two adapters is installed.
 * New playlists are typed into an inline input layer that setCreatePlaylistVisible toggles, and
 * each title is checked against the database for duplicates before it is inserted. The fragment
 * binds to PlayerService in onCreate and unbinds in onDestroy; until onServiceConnected runs,
 * playerService is null and every player call is skipped. Row clicks and menus use the bound
 * adapter position to index into playlists or musicList, so those lists must stay in the adapter's
 * order.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MyListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MyListFragment";
    /**
     * Values of listType: 0 while the folder list is shown, 1 while the songs of one playlist are
     * shown.
     */
    private static final int PLAYLIST_TYPE = 0;
    private static final int MUSIC_LIST_TYPE = 1;

    private ViewGroup rootView;
    private LinearLayout createPlaylistLayout;
    private LinearLayout createPlaylistRootLayout;
    private EditText playlistEditText;
    private TextView createPlaylistTextView;
    private RecyclerView recyclerView;
    private ArrayList<Playlist> playlists;
    /**
     * Reinstated by restoreList; loadPlaylists points it at the very list the adapter holds, so
     * adds and removals through the adapter also show up here.
     */
    private ArrayList<Playlist> playlistsBackup;
    private ArrayList<PlaylistItem> musicList;
    /**
     * A separate shallow copy taken in loadMusicList, which restoreList reinstates as the live
     * music list.
     */
    private ArrayList<PlaylistItem> musicListBackup;
    private int listType;
    private PlaylistDatabaseHelper playlistDatabase;
    private PlaylistAdapter playlistAdapter;
    private MusicListAdapter musicAdapter;
    /**
     * Null until the bound service connects; every use checks for null first.
     */
    private PlayerService playerService;

    /**
     * Casts the binder to PlayerService.LocalBinder and keeps the service instance it returns,
     * which works only for a service bound in the same process.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            android.util.Log.d(TAG, "+++ RemoteService connected +++");
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            android.util.Log.d(TAG, "+++ RemoteService disconnected +++");
        }
    };

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; the list
     * type arrives through getArguments in onCreate.
     */
    public MyListFragment() {
        new Handler();
    }

    /**
     * Acts only when listType is already MUSIC_LIST_TYPE, which is why the folder click handler
     * sets it first. The new adapter and musicList share one list object, so positions reported by
     * the adapter index musicList directly.
     */
    private void loadMusicList(int playListId) {
        if (listType == MUSIC_LIST_TYPE) {
            ArrayList<PlaylistItem> playlistItems = playlistDatabase.getPlaylistItems(playListId);

            android.util.Log.d(TAG, "+++ getMusicList:musicList.size() : " + playlistItems.size() + " +++");

            musicAdapter = new MusicListAdapter(playlistItems);
            recyclerView.setAdapter(musicAdapter);
            musicList = playlistItems;
            musicListBackup = (ArrayList<PlaylistItem>) playlistItems.clone();
        }
    }

    private void hideKeyboard() {
        // Closes the soft keyboard by passing the window token of the playlist input field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(playlistEditText.getWindowToken(), 0);
    }

    /**
     * Must run before loadPlaylists, because loading installs an adapter on recyclerView. The
     * input layer starts hidden; the create button opens it, and either the confirm text or the
     * keyboard's Done action submits it.
     */
    private void bindViews(ViewGroup layout) {
        recyclerView = layout.findViewById(R.id.recycle_music_list);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Starts as an empty list, so getDisplayNames finds no songs before any playlist has been
        // opened.
        musicList = new ArrayList<>();

        createPlaylistLayout = layout.findViewById(R.id.layout_create_playlist);
        createPlaylistLayout.setOnClickListener(this);
        createPlaylistRootLayout = layout.findViewById(R.id.layout_create_playlist_root);
        createPlaylistRootLayout.setVisibility(View.INVISIBLE);
        createPlaylistTextView = layout.findViewById(R.id.tv_create_playlist);
        createPlaylistTextView.setOnClickListener(this);
        playlistEditText = layout.findViewById(R.id.et_playlist);
        playlistEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndCreatePlaylist();
                    // Returning true marks Done as consumed, so the keyboard's own default
                    // handling does not run as well.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Deletes the database row by id, then drops the row from the adapter. Each row's listeners
     * capture their position when bound, so notifyItemRangeChanged rebinds every row from position
     * onward: removing index 1 of 4 moves the old rows 2 and 3 to indexes 1 and 2 with fresh
     * positions.
     */
    private void removePlaylist(String title, int playlistId, int position) {
        playlistDatabase.deletePlaylistTitle(playlistId);

        playlistAdapter.notifyItemRemoved(position);
        playlistAdapter.removeItem(position);
        playlistAdapter.notifyItemRangeChanged(position, playlistAdapter.getItemCount());
    }

    private void sendListToPlayer() {
        // Gives the player the list currently shown; it does nothing until the service has
        // connected.
        if (playerService != null) {
            playerService.setMusicList(musicList);
        }
    }

    private void showKeyboard() {
        // Makes the cursor visible and focuses the field before asking for the keyboard, because
        // showSoftInput acts on the view that has focus.
        playlistEditText.setCursorVisible(true);
        playlistEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(playlistEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    private void showPlaylistItemMenu(final Drawable drawable, final String songId, final String songTitle, final String songArtist, final String songUrl, final int position) {
        // Builds a new Drawable from the row's constant state, so the dialog gets its own instance
        // instead of the one shown in the row's ImageView.
        Drawable clone = drawable.getConstantState().newDrawable();
        String imageUrl = musicList.get(position).getImageUrl();
        String listId = musicList.get(position).getListId();
        PopupMenuDialog popupMenuDialog = new PopupMenuDialog(getActivity(), clone, songId, songTitle, songArtist, imageUrl, listId, 1);

        popupMenuDialog.setCanceledOnTouchOutside(true);
        popupMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface popupMenuDialog) {
                // The action is read only after the dialog closes, from whatever the dialog
                // recorded as selected.
                int selectedAction = ((PopupMenuDialog) popupMenuDialog).getSelectedAction();
                android.util.Log.d(TAG, "+++ getType : " + selectedAction + " +++");

                // Code 1 passes the list to the player and launches a play-next with the queue
                // title, 3 plays the song at position, and 4 deletes it; any other value does
                // nothing.
                switch (selectedAction) {
                    case 1: {
                        sendListToPlayer();

                        MainActivity activity = (MainActivity) getActivity();
                        activity.launchWithAdCheck(songId, songTitle, songArtist, songUrl,
                                PlayAction.ACTION_PLAY_NEXT, getString(R.string.queue),
                                4);
                        break;
                    }

                    case 3: {
                        playMusicAt(position);
                        break;
                    }

                    case 4: {
                        // Uses the database id of the item still at this position, so the delete
                        // matches what the row displayed.
                        removeMusicItem(musicList.get(position).getId(), position);
                        break;
                    }
                }
            }
        });

        popupMenuDialog.show();
    }

    private void showFolderMenu(View v, final String title, final int playlistId, final int position) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), v);

        // Only menu_remove is handled; for any other item the listener returns false and the click
        // is not consumed.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()) {
                    case R.id.menu_remove: {
                        removePlaylist(title, playlistId, position);
                        handled = true;
                    }
                    break;
                }

                return handled;
            }
        });

        // The menu items are inflated from the resource only after the listener is set, and show
        // anchors the popup to the tapped view.
        popup.inflate(R.menu.mylist_folder_more);
        popup.show();
    }

    private void playMusicAt(int position) {
        // Passes the tapped item, the whole current list and whether the player view is visible;
        // nothing happens before the service connects.
        if (playerService != null) {
            PlaylistItem item = musicList.get(position);
            boolean playerVisible = ((MainActivity) getActivity()).isPlayerVisible();
            playerService.addQueue(item, musicList, playerVisible);
        }
    }

    /**
     * An empty title and a duplicate title each show a toast and leave the layer open. Otherwise
     * the title is inserted, the field cleared, the keyboard and layer hidden, and the new id read
     * back by title, since the database assigns it.
     */
    private void checkAndCreatePlaylist() {
        String playlistTxt = playlistEditText.getText().toString();
        android.util.Log.d(TAG, "+++ checkNCreatePlayListTitle:playlistTxt : " + playlistTxt + " +++");

        // A title made only of spaces is not empty, so it passes this check.
        if (playlistTxt != null && !playlistTxt.equalsIgnoreCase("")) {
            if (playlistDatabase.checkDuplicatedTitle(playlistTxt)) {
                Toast.makeText(getActivity(), getString(R.string.input_playlist_duplicated), Toast.LENGTH_SHORT).show();
            } else {
                playlistDatabase.insertPlaylistTitle(playlistTxt);
                playlistEditText.setText("");
                hideKeyboard();
                setCreatePlaylistVisible(false);

                // A song count of 0 and a null image URL make onBindViewHolder show the song count
                // as zero and the default folder icon for the new row.
                Playlist playlist = new Playlist(
                        playlistDatabase.getPlaylistIdByTitle(playlistTxt),
                        playlistTxt,
                        0,
                        null);

                // With 3 playlists: notifyItemInserted(3) is called, addItem grows the list to 4,
                // and notifyItemRangeChanged(3, 1) rebinds that last row.
                playlistAdapter.notifyItemInserted(playlistAdapter.getItemCount());
                playlistAdapter.addItem(playlist);
                playlistAdapter.notifyItemRangeChanged(playlistAdapter.getItemCount() - 1, 1);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.input_playlist_title), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same order as removePlaylist: the database row first, then the adapter's list.
     */
    private void removeMusicItem(int id, int position) {
        // After the removal, rows from position to the end are rebound, so their captured
        // positions match the shortened list.
        playlistDatabase.deletePlaylistItem(id);
        musicAdapter.notifyItemRemoved(position);
        musicAdapter.removeItem(position);
        musicAdapter.notifyItemRangeChanged(position, musicAdapter.getItemCount());
    }

    /**
     * Holds the same list object as the fragment's musicList field, so removeItem changes both.
     */
    private class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {
        private ArrayList<PlaylistItem> musicList;

        public MusicListAdapter(ArrayList<PlaylistItem> musicList) {
            this.musicList = musicList;
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_list_item, parent, false);
            return new MusicViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MusicViewHolder holder, final int position) {
            // A new download task starts on every bind, including rebinds after a removal, and
            // runs on the shared thread pool, so several rows load in parallel.
            new ImageDownloadTask(
                    MyListFragment.this.getActivity(),
                    holder.albumArtView,
                    musicList.get(position).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            holder.titleView.setText(musicList.get(position).getTitle());
            holder.titleView.setSelected(true);
            holder.artistView.setText(musicList.get(position).getArtist());

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are read at click time from the captured position, which stays
                    // correct because removals rebind the rows that follow.
                    String songId = musicList.get(position).getVideoId();
                    String songTitle = musicList.get(position).getTitle();
                    String songArtist = musicList.get(position).getArtist();
                    String listId = musicList.get(position).getListId();

                    // The current list goes to the player before launching the add-queue action,
                    // and the activity's current title text is passed along with it.
                    sendListToPlayer();

                    String titleText = ((MainActivity) MyListFragment.this.getActivity()).getTitleText();
                    MainActivity activity = (MainActivity) MyListFragment.this.getActivity();
                    activity.launchWithAdCheck(songId, songTitle, songArtist, listId,
                            PlayAction.ACTION_ADD_QUEUE,
                            titleText,
                            4);
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current album-art drawable is passed, and showPlaylistItemMenu
                    // clones it before handing it to the dialog.
                    showPlaylistItemMenu(
                            holder.albumArtView.getDrawable(),
                            musicList.get(position).getVideoId(),
                            musicList.get(position).getTitle(),
                            musicList.get(position).getArtist(),
                            musicList.get(position).getListId(),
                            position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        /**
         * Changes only the list; callers send the adapter notifications around it.
         */
        public void removeItem(int position) {
            musicList.remove(position);
        }

        public class MusicViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout itemLayout;
            private TextView titleView;
            private TextView artistView;
            private ImageView albumArtView;
            private ImageView moreButton;

            public MusicViewHolder(View layout) {
                super(layout);
                titleView = layout.findViewById(R.id.tv_title);
                albumArtView = layout.findViewById(R.id.iv_albumart);
                itemLayout = layout.findViewById(R.id.layout_music_item);
                artistView = layout.findViewById(R.id.tv_artist);
                moreButton = layout.findViewById(R.id.iv_more);
            }
        }
    }

    /**
     * Reuses the song row layout for folders: the title line shows the playlist name and the
     * artist line shows its song count.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
        private ArrayList<Playlist> playlists;
        private Context context;

        public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
            this.playlists = playlists;
            this.context = context;
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_list_item, parent, false);
            return new PlaylistViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {
            String url = playlists.get(position).getImageUrl();

            // A playlist with no image URL gets the folder icon; otherwise the download targets
            // the art container layout rather than the ImageView.
            if (url == null) {
                holder.albumArtView.setImageResource(R.mipmap.ic_mylist_folder);
            } else {
                new ImageDownloadTask(
                        context,
                        holder.albumArtLayout,
                        playlists.get(position).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            holder.titleView.setText(playlists.get(position).getTitle());
            holder.artistView.setText("노래 " + playlists.get(position).getSongCount() + " 곡");

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches the mode before loading, because loadMusicList does nothing unless
                    // listType is MUSIC_LIST_TYPE.
                    listType = MUSIC_LIST_TYPE;

                    String titleInit = ((MainActivity) MyListFragment.this.getActivity()).getTitleText();
                    // Appends the folder name as a path segment: a title "My List" becomes "My
                    // List/Rock" for a playlist named "Rock".
                    String titleText = titleInit + "/" + playlists.get(position).getTitle();
                    ((MainActivity) MyListFragment.this.getActivity()).setTitleText(titleText);
                    getOwner().loadMusicList(playlists.get(position).getId());
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOwner().showFolderMenu(
                            v,
                            playlists.get(position).getTitle(),
                            playlists.get(position).getId(),
                            position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        /**
         * Appends to the shared list without notifying; checkAndCreatePlaylist sends the
         * notifications.
         */
        public void addItem(Playlist playlist) {
            playlists.add(playlist);
        }

        public void removeItem(int position) {
            playlists.remove(position);
        }

        public class PlaylistViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout itemLayout;
            private LinearLayout albumArtLayout;
            private ImageView albumArtView;
            private TextView titleView;
            private TextView artistView;
            private ImageView moreButton;

            public PlaylistViewHolder(View layout) {
                super(layout);

                itemLayout = layout.findViewById(R.id.layout_music_item);
                albumArtLayout = layout.findViewById(R.id.layout_albumart);
                albumArtView = layout.findViewById(R.id.iv_albumart);
                titleView = layout.findViewById(R.id.tv_title);
                artistView = layout.findViewById(R.id.tv_artist);
                moreButton = layout.findViewById(R.id.iv_more);
            }
        }

        /**
         * Gives the row listeners an explicit reference to the enclosing fragment.
         */
        final MyListFragment getOwner() {
            return MyListFragment.this;
        }
    }

    /**
     * restoreList first reinstalls an adapter for the current mode from its backup list. Only
     * PLAYLIST_TYPE then reloads the folders from the database and installs a fresh adapter; any
     * other argument leaves just the restored list in place.
     */
    public void loadPlaylists(int listType) {
        restoreList();

        if (listType == PLAYLIST_TYPE) {
            playlists = playlistDatabase.getPlaylists();
            // Assigns the same object rather than a copy, so restoreList later shows this list
            // with any edits made since.
            playlistsBackup = playlists;
            android.util.Log.d(TAG, "+++ getMylist:playList.size() : " + playlists.size() + " +++");

            playlistAdapter = new PlaylistAdapter(getActivity(), playlists);
            recyclerView.setAdapter(playlistAdapter);

            this.listType = listType;
        }
    }

    public int getListType() {
        return listType;
    }

    /**
     * Returns null when the current list is null or empty. Folder mode gives one entry per
     * playlist title; song mode gives two entries per song, artist then title, so two songs give
     * [artist1, title1, artist2, title2].
     */
    public String[] getDisplayNames() {
        String[] items = null;

        if (listType == PLAYLIST_TYPE) {
            if (playlists != null && playlists.size() > 0) {
                List<String> names = new ArrayList<>();

                for (Playlist playlist : playlists) {
                    names.add(playlist.getTitle());
                }

                items = names.toArray(new String[names.size()]);
            }
        } else {
            if (musicList != null && musicList.size() > 0) {
                List<String> names = new ArrayList<>();

                for (PlaylistItem playlistItem : musicList) {
                    names.add(playlistItem.getArtist());
                    names.add(playlistItem.getTitle());
                }

                items = names.toArray(new String[names.size()]);
            }
        }

        return items;
    }

    public boolean isCreatePlaylistVisible() {
        // True only for VISIBLE; both INVISIBLE and GONE count as hidden.
        return (createPlaylistRootLayout.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * Installs a fresh adapter over the backup list of the current mode and points the live field
     * at that same list, so click positions keep indexing what is shown.
     */
    public void restoreList() {
        if (listType == PLAYLIST_TYPE) {
            playlistAdapter = new PlaylistAdapter(getActivity(), playlistsBackup);
            recyclerView.setAdapter(playlistAdapter);
            this.playlists = playlistsBackup;
        } else {
            musicAdapter = new MusicListAdapter(musicListBackup);
            recyclerView.setAdapter(musicAdapter);
            this.musicList = musicListBackup;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.d(TAG, "+++ onCreate +++");
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key defaults to PLAYLIST_TYPE; with no arguments, listType keeps its
            // initial 0, which is the same value.
            listType = bundle.getInt("type", PLAYLIST_TYPE);
        }

        // Opens the playlist database with the same name and version arguments that
        // PlayListMenuDialog passes.
        playlistDatabase = new PlaylistDatabaseHelper(getActivity(), "KPP_DB", null, 7);

        // bind to PlayerService
        Intent intent = new Intent(getActivity(), PlayerService.class);
        // Binding is asynchronous: playerService stays null until onServiceConnected runs, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.util.Log.d(TAG, "+++ onCreateView +++");

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.my_list_fragment, container, false);
        bindViews(rootView);
        loadPlaylists(PLAYLIST_TYPE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        android.util.Log.d(TAG, "+++ onDestroy +++");

        // Unbind PlayerService
        getActivity().unbindService(serviceConnection);
        super.onDestroy();
    }

    /*
     * Handle click events. Checks the view id and acts accordingly.
     */
    @Override
    public void onClick(View view) {
        // The create button opens the input layer; the confirm text submits the typed title.
        switch (view.getId()) {
            case R.id.layout_create_playlist:
                setCreatePlaylistVisible(true);
                break;

            case R.id.tv_create_playlist:
                checkAndCreatePlaylist();
                break;
        }
    }

    /**
     * The create button and the input layer always get opposite visibility. Showing also focuses
     * the field and opens the keyboard; hiding leaves the keyboard alone, so
     * checkAndCreatePlaylist closes it separately.
     */
    public void setCreatePlaylistVisible(boolean show) {
        android.util.Log.d(TAG, "+++ ctlAddPlayListLayer:show : " + show + " +++");

        if (show) {
            createPlaylistLayout.setVisibility(View.INVISIBLE);
            createPlaylistRootLayout.setVisibility(View.VISIBLE);
            showKeyboard();
        } else {
            createPlaylistLayout.setVisibility(View.VISIBLE);
            createPlaylistRootLayout.setVisibility(View.INVISIBLE);
        }
    }
}
