/*
 * Runs a YouTube player with custom controls over a song queue that it keeps in step with a bound
 * PlayerService, along with an optional shuffled order and a related-videos panel. Startup reads
 * the intent, builds the views, initializes the chromeless player and binds the service;
 * onServiceConnected then fetches or adopts the queue, and refreshMusicList derives the index,
 * shuffle order, adapter and playback from it. Song changes go through moveToAdjacentSong or
 * checkNPlay into loadSong and setupAndPlay, where isNewVideo decides between loading a video and
 * seeking within the current one. Repeat and shuffle settings live in prefs and decide what
 * happens when a video ends. When the screen is paused or minimized, playback is handed to the
 * service's floating player or announced by broadcast, and onResume takes the time and state back
 * from the service.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

public class YouTubeActivity extends YouTubeBaseActivity implements View.OnClickListener {

    private LinearLayout downLayout;
    private LinearLayout moreLayout;
    private LinearLayout homeLayout;
    private LinearLayout fullscreenLayout;
    private LinearLayout shareLayout;
    private LinearLayout addPlaylistLayout;
    private LinearLayout castLayout;
    private LinearLayout musicOnlyLayout;
    private LinearLayout lyricsLayout;
    private LinearLayout mvLayout;
    private LinearLayout stageLayout;

    private LinearLayout topCtlLayout;
    private LinearLayout rootLayout;
    private LinearLayout bottomCtlLayout;
    private LinearLayout controlLayout;
    private LinearLayout songInfoLayout;
    private LinearLayout controlPanelLayout;
    private LinearLayout nextSongLayout;
    private LinearLayout progressLayout;
    private ConstraintLayout musicListLayout;
    private ConstraintLayout playBtnLayout;

    private LinearLayout similarRootLayout;
    private TextView similarTitleText;
    private RecyclerView similarRecycler;
    private TextView titleText;
    private TextView artistText;
    private TextView containerTitleText;
    private TextView curTimeText;
    private TextView totalDurationText;
    private TextView nextInfoText;
    private ImageView listArrowView;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private ImageView playButton;
    private RecyclerView musicRecycler;

    private SeekBar seekBar;

    /**
     * Stays -1 until onNewIntent or onResume supplies a state, and while it is -1 setupAndPlay
     * does nothing for an unchanged video. Value 1 means playback should resume: setupAndPlay then
     * calls resumePlayback, and onWindowFocusChanged calls play() and resets it to 0.
     */
    private int playState = -1;
    /**
     * Start offset in milliseconds for the next load or seek. It is set from the intent or from
     * the service in onResume. resumePlayback and playNextSong reset it to 0, so a stored offset
     * is used only once.
     */
    private int seekMillis;
    /**
     * Passed to the chart loader with each cloud query. onNewIntent replaces it only when the
     * intent carries a chnID, which it detects through the -2 default.
     */
    private int channelId;

    private String videoId;
    private String songTitle;
    private String artist;
    private String container;
    private String listId;
    private String imagePath;

    private PlaylistListener playlistListener;
    /**
     * Current queue in play order. It can be the service's list, similarList itself after
     * playSimilarVideo, or null before the service delivers one. Navigation reads it when shuffle
     * is off.
     */
    private ArrayList<PlaylistItem> musicList;
    /**
     * Shuffled order of musicList, with the playing song first when it is built here. Null means
     * no order exists yet, so shuffleList builds one on demand. In shuffle mode the adapter shows
     * this object directly.
     */
    private ArrayList<PlaylistItem> shuffledList;
    private ArrayList<PlaylistItem> similarList;

    private int musicType;
    /**
     * The PlayAction that started this screen. onServiceConnected and onNewIntent use it to choose
     * between querying the cloud, reusing the service's list and querying by title.
     */
    private int callerId;

    /**
     * Position of the playing song in the active list: shuffledList when shuffle is on, otherwise
     * musicList. findCurrentIndex usually recomputes it, but checkNPlay reads it exactly as the
     * caller set it.
     */
    private int curIndex;

    private boolean needNewShuffle;
    /**
     * Comes from the last onNewIntent. handOffToService uses it to choose the service's floating
     * player over the overlay broadcast.
     */
    private boolean isFloating;
    /**
     * True while toggleListMode has the queue expanded. onBackPressed collapses the queue before
     * it minimizes.
     */
    private boolean isListShown;
    /**
     * False between onPause and the next onNewIntent. onResume takes the play time and state from
     * the service only while it is false, so values from a new intent are not overwritten.
     */
    private boolean isForeground;
    /**
     * True when videoId changed; cleared by the state listener's onVideoStarted().
     */
    private boolean isNewVideo;

    /**
     * 0 plays through once, 1 repeats the whole list and 2 repeats the current video. It mirrors
     * prefs, and prefs is what advanceOrStop and getNextSongInfo read.
     */
    private int repeatMode;

    private YouTubePlayer youTubePlayer;
    private PlayerService playerService;
    private DeviceInfo dpHelper;
    private YouTubePlayerView playerView;
    private PlayerAdapter playerAdapter;
    private SimilarAdapter similarAdapter;
    private CloudChartLoader musicLoader;
    private ViewFader controlFader;

    private YouTubePlayer.OnInitializedListener initListener;

    private PrefsManager prefs;

    /**
     * Runs progressTask and hideControlsTask, so removeCallbacks on this handler cancels only
     * those loops. Both handlers use the looper of the thread that constructs the activity.
     */
    private Handler controlsHandler=new Handler();
    /**
     * Posts view updates, so text and icon changes made through it run in posting order on that
     * looper.
     */
    private Handler uiHandler =new Handler();

    /**
     * True only while the user drags the seek bar. This keeps onProgressChanged from seeking on
     * the setProgress calls that updateProgress makes every 100 ms.
     */
    private boolean isSeeking;

    /**
     * Registered in onCreate and removed in onDestroy. NEED_SERVICE_TERMINATE unbinds and stops
     * the service before finishing, and TERMINATE_APP only finishes. The filter also admits
     * OVERLAY_PLAYER_HIDE, which matches neither branch, so for it only the log line runs.
     */
    private final BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Log.d("YouTubeActivity", "+++ action : "+action+" +++");
            if(action!=null){
                if(action.equalsIgnoreCase("kr.co.teldero.kpopidol.BLACKPINK.NEED_SERVICE_TERMINATE")){
                    terminateService();
                }
                else if(action.equalsIgnoreCase("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP")){
                    finish();
                }
            }
        }
    };

    /**
     * playerService is null until this point, so the playback-enabled flag and the video-change notice are
     * sent here first. Before this callback both calls are no-ops. callerId then picks the list
     * source: ACTION_PLAY queries by musicType, queue additions reuse the service's list, and
     * ACTION_REMOVE queries type 7, which is built from songTitle.
     */
    ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("YouTubeActivity","+++ RemoteService connected +++");
            // The cast to LocalBinder depends on the service running in this process and returning
            // its own object. From here on, the null checks on playerService in other methods
            // pass.
            playerService=((PlayerService.LocalBinder)binder).getService();
            setServicePlaybackEnabled(true);
            notifyServiceVideoChange();
            if(callerId== PlayAction.ACTION_PLAY){
                queryCloudData(musicType,channelId);
            }
            else if(callerId==PlayAction.ACTION_ADD_QUEUE || callerId==PlayAction.ACTION_PLAY_NEXT){
                refreshMusicList();
            }
            else if(callerId==PlayAction.ACTION_REMOVE){
                queryCloudData(7,channelId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("YouTubeActivity","+++ RemoteService disconnected +++");
        }
    };


    /**
     * Reads the launch intent into the song fields and always marks the video as new, so the first
     * setupAndPlay loads it instead of seeking. callerId falls back to ACTION_PLAY_NEXT, which
     * makes onServiceConnected reuse the service's list. chnID is read twice, and the second read,
     * with default 0, is the value that stays.
     */
    private void loadIntentExtras(Intent receivedIntent){
        videoId=receivedIntent.getStringExtra("videoID");
        listId=receivedIntent.getStringExtra("listID");
        songTitle=receivedIntent.getStringExtra("title");
        artist=receivedIntent.getStringExtra("artist");
        imagePath=receivedIntent.getStringExtra("imgPath");
        callerId=receivedIntent.getIntExtra("callerID", PlayAction.ACTION_PLAY_NEXT);
        channelId=receivedIntent.getIntExtra("chnID", -1);
        container=receivedIntent.getStringExtra("container");
        channelId=receivedIntent.getIntExtra("chnID", 0);
        musicType=receivedIntent.getIntExtra("type", 0);
        seekMillis=receivedIntent.getIntExtra("seekMils", 0);

        isNewVideo = true;
        Log.d("YouTubeActivity", "+++ YouTubeActivity:videoID, listID, title, artist, imgPath, callerID, mContainer, mChnID, mType : " +
                videoId + ", " + listId + ", " + songTitle + ", " + artist + ", " + imagePath + ", " + callerId + ", " +
                container + ", " + channelId + ", " + musicType + " +++");
    }

    /**
     * Attached to the player in onInitializationSuccess. Each callback only logs, so playlist
     * moves inside the player change neither curIndex nor the queue here.
     */
    private final class PlaylistListener implements YouTubePlayer.PlaylistEventListener{
        @Override
        public void onNext(){ Log.d("YouTubeActivity","+++ PlaylistEventListener:onNext +++");}
        @Override
        public void onPrevious(){ Log.d("YouTubeActivity","+++ PlaylistEventListener:onPrevious +++");}
        @Override
        public void onPlaylistEnded(){ Log.d("YouTubeActivity","+++ PlaylistEventListener:onPlaylistEnded +++");}
    }

    /**
     * Pulls the queue from the bound service and re-derives everything that depends on it: the
     * shuffle order, the current index (also sent to the service), playback through applyRunState,
     * the next-song text and the scroll position. A null or empty list returns before any of this,
     * so the screen keeps its previous state. playerService and prefs must already be set.
     */
    private void refreshMusicList(){
        Log.d("YouTubeActivity","+++ getMusicList +++");
        musicList=playerService.getMusicList();
        if(musicList==null||musicList.size()==0){ return;}
        // With shuffle on, shuffleList either builds an order or adopts the service's. With
        // shuffle off, the local order is dropped so that findCurrentIndex reads musicList.
        if(prefs.isShuffleOn()){ shuffleList();}
        else{ clearShuffledList();}
        // For type 6 with a real playlist id, getSongField replaces the title, artist text and
        // image path with those of the musicList entry whose videoId matches. If no entry matches,
        // they become null.
        if(musicType==6 && !listId.equalsIgnoreCase("null")){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    imagePath=getSongField(2);
                    songTitle=getSongField(0);

                    titleText.setText(songTitle);

                    artistText.setText(getSongField(1));

                }
            });

        }
        // curIndex is recomputed after any shuffle so that it indexes the list now active. Sending
        // it to the service keeps both sides on the same row.
        curIndex=findCurrentIndex();
        playerService.setSelectedIndex(curIndex);
        applyRunState();
        // The text is computed here and only setText is posted, so it reflects curIndex as it was
        // just set.
        final String nextInfo=getNextSongInfo();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nextInfoText.setText(nextInfo);
            }
        });
        scrollToCurrent();
    }

    /**
     * Returns the title of the song after curIndex in the active list, or the no_more_next_song
     * text. Example: shuffle off, 3 items, curIndex 2 gives idx 3, which is past the end. With
     * repeat mode 0 the text is returned. With any mode above 0, mode 2 included, idx wraps to 0
     * and the first title is shown.
     */
    private String getNextSongInfo() {
        if(musicList==null || musicList.size()==0){ return getString(R.string.no_more_next_song);}
        Log.d("YouTubeActivity","+++ getNextSongInfo:mCurSelIdx : "+curIndex+" +++");
        int idx=curIndex;
        idx++;
        ArrayList<PlaylistItem> activeList;
        if(prefs.isShuffleOn()){
            if(shuffledList==null){ shuffleList();}
            if(idx>=shuffledList.size()){
                if(prefs.getRepeatMode()>0){
                    idx=0;
                }
                else{
                    return getString(R.string.no_more_next_song);
                }
            }
            activeList=shuffledList;
        }
        else{
            if(idx>=musicList.size()){
                if(prefs.getRepeatMode()>0){
                    idx=0;
                }
                else{
                    return getString(R.string.no_more_next_song);
                }
            }
            activeList=musicList;
        }
        return activeList.get(idx).getTitle();
    }

    /**
     * Looks up one field of the musicList entry whose videoId equals the playing videoId: 0 is the
     * title, 1 the artist and 2 the image path. The loop has no break, so with duplicates the last
     * match wins. No match, or any other field number, returns null.
     */
    private String getSongField(int field){
        String res=null;
        for (PlaylistItem item : musicList) {
            if (item.getVideoId().equalsIgnoreCase(videoId)) {
                switch (field) {
                    case 0:
                        res = item.getTitle();
                        break;
                    case 1:
                        res = item.getArtist();
                        break;
                    case 2:
                        res = item.getImagePath();
                        break;
                }
            }
        }
        return res;
    }

    /**
     * REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking a
     * new one. NEW_TASK is set as well.
     */
    private void openMainActivity(){
        Intent mainIntent=new Intent(YouTubeActivity.this,MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainIntent);
    }

    /**
     * Needs a ready player, because sendOverlayBroadcast reads its time and playing state. That
     * state is read first; then MainActivity comes forward and this task moves to the back.
     */
    private void goHome(){
        if(youTubePlayer==null){ return;}
        sendOverlayBroadcast();
        openMainActivity();
        moveTaskToBack(true);
    }

    /**
     * Repeat mode 0 plays through once. At the last item, for example curIndex 2 in a 3-item list,
     * 2+1 >= 3, so the progress loop stops and the play icon is shown. Mode 1 always advances and
     * wraps. Any other mode (2, shown with the one-repeat icon) calls play() and stays on the current
     * video.
     */
    private void advanceOrStop(){
        if(prefs.getRepeatMode()==0) {
            int listSize;
            if(prefs.isShuffleOn()){ listSize=shuffledList.size();}else{ listSize=musicList.size();}
            if((curIndex+1)>=listSize){
                controlsHandler.removeCallbacks(progressTask);
                playButton.setImageResource(R.mipmap.music_play_btn);
                return;
            }
        }
        else if(prefs.getRepeatMode()!=1){
            youTubePlayer.play();
            return;
        }
        playNextSong(true);
    }

    /**
     * isNext true moves forward and false moves back. seekMillis is zeroed so the adjacent video
     * starts at its beginning in setupAndPlay's loadVideo.
     */
    private void playNextSong(boolean isNext){
        Log.d("YouTubeActivity","+++ goNextSong +++");
        if(musicList==null||musicList.size()<=0){ return;}
        Log.d("YouTubeActivity","+++ goNextSong:mListID : "+listId+"+++");
        seekMillis=0;
        moveToAdjacentSong(isNext);
    }

    /**
     * Binds the layout views and gives both lists vertical linear layout managers. The artist
     * argument is not displayed: artistText starts with the idol_name string, as it does in
     * onNewIntent. The repeat and shuffle icons come from prefs, so prefs must exist before this
     * runs, and onCreate creates it first.
     */
    private void initViews(String songTitle,String artist) {
        rootLayout=findViewById(R.id.layout_root);
        controlLayout=findViewById(R.id.layout_contol);
        songInfoLayout=findViewById(R.id.layout_song_info);
        controlPanelLayout=findViewById(R.id.layout_control_panel);
        musicListLayout =findViewById(R.id.layout_music_list_hint);
        progressLayout=findViewById(R.id.layout_progress);
        playBtnLayout=findViewById(R.id.layout_play_btn);
        nextSongLayout=findViewById(R.id.layout_next_song);
        listArrowView=findViewById(R.id.iv_list_arrow);

        similarRootLayout=findViewById(R.id.layout_similar_root);
        similarTitleText=findViewById(R.id.tv_similar_title);

        musicRecycler=findViewById(R.id.recycle_music_list);
        // setHasFixedSize tells RecyclerView that item changes never change the list view's own
        // size, so it can skip relayout of the parent.
        musicRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
        musicRecycler.setLayoutManager(layoutManager);

        similarRecycler=findViewById(R.id.recycle_similar_list);
        similarRecycler.setHasFixedSize(true);
        LinearLayoutManager similarManager =new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
        similarRecycler.setLayoutManager(similarManager);

        titleText=findViewById(R.id.tv_title);
        artistText=findViewById(R.id.tv_artist);
        nextInfoText=findViewById(R.id.tv_next_info);
        containerTitleText=findViewById(R.id.tv_container_title);
        titleText.setText(songTitle);
        titleText.setSelected(true);
        artistText.setText(getString(R.string.idol_name));
        containerTitleText.setText(container);

        curTimeText=findViewById(R.id.tv_cur_play_time);
        totalDurationText=findViewById(R.id.tv_tot_duration);
        seekBar=findViewById(R.id.video_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        playButton=findViewById(R.id.iv_play);
        shuffleButton=findViewById(R.id.iv_shuffle);
        repeatButton=findViewById(R.id.iv_repeat);

        downLayout =findViewById(R.id.layout_down);
        moreLayout=findViewById(R.id.layout_more);
        homeLayout=findViewById(R.id.layout_home);
        fullscreenLayout=findViewById(R.id.layout_fullscreen);
        shareLayout=findViewById(R.id.layout_share);
        addPlaylistLayout=findViewById(R.id.layout_add_playlist);
        castLayout=findViewById(R.id.layout_cast);
        musicOnlyLayout=findViewById(R.id.layout_music_only);
        lyricsLayout=findViewById(R.id.layout_music_lyrics);
        mvLayout=findViewById(R.id.layout_music_mv);
        stageLayout=findViewById(R.id.layout_music_stage);

        topCtlLayout=findViewById(R.id.layout_topCtl);
        // Only these two strips get this activity as click listener here. Taps on them toggle the
        // auto-hiding controls in onClick.
        topCtlLayout.setOnClickListener(this);

        bottomCtlLayout=findViewById(R.id.layout_bottomCtl);
        bottomCtlLayout.setOnClickListener(this);

        repeatMode=prefs.getRepeatMode();
        updateRepeatIcon(repeatMode);

        boolean isShuffle=prefs.isShuffleOn();
        updateShuffleIcon(isShuffle);
    }

    /**
     * For a new video: if the player isn't initialized yet, nothing is done here, because
     * onInitializationSuccess passes videoId and seekMillis itself. Otherwise loadVideo gets the video and
     * offset, and loadPlaylist gets listId when hasPlaylist. For the same video, this acts only once a play
     * state has been received (playState != -1). State 1 leads to resumePlayback, and any other
     * state to pause(). Controls are always shown afterwards.
     */
    private void setupAndPlay(){
        Log.d("YouTubeActivity","+++ goSetNPlay:mIsNewVideo : "+isNewVideo);
        if(isNewVideo){
            if(youTubePlayer==null){
                Log.d("YouTubeActivity","+++ onResume:#1 +++");
            }
            else{
                Log.d("YouTubeActivity","+++ onResume:#2 +++");
                youTubePlayer.loadVideo(videoId,seekMillis);
                if(hasPlaylist()){ youTubePlayer.loadPlaylist(listId);}
            }
        }
        else{
            if(youTubePlayer!=null && playState!=-1){
                Log.d("YouTubeActivity","+++ goSetNPlay:mSeekMils : "+seekMillis);
                youTubePlayer.seekToMillis(seekMillis);
                if(playState==1) {
                    Log.d("YouTubeActivity","+++ onResume:#3 +++");
                    resumePlayback();
                }
                else{
                    Log.d("YouTubeActivity","+++ onResume:#4 +++");
                    youTubePlayer.pause();
                }
            }
        }
        setControlsVisible(true);
    }

    /**
     * Starts playback first, then re-reads shuffle and repeat from prefs for the icons, then
     * rebuilds the queue adapter so the rows match the current order.
     */
    private void applyRunState(){
        Log.d("YouTubeActivity", "+++ goRunEnv:mSeekMils, mState : " + seekMillis + ", " + playState + " +++");
        setupAndPlay();
        final boolean isShuffle = prefs.isShuffleOn();
        repeatMode=prefs.getRepeatMode();

        updateRepeatIcon(repeatMode);
        updateShuffleIcon(isShuffle);
        Log.d("YouTubeActivity", "+++ goRunEnv:mIsListShownMode : " + isListShown + " +++");
        updateAdapter();
    }

    /**
     * Shares a plain-text link: EXTRA_TEXT is the video's watch-page address with videoId
     * appended, and EXTRA_SUBJECT is the song title. NEW_DOCUMENT lets the chooser open in its own
     * task in recents.
     */
    private void shareVideo(){
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, songTitle);
        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v="+videoId);
        Intent chooser = Intent.createChooser(intent, "Share link!");
        startActivity(chooser);
    }

    /**
     * A new random order is built whenever the local order is null or the service's order is null
     * or empty. Only when both exist is the service's order adopted, replacing the local
     * reference. A new order is a shallow clone of musicList, so the items are shared but the list
     * is separate. It is shuffled with a Random seeded from nanoTime and then passed to
     * applyShuffle.
     */
    private void shuffleList(){
        Log.d("YouTubeActivity", "+++ goShuffle:mNeedNewShuffle : " + needNewShuffle + " +++");
        if (shuffledList == null || playerService.getShuffledList() == null || playerService.getShuffledList().size() == 0) {
            ArrayList<PlaylistItem> shuffled = (ArrayList) musicList.clone();
            long seed = System.nanoTime();
            Random rn=new Random(seed);
            Collections.shuffle(shuffled,rn);
            applyShuffle(shuffled);
        } else {
            shuffledList=playerService.getShuffledList();
        }
    }

    /**
     * Opens or closes the related-videos panel, deciding by whether similarRootLayout is GONE.
     * Opening hides the song info and the queue, shrinks the play button to 30 dp and sets the
     * weights to progress 10, panel 15, similar list 75 and control 65. Closing restores control
     * 45, progress 15, panel 35 and a 60 dp button, the same values toggleListMode uses when it
     * collapses, and restarts the control auto-hide.
     */
    @SuppressLint("SetTextI18n")
    private void toggleSimilarList(){
        TransitionManager.beginDelayedTransition(rootLayout);
        if (similarRootLayout.getVisibility() == View.GONE) {
            similarTitleText.setText(songTitle+" "+getString(R.string.related_video));
            topCtlLayout.setVisibility(View.INVISIBLE);
            bottomCtlLayout.setVisibility(View.INVISIBLE);
            // The strips turn INVISIBLE at once, so they keep their space during the first
            // transition. 500 ms later they turn GONE inside a second transition, so their space
            // collapses separately.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransitionManager.beginDelayedTransition(rootLayout);
                    topCtlLayout.setVisibility(View.GONE);
                    bottomCtlLayout.setVisibility(View.GONE);
                }
            },500);
            songInfoLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            layoutParams.weight = 10F;
            progressLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) controlPanelLayout.getLayoutParams();
            layoutParams.weight = 15F;
            controlPanelLayout.setLayoutParams(layoutParams);

            layoutParams=(LinearLayout.LayoutParams)playBtnLayout.getLayoutParams();
            layoutParams.width=(int)dpHelper.dpToPx(30);
            layoutParams.height=(int)dpHelper.dpToPx(30);
            playBtnLayout.setLayoutParams(layoutParams);

            musicListLayout.setVisibility(View.GONE);
            musicRecycler.setVisibility(View.GONE);

            layoutParams=(LinearLayout.LayoutParams)similarRootLayout.getLayoutParams();
            layoutParams.weight=75;
            similarRootLayout.setLayoutParams(layoutParams);
            similarRootLayout.setVisibility(View.VISIBLE);

            layoutParams = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
            layoutParams.weight = 65F;
            controlLayout.setLayoutParams(layoutParams);
        }
        else{
            topCtlLayout.setVisibility(View.VISIBLE);
            bottomCtlLayout.setVisibility(View.VISIBLE);

            songInfoLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
            layoutParams.weight = 45F;
            controlLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            layoutParams.weight = 15F;
            progressLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) controlPanelLayout.getLayoutParams();
            layoutParams.weight = 35F;
            controlPanelLayout.setLayoutParams(layoutParams);

            layoutParams=(LinearLayout.LayoutParams)playBtnLayout.getLayoutParams();
            layoutParams.width=(int)dpHelper.dpToPx(60);
            layoutParams.height=(int)dpHelper.dpToPx(60);
            playBtnLayout.setLayoutParams(layoutParams);

            similarRootLayout.setVisibility(View.GONE);

            musicListLayout.setVisibility(View.VISIBLE);
            musicRecycler.setVisibility(View.VISIBLE);

            setControlsVisible(true);
        }
    }

    /**
     * The API key comes from the manifest meta-data entry "youtubeKey". youTubePlayer stays null
     * until initialization succeeds, and after a failure it stays null for good. A restored player
     * skips loadVideo/loadPlaylist so its own state is kept. The style and listeners are attached in either case.
     */
    private void initPlayer(String videoID) throws PackageManager.NameNotFoundException {
        playerView =findViewById(R.id.youtubeView);
        initListener=new YouTubePlayer.OnInitializedListener(){
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult err){ }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored){
                if(player==null){ return;}
                youTubePlayer =player;
                if(!wasRestored){
                    player.loadVideo(videoID,seekMillis);
                    if(hasPlaylist()){ player.loadPlaylist(listId);}
                }
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setShowFullscreenButton(true);
                player.setPlayerStateChangeListener(stateListener);
                player.setPlaybackEventListener(playbackListener);
                player.setPlaylistEventListener(playlistListener);
            }
        };

        // Reading the meta-data can throw NameNotFoundException. onCreate catches and prints it,
        // and the view is then never initialized.
        ApplicationInfo ai=getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
        Bundle bundle=ai.metaData;
        String YOUTUBE_API_KEY =bundle.getString("youtubeKey");

        // Initialization completes through the listener. Until it does, youTubePlayer is null and
        // setupAndPlay leaves loading to onInitializationSuccess.
        playerView.initialize(YOUTUBE_API_KEY, initListener);
    }

    /**
     * Removes the "<idol_name> - " prefix from container and compares the trimmed rest with the
     * song string, ignoring case. For example, "<idol_name> - <song>" gives true. A null container
     * gives false. The result decides whether the four music-type buttons are shown.
     */
    private boolean isSongMode(){
        if(container==null){ return false;}
        String curModeTxt=container.replace(getString(R.string.idol_name)+" - ","").trim();
        Log.d("YouTubeActivity","+++ curModeTxt : "+curModeTxt);
        if(curModeTxt.equalsIgnoreCase(getString(R.string.song))){ return true;}
        return false;
    }

    /**
     * Joins singer, title and key with spaces, URL-encodes the query as UTF-8 and passes the
     * address to the chart loader with -1 and 13. onClick supplies "audio", "lyrics", "MV" or
     * "stage" as the key. Any exception is printed and the request is dropped.
     */
    private void openMusicTypeSearch(String title,String singer,String key){
        try{
            String chartUrl="https://music-server.example/kpop_idol?YTRowMusicType="
                    + URLEncoder.encode(singer+" "+title+" "+key, "UTF-8");
            musicLoader.fetchChart(chartUrl, -1, 13);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works like openMusicTypeSearch but has no key and passes 9. onClick calls it just before
     * opening the related panel.
     */
    private void searchSongs(String title,String singer){
        try{
            String chartUrl="https://music-server.example/kpop_idol?YTRowSearch="
                    +URLEncoder.encode(singer+" "+title, "UTF-8");
            musicLoader.fetchChart(chartUrl,-1,9);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only for a non-null id that is not the text "null" in any letter case and does not
     * contain "playlist" (case-sensitive). For example, null, "NULL" and "my_playlist" all give
     * false.
     */
    private boolean hasPlaylist(){
        return(listId!=null && !listId.equalsIgnoreCase("null") && !listId.contains("playlist"));
    }

    /**
     * Scrolls the queue so the playing row is visible. When the last visible position is at or
     * before the target, it jumps: straight to idx if nothing is laid out yet (-1), otherwise to
     * idx+4, leaving the target about four rows above the bottom. For example, last visible 5 and
     * idx 8 scrolls to 12. A target above the last visible row is reached with a smooth scroll.
     * The adapter then re-marks the highlighted row.
     */
    private void scrollToCurrent(){
        if(musicList==null){ return;}
        int idx=findCurrentIndex();
        int lastViewIdx=((LinearLayoutManager)musicRecycler.getLayoutManager()).findLastVisibleItemPosition();
        Log.d("YouTubeActivity","+++ move2CurPlayingItem:lastViewIdx, idx : "+lastViewIdx+", "+idx+" +++");
        if(lastViewIdx<=idx){
            if(lastViewIdx==-1) musicRecycler.scrollToPosition(idx);
            else musicRecycler.scrollToPosition(idx+4);
        }
        else{
            musicRecycler.smoothScrollToPosition(idx);
        }
        if(playerAdapter!=null) playerAdapter.markSelected();
    }

    /**
     * Used by the item menu for a queue row. curIndex is set first because checkNPlay reads it
     * directly. The list panel is then toggled, which collapses it when it is open.
     */
    private void playMusicIndex(int index){
        curIndex=index;
        checkNPlay();
        toggleListMode();
    }

    /**
     * Plays a related video from its start and closes the related panel. The queue is replaced by
     * the related list itself (the same object), with curIndex 0 and the queue label.
     * pushListToService then sends that list to the service, drops the shuffled order and runs
     * refreshMusicList. youTubePlayer and similarList must both be set.
     */
    private void playSimilarVideo(int index){
        Log.d("YouTubeActivity","+++ playSimilarVideo +++");
        youTubePlayer.loadVideo(similarList.get(index).getVideoId(),0);
        resumePlayback();
        toggleSimilarList();
        String newVideoId= similarList.get(index).getVideoId();
        if(videoId!=null && !videoId.equalsIgnoreCase(newVideoId)){
            notifyServiceVideoChange();
            isNewVideo =true;
        }
        videoId= newVideoId;
        songTitle= similarList.get(index).getTitle();
        artist= similarList.get(index).getArtist();
        imagePath= similarList.get(index).getImagePath();
        titleText.setText(songTitle);
        artistText.setText(getString(R.string.idol_name));

        curIndex=0;
        container=getString(R.string.queue);
        containerTitleText.setText(container);
        musicList=similarList;
        pushListToService();
    }

    /**
     * seekMillis is cleared after play(), so a later same-video setupAndPlay seeks to 0 and does
     * not jump back to the old offset.
     */
    private void resumePlayback(){
        youTubePlayer.play();
        seekMillis=0;
    }

    /**
     * A type 6 query without a playlist id is skipped. Type 7 builds its URL from songTitle. Other
     * types go through buildCloudUrl, which reads the musicType field, not the type parameter. While
     * the status shows music_list_updating, onClick ignores taps on the list header.
     */
    private void queryCloudData(int type,int chnId){
        Log.d("YouTubeActivity", "+++ queryCloudData:type, chnID : " + type + ", " + chnId + " +++");
        if (type == 6) {
            if (listId.equalsIgnoreCase("null")) {
                return;
            }
        }
        String chartUrl;
        if (type == 7) {
            chartUrl = buildUrlForType(type, songTitle);
        } else {
            chartUrl = buildCloudUrl();
        }
        Log.d("YouTubeActivity", "+++ queryCloudData:url : " + chartUrl + " +++");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nextInfoText.setText(getString(R.string.music_list_updating));
            }
        });
        // The chart loader receives the address, the channel and 3. The method returns without
        // waiting for a result.
        musicLoader.fetchChart(chartUrl, chnId, 3);
    }

    /**
     * Reads the musicType and listId fields, whatever type was passed to queryCloudData.
     */
    private String buildCloudUrl(){
        return musicLoader.buildChartUrl(musicType, listId);
    }

    /**
     * Passes type and keyword straight to the loader. queryCloudData uses it for type 7 with
     * songTitle.
     */
    private String buildUrlForType(int type, String keyword){
        return musicLoader.buildChartUrl(type, keyword);
    }

    /**
     * Removes a queue row by position from the adapter, and removes the first case-insensitive
     * title match from shuffledList and from musicList. notifyItemRangeChanged from the index
     * onward rebinds the later rows, so their click listeners capture the shifted positions. With
     * shuffle off the adapter holds a clone of musicList, so the musicList loop is what changes
     * the real queue; with shuffle on the adapter holds shuffledList itself. Each loop breaks
     * right after its remove, so the for-each never advances past a change.
     */
    private void removeSong(String title,int index){
        String tTitle;
        playerAdapter.notifyItemRemoved(index);
        playerAdapter.removeItem(index);
        playerAdapter.notifyItemRangeChanged(index,playerAdapter.getItemCount());
        if(shuffledList!=null){
            for(PlaylistItem item:shuffledList){
                tTitle=item.getTitle();
                if(tTitle.equalsIgnoreCase(title)){
                    shuffledList.remove(item);
                    break;
                }
            }
        }
        if(musicList!=null){
            for(PlaylistItem item:musicList){
                tTitle=item.getTitle();
                if(tTitle.equalsIgnoreCase(title)){
                    musicList.remove(item);
                    break;
                }
            }
        }
        // The index and the next-song text are recomputed because the removal can shift the
        // playing row.
        curIndex=findCurrentIndex();
        playerService.setSelectedIndex(curIndex);
        nextInfoText.setText(getNextSongInfo());
    }

    /**
     * clear() empties the list object itself before the reference is dropped. Any other holder of
     * that object, such as the adapter in shuffle mode, then sees it empty.
     */
    private void clearShuffledList(){
        if(shuffledList!=null){
            shuffledList.clear();
            shuffledList=null;
        }
    }

    /**
     * youTubePlayer must be non-null. getCurrentTimeMillis() and isPlaying() are sent as playTime and isPlaying.
     */
    private void sendOverlayBroadcast(){
        Intent bcIntent=new Intent("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW");
        bcIntent.putExtra("playTime", youTubePlayer.getCurrentTimeMillis());
        bcIntent.putExtra("title", songTitle);
        bcIntent.putExtra("artist", artist);
        bcIntent.putExtra("videoID", videoId);
        bcIntent.putExtra("imgPath", imagePath);
        bcIntent.putExtra("isPlaying",youTubePlayer.isPlaying());
        sendBroadcast(bcIntent);
    }

    /**
     * A null container falls back to the queue label.
     */
    private void updateContainerTitle(){
        if(container!=null){
            containerTitleText.setText(container);
        }
        else{
            containerTitleText.setText(getString(R.string.queue));
        }
    }

    /**
     * Acts only while bound. Dropping the shuffled order makes refreshMusicList build a fresh one
     * from the new list when shuffle is on.
     */
    private void pushListToService(){
        if(playerService!=null){
            clearShuffledList();
            playerService.setMusicList(musicList);
            refreshMusicList();
        }
    }

    /**
     * Rebuilds the queue adapter from the active list. With shuffle on, that list is shuffledList
     * itself, built first if missing. With shuffle off, it is a shallow clone of musicList, so
     * adapter removals leave musicList alone. With shuffle off and no songs, the method returns
     * and the old adapter stays. Each call creates a new adapter, whose holder list starts empty
     * and fills as rows bind.
     */
    private void updateAdapter(){
        ArrayList<PlaylistItem> activeList=null;
        if(prefs.isShuffleOn()){
            if(shuffledList==null){ shuffleList();}
            activeList=shuffledList;
        }
        else{
            if(musicList==null||musicList.size()==0){ return;}
            activeList=(ArrayList)musicList.clone();
        }
        playerAdapter =new PlayerAdapter(this.getApplicationContext(),activeList);
        musicRecycler.setAdapter(playerAdapter);
        playerAdapter.notifyDataSetChanged();
        scrollToCurrent();
    }

    /**
     * Moves from the row that findCurrentIndex matches by title and artist, not from curIndex, and
     * wraps in both directions. With 4 items, next from 3 goes to 0 and back from 0 goes to 3. A
     * null videoId at the target leaves playback as it is.
     */
    private void moveToAdjacentSong(boolean isNext){
        int curIdx=findCurrentIndex();
        int newIdx;
        if(isNext) newIdx=curIdx+1; else newIdx=curIdx-1;
        Log.d("YouTubeActivity","+++ shuffle val : "+prefs.isShuffleOn()+" +++");
        String newVideoID;
        String newListID;
        String newTitle;
        String newArtist;
        String newImgPath;

        ArrayList<PlaylistItem> activeList;
        if(prefs.isShuffleOn()){
            if(newIdx>=shuffledList.size()) newIdx=0;
            else if(newIdx<0) newIdx=shuffledList.size()-1;
            newVideoID=shuffledList.get(newIdx).getVideoId();
            newListID=shuffledList.get(newIdx).getListId();
            newTitle=shuffledList.get(newIdx).getTitle();
            newArtist=shuffledList.get(newIdx).getArtist();
            activeList=shuffledList;
        }
        else{
            if(newIdx>=musicList.size()) newIdx=0;
            else if(newIdx<0) newIdx=musicList.size()-1;
            newVideoID=musicList.get(newIdx).getVideoId();
            newListID=musicList.get(newIdx).getListId();
            newTitle=musicList.get(newIdx).getTitle();
            newArtist=musicList.get(newIdx).getArtist();
            activeList=musicList;
        }
        newImgPath=activeList.get(newIdx).getImagePath();
        if(newVideoID!=null){
            loadSong(newVideoID,newListID,newArtist,newImgPath,newTitle);
        }
    }

    /**
     * Makes the given song current. A videoId different from the current one is reported to the
     * service and marks the video new, so setupAndPlay loads it; the same id leaves isNewVideo
     * unchanged. A song with a usable playlist id becomes the container and triggers a type 7 list
     * query, and the local title, index and next-song updates are skipped. artistText receives the
     * real artist here, not idol_name.
     */
    private void loadSong(String videoID, String listID, String artist, String imgPath, String title){
        if(videoId!=null && !videoId.equalsIgnoreCase(videoID)){
            notifyServiceVideoChange();
            isNewVideo =true;
        }
        videoId=videoID;
        listId=listID;
        songTitle=title;
        this.artist=artist;
        imagePath=imgPath;

        boolean listReloading=false;
        if(hasPlaylist()){
            container=title;
            updateContainerTitle();
            queryCloudData(7,channelId);
            listReloading=true;
        }
        if(!listReloading){
            titleText.setText(title);
            titleText.setSelected(true);
            curIndex=findCurrentIndex();
            playerService.setSelectedIndex(curIndex);
            nextInfoText.setText(getNextSongInfo());
            scrollToCurrent();
        }
        artistText.setText(artist);
        setupAndPlay();
    }

    /**
     * Sends the current videoId and listId fields. Does nothing until the service is bound.
     */
    private void notifyServiceVideoChange(){
        if(playerService!=null) playerService.setCurrentVideo(videoId,listId);
    }

    /**
     * Does nothing until the service is bound. onServiceConnected calls it with true.
     */
    private void setServicePlaybackEnabled(boolean enabled){
        if(playerService!=null) playerService.setPlaybackEnabled(enabled);
    }

    /**
     * Posted to uiHandler. 0, 1 and 2 pick the play-through, repeat-all and repeat-one icons; any
     * other value leaves the icon unchanged.
     */
    private void updateRepeatIcon(final int mode){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                switch(mode){
                    case 0:
                        repeatButton.setImageResource(R.mipmap.all_play);
                        break;
                    case 1:
                        repeatButton.setImageResource(R.mipmap.all_repeat_btn);
                        break;
                    case 2:
                        repeatButton.setImageResource(R.mipmap.one_repeat_btn);
                        break;
                }
            }
        });
    }

    /**
     * Cycles 0, 1, 2, 0: from 2 the increment gives 3, which resets to 0. The new mode is saved to
     * prefs, which advanceOrStop and getNextSongInfo read.
     */
    private void cycleRepeatMode(){
        repeatMode+=1;
        if(repeatMode>2) repeatMode=0;
        repeatMode=repeatMode%3;
        prefs.setRepeatMode(repeatMode);
        updateRepeatIcon(repeatMode);
    }

    /**
     * The dialog receives imagePath for both of its last two arguments.
     */
    private void showAddPlaylistDialog(){
        PlayListMenuDialog dialog=new PlayListMenuDialog(YouTubeActivity.this,videoId,songTitle,artist,imagePath,imagePath);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void updateShuffleIcon(final boolean isShuffle){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isShuffle){
                    shuffleButton.setImageResource(R.mipmap.shuffle_btn);
                }
                else{
                    shuffleButton.setImageResource(R.mipmap.not_shuffle_btn);
                }
            }
        });
    }

    /**
     * Needs a bound service and a set similarList. Passes the related item at index and the
     * current queue to addQueue with false.
     */
    private void addToPlaylist(int index){
        if(playerService!=null){
            PlaylistItem similarItem=similarList.get(index);
            playerService.addQueue(similarItem,musicList,false);
        }
    }

    /**
     * The preference is saved first because updateAdapter, findCurrentIndex and getNextSongInfo
     * all read it. Turning shuffle on builds an order only if none exists, with the playing song
     * first. Turning it off keeps the old order, so turning it on again reuses that order. A bound
     * service is needed for setSelectedIndex.
     */
    private void setShuffleMode(boolean isShuffle){
        prefs.setShuffleOn(isShuffle);
        updateAdapter();
        curIndex=findCurrentIndex();
        playerService.setSelectedIndex(curIndex);
        if(isListShown){
            playerAdapter.notifyDataSetChanged();
        }
        updateShuffleIcon(isShuffle);
        nextInfoText.setText(getNextSongInfo());
    }

    /**
     * Returns only when both lists are null. advanceOrStop reads whichever list the shuffle
     * setting selects, so that list must be set.
     */
    private void onVideoEnded(){
        if(musicList==null && shuffledList==null){
            return;
        }
        advanceOrStop();
    }

    /**
     * Loads the song at curIndex exactly as the caller set it, mapping an out-of-range value into
     * the list. With 5 items, 5 or more becomes 0 and any negative value becomes 4.
     */
    private void checkNPlay(){
        Log.d("YouTubeActivity","+++ checkNPlay +++");
        String newVideoID;
        String newListID;
        String newTitle;
        String newArtist;
        String newImagePath;
        int idx=curIndex;
        ArrayList<PlaylistItem> activeList;
        if(prefs.isShuffleOn()) {
            if(idx>=shuffledList.size()) idx=0;
            else if(idx<0) idx=shuffledList.size()-1;
            newVideoID=shuffledList.get(idx).getVideoId();
            newListID=shuffledList.get(idx).getListId();
            newTitle=shuffledList.get(idx).getTitle();
            newArtist=shuffledList.get(idx).getArtist();
            activeList=shuffledList;
        }
        else{
            if(idx>=musicList.size()) idx=0;
            else if(idx<0) idx=musicList.size()-1;
            newVideoID=musicList.get(idx).getVideoId();
            newListID=musicList.get(idx).getListId();
            newTitle=musicList.get(idx).getTitle();
            newArtist=musicList.get(idx).getArtist();
            activeList=musicList;
        }
        newImagePath=activeList.get(idx).getImagePath();
        if(newVideoID!=null){
            loadSong(newVideoID,newListID,newArtist,newImagePath,newTitle);
        }
    }

    /**
     * The icon is copied through its ConstantState so the dialog gets its own Drawable. A null
     * icon or a missing constant state throws, the catch-all swallows it, and no dialog appears.
     * The paths are read at position from the list the row belongs to: similarList for mode 0,
     * otherwise the queue the adapter shows.
     * Actions: 1 plays the item, 3 queues the similar item, 5 removes the row.
     */
    private void showItemMenu(Drawable icon, String tVideoID, String tTitle, String tArtist, String tImgPath, final int position, int menuMode){
        try {
            Drawable.ConstantState cst=icon.getConstantState();
            Objects.requireNonNull(cst);
            Drawable resDrawable = cst.newDrawable();
            ArrayList<PlaylistItem> rowList=(menuMode==0)?similarList:(prefs.isShuffleOn()?shuffledList:musicList);
            String tThumbPath=rowList.get(position).getThumbnailPath();
            String tItemImgPath=rowList.get(position).getImagePath();
            PopupMenuDialog dialog = new PopupMenuDialog(this,resDrawable,tVideoID, tTitle, tArtist, tThumbPath,tItemImgPath,menuMode);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlgInterface) {
                    // The choice is read on every dismiss, including a tap outside. Only 1, 3 and
                    // 5 act, and action 1 does nothing for menu modes other than 0 and 2.
                    PopupMenuDialog menuDlg = (PopupMenuDialog) dlgInterface;
                    int type=menuDlg.getSelectedAction();
                    Log.d("YouTubeActivity", "+++ getType : "+type+" +++");
                    switch (type){
                        case 1:
                            if(menuMode==0){
                                playSimilarVideo(position);
                            }
                            else if(menuMode==2){
                                playMusicIndex(position);
                            }
                            break;
                        case 3:
                            addToPlaylist(position);
                            break;
                        case 5:
                            removeSong(tTitle,position);
                            break;
                    }
                }
            });
            dialog.show();
        } catch(Exception e){ e.printStackTrace();}
    }

    /**
     * Called from onPause and needs a player. On Android 6.0 and later without overlay permission
     * nothing happens. Otherwise the bound service receives the position, ids, title, artist,
     * playing state, 500 and musicType.
     */
    private void showFloatingPlayer(){
        if(youTubePlayer==null){ return;}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(YouTubeActivity.this)) {
            // can not draw overlays, pass
        } else {
            if(playerService!=null) {
                Log.d("YouTubeActivity", "+++ checkNShowFloatingPlayer:mPlayer.isPlaying() : " + youTubePlayer.isPlaying() + " +++");
                playerService.checkNShowFloatingPlayer(true, youTubePlayer.getCurrentTimeMillis(), videoId, listId, songTitle, artist, youTubePlayer.isPlaying(), 500, musicType);
            }
        }
    }

    /**
     * pause() is called after the hand-off, so the service gets the playing state. isFloating, taken
     * from the last intent, chooses between the service's floating player and the overlay broadcast.
     */
    private void handOffToService(){
        if(playerService!=null){
            if(isFloating){
                playerService.showFloatingPlayer(videoId, listId, songTitle, artist, youTubePlayer.getCurrentTimeMillis(), youTubePlayer.isPlaying(), true);
            }
            else{
                sendOverlayBroadcast();
            }
        }
        youTubePlayer.pause();
    }

    /**
     * Does nothing without a musicList. The visibility changes made before beginDelayedTransition
     * apply without animation; only the weight and size changes after it are animated. Collapsed
     * weights are progress 10, panel 10, list hint 10, control 65. Only the expanded weights
     * (control 45, progress 15, panel 35) must match toggleSimilarList's; list hint 20 is set here.
     */
    private void toggleListMode() {
        if (musicList == null) return;
        if (!isListShown) {
            // The adapter is rebuilt before expanding so the rows follow the current shuffle
            // setting.
            updateAdapter();
            topCtlLayout.setVisibility(View.GONE);
            bottomCtlLayout.setVisibility(View.GONE);
            songInfoLayout.setVisibility(View.GONE);
            TransitionManager.beginDelayedTransition(rootLayout);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            layoutParams.weight = 10F;
            progressLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) controlPanelLayout.getLayoutParams();
            layoutParams.weight = 10F;
            controlPanelLayout.setLayoutParams(layoutParams);

            layoutParams=(LinearLayout.LayoutParams)playBtnLayout.getLayoutParams();
            layoutParams.width=(int)dpHelper.dpToPx(30);
            layoutParams.height=(int)dpHelper.dpToPx(30);
            playBtnLayout.setLayoutParams(layoutParams);

            nextSongLayout.setVisibility(View.GONE);

            layoutParams = (LinearLayout.LayoutParams) musicListLayout.getLayoutParams();
            layoutParams.weight = 10F;
            musicListLayout.setLayoutParams(layoutParams);

            listArrowView.setImageResource(R.mipmap.ic_down);

            layoutParams = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
            layoutParams.weight = 65F;
            controlLayout.setLayoutParams(layoutParams);

            musicRecycler.setVisibility(View.VISIBLE);
            isListShown =true;
        } else {
            TransitionManager.beginDelayedTransition(rootLayout);
            musicRecycler.setVisibility(View.GONE);
            // Outside song mode, the four music-type buttons stay hidden when the list collapses.
            if(!isSongMode()){
                musicOnlyLayout.setVisibility(View.GONE);
                lyricsLayout.setVisibility(View.GONE);
                mvLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.GONE);
            }
            topCtlLayout.setVisibility(View.VISIBLE);
            bottomCtlLayout.setVisibility(View.VISIBLE);

            songInfoLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
            layoutParams.weight = 45F;
            controlLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            layoutParams.weight = 15F;
            progressLayout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) controlPanelLayout.getLayoutParams();
            layoutParams.weight = 35F;
            controlPanelLayout.setLayoutParams(layoutParams);

            layoutParams=(LinearLayout.LayoutParams)playBtnLayout.getLayoutParams();
            layoutParams.width=(int)dpHelper.dpToPx(60);
            layoutParams.height=(int)dpHelper.dpToPx(60);
            playBtnLayout.setLayoutParams(layoutParams);

            nextSongLayout.setVisibility(View.VISIBLE);

            layoutParams = (LinearLayout.LayoutParams) musicListLayout.getLayoutParams();
            layoutParams.weight = 20F;
            musicListLayout.setLayoutParams(layoutParams);

            listArrowView.setImageResource(R.mipmap.ic_up);

            setControlsVisible(true);
            isListShown =false;
        }

    }

    /**
     * Unbinding a connection that is not bound throws, so the call is guarded. onDestroy, which
     * follows finish(), unbinds again under the same guard. The service is then stopped
     * explicitly, because unbinding alone does not stop a service that was also started.
     */
    private void terminateService(){
        if(serviceConnection!=null){
            try {
                unbindService(serviceConnection);
            } catch(Exception e){ e.printStackTrace();}
        }
        Intent intent=new Intent(getApplicationContext(),PlayerService.class);
        stopService(intent);
        finish();
    }

    /**
     * Without a player, the task only moves to the back and playback is not handed to the service.
     */
    private void minimizeToBackground(){
        if(youTubePlayer!=null){
            handOffToService();
        }
        moveTaskToBack(true);
    }

    /**
     * Puts the song whose title equals the one on screen at the front of the freshly shuffled
     * list, so the playing song is index 0 and curIndex can be reset to 0. For example, [A,B,C]
     * shuffled to [C,A,B] with B playing becomes [B,C,A]. The break matters: removing from shuffled
     * inside its for-each would throw ConcurrentModificationException on the next step. If no
     * title matches, the order stays as shuffled.
     */
    private void applyShuffle(ArrayList<PlaylistItem> shuffled){
        String tTitle;
        PlaylistItem currentItem=null;
        for(PlaylistItem item:shuffled){
            tTitle=item.getTitle();
            if(tTitle.equalsIgnoreCase(titleText.getText().toString())){
                shuffled.remove(item);
                currentItem=item;
                break;
            }
        }
        if(currentItem!=null){
            shuffled.add(0,currentItem);
        }
        Log.d("YouTubeActivity", "+++ tArray : " + shuffled + " +++");
        Log.d("YouTubeActivity", "+++ tArray.size() : " + shuffled.size() + " +++");
        shuffledList=(ArrayList)shuffled.clone();
        // The service receives the same object that shuffledList now holds.
        if(playerService!=null) playerService.setShuffledList(shuffledList);
        curIndex=0;
        final String tNextInfo=getNextSongInfo();
        Log.d("YouTubeActivity", "+++ nextSongInfo : " + tNextInfo + " +++");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                nextInfoText.setText(tNextInfo);
            }
        });
    }

    /**
     * Shows or hides the overlay controls. Any pending auto-hide is cancelled first, so each show
     * restarts the 5000 ms timer and a hide leaves no timer behind. Outside song mode the
     * music-type buttons are hidden at once. Everything else is posted: showing fades in the six
     * common buttons, plus the four music-type ones in song mode; hiding fades them out and sets
     * all ten to GONE.
     */
    private void setControlsVisible(final boolean visible){
        controlsHandler.removeCallbacks(hideControlsTask);
        if(!isSongMode()){
            musicOnlyLayout.setVisibility(View.GONE);
            lyricsLayout.setVisibility(View.GONE);
            mvLayout.setVisibility(View.GONE);
            stageLayout.setVisibility(View.GONE);
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(visible){
                    controlFader.fadeIn(downLayout);
                    controlFader.fadeIn(moreLayout);
                    controlFader.fadeIn(homeLayout);
                    controlFader.fadeIn(fullscreenLayout);
                    controlFader.fadeIn(shareLayout);
                    controlFader.fadeIn(addPlaylistLayout);
                    downLayout.setVisibility(View.VISIBLE);
                    moreLayout.setVisibility(View.VISIBLE);
                    homeLayout.setVisibility(View.VISIBLE);
                    fullscreenLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.VISIBLE);
                    addPlaylistLayout.setVisibility(View.VISIBLE);
                    if(isSongMode()){
                        controlFader.fadeIn(musicOnlyLayout);
                        controlFader.fadeIn(lyricsLayout);
                        controlFader.fadeIn(mvLayout);
                        controlFader.fadeIn(stageLayout);
                        musicOnlyLayout.setVisibility(View.VISIBLE);
                        lyricsLayout.setVisibility(View.VISIBLE);
                        mvLayout.setVisibility(View.VISIBLE);
                        stageLayout.setVisibility(View.VISIBLE);
                    }
                    controlsHandler.postDelayed(hideControlsTask,5000);
                }
                else{
                    controlFader.fadeOut(downLayout);
                    controlFader.fadeOut(moreLayout);
                    controlFader.fadeOut(homeLayout);
                    controlFader.fadeOut(fullscreenLayout);
                    controlFader.fadeOut(shareLayout);
                    controlFader.fadeOut(addPlaylistLayout);
                    if(isSongMode()){
                        controlFader.fadeOut(musicOnlyLayout);
                        controlFader.fadeOut(lyricsLayout);
                        controlFader.fadeOut(mvLayout);
                        controlFader.fadeOut(stageLayout);
                    }
                    downLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                    homeLayout.setVisibility(View.GONE);
                    fullscreenLayout.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.GONE);
                    addPlaylistLayout.setVisibility(View.GONE);
                    musicOnlyLayout.setVisibility(View.GONE);
                    lyricsLayout.setVisibility(View.GONE);
                    mvLayout.setVisibility(View.GONE);
                    stageLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Needs a player. Progress is the played share in whole percent, truncated: 30000 of 240000 ms
     * gives 12. A duration of 0 leaves it at 0 instead of dividing by zero.
     */
    private void updateProgress(){
        if(youTubePlayer==null){ return;}
        totalDurationText.setText(formatTime(youTubePlayer.getDurationMillis()));
        curTimeText.setText(formatTime(youTubePlayer.getCurrentTimeMillis()));

        int progress=0;
        if(youTubePlayer.getDurationMillis()>0){
            progress=(youTubePlayer.getCurrentTimeMillis()*100/youTubePlayer.getDurationMillis());
        }
        seekBar.setProgress(progress);
    }

    // Formats milliseconds as [h:]mm:ss
    @SuppressLint("DefaultLocale")
    private String formatTime(int millis){
        // Example: 3725000 ms gives 3725 s, 62 min and 1 h, formatted as 1:02:05. Under an hour
        // the hour part is left out, so 65000 ms is 01:05.
        int totalSeconds=millis/1000;
        int minutes=totalSeconds/60;
        int hours=minutes/60;
        return (hours==0 ? "" : hours+":")+String.format("%02d:%02d", minutes%60, totalSeconds%60);
    }

    // Index of the current title/artist in the active (shuffled or plain) list, 0 if not found
    private int findCurrentIndex(){
        ArrayList<PlaylistItem> activeList;
        if(prefs.isShuffleOn()) activeList=shuffledList;
        else activeList=musicList;
        if(activeList==null||activeList.size()<=0||songTitle==null||artist==null){ return 0;}
        for(int idx=0;idx<activeList.size();idx++){
            // Title and artist must both match, ignoring case, and the first hit is returned, so
            // duplicates resolve to the earliest row. A null or empty active list, or a null
            // songTitle or artist, also gives 0.
            if(activeList.get(idx).getTitle().equalsIgnoreCase(songTitle) && activeList.get(idx).getArtist().equalsIgnoreCase(artist)){
                return idx;
            }
        }
        return 0;
    }

    /**
     * Refreshes the time labels and the seek bar, then reposts itself every 100 ms.
     * removeCallbacks drops every pending post of it at once.
     */
    private Runnable progressTask=new Runnable() {
        @Override
        public void run() {
            updateProgress();
            controlsHandler.postDelayed(this,100);
        }
    };

    /**
     * Fires 5000 ms after setControlsVisible(true) or the fullscreen button. Besides the posted
     * hide, it sets the buttons GONE directly, including castLayout, which setControlsVisible
     * never touches.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
            downLayout.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            homeLayout.setVisibility(View.GONE);
            fullscreenLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            addPlaylistLayout.setVisibility(View.GONE);
            castLayout.setVisibility(View.GONE);
            musicOnlyLayout.setVisibility(View.GONE);
            lyricsLayout.setVisibility(View.GONE);
            mvLayout.setVisibility(View.GONE);
            stageLayout.setVisibility(View.GONE);
        }
    };

    /**
     * onPaused() and onStopped() stop the progress loop; onPlaying() starts it and shows the pause icon.
     */
    YouTubePlayer.PlaybackEventListener playbackListener=new YouTubePlayer.PlaybackEventListener(){
        @Override
        public void onPaused(){
            controlsHandler.removeCallbacks(progressTask);
            playButton.setImageResource(R.mipmap.music_play_btn);
        }
        @Override
        public void onPlaying(){
            controlsHandler.postDelayed(progressTask,100);
            updateProgress();
            playButton.setImageResource(R.mipmap.music_pause_btn);
        }
        @Override
        public void onStopped(){
            controlsHandler.removeCallbacks(progressTask);
        }
        @Override
        public void onBuffering(boolean b){

        }
        @Override
        public void onSeekTo(int newPositionMillis){
            controlsHandler.postDelayed(progressTask, 100);
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if(youTubePlayer==null){ return;}

            // Maps percent back to milliseconds: progress 25 of a 240000 ms video gives 60000.
            long newPosition=youTubePlayer.getDurationMillis()*progress/100;
            if(isSeeking) youTubePlayer.seekToMillis((int)newPosition);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking=true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking=false;
        }
    };

    /**
     * onVideoEnded() is treated as the end of the video. Any error except UNAUTHORIZED_OVERLAY is handled the
     * same way, so a failing video moves on to the next one instead of stalling. onVideoStarted() clears
     * isNewVideo, after which setupAndPlay takes the branch that calls seekToMillis(seekMillis) on the
     * existing video instead of loadVideo(...).
     */
    YouTubePlayer.PlayerStateChangeListener stateListener=new YouTubePlayer.PlayerStateChangeListener(){
        @Override
        public void onVideoEnded(){
            YouTubeActivity.this.onVideoEnded();
        }
        @Override
        public void onLoading(){

        }
        @Override
        public void onAdStarted(){

        }
        @Override
        public void onError(YouTubePlayer.ErrorReason err){
            if(!err.toString().equalsIgnoreCase("UNAUTHORIZED_OVERLAY")){
                YouTubeActivity.this.onVideoEnded();
            }
        }
        @Override
        public void onLoaded(String videoID){
            Log.d("YouTubeActivity","+++ YouTubePlayer:onLoaded : "+videoID+" +++");
            // videoId follows the id the player reports as loaded. The controls are then hidden
            // and playback starts.
            videoId=videoID;
            titleText.setText(songTitle);
            setControlsVisible(false);
            resumePlayback();
        }
        @Override
        public void onVideoStarted(){
            updateProgress();
            isNewVideo =false;
        }
    };

    /**
     * Adapter for the queue rows. holders records each bound holder once, compared by identity, so
     * markSelected can restyle rows already on screen without a rebind. A row is highlighted when
     * its title matches songTitle, ignoring case.
     */
    public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder>{
        private ArrayList<PlaylistItem> songs;
        private ArrayList<PlayerViewHolder> holders;
        private Context context;

        public class PlayerViewHolder extends RecyclerView.ViewHolder{
            private LinearLayout itemLayout;
            private LinearLayout albumLayout;
            private TextView titleView;
            private TextView artistView;
            private ImageView moreButton;

            public PlayerViewHolder(View view){
                super(view);
                itemLayout=view.findViewById(R.id.layout_music_item);
                albumLayout=view.findViewById(R.id.layout_albumart);
                titleView=view.findViewById(R.id.tv_title);
                artistView=view.findViewById(R.id.tv_artist);
                moreButton=view.findViewById(R.id.iv_more);
            }
        }

        public PlayerAdapter(Context ctx, ArrayList<PlaylistItem> tList){
            songs =tList;
            context=ctx;
            holders=new ArrayList<PlayerViewHolder>();
        }

        @Override
        public void onBindViewHolder(final PlayerViewHolder holder, @SuppressLint("RecyclerView") int position){
            // A thumbnail download starts on the shared thread pool on every bind, including when
            // a recycled row is rebound.
            new ImageDownloadTask(context, holder.albumLayout, songs.get(position).getThumbnailPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String tTitle= songs.get(position).getTitle();
            String tArtist= songs.get(position).getArtist();
            holder.titleView.setText(tTitle);
            holder.titleView.setSelected(true);
            holder.artistView.setText(tArtist);
            // The tag carries the row position, which onClick parses for layout_music_item.
            holder.itemLayout.setTag(position);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(holder.albumLayout.getBackground(),songs.get(position).getVideoId(),
                            songs.get(position).getTitle(),songs.get(position).getArtist(),
                            songs.get(position).getImagePath(),position, 2);
                }
            });
            if(songTitle!=null && songTitle.equalsIgnoreCase(songs.get(position).getTitle())){
                holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.colorSelected));
            }
            else{
                holder.itemLayout.setBackground(getDrawable(R.drawable.ripple_effect));
            }
            boolean isContained=false;
            for(PlayerViewHolder tHolder:holders){
                if(tHolder==holder){
                    isContained=true;
                    break;
                }
            }
            if(!isContained){
                holders.add(holder);
            }

        }

        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View v= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.music_player_list_item,parent, false);
            return new PlayerViewHolder(v);
        }

        @Override
        public int getItemCount(){
            return songs.size();
        }

        /**
         * The holder still laid out at the row index is dropped from holders.
         */
        public void removeItem(int index){
            songs.remove(index);
            for(PlayerViewHolder holder:holders){
                if(holder.getLayoutPosition()==index){
                    holders.remove(holder);
                    break;
                }
            }
        }

        /**
         * Resets each tracked row to the ripple background, one posted task per row.
         */
        private void clearHighlights(){
            for(PlayerViewHolder holder:holders){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemLayout.setBackground(getDrawable(R.drawable.ripple_effect));
                    }
                });
            }
        }

        /**
         * Clears the highlight on every tracked row, then highlights the first holder whose shown
         * title matches songTitle. Both steps post to uiHandler in that order, so the highlight
         * runs after the resets. Errors are logged and ignored.
         */
        private void markSelected(){
            try {
                clearHighlights();
                for (PlayerViewHolder holder : holders) {
                    Log.d("YouTubeActivity","+++ mTitle, list_title : "+songTitle+", "+holder.titleView.getText()+" +++");
                    if (holder.titleView.getText().toString().equalsIgnoreCase(songTitle)) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.colorSelected));
                            }
                        });
                        return;
                    }
                }
            } catch(Exception e){
                Log.e("YouTubeActivity","+++ setSelectedMark:err : "+e.getMessage()+" +++");
                e.printStackTrace();
            }
        }

    }

    /**
     * Passes artwork to the service when bound and drops it otherwise.
     */
    public void setServiceArt(Drawable dw){
        if(playerService!=null) playerService.setThumbnail(dw);
    }

    /**
     * The field changes at once; the label changes through uiHandler.
     */
    public void setSongTitle(String title){
        songTitle=title;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                titleText.setText(songTitle);
            }
        });
    }

    /**
     * Sends a new queue to the service and rebuilds from it with refreshMusicList. When not bound,
     * only the log line runs, and it calls size(), so the list must not be null.
     */
    public void setMusicList(ArrayList<PlaylistItem> tMusicList){
        Log.d("YouTubeActivity","+++ setMusicList:musicList.size() : "+tMusicList.size()+" +++");
        if(playerService!=null){
            playerService.setMusicList(tMusicList);
            refreshMusicList();
        }
    }

    /**
     * The new video gets the current position from getCurrentTimeMillis().
     */
    public void changeMusicType(String videoID){
        Log.d("YouTubeActivity","+++ changeMusicType:videoID : "+videoID+" +++");
        youTubePlayer.loadVideo(videoID,youTubePlayer.getCurrentTimeMillis());
        resumePlayback();
    }

    /**
     * Replaces the related list and its adapter. similarList must be set before related rows or
     * their menu are used.
     */
    public void setSimilarList(ArrayList<PlaylistItem> sList){
        similarList=sList;
        similarAdapter =new SimilarAdapter(this,sList);
        similarRecycler.setAdapter(similarAdapter);
    }

    /**
     * Adapter for the related-video rows. Tapping a row plays it, and the more button opens the
     * item menu in mode 0.
     */
    public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.SimilarViewHolder>{
        private ArrayList<PlaylistItem> songs;

        private Context context;

        public class SimilarViewHolder extends RecyclerView.ViewHolder{
            private LinearLayout itemLayout;
            private LinearLayout albumLayout;
            private TextView titleView;
            private TextView subInfoView;
            private ImageView moreButton;

            public SimilarViewHolder(View view){
                super(view);
                itemLayout=view.findViewById(R.id.layout_music_item);
                albumLayout=view.findViewById(R.id.layout_albumart);
                titleView=view.findViewById(R.id.tv_title);
                subInfoView=view.findViewById(R.id.tv_subinfo);
                moreButton=view.findViewById(R.id.iv_more);
            }
        }

        public SimilarAdapter(Context ctx,ArrayList<PlaylistItem> tList){
            songs=tList;
            context=ctx;
        }

        @Override
        public void onBindViewHolder(final SimilarViewHolder holder,
                                      @SuppressLint("RecyclerView") final int position){
            new ImageDownloadTask(context, holder.albumLayout, songs.get(position).getThumbnailPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String tTitle=songs.get(position).getTitle();
            holder.titleView.setText(tTitle);
            holder.titleView.setSelected(true);
            // Items without an artist get their sub-info line filled by a detail request, through
            // a new CloudChartLoader on each bind, with 100 and the row position. Items with an
            // artist show getListId() on that line.
            if(songs.get(position).getArtist()==null || songs.get(position).getArtist().equals("")){
                String detailUrl = "https://music-server.example/kpop_idol?YTGetDetailInfoVideoID="+songs.get(position).getVideoId();
                CloudChartLoader loader=new CloudChartLoader(getApplicationContext());
                loader.fetchWithView(detailUrl,holder.subInfoView, 100,position,songs);
            }
            else{
                holder.subInfoView.setText(songs.get(position).getListId());
            }
            holder.moreButton.setTag(position);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(holder.albumLayout.getBackground(),songs.get(position).getVideoId(),
                            songs.get(position).getTitle(),songs.get(position).getArtist(),
                            songs.get(position).getImagePath(),position,0);
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSimilarVideo(position);
                }
            });
        }

        @Override
        public SimilarViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View v= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.music_similar_list_item,parent, false);
            return new SimilarViewHolder(v);
        }

        @Override
        public int getItemCount(){
            return songs.size();
        }
    }

    /**
     * Back closes the related panel first, then an expanded queue. Only after that does it hand
     * playback off and move the task to the back.
     */
    @Override
    public void onBackPressed(){
        Log.d("YouTubeActivity","+++ onBackPressed:mIsListShownMode : "+isListShown+" +++");
        if(similarRootLayout.getVisibility()==View.GONE){
            if(isListShown){
                toggleListMode();
            }
            else{
                minimizeToBackground();
            }
        }
        else{
            toggleSimilarList();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v){
        String tTitle,tArtist;
        switch(v.getId()){
            case R.id.bt_down:
                minimizeToBackground();
                break;
            case R.id.bt_fullscreen:
                // The pending auto-hide is cancelled before switching to fullscreen with the
                // default player style, and rescheduled afterwards. Without a player the method
                // returns with the timer cancelled.
                controlsHandler.removeCallbacks(hideControlsTask);
                if(youTubePlayer==null){ return;}
                else{
                    youTubePlayer.setFullscreen(true);
                    youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                }
                controlsHandler.postDelayed(hideControlsTask,5000);
                break;
            case R.id.bt_rew:
                playNextSong(false);
                break;
            case R.id.bt_play:
                if(youTubePlayer==null) return;
                if(youTubePlayer.isPlaying()) youTubePlayer.pause();
                else if(!youTubePlayer.isPlaying()) resumePlayback();
                break;
            case R.id.bt_ff:
                playNextSong(true);
                break;
            case R.id.bt_shuffle:
                // Ignored when there is no queue. Otherwise shuffle flips and the list scrolls to
                // the playing row in the new order.
                if(musicList==null||musicList.size()==0) return;
                if(prefs.isShuffleOn()) {
                    setShuffleMode(false);
                    scrollToCurrent();
                }
                else {
                    setShuffleMode(true);
                    scrollToCurrent();
                }
                break;
            case R.id.bt_repeat:
                cycleRepeatMode();
                break;
            case R.id.bt_list:
                // Starts the related search for the current song and opens the panel without
                // waiting for the search.
                searchSongs(songTitle,artist);
                toggleSimilarList();
                break;
            case R.id.layout_similar_list:
                toggleSimilarList();
                break;
            case R.id.bt_add_playlist:
                showAddPlaylistDialog();
                break;
            case R.id.bt_home:
                goHome();
                break;
            case R.id.bt_share:
                shareVideo();
                break;
            case R.id.layout_topCtl:
            case R.id.layout_bottomCtl:
                // The down button's visibility stands for all the controls, so a tap toggles them
                // together.
                if(downLayout.getVisibility()==View.VISIBLE){
                    setControlsVisible(false);
                }
                else{
                    setControlsVisible(true);
                }
                break;
            case R.id.bt_music_only:
                // The music-type searches read title and artist from the labels, so the artist is
                // whatever artistText shows: idol_name, or the artist set by loadSong.
                tTitle=titleText.getText().toString();
                tArtist=artistText.getText().toString();
                openMusicTypeSearch(tTitle,tArtist,"audio");
                break;
            case R.id.bt_music_lyrics:
                tTitle=titleText.getText().toString();
                tArtist=artistText.getText().toString();
                openMusicTypeSearch(tTitle,tArtist,"lyrics");
                break;
            case R.id.bt_music_mv:
                tTitle=titleText.getText().toString();
                tArtist=artistText.getText().toString();
                openMusicTypeSearch(tTitle,tArtist,"MV");
                break;
            case R.id.bt_music_stage:
                tTitle=titleText.getText().toString();
                tArtist=artistText.getText().toString();
                openMusicTypeSearch(tTitle,tArtist,"stage");
                break;
            case R.id.layout_music_item:
                // The row position comes from the tag set in onBindViewHolder.
                curIndex=Integer.parseInt(v.getTag().toString());
                checkNPlay();
                toggleListMode();
                break;
            case R.id.layout_music_list:
                // Ignored while queryCloudData's updating text is shown.
                if(nextInfoText.getText().toString().equalsIgnoreCase(getString(R.string.music_list_updating))){
                    return;
                }
                else{
                    toggleListMode();
                    scrollToCurrent();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        Log.d("YouTubeActivity","+++ config changed +++");
        super.onConfigurationChanged(newConfig);
        switch(newConfig.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("YouTubeActivity","+++ Landscape +++");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("YouTubeActivity","+++ Portrait +++");
                // Portrait reverses bt_fullscreen's setFullscreen(true) and DEFAULT style.
                if(youTubePlayer==null){ return;}
                youTubePlayer.setFullscreen(false);
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                break;
            default:
                Log.w("YouTubeActivity","+++ other: "+newConfig.orientation+" +++");
                break;
        }
    }

    /**
     * Order matters: the helpers and prefs are created before initViews, which reads prefs, and
     * the player is initialized before the service is bound. Both steps complete through
     * callbacks, in either order. The receiver listens for three actions with priority 1000, which
     * affects only ordered broadcasts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_you_tube);
        isForeground=true;
        loadIntentExtras(getIntent());
        dpHelper=new DeviceInfo(this);
        prefs=new PrefsManager(YouTubeActivity.this);
        controlFader=new ViewFader(YouTubeActivity.this);
        musicLoader=new CloudChartLoader(YouTubeActivity.this);
        playlistListener=new PlaylistListener();
        initViews(songTitle,artist);
        try {
            initPlayer(videoId);
        } catch(PackageManager.NameNotFoundException e){ e.printStackTrace();}
        updateContainerTitle();

        Intent intent=new Intent(YouTubeActivity.this,PlayerService.class);
        bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);

        IntentFilter iFilter=new IntentFilter("kr.co.teldero.kpopidol.BLACKPINK.NEED_SERVICE_TERMINATE");
        iFilter.addAction("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_HIDE");
        iFilter.addAction("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP");
        iFilter.setPriority(1000);
        registerReceiver(receiver,iFilter);
    }

    /**
     * Unbinding is guarded because terminateService may already have unbound. The progress loop is
     * removed so it stops touching views after destruction.
     */
    @Override
    public void onDestroy(){
        try {
            unbindService(serviceConnection);
        } catch(Exception e){ e.printStackTrace();}
        unregisterReceiver(receiver);
        controlsHandler.removeCallbacks(progressTask);
        super.onDestroy();
    }

    /**
     * Handles a relaunch of the running screen. seekMillis, playState, callerId and isFloating
     * always come from the intent; the song fields change only when it carries a videoID. The same
     * id marks the video as not new, so a later setupAndPlay seeks and resumes instead of
     * reloading. A different id is reported to the service and marks the video new.
     */
    @Override
    protected void onNewIntent(Intent intent){
        isForeground=true;
        seekMillis=intent.getIntExtra("seekMils",0);
        playState=intent.getIntExtra("state",0);
        String tVideoID=intent.getStringExtra("videoID");
        String tListID=intent.getStringExtra("listID");
        String tTitle=intent.getStringExtra("title");
        String tArtist=intent.getStringExtra("artist");
        String tImgPath=intent.getStringExtra("imgPath");
        // -2 marks an absent chnID. channelId is replaced only when a value above -2 arrives.
        int tChnID=intent.getIntExtra("chnID",-2);
        callerId=intent.getIntExtra("callerID",0);
        isFloating=intent.getBooleanExtra("isFloating",false);
        String tContainerName=intent.getStringExtra("container");
        int tType=intent.getIntExtra("type",-1);
        Log.d("YouTubeActivity", "+++ NewIntent:mVideoID, videoID : "+videoId+", "+tVideoID+" +++");
        Log.d("YouTubeActivity", "+++ NewIntent:mType, type : "+musicType+", "+tType+" +++");
        Log.d("YouTubeActivity", "+++ NewIntent:listID : "+tListID+" +++");
        if (tVideoID != null) {
            if (videoId != null && !videoId.equalsIgnoreCase(tVideoID)) {
                notifyServiceVideoChange();
                isNewVideo =true;
            }
            else{
                isNewVideo =false;
            }
            videoId = tVideoID;
            listId = tListID;
            songTitle = tTitle;
            artist = tArtist;
            imagePath = tImgPath;
            musicType = tType;
            Log.d("YouTubeActivity", "+++ NewIntent:mContainer, container : " + container + ", " + tContainerName + " +++");
            // A change of container reloads the queue. ACTION_PLAY clears the service's list and
            // queries with the new type and channel. ACTION_REMOVE queries type 7 with the channel
            // still held, because channelId is updated only further down.
            if(container!=null && tContainerName!=null && !container.equalsIgnoreCase(tContainerName)){
                if(callerId== PlayAction.ACTION_PLAY){
                    if (playerService != null) {
                        playerService.clearMusicList();
                    }
                    queryCloudData(tType, tChnID);
                }
                else if(callerId==PlayAction.ACTION_REMOVE){
                    queryCloudData(7, channelId);
                }
            }
            needNewShuffle = prefs.isShuffleOn();
            if(tContainerName!=null) container=tContainerName;
            if (tChnID > -2) {
                Log.d("YouTubeActivity", "+++ NewIntent:mChnID, chnID : " + channelId + ", " + tChnID + " +++");
                channelId = tChnID;
            }
            titleText.setText(tTitle);
            titleText.setSelected(true);
            artistText.setText(getString(R.string.idol_name));
            updateContainerTitle();
        }
        else{
            isNewVideo =false;
        }
        Log.d("YouTubeActivity","+++ onNewIntent:seekMils, isFloating, state : "+seekMillis+", "+isFloating+", "+playState+" +++");
        Log.d("YouTubeActivity","+++ onNewIntent:videoID, title, artist, imgPath, callerID, type : " +
                videoId + ", " + songTitle + ", " + artist + ", " + imagePath + ", " + callerId + ", " + musicType + " +++");
    }

    /**
     * isForeground turns false, so onResume will take the time and state from the service. The
     * floating player is offered with the current position.
     */
    @Override
    public void onPause(){
        AppController.activityPaused();
        super.onPause();
        isForeground=false;
        showFloatingPlayer();
    }

    /**
     * Hides the service's player. When returning without a new intent, it also copies the
     * service's time and state into seekMillis and playState. refreshMusicList then runs
     * setupAndPlay, which seeks to that time and resumes or pauses. Nothing happens before the
     * service is bound; onServiceConnected covers the first start.
     */
    @Override
    protected void onResume(){
        Log.d("YouTubeActivity","+++ onResume");
        AppController.activityResumed();
        super.onResume();
        if(playerService!=null){
            playerService.hidePlayer();
            if(!isForeground){
                seekMillis=playerService.getCurPlayingTime();
                playState=playerService.getPlayerState();
            }
            refreshMusicList();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Losing focus while isPlaying() is true records state 1 and calls pause(). Regaining focus with state 1
     * calls play() once, then sets the state to 0 so the next focus gain doesn't repeat it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            Log.d("YouTubeActivity","+++ get focus:mState : "+playState);
            if(playState==1 && youTubePlayer!=null){
                youTubePlayer.play();
                playButton.setImageResource(R.mipmap.music_pause_btn);
                playState=0;
            }
        }
        else{
            Log.d("YouTubeActivity","+++ lost focus");
            if(youTubePlayer!=null && youTubePlayer.isPlaying()){
                playState=1;
                youTubePlayer.pause();
                playButton.setImageResource(R.mipmap.music_play_btn);
            }
        }
    }

}
