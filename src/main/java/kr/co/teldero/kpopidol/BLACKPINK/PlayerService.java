/*
 * Runs one embedded YouTube player in a bound service and moves its view between a draggable
 * floating window built here and an overlay container, keeping the queue that next, previous and
 * end-of-video handling step through. Clients bind through LocalBinder, hand over a list and an
 * index, then call checkNShowFloatingPlayer or showFloatingPlayer to raise the floating window.
 * Player callbacks reach mPlayerEventListener, which vetoes starts, refreshes the floating
 * controls and applies the repeat mode when a video ends. mSelectedIndex points into the shuffled
 * copy when the shuffle preference is on, else into mMusicList. Other components are told of
 * changes through broadcasts and activity-intent extras.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController;
import com.pierfrancescosoffritti.youtubeplayer.utils.YouTubePlayerTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class PlayerService extends Service
{
    private static final String TAG = "PlayerService";

    /**
     * Handed to every binder client; getService returns this running instance, so a client in the
     * same process calls the public methods below directly rather than through intents.
     */
    public class LocalBinder extends Binder
    {
        PlayerService getService()
        {
            return PlayerService.this;
        }
    }

    /**
     * One binder for the service's lifetime; onBind returns this same object to every client.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set in onCreate; the floating container is added to and removed from the screen through it,
     * and the overlay container is removed through it.
     */
    private WindowManager mWinManager;
    /**
     * Built once in initFloatingPlayer and reused for every later addView; drag gestures write its
     * x and y, and saveFloatingPosition stores them in preferences.
     */
    private WindowManager.LayoutParams mFloatingLayoutParams;
    /**
     * Created with the service, so its runnables run on the thread that created the service. It
     * carries the delayed show check and the deferred seek and load calls, and onDestroy drops
     * everything still queued on it.
     */
    private Handler mHandler = new Handler();

    //region Helpers
    private DeviceInfo mDevInfo = null;
    private PrefsManager mAppPref = null;
    //endregion

    //region Views for floating player
    private ConstraintLayout mFloatingRootLayout;
    private LinearLayout mFloatingContainer;

    private ImageView mBlackCircle;
    /**
     * Filled in the order show, close, repeat, next, play, previous, shuffle; the one-by-one
     * animation reveals them in that order and hides them in reverse. The menu button itself is
     * not in the list.
     */
    private ArrayList<ImageView> mMenuButtons;

    private ImageView mMenuBtn;
    private ImageView mShowBtn;
    private ImageView mCloseBtn;
    private ImageView mPrevBtn;
    private ImageView mNextBtn;
    private ImageView mRptBtn;
    private ImageView mPlayBtn;

    private ImageView mShuffleBtn;

    private LinearLayout mDragHandleLayout;

    private ConstraintLayout mPlayerContainer;
    private ImageView mThumbnail;
    /**
     * Supplied through setThumbnail; it is drawn over the player when the floating player stops or
     * a video ends, and hidden again when playback starts.
     */
    private Drawable mThumbnailDrawable;

    private TextView mMusicTitleView;
    private TextView mArtistNameView;

    // drag state of the floating player
    int dragStartParamX;
    /**
     * Captured on ACTION_DOWN in the drag handle. Each move sets the window position to the start
     * position plus the pointer's raw travel since the down event: start x 40, down at raw x 200,
     * move to raw x 260 gives x = 40 + 60 = 100.
     */
    int dragStartParamY;
    float touchDownRawX;
    float touchDownRawY;

    //region online video player
    private YouTubePlayerView mYouTubePlayerView;

    //region Overlay player
    private LinearLayout mOverlayPlayerContainer;
    /**
     * mOverlayContainer is the other possible parent of mYouTubePlayerView besides
     * mPlayerContainer; several methods compare the view's getParent() with these two to learn
     * which UI holds the player. mOverlayPlayerContainer is the window hideYouTubePlayer removes
     * while the overlay flag is set.
     */
    private ConstraintLayout mOverlayContainer;
    private ImageView mOverlayThumbnail;
    //endregion
    //endregion
    //endregion

    //region Variables
    private YouTubePlayer mYouTubePlayer;
    /**
     * Created in the player's onReady with the player instance and unregistered in onDestroy; it
     * stays null if the player never becomes ready.
     */
    private VolumeObserver mVolObserver;
    /**
     * Registered as a player listener. This file reads state 1 as playing, 2 as paused and 0 as
     * ended, and getCurrentSecond returns seconds, which callers multiply by 1000 for
     * milliseconds.
     */
    private YouTubePlayerTracker mYTPTracker;
    /**
     * Cleared on screen off and set on screen on; while false, every start reported by the player
     * is answered with pause().
     */
    private boolean mIsScreenOn = true;
    /**
     * True while the floating container is attached to the window manager; showFloatingPlayer,
     * returnToOverlay and hideYouTubePlayer keep it in step with addView and removeViewImmediate.
     */
    private boolean mIsFloatingPlayerShowing = false;
    /**
     * When set, hideYouTubePlayer removes the overlay window and the non-floating path of
     * checkNShowFloatingPlayer moves playback into the floating window; showFloatingPlayer clears
     * it.
     */
    private boolean mIsOverlayPlayerShowing = false;

    private int mOverlayMenuAniMode = -1;   // -1: idle, 0: random fly-in, 1: one by one
    /**
     * Cursor into mMenuButtons for the one-by-one animation: it counts up when opening and down
     * from the last index when closing, and is reset to 0 when either pass finishes.
     */
    private int mOverlayMenuButtonAniIndex;
    /**
     * Cycles through 0, 1 and 2 and is mirrored into preferences by toggleRepeatMode;
     * handlePlaybackEnded reads the preference, not this field.
     */
    public int mPlayerRepeatMode;

    private String mMusicTitle;
    private String mArtistName;
    /**
     * Compared ignoring case in showFloatingPlayer to detect a new video and in buildShuffledList
     * to put the current entry first; also sent to the big player.
     */
    private String mVideoID;
    /**
     * Passed to the big player as listID; it is overwritten by each show call and by
     * goFloatingPlayer.
     */
    private String mListID;
    /**
     * Stored by checkNShowFloatingPlayer and passed on as the type extra of the big-player intent.
     */
    private int mPlType;
    /**
     * The queue in play order. Next and previous wrap around at both ends; setMusicList stores a
     * shallow copy, while addQueue may adopt the caller's list as is.
     */
    private ArrayList<PlaylistItem> mMusicList;
    /**
     * A shuffled copy of mMusicList with the current video first, built by shuffleMusicList; it is
     * the list stepped through while the shuffle preference is on.
     */
    private ArrayList<PlaylistItem> mMediaShuffledData;
    private String mImgPath;
    /**
     * Position of the current entry in whichever list the shuffle preference selects; -1 makes the
     * next step land on entry 0.
     */
    private int mSelectedIndex;
    private boolean mIsPausedFromBigPlayer;    // indicate if player is paused from big player
    /**
     * Playback position in milliseconds remembered while paused; reported by getCurPlayingTime and
     * sent to the big player instead of the tracker time while mIsPausedFromBigPlayer is set.
     */
    private int mPausedCurTime;
    /**
     * Tracker state saved when the overlay is hidden, so showing it again resumes playback only if
     * it was playing.
     */
    private int mLastPlayerState;
    //endregion

    //region Overriding from Service
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind receives the same LocalBinder; the player and the screen receiver already
        // exist because onCreate runs before any bind.
        Log.d(TAG, "+++ onBind +++");
        return mBinder;
    }

    /**
     * Sets up the helpers, the window manager, the player and the screen receiver once per service
     * instance.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "+++ ON CREATE +++");

        // mDevInfo must exist before initYouTubePlayer, because the player's onReady reads the
        // volume percent from it.
        mDevInfo = new DeviceInfo(this);
        mAppPref = new PrefsManager(this);

        // The instance is not kept; only its constructor runs here.
        new DisplaySupport(this);
        mWinManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The player view is created now, but mYouTubePlayer stays null until the asynchronous
        // onReady callback assigns it.
        initYouTubePlayer();

        // listen for screen on/off
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.setPriority(1000);
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        this.registerReceiver(mScreenReceiver, filter);
    }
    //endregion

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "+++ ON DESTROY +++");
        this.unregisterReceiver(this.mScreenReceiver);
        // Queued runnables are dropped before the player is released so none of them touches it
        // afterwards, and hideYouTubePlayer runs before release because it calls pause() on the
        // player.
        mHandler.removeCallbacksAndMessages(null);
        hideYouTubePlayer();
        if(mYouTubePlayerView != null)
            mYouTubePlayerView.release();
        // Null when the player never reached onReady.
        if(mVolObserver != null)
            mVolObserver.unregister();
        super.onDestroy();
    }

    //region overriding methods
    private final BroadcastReceiver mScreenReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            Log.d(TAG, "+++ action : " + action + " +++");
            // A broadcast without an action is ignored.
            if (action == null)
                return;

            // Screen off clears mIsScreenOn, so later state-1 events are answered with pause(). setVolume()
            // gets 0 here and the device volume percent again when the screen comes on.
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
            {
                mIsScreenOn = false;
                if(mYouTubePlayer != null)
                {
                    mYouTubePlayer.setVolume(0);
                    mYouTubePlayer.pause();
                }
            }
            else if(action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
            {
                mIsScreenOn = true;
                if (mYouTubePlayer != null)
                    mYouTubePlayer.setVolume(mDevInfo.getVolumePercent());
            }
        }
    };

    /**
     * Added in onReady after the tracker. A reported start is vetoed or shown in the controls, a
     * pause or end updates the floating controls only while the player view sits in
     * mPlayerContainer, an end then applies the repeat mode, and error type 3 skips ahead.
     */
    private AbstractPlayerListener mPlayerEventListener = new AbstractPlayerListener()
    {

        @Override
        public void onReady()
        {
            Log.d(TAG, "+++ YTPlayer onReady +++");
        }

        // Left empty; positions are read from mYTPTracker instead.
        @Override
        public void setCurrentSecond(final float second)
        {
        }

        @Override
        public void onStateChange(int tState)
        {
            super.onStateChange(tState);

            Log.d(TAG, "+++ YTPlayer state : " + tState + " +++");

            // A start is undone with pause() while the pause came from the big player or the screen is
            // off. mIsPausedFromBigPlayer is cleared only by the play button, a playing hand-over
            // or setPlaybackEnabled(true).
            if(tState == 1)             // playing
            {
                if(mIsPausedFromBigPlayer || !mIsScreenOn)
                    mYouTubePlayer.pause();
                else
                    setPlayingState(true);
            }
            else if(tState == 2)        // paused
            {
                // The parent check limits icon changes to the floating player, whose buttons exist
                // only after initFloatingPlayer.
                if(mYouTubePlayerView.getParent() == mPlayerContainer)
                    mPlayBtn.setImageResource(R.mipmap.play_btn);
            }
            else if(tState == 0)        // ended
            {
                if(mYouTubePlayerView.getParent() == mPlayerContainer)
                {
                    mThumbnail.setImageDrawable(mThumbnailDrawable);
                    mPlayBtn.setImageResource(R.mipmap.play_btn);
                    mThumbnail.setAlpha(1f);
                }

                // Runs whichever container holds the view, so the repeat mode applies to the
                // overlay as well.
                handlePlaybackEnded();
            }
        }

        @Override
        public void onError(int tErrorType)
        {
            Log.d(TAG, "+++ error : " + tErrorType + " +++");
            // Only error type 3 advances the queue; every other error is logged and playback stays
            // where it is.
            if (tErrorType == 3)
                playAdjacentSong(true);
        }
    };
    //endregion

    //region Public interfaces
    public ArrayList<PlaylistItem> getShuffledList() { return mMediaShuffledData; }

    /**
     * Returns 0 before the tracker exists, afterwards the tracker's last reported state.
     */
    public int getPlayerState()
    {
        return  mYTPTracker != null ? mYTPTracker.getState() : 0;
    }

    /**
     * Replaces the queue with a shallow copy, so the caller can keep changing its own list without
     * touching mMusicList, though the items are shared. A null list throws NullPointerException at
     * clone. The old shuffled copy is discarded; startPlaylist or setShuffleMode builds a new one.
     */
    public void setMusicList(ArrayList<PlaylistItem> tList)
    {
        mMusicList = (ArrayList<PlaylistItem>)tList.clone();

        // drop the shuffled copy of the previous list
        if(mMediaShuffledData != null)
        {
            // clear() empties the list object itself, so anyone still holding it, such as a caller
            // of getShuffledList or setShuffledList, sees it empty.
            mMediaShuffledData.clear();
            mMediaShuffledData = null;
        }

        Log.d(TAG, "+++ ISetMusicList.size : " + mMusicList.size() + " +++");
    }

    /**
     * Returns the live queue, not a copy; a caller that changes it changes what next and previous
     * step through. Null when no list is set or after clearMusicList.
     */
    public ArrayList<PlaylistItem> getMusicList()
    {
        if(mMusicList == null)
        {
            Log.d(TAG, "+++ IGetMusicList mMusicList is null +++");
            return null;
        }

        Log.d(TAG, "+++ IGetMusicList.size : " + mMusicList.size() + " +++");

        return mMusicList;
    }

    /**
     * Not range-checked; next and previous step from this value and wrap, so -1 followed by next
     * gives entry 0.
     */
    public void setSelectedIndex(int tCurSelIdx)
    {
        mSelectedIndex = tCurSelIdx;
    }

    /**
     * Records the type and list ID at once, then after tDelay milliseconds on mHandler does
     * nothing if AppController reports an activity showing. Otherwise a floating request either
     * builds the window the first time and loads the video at the given time, or, when it is built
     * but detached, hands over to showFloatingPlayer. A non-floating request acts only while the
     * overlay flag is set, moving the current time and play state into the floating window. Times
     * arrive in milliseconds.
     */
    public void checkNShowFloatingPlayer(final boolean tIsFloating, final float tCurPlayingTime, final String tVideoID, final String tListID, final String tTitle, final String tArtist, final boolean tIsPlaying, final int tDelay, final int tPlType)
    {
        mPlType = tPlType;
        mListID = tListID;
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isActivityShowing = AppController.isActivityShowing();
                Log.d(TAG, "+++ ICheckNShowFloatingPlayer:mIsFloatingPlayerShowing : " + mIsFloatingPlayerShowing + " +++");
                if(isActivityShowing)
                    return;

                if(tIsFloating)
                {
                    Log.d(TAG, "+++ ICheckNShowFloatingPlayer:after set +++ ");

                    if(mFloatingContainer == null)
                    {
                        Log.d(TAG, "+++ mFloatingContainer is null +++");
                        initFloatingPlayer();
                        // The flag is set before the player check, so the window counts as showing
                        // even when the early return below is taken and the title fields are left
                        // unchanged.
                        mIsFloatingPlayerShowing = true;

                        // Milliseconds to seconds for loadVideo: 90500 becomes 90.5.
                        float tSecond = tCurPlayingTime / 1000f;
                        if (mYouTubePlayer == null)
                            return;
                        else
                            mYouTubePlayer.loadVideo(tVideoID, tSecond);

                        if (tIsPlaying) {
                            // Cleared so onStateChange accepts the start.
                            mIsPausedFromBigPlayer = false;
                            mYouTubePlayer.play();
                        } else {
                            // Set so later starts are vetoed; the position is kept in milliseconds
                            // for getCurPlayingTime and the big player.
                            mIsPausedFromBigPlayer = true;
                            mPausedCurTime = (int) tCurPlayingTime;
                            mYouTubePlayer.pause();
                        }

                        mMusicTitle = tTitle;
                        mArtistName = tArtist;
                        mVideoID = tVideoID;

                        Log.d(TAG, "+++ ICheckNShowFloatingPlayer:after set +++ ");
                    }
                    else
                    {
                        // A floating window already on screen is left as it is.
                        if(!mIsFloatingPlayerShowing)
                        {
                            Log.d(TAG, "+++ ICheckNShowFloatingPlayer:mVideoID, videoID : " + mVideoID + ", " + tVideoID + " +++");
                            showFloatingPlayer(tVideoID, tListID, tTitle, tArtist, tCurPlayingTime, tIsPlaying, tIsFloating);
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "+++ ICheckNShowFloatingPlayer:mIsOverlayPlayerShowing : " + mIsOverlayPlayerShowing + " +++");
                    // The tracker gives seconds, so they are multiplied by 1000 to match the
                    // milliseconds showFloatingPlayer expects; state 1 is passed on as playing.
                    if(mIsOverlayPlayerShowing)
                        showFloatingPlayer(tVideoID, tListID, tTitle, tArtist, mYTPTracker.getCurrentSecond() * 1000f, mYTPTracker.getState() == 1, tIsFloating);
                }
            }
        }, tDelay);
    }

    public int getCurPlayingTime()
    {
        Log.d(TAG, "+++ IGetCurPlayingTime:mIsPausedFromBigPlayer : " + mIsPausedFromBigPlayer + " +++");
        // While paused from the big player the remembered position wins over the tracker;
        // otherwise 12.345 tracker seconds become 12345.
        return  mIsPausedFromBigPlayer ? mPausedCurTime : (int)(mYTPTracker.getCurrentSecond() * 1000);
    }

    public boolean isLastSong()
    {
        // True with no list. The size of mMusicList is used even when shuffle is on; the copy
        // built by shuffleMusicList starts with the same length. With 5 entries and index 4, 4 + 1
        // >= 5 gives true.
        return mMusicList == null || mSelectedIndex + 1 >= mMusicList.size();
    }

    /**
     * Finds the neighbouring entry without playing it. The step wraps: with 3 entries, next from
     * index 2 gives 0 and previous from 0 gives 2. A playlist entry starts YouTubePlaylistTask,
     * records its video ID and returns null with the index unchanged; a plain video moves
     * mSelectedIndex and returns a new MusicItem. An empty or missing list returns null.
     */
    public MusicItem getAdjacentSong(boolean pIsNext)
    {
        String tTitle, tArtist, tImgPath, tVideoID, tListID;

        if(mMusicList == null || mMusicList.size() == 0)
            return null;

        // If the selected index is tail of music list, reset the index to be head.
        int tNextIndex = pIsNext ? mSelectedIndex + 1 : mSelectedIndex - 1;

        Log.d(TAG, "+++ shuffle val : " + mAppPref.isShuffleOn() + " +++");
        // With shuffle on, the shuffled copy must exist here, since it is indexed without a null
        // check.
        if(mAppPref.isShuffleOn())
        {
            if (tNextIndex >= mMediaShuffledData.size())
                tNextIndex = 0;
            else if(tNextIndex < 0)
                tNextIndex = mMediaShuffledData.size() - 1;

            tVideoID = mMediaShuffledData.get(tNextIndex).getVideoId();
            tListID = mMediaShuffledData.get(tNextIndex).getListId();
            tTitle = mMediaShuffledData.get(tNextIndex).getTitle();
            tArtist = mMediaShuffledData.get(tNextIndex).getArtist();
            tImgPath = mMediaShuffledData.get(tNextIndex).getImgPath();
        }
        else
        {
            if (tNextIndex >= mMusicList.size())
                tNextIndex = 0;
            else if(tNextIndex < 0)
                tNextIndex = mMusicList.size() - 1;

            tVideoID = mMusicList.get(tNextIndex).getVideoId();
            tListID = mMusicList.get(tNextIndex).getListId();
            tTitle = mMusicList.get(tNextIndex).getTitle();
            tArtist = mMusicList.get(tNextIndex).getArtist();
            tImgPath = mMusicList.get(tNextIndex).getImgPath();
        }

        // Both a null list ID and the literal text "null" mark a plain video; any other value is
        // treated as a playlist.
        if(tListID != null && !tListID.equalsIgnoreCase("null"))
        {
            mVideoID = tVideoID;

            // entry is a playlist: load it through the playlist task
            Log.d(TAG, "+++ IgetNextSong:listID, title : " + tListID + ", " + tTitle + " +++");
            new YouTubePlaylistTask(PlayerService.this, tListID, tTitle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return null;
        }

        // Only plain videos advance the index.
        mSelectedIndex = tNextIndex;

        Log.d(TAG, "+++ goNextSong2SmallPlayer:mMusicList.size() : " + mMusicList.size() + " +++");

        return new MusicItem(0, tVideoID, tTitle, tArtist, tImgPath, true);
    }

    /**
     * Empties both lists in place and drops them; afterwards isLastSong is true and next and
     * previous do nothing.
     */
    public void clearMusicList()
    {
        resetList();
    }

    /**
     * Index -1 makes the first step land on entry 0. Reshuffling first puts the current video at
     * the front of the shuffled copy: list [A, B, C] with B current may shuffle to [C, A, B],
     * which buildShuffledList turns into [B, C, A], so B plays.
     */
    public void startPlaylist()
    {
        mSelectedIndex = -1;

        if(mAppPref.isShuffleOn())
            shuffleMusicList();

        // Does nothing when the queue is empty or unset.
        playAdjacentSong(true);
    }

    /**
     * Does nothing unless the overlay flag is set. On hide the tracker state is remembered; on
     * show play() is called only if that state was 1.
     */
    public void setOverlayPlayerVisible(boolean tIsShow)
    {
        if(mIsOverlayPlayerShowing)
        {
            if(tIsShow)
            {
                mOverlayPlayerContainer.setVisibility(View.VISIBLE);
                if(mLastPlayerState == 1)
                    mYouTubePlayer.play();
            }
            else
            {
                mLastPlayerState = mYTPTracker.getState();
                mOverlayPlayerContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays a video from its start in whichever container holds the player view. The thumbnail
     * download targets the overlay or floating image view depending on that parent, and none
     * starts when the view has neither. The current details are then replaced and the index found
     * again by title and artist, so it follows the new video.
     */
    public void goFloatingPlayer(String pVideoID, String pListID, String pTitle, String pArtist, String pImgPath)
    {
        Log.d(TAG, "+++ IGoFloatingPlayer:videoID, title, artist, imgPath : " + pVideoID + ", " + pTitle + ", " + pArtist + ", " + pImgPath + " +++");
        if(mYouTubePlayerView.getParent() == mOverlayContainer)
            (new ImageDownloadTask(this, mOverlayThumbnail, pImgPath)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else if(mYouTubePlayerView.getParent() == mPlayerContainer)
            (new ImageDownloadTask(this, mThumbnail, pImgPath)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Starts at 0 seconds, whatever position the previous video had.
        mYouTubePlayer.loadVideo(pVideoID, 0);
        mYouTubePlayer.play();

        if(mMusicTitleView != null)
            mMusicTitleView.setText(pTitle);

        if(mArtistNameView != null)
            mArtistNameView.setText(pArtist);

        // mImgPath is not set here; playAdjacentSong sets it before calling in.
        mMusicTitle = pTitle;
        mArtistName = pArtist;
        mVideoID = pVideoID;
        mListID = pListID;
        // find selected index
        updateSelectedIndex();
    }

    /**
     * Appends pItem to the existing queue; with no queue, the caller's tMediaData becomes the
     * queue as is, not copied, and pItem is not added to it separately. When the item becomes
     * current, always with a new queue and otherwise unless pKeepCurrent, its details replace the
     * current ones and the overlay-show broadcast goes out. A toast confirms every call.
     */
    public void addQueue(PlaylistItem pItem, final ArrayList<PlaylistItem> tMediaData, final boolean pKeepCurrent)
    {
        if(mMusicList != null)
        {
            mMusicList.add(pItem);
            Log.d(TAG, "+++ Service addQueue:mMusicList added +++");

            if(!pKeepCurrent)
            {
                mMusicTitle = pItem.getTitle();
                mArtistName = pItem.getArtist();
                mVideoID = pItem.getVideoId();
                mImgPath = pItem.getThumbnailPath();
                // The broadcast takes time and play state from the tracker as it is now, while the
                // metadata already names the added item.
                sendOverlayPlayerIntent();
            }
        }
        else
        {
            mMusicList = tMediaData;

            Log.d(TAG, "+++ Service addQueue:new mMusicList created & added +++");

            mMusicTitle = pItem.getTitle();
            mArtistName = pItem.getArtist();
            mVideoID = pItem.getVideoId();
            mImgPath = pItem.getThumbnailPath();
            sendOverlayPlayerIntent();
        }

        // With shuffle on, the item joins the end of the shuffled copy, so it plays last in
        // shuffled order; no shuffled copy means nothing is added there.
        if(mAppPref.isShuffleOn())
        {
            if(mMediaShuffledData != null)
            {
                mMediaShuffledData.add(pItem);
                Log.d(TAG, "+++ Service addQueue:mMediaShuffledData added +++");
            }
        }

        Toast.makeText(this, getString(R.string.list_added), Toast.LENGTH_SHORT).show();
    }

    public void hidePlayer()
    {
        hideYouTubePlayer();
    }

    /**
     * Only the IDs change; title, artist and mSelectedIndex keep their values.
     */
    public void setCurrentVideo(String pVideoID, String pListID)
    {
        mVideoID = pVideoID;
        mListID = pListID;
    }

    /**
     * Keeps the caller's list by reference, so resetList and setMusicList later clear that same
     * object.
     */
    public void setShuffledList(ArrayList<PlaylistItem> pMediaData)
    {
        mMediaShuffledData = pMediaData;
    }

    /**
     * The overlay thumbnail updates at once; the floating thumbnail picks up the drawable on its
     * next pause, end or stop through setPlayingState.
     */
    public void setThumbnail(Drawable pThumbnail)
    {
        mThumbnailDrawable = pThumbnail;
        if(mOverlayThumbnail != null)
            mOverlayThumbnail.setImageDrawable(mThumbnailDrawable);
    }

    public void setShuffleState(boolean pIsShuffleON)
    {

    }

    /**
     * Does nothing unless the floating window is showing.
     */
    public void returnToOverlayPlayer()
    {
        returnToOverlay();
    }

    // false pauses the service's player on every start, as after a pause from the big player
    public void setPlaybackEnabled(boolean enabled)
    {
        mIsPausedFromBigPlayer = !enabled;
    }
    //endregion

    //region private methods
    public void initYouTubePlayer()
    {
        // Builds the single player view, hides the fullscreen and YouTube buttons, creates the
        // tracker and starts initialization. The tracker exists as soon as this returns, so
        // getPlayerState and the floating controls can read it at once, while mYouTubePlayer stays
        // null until onReady.
        mYouTubePlayerView = new YouTubePlayerView(this);
        mYouTubePlayerView.setId(R.id.layout_ytp_viewer);
        LinearLayout.LayoutParams tWHParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mYouTubePlayerView.setLayoutParams(tWHParams);

        PlayerUIController tUIController = mYouTubePlayerView.getPlayerUIController();
        tUIController.showFullscreenButton(false);
        tUIController.showYouTubeButton(false);

        // own play tracker
        mYTPTracker = new YouTubePlayerTracker();

        // onInitSuccess only adds a listener; the instance is kept, and the tracker and event
        // listener added, when that listener's onReady fires.
        mYouTubePlayerView.initialize(new YouTubePlayerInitListener()
        {
            @Override
            public void onInitSuccess(final YouTubePlayer playerInstance)
            {
                playerInstance.addListener(new AbstractPlayerListener()
                {
                    @Override
                    public void onReady()
                    {
                        mYouTubePlayer = playerInstance;
                        // Volume starts at the device volume percent.
                        mYouTubePlayer.setVolume(mDevInfo.getVolumePercent());
                        // The tracker is added before mPlayerEventListener.
                        mYouTubePlayer.addListener(mYTPTracker);
                        mYouTubePlayer.addListener(mPlayerEventListener);

                        mVolObserver = new VolumeObserver(new Handler(), getApplicationContext(), mYouTubePlayer);
                        mVolObserver.register();
                    }
                });
            }
        }, true);
    }

    /**
     * Builds the whole floating window: detaches the player from the overlay, creates the menu
     * button and seven menu buttons, the disc and circle, and the player container with a drag
     * handle on top, constrains everything in a 130 dp root, and adds it as an overlay window at
     * the saved position before the entrance animation. Each call replaces every view field; this
     * file calls it only while mFloatingContainer is null.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initFloatingPlayer()
    {
        // The player view must have no parent before mPlayerContainer adds it below; addView
        // throws IllegalStateException for a child that already has one.
        detachPlayerViews();

        // initialize buttons except menu button
        mMenuButtons = new ArrayList<>();

        // Menu button
        mMenuBtn = new ImageView(this);
        mMenuBtn.setId(View.generateViewId());
        // All small buttons are 25 dp squares.
        ViewGroup.LayoutParams tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mMenuBtn.setLayoutParams(tButtonParams);
        mMenuBtn.setImageResource(R.mipmap.plus_btn);
        mMenuBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlayMenu();
            }
        });
        // Swaps in the pressed image on down and the normal one on up; the visibility of mShowBtn
        // stands for menu open or closed. Returning false lets the click listener still fire, as
        // in every button listener below.
        mMenuBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if(mShowBtn.getVisibility() == View.INVISIBLE)
                            mMenuBtn.setImageResource(R.mipmap.plus_btn_over);
                        else
                            mMenuBtn.setImageResource(R.mipmap.minus_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(mShowBtn.getVisibility() == View.INVISIBLE)
                            mMenuBtn.setImageResource(R.mipmap.plus_btn);
                        else
                            mMenuBtn.setImageResource(R.mipmap.minus_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });

        // Show button
        mShowBtn = new ImageView(this);
        mShowBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mShowBtn.setLayoutParams(tButtonParams);
        mShowBtn.setImageResource(R.mipmap.overlay_show_btn);
        mShowBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        // Menu buttons start invisible; toggleOverlayMenu reveals them.
        mShowBtn.setVisibility(View.INVISIBLE);
        mShowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYouTubeActivity(true);
            }
        });
        mShowBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mShowBtn.setImageResource(R.mipmap.overlay_show_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        mShowBtn.setImageResource(R.mipmap.overlay_show_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mShowBtn);

        // Close button
        mCloseBtn = new ImageView(this);
        mCloseBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mCloseBtn.setLayoutParams(tButtonParams);
        mCloseBtn.setImageResource(R.mipmap.overlay_close_btn);
        mCloseBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mCloseBtn.setVisibility(View.INVISIBLE);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is cleared before exitApp tears down the player and lists.
                mMusicTitle = null;
                exitApp();
            }
        });
        mCloseBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mCloseBtn.setImageResource(R.mipmap.overlay_close_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        mCloseBtn.setImageResource(R.mipmap.overlay_close_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mCloseBtn);

        // Repeat button
        mRptBtn = new ImageView(this);
        mRptBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mRptBtn.setLayoutParams(tButtonParams);
        // Read from preferences so the icon matches the saved mode.
        mPlayerRepeatMode = mAppPref.getRepeatMode();
        updateRepeatIcon(mPlayerRepeatMode);
        mRptBtn.setVisibility(View.INVISIBLE);
        mRptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRepeatMode();
            }
        });
        mRptBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Read from preferences on every touch, not from mPlayerRepeatMode.
                int tRepeatMode = mAppPref.getRepeatMode();

                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        switch (tRepeatMode)
                        {
                            case 0:
                                mRptBtn.setImageResource(R.mipmap.overlay_all_play_btn_over);
                                break;

                            case 1:
                                mRptBtn.setImageResource(R.mipmap.overlay_all_repeat_btn_over);
                                break;

                            case 2:
                                mRptBtn.setImageResource(R.mipmap.overlay_one_repeat_btn_over);
                                break;
                            default:
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        switch (tRepeatMode)
                        {
                            case 0:
                                mRptBtn.setImageResource(R.mipmap.overlay_all_play_btn);
                                break;

                            case 1:
                                mRptBtn.setImageResource(R.mipmap.overlay_all_repeat_btn);
                                break;

                            case 2:
                                mRptBtn.setImageResource(R.mipmap.overlay_one_repeat_btn);
                                break;
                            default:
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mRptBtn);

        // Next button
        mNextBtn = new ImageView(this);
        mNextBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mNextBtn.setLayoutParams(tButtonParams);
        mNextBtn.setImageResource(R.mipmap.overlay_next_btn);
        mNextBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mNextBtn.setVisibility(View.INVISIBLE);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAdjacentSong(true);
            }
        });
        mNextBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mNextBtn.setImageResource(R.mipmap.overlay_next_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        mNextBtn.setImageResource(R.mipmap.overlay_next_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mNextBtn);

        // Play button
        mPlayBtn = new ImageView(this);
        mPlayBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mPlayBtn.setLayoutParams(tButtonParams);
        mPlayBtn.setVisibility(View.INVISIBLE);

        // The icon reflects the tracker state at build time.
        if(mYTPTracker.getState() == 1)
            mPlayBtn.setImageResource(R.mipmap.pause_btn);
        else
            mPlayBtn.setImageResource(R.mipmap.play_btn);
        mPlayBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "+++ play:mYTPTracker.getCurrentState() : " + mYTPTracker.getState() + " +++");
                // Only state 1 counts as playing; paused, ended or any other state leads to
                // play().
                if(mYTPTracker.getState() == 1)
                {
                    mYouTubePlayer.pause();
                    mPlayBtn.setImageResource(R.mipmap.play_btn);
                }
                else
                {
                    // Cleared first, otherwise onStateChange would pause the start at once.
                    mIsPausedFromBigPlayer = false;
                    mYouTubePlayer.play();
                    mPlayBtn.setImageResource(R.mipmap.pause_btn);
                }
            }
        });
        mPlayBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // States other than 1 and 2 leave the image unchanged.
                        if(mYTPTracker.getState() == 1)
                            mPlayBtn.setImageResource(R.mipmap.play_btn_over);
                        else if (mYTPTracker.getState() == 2)
                            mPlayBtn.setImageResource(R.mipmap.pause_btn_over);
                        else
                            return false;

                        break;

                    case MotionEvent.ACTION_UP:
                        if(mYTPTracker.getState() == 1)
                            mPlayBtn.setImageResource(R.mipmap.pause_btn);
                        else if (mYTPTracker.getState() == 2)
                            mPlayBtn.setImageResource(R.mipmap.play_btn);
                        else
                            return false;

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                        return false;
                }

                return false;
            }
        });
        mMenuButtons.add(mPlayBtn);

        // Prev button
        mPrevBtn = new ImageView(this);
        mPrevBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mPrevBtn.setLayoutParams(tButtonParams);
        mPrevBtn.setImageResource(R.mipmap.overlay_prev_btn);
        mPrevBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mPrevBtn.setVisibility(View.INVISIBLE);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAdjacentSong(false);
            }
        });
        mPrevBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mPrevBtn.setImageResource(R.mipmap.overlay_prev_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        mPrevBtn.setImageResource(R.mipmap.overlay_prev_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mPrevBtn);

        // Shuffle button
        mShuffleBtn = new ImageView(this);
        mShuffleBtn.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int)mDevInfo.dpToPx(25.0f),(int)mDevInfo.dpToPx(25.0f));
        mShuffleBtn.setLayoutParams(tButtonParams);
        updateShuffleIcon();
        mShuffleBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
        mShuffleBtn.setVisibility(View.INVISIBLE);
        mShuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored preference; setShuffleMode then reshuffles and re-finds the
                // index.
                setShuffleMode(!mAppPref.isShuffleOn());
            }
        });
        mShuffleBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if(mAppPref.isShuffleOn())
                            mShuffleBtn.setImageResource(R.mipmap.overlay_shuffle_btn_over);
                        else
                            mShuffleBtn.setImageResource(R.mipmap.overlay_not_shuffle_btn_over);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(mAppPref.isShuffleOn())
                            mShuffleBtn.setImageResource(R.mipmap.overlay_shuffle_btn);
                        else
                            mShuffleBtn.setImageResource(R.mipmap.overlay_not_shuffle_btn);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                    default:
                }

                return false;
            }
        });
        mMenuButtons.add(mShuffleBtn);

        // The disc and the black circle are both 100 dp and centered in the 130 dp root; the outer
        // buttons are constrained to the root's edges.
        ImageView tDisc = new ImageView(this);
        tDisc.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int) mDevInfo.dpToPx(100.0f), (int) mDevInfo.dpToPx(100.0f));
        tDisc.setLayoutParams(tButtonParams);
        tDisc.setImageResource(R.mipmap.disk);

        // Black circle layout
        mBlackCircle = new ImageView(this);
        mBlackCircle.setId(View.generateViewId());
        tButtonParams = new ViewGroup.LayoutParams((int) mDevInfo.dpToPx(100.0f), (int) mDevInfo.dpToPx(100.0f));
        mBlackCircle.setLayoutParams(tButtonParams);
        mBlackCircle.setBackground(getDrawable(R.drawable.round_black));

        // initialize viewer's properties
        ViewGroup.LayoutParams tViewerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mYouTubePlayerView.setLayoutParams(tViewerParams);

        // initialize layout to be covered by viewer
        mThumbnail = new ImageView(this);
        LinearLayout.LayoutParams tThumbnailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mThumbnail.setLayoutParams(tThumbnailParams);
        mThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mThumbnail.setBackgroundColor(getResources().getColor(R.color.colorMainMenu));
        mThumbnail.setImageDrawable(mThumbnailDrawable);
        // Starts transparent so the player shows through; setPlayingState makes it opaque when
        // playback stops.
        mThumbnail.setAlpha(0f);

        mDragHandleLayout = new LinearLayout(this);
        mDragHandleLayout.setId(View.generateViewId());
        LinearLayout.LayoutParams tDragHandleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDragHandleLayout.setLayoutParams(tDragHandleParams);
        mDragHandleLayout.setGravity(Gravity.CENTER);
        // The handle lies over the player view. Returning true for every event consumes the
        // touches, so the player beneath gets none, and true on ACTION_DOWN keeps ACTION_MOVE
        // events coming. Every event is also fed to the gesture detector, so a double tap opens
        // the big player.
        mDragHandleLayout.setOnTouchListener(new View.OnTouchListener() {
            // detects double taps on the drag handle
            private GestureDetector gestureDetector = new GestureDetector(mDragHandleLayout.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    Log.d(TAG, "+++ onDoubleTap +++");
                    openYouTubeActivity(true);
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragStartParamX = mFloatingLayoutParams.x;
                        dragStartParamY = mFloatingLayoutParams.y;
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mFloatingLayoutParams.x = dragStartParamX + (int) (event.getRawX() - touchDownRawX);
                        mFloatingLayoutParams.y = dragStartParamY + (int) (event.getRawY() - touchDownRawY);
                        // Moves the whole overlay window; the new position reaches preferences
                        // only through saveFloatingPosition.
                        mWinManager.updateViewLayout(mFloatingContainer, mFloatingLayoutParams);
                        return true;
                }
                return true;
            }
        });

        mDragHandleLayout.addView(mThumbnail);

        mPlayerContainer = new ConstraintLayout(this);
        mPlayerContainer.setId(View.generateViewId());
        // 83 by 50 dp, centered on the circle by the constraints below.
        tButtonParams = new LinearLayout.LayoutParams((int) mDevInfo.dpToPx(83.0f), (int) mDevInfo.dpToPx(50.0f));
        mPlayerContainer.setLayoutParams(tButtonParams);
        // Added in this order so the drag handle is drawn, and receives touches, above the player.
        mPlayerContainer.addView(mYouTubePlayerView);
        mPlayerContainer.addView(mDragHandleLayout);

        // Root layout
        mFloatingRootLayout = new ConstraintLayout(this);
        mFloatingRootLayout.setId(View.generateViewId());
        ViewGroup.LayoutParams tRootParams = new ViewGroup.LayoutParams((int) mDevInfo.dpToPx(130.0f), (int) mDevInfo.dpToPx(130.0f));
        mFloatingRootLayout.setLayoutParams(tRootParams);
        // Child order sets drawing order: circle, then disc, then player, then the buttons on top.
        mFloatingRootLayout.addView(mBlackCircle);
        mFloatingRootLayout.addView(tDisc);
        mFloatingRootLayout.addView(mPlayerContainer);
        mFloatingRootLayout.addView(mMenuBtn);
        mFloatingRootLayout.addView(mShowBtn);
        mFloatingRootLayout.addView(mCloseBtn);
        mFloatingRootLayout.addView(mPrevBtn);
        mFloatingRootLayout.addView(mPlayBtn);
        mFloatingRootLayout.addView(mNextBtn);
        mFloatingRootLayout.addView(mShuffleBtn);
        mFloatingRootLayout.addView(mRptBtn);

        // Each ConstraintSet clones the layout as already constrained, so applying the sets one
        // after another adds up rather than replacing earlier constraints.
        ConstraintSet playerViewerConstraintSet = new ConstraintSet();
        playerViewerConstraintSet.clone(mFloatingRootLayout);
        playerViewerConstraintSet.connect(mPlayerContainer.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        playerViewerConstraintSet.connect(mPlayerContainer.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        playerViewerConstraintSet.connect(mPlayerContainer.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        playerViewerConstraintSet.connect(mPlayerContainer.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        playerViewerConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet circleConstraintSet = new ConstraintSet();
        circleConstraintSet.clone(mFloatingRootLayout);
        // Circle centered in the root; the player and disc are centered on the circle.
        circleConstraintSet.connect(mBlackCircle.getId(), ConstraintSet.LEFT, mFloatingRootLayout.getId(), ConstraintSet.LEFT, 0);
        circleConstraintSet.connect(mBlackCircle.getId(), ConstraintSet.RIGHT, mFloatingRootLayout.getId(), ConstraintSet.RIGHT, 0);
        circleConstraintSet.connect(mBlackCircle.getId(), ConstraintSet.TOP, mFloatingRootLayout.getId(), ConstraintSet.TOP, 0);
        circleConstraintSet.connect(mBlackCircle.getId(), ConstraintSet.BOTTOM, mFloatingRootLayout.getId(), ConstraintSet.BOTTOM, 0);
        circleConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet discConstraintSet = new ConstraintSet();
        discConstraintSet.clone(mFloatingRootLayout);
        discConstraintSet.connect(tDisc.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        discConstraintSet.connect(tDisc.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        discConstraintSet.connect(tDisc.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        discConstraintSet.connect(tDisc.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        discConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet menuBtnConstraintSet = new ConstraintSet();
        menuBtnConstraintSet.clone(mFloatingRootLayout);
        // Menu, close, previous and next buttons sit at the circle's four corners.
        menuBtnConstraintSet.connect(mMenuBtn.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        menuBtnConstraintSet.connect(mMenuBtn.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        menuBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet showBtnConstraintSet = new ConstraintSet();
        showBtnConstraintSet.clone(mFloatingRootLayout);
        // Show, play, shuffle and repeat buttons sit at the middle of the root's top, bottom, left
        // and right edges.
        showBtnConstraintSet.connect(mShowBtn.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        showBtnConstraintSet.connect(mShowBtn.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        showBtnConstraintSet.connect(mShowBtn.getId(), ConstraintSet.TOP, mFloatingRootLayout.getId(), ConstraintSet.TOP, 0);
        showBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet closeBtnConstraintSet = new ConstraintSet();
        closeBtnConstraintSet.clone(mFloatingRootLayout);
        closeBtnConstraintSet.connect(mCloseBtn.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        closeBtnConstraintSet.connect(mCloseBtn.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        closeBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet prevBtnConstraintSet = new ConstraintSet();
        prevBtnConstraintSet.clone(mFloatingRootLayout);
        prevBtnConstraintSet.connect(mPrevBtn.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        prevBtnConstraintSet.connect(mPrevBtn.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        prevBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet playBtnConstraintSet = new ConstraintSet();
        playBtnConstraintSet.clone(mFloatingRootLayout);
        playBtnConstraintSet.connect(mPlayBtn.getId(), ConstraintSet.LEFT, mBlackCircle.getId(), ConstraintSet.LEFT, 0);
        playBtnConstraintSet.connect(mPlayBtn.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        playBtnConstraintSet.connect(mPlayBtn.getId(), ConstraintSet.BOTTOM, mFloatingRootLayout.getId(), ConstraintSet.BOTTOM, 0);
        playBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet nextBtnConstraintSet = new ConstraintSet();
        nextBtnConstraintSet.clone(mFloatingRootLayout);
        nextBtnConstraintSet.connect(mNextBtn.getId(), ConstraintSet.RIGHT, mBlackCircle.getId(), ConstraintSet.RIGHT, 0);
        nextBtnConstraintSet.connect(mNextBtn.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        nextBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet shuffleBtnConstraintSet = new ConstraintSet();
        shuffleBtnConstraintSet.clone(mFloatingRootLayout);
        shuffleBtnConstraintSet.connect(mShuffleBtn.getId(), ConstraintSet.LEFT, mFloatingRootLayout.getId(), ConstraintSet.LEFT, 0);
        shuffleBtnConstraintSet.connect(mShuffleBtn.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        shuffleBtnConstraintSet.connect(mShuffleBtn.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        shuffleBtnConstraintSet.applyTo(mFloatingRootLayout);

        ConstraintSet rptBtnConstraintSet = new ConstraintSet();
        rptBtnConstraintSet.clone(mFloatingRootLayout);
        rptBtnConstraintSet.connect(mRptBtn.getId(), ConstraintSet.RIGHT, mFloatingRootLayout.getId(), ConstraintSet.RIGHT, 0);
        rptBtnConstraintSet.connect(mRptBtn.getId(), ConstraintSet.TOP, mBlackCircle.getId(), ConstraintSet.TOP, 0);
        rptBtnConstraintSet.connect(mRptBtn.getId(), ConstraintSet.BOTTOM, mBlackCircle.getId(), ConstraintSet.BOTTOM, 0);
        rptBtnConstraintSet.applyTo(mFloatingRootLayout);

        // Wrapper held by the window manager; the root layout goes inside it after the window is
        // added.
        mFloatingContainer = new LinearLayout(this);
        ViewGroup.LayoutParams tParams = new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mFloatingContainer.setLayoutParams(tParams);
        // From Android O onward, apps must use TYPE_APPLICATION_OVERLAY for such windows; older
        // releases take TYPE_SYSTEM_ALERT.
        final int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // Not focusable, so keys stay with the app behind; not touch-modal, so touches outside the
        // window go to other windows; outside touches still arrive as ACTION_OUTSIDE, which the
        // button listeners ignore.
        mFloatingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // The window reopens where saveFloatingPosition last stored it.
        mFloatingLayoutParams.x = mAppPref.getXPos();
        mFloatingLayoutParams.y = mAppPref.getYPos();

        mWinManager.addView(mFloatingContainer, mFloatingLayoutParams);
        mFloatingContainer.addView(mFloatingRootLayout);

        Log.d(TAG, "+++ initFloatingPlayer +++");

        playEntranceAnimation();
    }

    private void playEntranceAnimation()
    {
        // Entrance animation
        AnimationSet aniSet = new AnimationSet(true);
        // Scales from nothing to full size about its own center with an overshoot while fading in,
        // both over 300 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator));
        scaleAnimation.setDuration(300);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);

        aniSet.addAnimation(scaleAnimation);
        aniSet.addAnimation(alphaAnimation);
        mFloatingRootLayout.startAnimation(aniSet);
    }

    /**
     * Clears both lists in place before dropping them, so every holder of those list objects sees
     * them empty.
     */
    private void resetList()
    {
        Log.d(TAG, "+++ PlayerService:resetList +++");
        if(mMediaShuffledData != null)
        {
            mMediaShuffledData.clear();
            mMediaShuffledData = null;
        }

        if(mMusicList != null)
        {
            mMusicList.clear();
            mMusicList = null;
        }
    }

    private void detachPlayerViews()
    {
        // Acts only when the overlay exists and currently holds the player; the overlay thumbnail
        // is removed along with it.
        if(mOverlayPlayerContainer != null)
        {
            if(mYouTubePlayerView.getParent() == mOverlayContainer)
            {
                mOverlayContainer.removeView(mOverlayThumbnail);
                mOverlayContainer.removeView(mYouTubePlayerView);
            }
        }
    }

    /**
     * Does nothing before the floating window was ever built.
     */
    private void saveFloatingPosition()
    {
        if (mFloatingLayoutParams != null)
            mAppPref.setPosition(mFloatingLayoutParams.x, mFloatingLayoutParams.y);
    }

    /**
     * Broadcasts the current track to the overlay player. While playing, the time comes from the
     * tracker, 42.7 seconds giving 42700; otherwise it is mPausedCurTime, the last remembered
     * paused position, and isPlaying is false.
     */
    private void sendOverlayPlayerIntent()
    {
        int tCurTime = 0;
        boolean tIsPlaying = false;

        if(mYTPTracker.getState() == 1)
        {
            tCurTime = (int)(mYTPTracker.getCurrentSecond() * 1000);
            tIsPlaying = true;
        }
        else
        {
            // if video is paused
            tCurTime = mPausedCurTime;
        }

        Intent intent = new Intent("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW");
        intent.putExtra("playTime", tCurTime);
        intent.putExtra("title", mMusicTitle);
        intent.putExtra("artist", mArtistName);
        intent.putExtra("videoID", mVideoID);
        intent.putExtra("imgPath", mImgPath);
        intent.putExtra("isPlaying", tIsPlaying);

        sendBroadcast(intent);
    }

    /**
     * Asks for the overlay with a new track from its start, always as playing. The argument order
     * is video ID, artist, title, image path.
     */
    private void sendOverlayShowIntent(String pVideoID, String pArtist, String pTitle, String pImgPath)
    {
        Intent intent = new Intent("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW");
        intent.putExtra("playTime", 0);
        intent.putExtra("title", pTitle);
        intent.putExtra("artist", pArtist);
        intent.putExtra("videoID", pVideoID);
        intent.putExtra("imgPath", pImgPath);
        intent.putExtra("isPlaying", true);

        sendBroadcast(intent);
    }

    /**
     * Touches the floating controls only while they hold the player view. Playing hides the
     * thumbnail and shows the pause icon; stopped shows the thumbnail with the current drawable
     * and the play icon.
     */
    private void setPlayingState(boolean pIsPlaying)
    {
        if (mYouTubePlayerView.getParent() == mPlayerContainer)
        {
            if (pIsPlaying)
            {
                mPlayBtn.setImageResource(R.mipmap.pause_btn);
                mThumbnail.setAlpha(0f);
            }
            else
            {
                mThumbnail.setImageDrawable(mThumbnailDrawable);
                mPlayBtn.setImageResource(R.mipmap.play_btn);
                mThumbnail.setAlpha(1f);
            }
        }
    }

    //region flow control
    private void handlePlaybackEnded()
    {
        // 0: play through the list once, 1: repeat the list, otherwise replay the current video
        if(mAppPref.getRepeatMode() == 0)
        {
            // Mode 0 stops after the last entry: with 5 entries at index 4 the check fails and the
            // floating controls show stopped.
            if(mMusicList != null && mSelectedIndex + 1 < mMusicList.size())
                playAdjacentSong(true);
            else
                setPlayingState(false);
        }
        else if(mAppPref.getRepeatMode() == 1)
            playAdjacentSong(true);
        else
            mYouTubePlayer.play();
    }
    //endregion

    private void updateRepeatIcon(int pRepeatMode)
    {
        // Sets the icon for modes 0 to 2 and leaves it for any other value; the background is
        // reset every time.
        switch (pRepeatMode)
        {
            case 0:
                mRptBtn.setImageResource(R.mipmap.overlay_all_play_btn);
                break;

            case 1:
                mRptBtn.setImageResource(R.mipmap.overlay_all_repeat_btn);
                break;

            case 2:
                mRptBtn.setImageResource(R.mipmap.overlay_one_repeat_btn);
                break;

            default:
        }

        mRptBtn.setBackground(getDrawable(R.drawable.round_btn_nor));
    }

    private void toggleRepeatMode()
    {
        // Cycles 0, 1, 2, 0: from 2, adding 1 gives 3, which wraps to 0. The modulo below then
        // leaves the value unchanged.
        mPlayerRepeatMode += 1;
        if(mPlayerRepeatMode > 2)
            mPlayerRepeatMode = 0;

        int tRepeatMode = mPlayerRepeatMode % 3;
        mAppPref.setRepeatMode(tRepeatMode);

        updateRepeatIcon(tRepeatMode);
    }

    /**
     * Icon from the stored preference, not from a field.
     */
    private void updateShuffleIcon()
    {
        if(mAppPref.isShuffleOn())
            mShuffleBtn.setImageResource(R.mipmap.overlay_shuffle_btn);
        else
            mShuffleBtn.setImageResource(R.mipmap.overlay_not_shuffle_btn);
    }

    /**
     * Persists the choice first. Turning shuffle on builds a new shuffled copy each time; turning
     * it off keeps the old copy, which is not stepped through while shuffle is off.
     */
    private void setShuffleMode(boolean pIsShuffleON)
    {
        mAppPref.setShuffleOn(pIsShuffleON);

        if(pIsShuffleON)
        {
            shuffleMusicList();
            mShuffleBtn.setImageResource(R.mipmap.overlay_shuffle_btn);
        }
        else
            mShuffleBtn.setImageResource(R.mipmap.overlay_not_shuffle_btn);

        // the index must point into the list the new mode steps through
        updateSelectedIndex();
    }

    /**
     * Matches title and artist ignoring case; the first match wins, so duplicates resolve to the
     * earliest entry. No match leaves mSelectedIndex unchanged. The shuffled list is needed only
     * when shuffle is on.
     */
    private void updateSelectedIndex()
    {
        if(mMusicList == null || (mAppPref.isShuffleOn() && mMediaShuffledData == null) || mMusicTitle == null || mArtistName == null)
            return;

        // find selected index
        int tIndex = -1;
        if(mAppPref.isShuffleOn())
        {
            for (int i = 0; i < mMediaShuffledData.size(); i++)
            {
                if(mMediaShuffledData.get(i).getTitle().equalsIgnoreCase(mMusicTitle) &&
                        mMediaShuffledData.get(i).getArtist().equalsIgnoreCase(mArtistName))
                {
                    tIndex = i;
                    break;
                }
            }

            if(tIndex ==  -1)
                return;
        }
        else
        {
            for (int i = 0; i < mMusicList.size(); i++)
            {
                if(mMusicList.get(i).getTitle().equalsIgnoreCase(mMusicTitle) &&
                        mMusicList.get(i).getArtist().equalsIgnoreCase(mArtistName))
                {
                    tIndex = i;
                    break;
                }
            }

            if(tIndex ==  -1)
                return;
        }

        mSelectedIndex = tIndex;
    }
    //endregion

    //region Playlist methods
    private void buildShuffledList(ArrayList<PlaylistItem> tShuffledList)
    {
        // Moves the entry whose video ID matches mVideoID, ignoring case, to the front. The loop
        // breaks right after remove, so the for-each iterator never advances past the change.
        // Example: [C, A, B] with current B becomes [B, C, A]. With no match, or a null mVideoID,
        // the shuffled order stays. The stored list is a clone, separate from the argument.
        PlaylistItem tCurSong = null;
        for(PlaylistItem tData : tShuffledList)
        {
            if(tData.getVideoId().equalsIgnoreCase(mVideoID))
            {
                tCurSong = tData;
                tShuffledList.remove(tData);
                break;
            }
        }

        if(tCurSong != null)
            tShuffledList.add(0, tCurSong);

        Log.d(TAG, "+++ tArray : " + tShuffledList + " +++");
        Log.d(TAG, "+++ tArray.size() : " + tShuffledList.size() + " +++");
        mMediaShuffledData = (ArrayList<PlaylistItem>)tShuffledList.clone();
        Log.d(TAG, "+++ mMediaShuffledData : " + mMediaShuffledData + " +++");
    }

    /**
     * Shuffles a copy, so mMusicList keeps its order; a fresh nanoTime seed gives a new order each
     * call. An unset queue leaves the shuffled copy as it is.
     */
    private void shuffleMusicList()
    {
        Log.d(TAG, "+++ goShuffle:mMusicList : " + mMusicList + " +++");
        if(mMusicList == null)
            return;

        Log.d(TAG, "+++ goShuffle() +++");
        ArrayList<PlaylistItem> tShuffledList = (ArrayList<PlaylistItem>)mMusicList.clone();
        long seed = System.nanoTime();
        Collections.shuffle(tShuffledList, new Random(seed));

        buildShuffledList(tShuffledList);
    }

    /**
     * An even draw from 0 to 999 picks the random fly-in; 500 of the 1000 values are even, so each
     * style has even odds.
     */
    private boolean pickRandomMode()
    {
        boolean tWantRandomMode = true;

        Random tRand = new Random();
        int tRnd = tRand.nextInt(1000);
        Log.d(TAG, "+++ rnd : " + tRnd + " ++++");

        tWantRandomMode = (tRnd % 2 == 0);
        Log.d(TAG, "+++ wantRandomMode : " + tWantRandomMode + " ++++");

        return  tWantRandomMode;
    }

    /**
     * Plays the neighbouring entry of the active list, wrapping at both ends: with shuffle on and
     * 4 shuffled entries, next from index 3 plays entry 0. A playlist entry goes to
     * YouTubePlaylistTask with the index unchanged. A plain video moves the index, then plays in
     * the floating window if it is showing, or otherwise broadcasts for the overlay to start it.
     */
    private void playAdjacentSong(boolean pIsNext)
    {
        // An empty or missing queue makes next, previous, error skips and end-of-list repeats do
        // nothing.
        if(mMusicList == null || mMusicList.size() == 0)
            return;

        //current selected index
        Log.d(TAG, "+++ goNextSong:mCurSelIdx : " + mSelectedIndex + " +++");

        String tTitle, tArtist, tImgPath, tVideoID, tListID;
        int tNextIndex = pIsNext ? mSelectedIndex + 1 : mSelectedIndex - 1;

        Log.d(TAG, "+++ goNextSong:shuffle val : " + mAppPref.isShuffleOn() + " +++");
        // With shuffle on, the shuffled copy must exist here; it is read without a null check.
        if(mAppPref.isShuffleOn())
        {
            Log.d(TAG, "+++ mMediaShuffledData.size() : " + mMediaShuffledData.size() + " +++");
            if (tNextIndex >= mMediaShuffledData.size())
                tNextIndex = 0;
            else if(tNextIndex < 0)
                tNextIndex = mMediaShuffledData.size() - 1;

            tVideoID = mMediaShuffledData.get(tNextIndex).getVideoId();
            tListID = mMediaShuffledData.get(tNextIndex).getListId();
            tTitle = mMediaShuffledData.get(tNextIndex).getTitle();
            tArtist = mMediaShuffledData.get(tNextIndex).getArtist();
            tImgPath = mMediaShuffledData.get(tNextIndex).getImgPath();
        }
        else
        {
            if (tNextIndex >= mMusicList.size())
                tNextIndex = 0;
            else if(tNextIndex < 0)
                tNextIndex = mMusicList.size() - 1;

            tVideoID = mMusicList.get(tNextIndex).getVideoId();
            tListID = mMusicList.get(tNextIndex).getListId();
            tTitle = mMusicList.get(tNextIndex).getTitle();
            tArtist = mMusicList.get(tNextIndex).getArtist();
            tImgPath = mMusicList.get(tNextIndex).getImgPath();
        }

        // The same rule as in getAdjacentSong: null or the literal text "null" marks a plain
        // video.
        if(tListID != null && !tListID.equalsIgnoreCase("null"))
        {
            mVideoID = tVideoID;

            // entry is a playlist: load it through the playlist task
            Log.d(TAG, "+++ goNextSong:listID, title : " + tListID + ", " + tTitle + " +++");
            new YouTubePlaylistTask(PlayerService.this, tListID, tTitle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            mSelectedIndex = tNextIndex;
            mImgPath = tImgPath;
            if(mIsFloatingPlayerShowing)
                goFloatingPlayer(tVideoID, tListID, tTitle, tArtist, tImgPath);
            else
                sendOverlayShowIntent(tVideoID, tArtist, tTitle, tImgPath);
        }
        Log.d(TAG, "+++ goNextSong:mMusicList.size() : " + mMusicList.size() + " +++");
    }
    //endregion

    //region animation methods
    private void animateOverlayButtons(final boolean pIsForward)
    {
        // Each step restarts the menu-button rotation and, 50 ms later, reveals or hides one
        // button and schedules the next step. Forward with 7 buttons visits indexes 0 to 6 and
        // stops at 7; backward visits 6 to 0 and stops at -1; both reset the cursor to 0.
        animateOverlayMenu(pIsForward);

        // These steps run on a new Handler, not mHandler, so onDestroy's
        // removeCallbacksAndMessages does not cancel them.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AlphaAnimation tAlphaAni;

                if(pIsForward)
                {
                    if(mOverlayMenuButtonAniIndex >= mMenuButtons.size())
                    {
                        mOverlayMenuButtonAniIndex = 0;
                        return;
                    }

                    mMenuButtons.get(mOverlayMenuButtonAniIndex).setVisibility(View.VISIBLE);
                    tAlphaAni = new AlphaAnimation(0f, 1f);
                }
                else
                {
                    // A cursor equal to the list size ends the backward pass without resetting it.
                    if(mOverlayMenuButtonAniIndex < 0)
                    {
                        mOverlayMenuButtonAniIndex = 0;
                        return;
                    }
                    else if(mOverlayMenuButtonAniIndex == mMenuButtons.size())
                        return;

                    // Visibility changes at once; the alpha animation only draws the fade over
                    // 1000 ms.
                    mMenuButtons.get(mOverlayMenuButtonAniIndex).setVisibility(View.INVISIBLE);
                    tAlphaAni = new AlphaAnimation(1f, 0f);
                }

                tAlphaAni.setDuration(1000);

                mMenuButtons.get(mOverlayMenuButtonAniIndex).setAnimation(tAlphaAni);

                if(pIsForward)
                    mOverlayMenuButtonAniIndex++;
                else
                    mOverlayMenuButtonAniIndex--;

                animateOverlayButtons(pIsForward);
            }
        }, 50);
    }

    /**
     * Spins the menu button two full turns, forward or backward, over one second; at the end it
     * shows the minus icon after opening or the plus icon after closing.
     */
    private void animateOverlayMenu(final boolean pIsForward)
    {
        Log.d(TAG, "+++ showOverlayHandleMenuAni:isFoward : " + pIsForward + "+++");
        RotateAnimation tAni;

        if(pIsForward)
            tAni = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else
            tAni = new RotateAnimation(0f, -720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        tAni.setDuration(1000);
        tAni.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if(pIsForward)
                    mMenuBtn.setImageResource(R.mipmap.minus_btn);
                else
                {
                    mMenuBtn.setImageResource(R.mipmap.plus_btn);
                    // Back to idle only when a closing rotation ends; toggleOverlayMenu opens the
                    // menu again only in this state.
                    mOverlayMenuAniMode = -1;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        mMenuBtn.startAnimation(tAni);
    }

    /**
     * Opens or closes all menu buttons at once, each sliding up from 1000 pixels below, or down by
     * 1000 pixels, while fading, with its own random duration from 0 to 999 ms. Visibility is set
     * at the start; a draw of 420 gives that button a 420 ms slide and fade.
     */
    private void animateRandomOverlay(boolean pIsForward)
    {
        Log.d(TAG, "+++ showRndOverlayMenuAni:isFoward : " + pIsForward + "+++");

        animateOverlayMenu(pIsForward);

        for(ImageView tMenuButton : mMenuButtons)
        {
            Random tRand = new Random();
            int tRnd = tRand.nextInt(1000);

            AnimationSet tAniSet = new AnimationSet(true);
            TranslateAnimation tx;
            AlphaAnimation alphaAni;

            if(pIsForward)
            {
                tx = new TranslateAnimation(0, 0, 1000, 0);
                alphaAni = new AlphaAnimation(0f, 1f);
                tMenuButton.setVisibility(View.VISIBLE);
            }
            else
            {
                tx = new TranslateAnimation(0, 0, 0, 1000);
                alphaAni = new AlphaAnimation(1f, 0f);
                tMenuButton.setVisibility(View.INVISIBLE);
            }

            tx.setDuration(tRnd);
            tx.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator));

            alphaAni.setDuration(tRnd);

            tAniSet.addAnimation(tx);
            tAniSet.addAnimation(alphaAni);

            tMenuButton.startAnimation(tAniSet);
        }
    }

    /**
     * The visibility of mShowBtn tells whether the menu is open. Opening happens only while
     * mOverlayMenuAniMode is -1, and the chosen style is recorded so closing uses the same one;
     * the mode returns to -1 when the closing rotation ends.
     */
    private void toggleOverlayMenu()
    {
        Log.d(TAG, "+++ mOverlayMenuAniMode : " + mOverlayMenuAniMode + " ++++");
        // menu closed: open it
        if(mShowBtn.getVisibility() == View.INVISIBLE)
        {
            if(mOverlayMenuAniMode == -1)
            {
                if(pickRandomMode())
                {
                    animateRandomOverlay(true);
                    mOverlayMenuAniMode = 0;
                }
                else
                {
                    animateOverlayButtons(true);
                    mOverlayMenuAniMode = 1;
                }
            }
        }
        else
        {
            // menu open: close it
            if(mOverlayMenuAniMode == 0)
                animateRandomOverlay(false);
            else if(mOverlayMenuAniMode == 1)
            {
                // Closing one by one starts from the last button and counts down.
                mOverlayMenuButtonAniIndex = mMenuButtons.size() - 1;
                animateOverlayButtons(false);
            }
        }
    }

    /**
     * Brings the floating window up for a video handed over with a time in milliseconds. A
     * different video is loaded at once and a paused position remembered; then the existing window
     * is reattached or a new one built, playback started or left paused, the icons refreshed from
     * preferences and the flags set to floating.
     */
    public void showFloatingPlayer(final String pVideoID, String pListID, String pTitle, String pArtist, float pCurPlayingTime, boolean pIsPlaying, boolean pIsFromBigPlayer)
    {
        Log.d(TAG, "+++ IShowFloatingPlayer:curPlayingTime, isPlaying, isFromBigPlayer : " + pCurPlayingTime + ", " + pIsPlaying + ", " + pIsFromBigPlayer + " +++");
        Log.d(TAG, "+++ IShowFloatingPlayer:mIsOverlayPlayerShowing, mIsFloatingPlayerShowing : " + mIsOverlayPlayerShowing + ", " + mIsFloatingPlayerShowing + " +++");

        if (mYouTubePlayerView == null)
            return;

        mListID = pListID;

        // 75000 ms becomes 75.0 seconds for loadVideo and seekTo.
        final float tSecond = pCurPlayingTime / 1000f;
        Log.d(TAG, " +++ startSecond : " + tSecond + " +++");

        // if video difference
        boolean tIsNewVideo = false;
        // A video counts as new only when both IDs are known and differ ignoring case; with no
        // current ID nothing is loaded here.
        if (mVideoID != null && pVideoID != null && !mVideoID.equalsIgnoreCase(pVideoID)) {
            tIsNewVideo = true;
            mYouTubePlayer.loadVideo(pVideoID, tSecond);
            mYouTubePlayer.setVolume(mDevInfo.getVolumePercent());

            mVideoID = pVideoID;
            mMusicTitle = pTitle;
            mArtistName = pArtist;
            Log.d(TAG, "+++ IShowFloatingPlayer:new video +++");
        }

        // time as passed in, before it may be replaced by the paused position
        float tRequestedTime = pCurPlayingTime;
        // A zero time while the tracker is paused takes the tracker's position instead: paused at
        // 33.2 seconds gives 33200. Any nonzero time is kept as the paused position.
        if (tRequestedTime == 0) {
            if (mYTPTracker != null && mYTPTracker.getState() == 2) {
                pCurPlayingTime = mYTPTracker.getCurrentSecond() * 1000;
                mPausedCurTime = (int) pCurPlayingTime;
            }
        } else
            mPausedCurTime = (int) pCurPlayingTime;

        // floating player already built: reattach it
        if (mFloatingContainer != null) {
            ViewParent parent = mYouTubePlayerView.getParent();
            // The player view must have no parent when it is added back; addView throws
            // IllegalStateException otherwise.
            if(parent != mPlayerContainer)
            {
                mPlayerContainer.addView(mYouTubePlayerView);
                mPlayerContainer.addView(mDragHandleLayout);
            }

            Log.d(TAG, "+++ IShowFloatingPlayer:mYTPTracker.getCurrentState() : " + mYTPTracker.getState() + " +++");
            // For a new video, loadVideo() at the top already got the start time, so only play()
            // follows. For the same video, seekTo(tSecond) and then play() run on a later handler turn.
            if (pIsPlaying || mYTPTracker.getState() == 1) {
                mIsPausedFromBigPlayer = false;
                if(!tIsNewVideo)
                {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mYouTubePlayer.seekTo(tSecond);
                            mYouTubePlayer.play();
                        }
                    });
                }
                else
                    mYouTubePlayer.play();
                mPlayBtn.setImageResource(R.mipmap.pause_btn);
                Log.d(TAG, "+++ IShowFloatingPlayer:0 +++");
            } else {
                // Checks tRequestedTime, the caller's value, not pCurPlayingTime. So a time
                // recovered from the paused tracker does not lead to a seekTo() call.
                if (!tIsNewVideo && tRequestedTime > 0)
                    mYouTubePlayer.seekTo(tSecond);
                mPlayBtn.setImageResource(R.mipmap.play_btn);
                mIsPausedFromBigPlayer = true;
                Log.d(TAG, "+++ IShowFloatingPlayer:1 +++");
            }

            // The same LayoutParams object as before, reset to the stored position.
            mFloatingLayoutParams.x = mAppPref.getXPos();
            mFloatingLayoutParams.y = mAppPref.getYPos();
            // The container must be off screen here, since adding a view the window manager
            // already holds throws; returnToOverlay and hideYouTubePlayer remove it.
            mWinManager.addView(mFloatingContainer, mFloatingLayoutParams);
            playEntranceAnimation();
        } else {
            // Builds, adds and animates the window itself.
            initFloatingPlayer();

            // Stays paused only when neither the tracker nor the caller reports playing.
            if (mYTPTracker.getState() != 1 && !pIsPlaying) {
                mPlayBtn.setImageResource(R.mipmap.play_btn);
                mIsPausedFromBigPlayer = true;
            } else {
                mIsPausedFromBigPlayer = false;
                mPlayBtn.setImageResource(R.mipmap.pause_btn);
                mYouTubePlayer.play();
            }

            // loadVideo() runs one second after the views are built. mVideoID and the titles are updated
            // at once below, so during that second they already name the new video.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mYouTubePlayer.loadVideo(pVideoID, tSecond);
                }
            }, 1000);

            mVideoID = pVideoID;
            mMusicTitle = pTitle;
            mArtistName = pArtist;
        }

        // Icons are re-read from preferences every time the window is shown.
        updateShuffleIcon();
        mPlayerRepeatMode = mAppPref.getRepeatMode();
        updateRepeatIcon(mPlayerRepeatMode);

        // From here the floating window is the one showing.
        mIsOverlayPlayerShowing = false;
        mIsFloatingPlayerShowing = true;
    }

    // Removes the floating player and asks for the overlay player to be shown
    private void returnToOverlay()
    {
        if(mIsFloatingPlayerShowing)
        {
            // Both views leave the floating container so another parent can take the player; the
            // floating views themselves are kept for showFloatingPlayer to re-add.
            mPlayerContainer.removeView(mYouTubePlayerView);
            mPlayerContainer.removeView(mDragHandleLayout);
            mWinManager.removeViewImmediate(mFloatingContainer);
            mIsFloatingPlayerShowing = false;
            // The overlay is told to show with the current track, time and play state.
            sendOverlayPlayerIntent();
        }
    }

    /**
     * Pauses, then removes whichever window is up, the overlay first if both flags are set; only
     * removing the overlay sends the hide broadcast. The floating views are kept so the window can
     * be added again. Nothing happens when neither flag is set.
     */
    private void hideYouTubePlayer()
    {
        Log.d(TAG, "+++ hideYTPlayer:mIsOverlayPlayerShowing : " + mIsOverlayPlayerShowing + " +++");

        if(mIsOverlayPlayerShowing || mIsFloatingPlayerShowing)
        {
            // whatever player type exists, hide it
            mYouTubePlayer.pause();

            // If it is started from overlay
            if(mIsOverlayPlayerShowing)
            {
                mWinManager.removeViewImmediate(mOverlayPlayerContainer);
                Intent intent = new Intent("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_HIDE");
                sendBroadcast(intent);
                mIsOverlayPlayerShowing = false;
            }
            else if(mIsFloatingPlayerShowing)
            {
                mWinManager.removeViewImmediate(mFloatingContainer);
                mIsFloatingPlayerShowing = false;
                Log.d(TAG, "+++ hideYTPlayer:hideYTPlayer = false +++");
            }
        }
    }

    /**
     * Pauses, saves the window position, removes the window, empties the queue and broadcasts the
     * terminate action; the service itself is not stopped here.
     */
    private void exitApp()
    {
        mYouTubePlayer.pause();
        saveFloatingPosition();

        hideYouTubePlayer();
        resetList();

        sendBroadcast(new Intent("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP"));
    }

    /*
        Method makes player window hidden and open big player activity
        Can be called when overlay, floating player is shown
     */
    private void openYouTubeActivity(boolean pFromFloating)
    {
        saveFloatingPosition();

        // Read before hideYouTubePlayer pauses the player, so the big player receives the state
        // from before the hide.
        int tState = mYTPTracker.getState();

        // hide the player window
        hideYouTubePlayer();

        int tSeekMils = (int)(mYTPTracker.getCurrentSecond() * 1000);

        Log.d(TAG, "+++ showYTPlayer:seekMils, mCurPlayingTimeFromBigPlayer, state, mIsPausedFromBigPlayer : " + tSeekMils + ", " + mPausedCurTime + ", " + tState + ", " + mIsPausedFromBigPlayer + " +++");
        // While paused from the big player, the remembered position replaces the tracker's: 0
        // seconds on the tracker with 61000 remembered sends 61000.
        if(mIsPausedFromBigPlayer)
            tSeekMils = mPausedCurTime;

        Intent intent = new Intent(getBaseContext(), YouTubeActivity.class);

        intent.putExtra("videoID", mVideoID);
        intent.putExtra("listID", mListID);
        intent.putExtra("title", mMusicTitle);
        intent.putExtra("artist", mArtistName);
        intent.putExtra("seekMils", tSeekMils);
        intent.putExtra("state", tState);
        intent.putExtra("isFloating", pFromFloating);
        intent.putExtra("type", mPlType);
        // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
        // brings an existing YouTubeActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The floating or overlay window is already gone before the activity starts.
        getBaseContext().startActivity(intent);
    }
    //endregion
}
