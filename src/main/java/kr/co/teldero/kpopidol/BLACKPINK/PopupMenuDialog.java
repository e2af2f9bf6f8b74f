/*
 * A borderless action menu for one video that shows its album art, title and an artist label, with
 * share, play, add-to-playlist, add-to-queue and two delete entries. The constructor stores the
 * video data, and onCreate fills the header, wires every entry to onClick, hides entries according
 * to playlistState and starts the entry animation. A click stores an action code that callers read
 * through getSelectedAction after dismissal. The share and add-to-playlist entries also act
 * immediately.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

public class PopupMenuDialog extends Dialog implements View.OnClickListener {
    private Drawable albumArt;
    private String artist;
    private LinearLayout popupRoot;
    /**
     * Action codes set in onClick: 0 share, 1 play, 2 add to playlist, 3 add to queue, 4 delete
     * from playlist, 5 delete from queue.
     */
    private int selectedAction;
    private String title;
    private String videoId;
    private String url;
    private String listId;
    private Context context;
    /**
     * Expected values are 0, 1 or 2, which choose the delete entries onCreate shows; any other
     * value leaves the layout's own visibility.
     */
    private int playlistState;

    public PopupMenuDialog(Context context, Drawable albumArt, String videoId, String title, String artist, String url, String listId, int playlistState) {
        super(context, R.style.AlertDialogCustom);
        new Handler();
        this.context = context;
        this.albumArt = albumArt;
        this.videoId = videoId;
        this.title = title;
        // The artist shown in the header, and passed on to the playlist dialog, comes from the
        // idol_name string resource.
        this.artist = context.getString(R.string.idol_name);
        this.url = url;
        this.listId = listId;
        this.playlistState = playlistState;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void startEntryAnimation() {
        AnimationSet set = new AnimationSet(true);
        // The popup slides up from 1000 px below its place over 300 ms, while fading in over the
        // same 300 ms.
        TranslateAnimation transAnimation = new TranslateAnimation(0.0f, 0.0f, 1000.0f, 0.0f);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        transAnimation.setDuration(300);
        transAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.overshoot_interpolator));
        fadeInAnimation.setDuration(300);
        set.addAnimation(transAnimation);
        set.addAnimation(fadeInAnimation);
        set.setRepeatCount(Animation.INFINITE);
        this.popupRoot.startAnimation(set);
    }

    private void shareVideo() {
        // Builds a plain-text share whose subject is the title and whose body is a YouTube watch
        // link for videoId, then shows it through a system chooser so the user picks the target
        // app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.title);
        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + this.videoId);
        getContext().startActivity(Intent.createChooser(intent, "Share link!"));
    }

    public int getSelectedAction() {
        return this.selectedAction;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_add_playlist:
                this.selectedAction = 2;
                // Opens a second dialog with the same video data; this menu is dismissed right
                // after, while the new dialog stays on screen as a separate window.
                PlayListMenuDialog dialog = new PlayListMenuDialog(this.context, videoId, title, artist, url, listId);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            case R.id.layout_add_queue:
                this.selectedAction = 3;
                break;
            case R.id.layout_delete_playlist:
                this.selectedAction = 4;
                break;
            case R.id.layout_delete_queue:
                this.selectedAction = 5;
                break;
            case R.id.layout_play:
                this.selectedAction = 1;
                break;
            case R.id.layout_share:
                this.selectedAction = 0;
                shareVideo();
                break;
            default:
                // Clicks on any other view return without dismissing, so the stored action is
                // unchanged.
                return;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requireNonNull throws NullPointerException at once if the dialog has no window, instead
        // of failing later in the call.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_menu);
        this.popupRoot = findViewById(R.id.layout_popup_root);
        ((ImageView) findViewById(R.id.iv_popup_albumart)).setImageDrawable(this.albumArt);
        ((TextView) findViewById(R.id.tv_popup_title)).setText(this.title);
        ((TextView) findViewById(R.id.tv_popup_artist)).setText(this.artist);
        LinearLayout shareLayout = findViewById(R.id.layout_share);
        LinearLayout playLayout = findViewById(R.id.layout_play);
        LinearLayout addPlaylistLayout = findViewById(R.id.layout_add_playlist);
        LinearLayout addQueueLayout = findViewById(R.id.layout_add_queue);
        LinearLayout deletePlaylistLayout = findViewById(R.id.layout_delete_playlist);
        LinearLayout deleteQueueLayout = findViewById(R.id.layout_delete_queue);
        shareLayout.setOnClickListener(this);
        playLayout.setOnClickListener(this);
        addPlaylistLayout.setOnClickListener(this);
        addQueueLayout.setOnClickListener(this);
        deletePlaylistLayout.setOnClickListener(this);
        deleteQueueLayout.setOnClickListener(this);
        // State 0 hides both delete entries. State 1 shows only delete-from-playlist. State 2
        // shows delete-from-queue and hides add-to-queue.
        switch (this.playlistState) {
            case 0:
                deletePlaylistLayout.setVisibility(View.GONE);
                deleteQueueLayout.setVisibility(View.GONE);
                break;
            case 1:
                deletePlaylistLayout.setVisibility(View.VISIBLE);
                deleteQueueLayout.setVisibility(View.GONE);
                break;
            case 2:
                deletePlaylistLayout.setVisibility(View.GONE);
                deleteQueueLayout.setVisibility(View.VISIBLE);
                addQueueLayout.setVisibility(View.GONE);
                break;
        }
        startEntryAnimation();
    }

}
