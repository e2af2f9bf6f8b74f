/*
 * A dialog that files one song, given at construction, into a playlist the user picks: tapping a
 * row inserts the song into that playlist, shows a toast in a language-dependent word order and
 * closes the dialog. The user can also create a playlist inline, after which the whole list is
 * reloaded from the database. Views are bound in onCreate, so the helpers that touch them work
 * only once the dialog has been created. A global layout listener estimates the soft keyboard
 * height to follow when the keyboard opens and closes.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class PlayListMenuDialog extends Dialog implements View.OnClickListener {
    private ConstraintLayout rootLayout;
    private LinearLayout playlistRootLayout;
    private LinearLayout createPlaylistLayout;
    private LinearLayout createPlaylistRootLayout;
    private EditText playlistEditText;
    private TextView createPlaylistTextView;
    private PlaylistDatabaseHelper playlistDatabase;
    private RecyclerView playlistRecycler;
    private DialogPlaylistAdapter playlistAdapter;
    private Context context;
    private String videoId;
    private String title;
    private String artist;
    private String imgDef;
    private String imgStd;
    private PlayerService playerService;
    /**
     * Last known keyboard state, so the layout listener reacts only when the state changes.
     */
    private boolean keyboardVisible;

    /**
     * Stores the song fields that every row click inserts; the transparent background is set here
     * and set again in onCreate.
     */
    public PlayListMenuDialog(Context context, String videoId, String title, String artist, String imgDef, String imgStd) {
        super(context, R.style.AlertDialogCustom);
        new Handler();

        this.context = context;
        this.videoId = videoId;
        this.title = title;
        this.artist = artist;
        this.imgDef = imgDef;
        this.imgStd = imgStd;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void checkAndCreatePlaylist() {
        String playlistTxt = playlistEditText.getText().toString();
        Log.d("PlayListMenuDlg", "+++ checkNCreatePlayListTitle:playlistTxt : " + playlistTxt + " +++");

        // An empty title shows a toast; any other text is inserted, the keyboard closed and the
        // list rebuilt so the new playlist appears.
        if (playlistTxt != null && !playlistTxt.equalsIgnoreCase("")) {
            playlistDatabase.insertPlaylistTitle(playlistTxt);
            hideKeyboard();
            refreshPlaylists();
        } else {
            Toast.makeText(context, context.getString(R.string.input_playlist_title), Toast.LENGTH_SHORT).show();
        }
    }

    private void setCreatePlaylistVisible(boolean show) {
        Log.d("PlayListMenuDlg", "+++ ctlAddPlayListLayer:show : " + show + " +++");

        if (show) {
            createPlaylistLayout.setVisibility(View.INVISIBLE);
            createPlaylistRootLayout.setVisibility(View.VISIBLE);
            showKeyboard();
        } else {
            createPlaylistLayout.setVisibility(View.VISIBLE);
            createPlaylistRootLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshPlaylists() {
        // Builds a new adapter from the database on every call instead of patching the existing
        // one.
        ArrayList<Playlist> playlistList = playlistDatabase.getPlaylistTitles();
        playlistAdapter = new DialogPlaylistAdapter(context, playlistList);
        playlistRecycler.setAdapter(playlistAdapter);
    }

    private void startEntryAnimation() {
        AnimationSet set = new AnimationSet(true);
        // Slides the layout up from 1000 pixels below its place with an overshoot, while fading it
        // from transparent to opaque; both run for 300 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 1000, 0);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.overshoot_interpolator));
        alpha.setDuration(300);
        set.addAnimation(animation);
        set.addAnimation(alpha);
        set.setRepeatCount(Animation.INFINITE);
        playlistRootLayout.startAnimation(set);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(playlistEditText.getWindowToken(), 0);
    }

    private void bindViews() {
        createPlaylistLayout = findViewById(R.id.layout_create_playlist);
        createPlaylistLayout.setOnClickListener(this);
        playlistRootLayout = findViewById(R.id.layout_playlist_root);
        createPlaylistRootLayout = findViewById(R.id.layout_create_playlist_root);
        createPlaylistRootLayout.setVisibility(View.INVISIBLE);
        rootLayout = findViewById(R.id.layout_root);
        rootLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootLayout.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;

                        // The 15% margin keeps system bars from counting as a keyboard, and the
                        // keyboardVisible check stops repeated layout passes from redoing the same
                        // work.
                        if (keypadHeight > screenHeight * 0.15 && keyboardVisible == false) {
                            keyboardVisible = true;
                            playlistEditText.setCursorVisible(true);
                            if (playerService != null) {
                                playerService.setOverlayPlayerVisible(false);
                            }
                        } else if (keypadHeight <= screenHeight * 0.15 && keyboardVisible == true){
                            keyboardVisible = false;
                            if (playerService != null) {
                                playerService.setOverlayPlayerVisible(true);
                            }
                        }
                    }
                });

        playlistEditText = findViewById(R.id.et_playlist);
        playlistEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard submits the title just like the confirm text, and
                    // returning true consumes the action.
                    checkAndCreatePlaylist();
                    return true;
                }

                return false;
            }
        });

        createPlaylistTextView = findViewById(R.id.tv_create_playlist);
        createPlaylistTextView.setOnClickListener(this);
        playlistRecycler = findViewById(R.id.recycle_playlist);
        playlistRecycler.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        playlistRecycler.setLayoutManager(layoutManager);
    }

    private void showKeyboard() {
        // The field is focused before the keyboard is requested, because showSoftInput acts on the
        // focused view.
        playlistEditText.setCursorVisible(true);
        playlistEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(playlistEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input layer; only a second Back dismisses the dialog.
        if (createPlaylistRootLayout.getVisibility() == View.VISIBLE) {
            setCreatePlaylistVisible(false);
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_create_playlist:
                setCreatePlaylistVisible(true);
                break;

            case R.id.tv_create_playlist:
                checkAndCreatePlaylist();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. The views are then bound, the
        // list is filled from the database the views need, and finally the root layout is animated
        // in.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.playlist_menu);

        playlistDatabase = new PlaylistDatabaseHelper(
                context,
                "KPP_DB",
                null,
                7);

        bindViews();
        refreshPlaylists();
        startEntryAnimation();
    }

    /**
     * Rows show only playlist titles; a tap adds the dialog's song to the chosen playlist.
     */
    private class DialogPlaylistAdapter extends RecyclerView.Adapter<DialogPlaylistAdapter.DialogPlaylistViewHolder> {
        private ArrayList<Playlist> playlists;

        public DialogPlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
            this.playlists = playlists;
        }

        @Override
        public DialogPlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlist_title_item, parent, false);
            return new DialogPlaylistViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final DialogPlaylistViewHolder holder, final int position) {
            holder.titleView.setText(playlists.get(position).getTitle());

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inserts the stored song fields under the id of the playlist at the tapped
                    // position.
                    playlistDatabase.insertPlaylistItem(
                            playlists.get(position).getId(),
                            videoId,
                            title,
                            artist,
                            imgDef,
                            imgStd);

                    String text;
                    // In Korean the playlist name comes before the added message, otherwise after
                    // it: a playlist "Mix" yields "Mix <added>" versus "<added> Mix".
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREA.getLanguage())) {
                        text = playlists.get(position).getTitle() + " " + context.getString(R.string.added_playlist);
                    } else {
                        text = context.getString(R.string.added_playlist) + " " + playlists.get(position).getTitle();
                    }

                    Toast.makeText(
                            context,
                            text,
                            Toast.LENGTH_SHORT).show();
                    // Closes after each insertion, so each time the dialog is opened the song goes
                    // into only one playlist.
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        public class DialogPlaylistViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout itemLayout;
            private TextView titleView;

            public DialogPlaylistViewHolder(View layout) {
                super(layout);

                itemLayout = layout.findViewById(R.id.layout_playlist_item);
                titleView = layout.findViewById(R.id.tv_title);
            }
        }
    }
}
