/*
 * Hosts the app's main screen, which swaps content fragments inside one frame, drives a mini
 * YouTube player panel at the bottom and routes most navigation through an interstitial ad unless
 * the no-ads product has been bought. The list fragmentTabs serves as the screen history: each
 * show method adds or reorders a tab and sets mCurFragment, and navigateBack pops the last tab and
 * reveals the one below it. Playback state comes in through broadcasts (show or hide the panel,
 * terminate, screen off) and goes out through intents to YouTubeActivity, or to the bound
 * PlayerService's floating player when the activity pauses. In onCreate, bindViews must run before
 * showHome because the top bar and search box it touches are looked up there. The billing
 * callbacks, the service binding and the player's readiness all arrive later, and they fill
 * mProductIsPaid, playerService and mYouTubePlayer asynchronously.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.stetho.Stetho;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractPlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController;
import com.pierfrancescosoffritti.youtubeplayer.utils.YouTubePlayerTracker;

import java.util.ArrayList;
import java.util.Collection;

public class MainActivity extends AppCompatActivity
                            implements View.OnClickListener, BillingProcessor.IBillingHandler {
    private static final String TAG = "MainActivity";

    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread; it runs the ad show-or-open steps and the delayed banner load.
     */
    private Handler mainHandler = new Handler();

    private LinearLayout rootLayout, playerLayout, exitMenuLayout;
    private ConstraintLayout searchBoxLayout;
    private FrameLayout mainFrame;
    /**
     * Written only by the global-layout listener in bindViews, and only when the keyboard state
     * flips.
     */
    private boolean isKeyboardVisible;

    /**
     * The search, library, artist and mall fields are set to null by clearFragmentReference when
     * their tab is removed, so the next show call builds a fresh instance; homeFragment is never
     * cleared there.
     */
    public MainFragment homeFragment;         // 메인 화면
    public SearchFragment searchFragment;  // 검색 화면
    public MyListFragment libraryFragment;   // 보관함 화면
    public MultiListFragment artistFragment; // 하위 리스트 화면 : 노래, 뮤직비디오, TV 등...
    public Fragment categoryFragment;
    public MallFragment mallFragment;

    private ImageView topLeftMenuIcon, albumArtView, playIcon;
    private TextView appTitleView, titleView, artistView;
    private Button exitButton;

    private YouTubePlayerView playerView;

    /**
     * Handles the four actions registered in onCreate. OVERLAY_PLAYER_SHOW carries a complete
     * description of a clip (position in ms, video and list ids, title, artist, image path,
     * playing flag), and the mini player takes over that playback.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "+++ action : " + action + " +++");

            if (action.equalsIgnoreCase("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW")) {
                // playTime is in milliseconds; updatePlayerUi divides it by 1000, so 83500 becomes
                // a seek to 83.5 s.
                int playTime = intent.getIntExtra("playTime", 0);
                String title = intent.getStringExtra("title");
                String artist = intent.getStringExtra("artist");
                String videoId = intent.getStringExtra("videoID");
                String listId = intent.getStringExtra("listID");
                String imgUrl = intent.getStringExtra("imgPath");
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);

                Log.d(TAG, "+++ playTime : " + playTime + " +++");

                // showPlayerPanel takes weight from mainFrame without checking visibility itself,
                // so it is called here only while the panel is GONE.
                if (playerLayout.getVisibility() == View.GONE) showPlayerPanel();
                updatePlayerUi(playTime, title, artist, imgUrl, videoId, isPlaying);

                // These are written after updatePlayerUi, which needs the previous mCurPlayingId
                // to choose between seeking and loading a new video.
                mCurPlayingId = videoId;
                mCurListId = listId;
                mCurPlayingTitle = title;
                mCurPlayingArtist = artist;
                mCurPlayingTimeFromBigPlayer = playTime;
                mIsPlaying = isPlaying;
            }
            else if (action.equalsIgnoreCase("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_HIDE")) {
                hidePlayerPanel();
            }
            else if (action.equalsIgnoreCase("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP")) {
                // This activity sends TERMINATE_APP itself when the user confirms exit, and the
                // broadcast reaches this receiver as well as any other component listening for it.
                finish();
            }
            else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off passes false, which is the only case where pauseOnScreenOff acts.
                pauseOnScreenOff(false);
            }
        }
    };

    /**
     * Stays null until the binding made in onCreate connects.
     */
    private PlayerService playerService;
    /**
     * Set true just before this activity opens YouTubeActivity or finishes on exit, and reset in
     * onResume; onPause reads it so that these planned departures do not start the floating
     * player.
     */
    private boolean isExternalLaunch;

    /**
     * The binder is cast to PlayerService.LocalBinder, so the connection relies on the service
     * running in the same process; a disconnect only logs and leaves playerService as it was.
     */
    ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "+++ RemoteService connected +++");
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "+++ RemoteService disconnected +++");
        }
    };
    /**
     * startService keeps the service running on its own, apart from the binding made later in
     * onCreate; onDestroy ends it through stopPlayerService.
     */
    private void startPlayerService() {
        new PlayerService();
        Intent intent = new Intent(this, PlayerService.class);
        startService(intent);
    }
    /**
     * Does nothing until the embedded player is ready. After that it pauses playback and collapses
     * the mini player panel, but the clip stays loaded.
     */
    private void stopPlayer() {
        if (mYouTubePlayer == null) return;
        mYouTubePlayer.pause();
        hidePlayerPanel();
    }
    /**
     * Acts only for screen-off (false). It pauses when the tracker reports state 1, which the
     * player listener treats as playing.
     */
    private void pauseOnScreenOff(boolean isScreenOn) {
        if (!isScreenOn) {
            if (mPlayerTracker != null && mPlayerTracker.getState() == 1) mYouTubePlayer.pause();
        }
    }
    private void stopPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        stopService(intent);
    }
    /**
     * Switches the mini player between paused and playing using the tracker state. The play path
     * also sets mIsPlaying, because the state listener pauses any playback that reaches state 1
     * while that flag is false.
     */
    private void togglePlayback() {
        if (mPlayerTracker.getState() == 1) {
            mYouTubePlayer.pause();
            playIcon.setImageResource(R.mipmap.ic_play);
        }
        else if (mPlayerTracker.getState() == 1) return;
        else {
            mIsPlaying = true;
            mYouTubePlayer.play();
            playIcon.setImageResource(R.mipmap.ic_pause);
        }
    }
    /**
     * Assigned only in the player's onReady callback, so it is null until the embedded player has
     * loaded.
     */
    private YouTubePlayer mYouTubePlayer;
    private YouTubePlayerTracker mPlayerTracker;//재생 상태와 시간을 추적하는 오브젝트
    /**
     * Open screens in visit order, most recent last. The last entry is the current screen and
     * navigateBack returns to the entry before it. A fragment that is shown again is moved to the
     * end by bringTabToFront instead of being added a second time.
     */
    private ArrayList<TitledFragment> fragmentTabs;
    /**
     * Last known playback position in milliseconds, from the broadcast or from playNextSong.
     * openYouTubeActivity falls back to it when the mini player is not in state 1.
     */
    private int mCurPlayingTimeFromBigPlayer;
    /**
     * Desired playback state. If the player reaches state 1 while this is false, the listener
     * pauses it again.
     */
    private boolean mIsPlaying;
    /**
     * Describe the clip in the mini player and are passed on to YouTubeActivity, the floating
     * player and the artist pages. onCreate presets the artist to the idol_uniqe_name string, so
     * the artist buttons have a value before anything has played.
     */
    private String mCurPlayingId, mCurPlayingArtist, mCurListId, mCurPlayingTitle;
    /**
     * Created in onReady, once mYouTubePlayer exists, and unregistered in onDestroy.
     */
    private VolumeObserver mExternalVolumeObserver;

    private AutoCompleteTextView searchInput;

    /**
     * Preference store holding the repeat mode, the ad flags, and purchase order ids keyed by
     * product id.
     */
    private PrefsManager mCommonAPI;
    private PlaylistDatabaseHelper mDatabaseHelper;
    private DeviceInfo mDeviceInfo;
    private AdView mAdView, mExitAdView;//배너광고, Exit화면에서만 출력하는 광고
    private InterstitialAd mIntersAd;
    private BillingProcessor mBillingObj;
    /**
     * The only product this activity sells. Buying it sets mProductIsPaid, which hides the banner
     * and makes the WithAd paths open screens directly.
     */
    private String PRODUCT_ID = "no_ads_0001";
    private boolean mProductIsPaid;// 인앱결제가 되였는가를 기록하는 변수
    /**
     * mProductID becomes "0" when no listing details are available; both values are used only in
     * logs and in the refund email.
     */
    private String mFcmToken, mProductID;//FCM registration token, inapp productid
    /**
     * onBackPressed compares the title bar against this value to choose between stepping back and
     * opening the exit menu.
     */
    private String mMainTitle;// 제목표시줄에 나오는 앱 이름

    /**
     * Looks up the views, wires the search field and the keyboard detector, and inflates the exit
     * menu into its container. It ends with the search box invisible, the exit menu gone and the
     * player panel hidden.
     */
    private void bindViews() {
        appTitleView = findViewById(R.id.tv_app_title);
        appTitleView.setText(getString(R.string.app_name));

        rootLayout = findViewById(R.id.layout_root);
        //보이는 화면 아래의 가려진 높이가 전체 높이의 15%를 넘으면 키보드가 보이는 것으로 본다.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect visibleFrame = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
                        int screenHeight = rootLayout.getRootView().getHeight();
                        // Example: a root height of 2000 px and a visible frame bottom of 1200
                        // leave 800 px hidden, which is above the 300 px threshold, so the
                        // keyboard counts as shown.
                        double hiddenHeight = screenHeight - visibleFrame.bottom;
                        double threshold = screenHeight * 0.15;
                        // The flag changes only on a transition, so repeated layout passes in the
                        // same state leave it alone.
                        if (hiddenHeight > threshold && !isKeyboardVisible) {
                            isKeyboardVisible = true;
                        }
                        else if (hiddenHeight <= threshold && isKeyboardVisible) {
                            isKeyboardVisible = false;
                        }
                    }
                });

        topLeftMenuIcon = findViewById(R.id.iv_topleft_menu);
        exitButton = findViewById(R.id.bt_exit);
        playerLayout = findViewById(R.id.layout_player);

        searchBoxLayout = findViewById(R.id.layout_search_textbox);
        // INVISIBLE rather than GONE, because showSearch tests for exactly INVISIBLE to decide
        // between opening the box and running the search.
        searchBoxLayout.setVisibility(View.INVISIBLE);

        searchInput = findViewById(R.id.et_search);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cursor is hidden after a search and by hideSearchBox; a tap on the field
                // brings it back.
                searchInput.setCursorVisible(true);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false leaves other
                // editor actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        mainFrame = findViewById(R.id.frame_main);
        albumArtView = findViewById(R.id.iv_albumart);
        titleView = findViewById(R.id.tv_title);
        artistView = findViewById(R.id.tv_artist);
        playIcon = findViewById(R.id.iv_play);

        exitMenuLayout = findViewById(R.id.layout_exit);
        // Inflated with attachToRoot false and then added explicitly. onCreate later finds the
        // exit banner through exitMenuLayout, so the menu must be in place before then.
        View exitMenuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.exit_menu, exitMenuLayout, false);
        exitMenuLayout.addView(exitMenuView);
        exitMenuLayout.setVisibility(View.GONE);

        // hidePlayerPanel acts only if the layout starts with the panel visible, and in that case
        // it gives the panel's 8 units of weight back to mainFrame.
        hidePlayerPanel();
    }

    /**
     * The player object reaches mYouTubePlayer only after both init success and onReady, so every
     * method that calls mYouTubePlayer depends on that sequence. The tracker is created here but
     * receives events only after onReady registers it.
     */
    private void setupYouTubePlayer() {//유투브객체 작성 및 초기화
        playerView = findViewById(R.id.youtube_player_view);
        PlayerUIController uiController = playerView.getPlayerUIController();
        uiController.showFullscreenButton(false);
        uiController.showYouTubeButton(false);

        mPlayerTracker = new YouTubePlayerTracker();
        playerView.initialize(
                new YouTubePlayerInitListener() {
                    @Override
                    public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                        youTubePlayer.addListener(new AbstractPlayerListener() {
                            @Override
                            public void onReady() {
                                mYouTubePlayer = youTubePlayer;
                                // The player starts at the device volume percentage, and the
                                // volume observer registered below keeps it in line with later
                                // volume changes.
                                mYouTubePlayer.setVolume(mDeviceInfo.getVolumePercent());
                                // The tracker is registered before playerListener, and it is the
                                // source of the state and current second read by togglePlayback,
                                // openYouTubeActivity and showOverlayPlayer.
                                mYouTubePlayer.addListener(mPlayerTracker);
                                mYouTubePlayer.addListener(playerListener);

                                //외부볼륨 감시객체 추가
                                mExternalVolumeObserver = new VolumeObserver(new Handler(), getApplicationContext(), mYouTubePlayer);
                                mExternalVolumeObserver.register();
                            }
                        });
                    }
                }, true);
    }

    /**
     * Called by BillingProcessor after initialize() in onCreate. It reads the product listing and
     * restores the paid state from the purchases the library reports.
     */
    @Override
    public void onBillingInitialized() {
        // 인앱구매 준비가 완료되였다.
        Log.d(TAG, "+++ billing initialized +++");

        SkuDetails productDetails = mBillingObj.getPurchaseListingDetails(PRODUCT_ID);
        String price;
        // Without listing details the product id becomes "0" and the price is empty; neither
        // affects the paid state.
        if (productDetails == null) {
            mProductID = "0";
            price = "";
        } else {
            mProductID = productDetails.productId;
            price = productDetails.priceText;
        }
        Log.d(TAG, "+++ mProductId, price : " + mProductID + ", " + price + " +++");

        //상품을 구매한적이 있는가를 검사한다.
        boolean isPurchased = mBillingObj.isPurchased(PRODUCT_ID);
        Log.d(TAG, "+++ isPurchased : " + isPurchased + " +++");

        // 기록된 상품을 구매한것으로 설정한다.
        if (isPurchased) {
            mProductIsPaid = true;
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // 인앱구매에 성공하였다.
        mProductIsPaid = true;
        mAdView.setVisibility(View.GONE);

        Log.d(TAG, "+++ purchasing succeed, productID, orderID : " + productId + ", " + details.orderId + " +++");
        mCommonAPI.setStringPref(productId, details.orderId);
        Toast.makeText(this, mBillingObj.getPurchaseListingDetails(productId).title + getString(R.string.purchase_succeed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // 구매과정에 오류가 발생하였다.
        Log.e(TAG, "+++ onBillingError, Error Code : " + errorCode);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // 과거구매기록을 성공적으로 가져왔다.
        Log.d(TAG, "+++ onPurchaseHistoryRestored +++");
    }


    /**
     * Loads the banner inside the exit menu; showExitMenu decides whether that banner is shown.
     */
    private void loadExitAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mExitAdView.loadAd(adRequest);
    }

    /**
     * Creates the single interstitial used by all WithAd paths. After each close, their listeners
     * request the next ad on this same object.
     */
    private void loadFullAd() {
        mIntersAd = new InterstitialAd(this);
        mIntersAd.setAdUnitId(getResources().getString(R.string.full_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mIntersAd.loadAd(adRequest);
    }

    /**
     * Stages a hide for every tab fragment and a show for the target in its own committed
     * transaction, separate from the transaction the calling show method commits. If the target is
     * one of the tabs, it is the only tab fragment left visible.
     */
    private void showFragment(Fragment targetFragment) {
        Log.d(TAG, "+++ showFragment : " + targetFragment + " +++");
        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
        localFragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        //전개된 모든 조각들을 감춘다.
        for (TitledFragment tab : fragmentTabs) {
            localFragmentTransaction.hide(tab.getFragment());
        }

        localFragmentTransaction.show(targetFragment); //목표하는 조각을 보여준다.
        localFragmentTransaction.commit();
    }

    /**
     * Back is handled as a chain where the first match wins: close the exit menu, close the
     * search, step back inside the mall page, undo library sub-states, clear an artist filter,
     * then pop a tab. On the home title it opens the exit menu. The default back handling is never
     * called, so the activity closes only through the exit menu.
     */
    @Override
    public void onBackPressed() {
        // Exit 메뉴가 보이면 닫는다.
        if (exitMenuLayout.getVisibility() == View.VISIBLE) {
            exitMenuLayout.setVisibility(View.GONE);
            return;
        }

        if (searchBoxLayout.getVisibility() == View.VISIBLE) {
            navigateBack();
            return;
        }

        // When the mall page cannot go back any further, Back falls through to tab navigation.
        if (mallFragment != null && mCurFragment == mallFragment && mallFragment.canGoBack()) {
            mallFragment.goBack();
            return;
        }

        if (libraryFragment != null && mCurFragment == libraryFragment) {
            //새 재생목록의 입력창에서 Back단추를 눌렀을때, 그 입력창이 없어진다.
            if (libraryFragment.isCreatePlaylistVisible()) {
                libraryFragment.setCreatePlaylistVisible(false);
                return;
            }

            // When the library shows list type 1, Back reloads list type 0 and restores the
            // library title instead of leaving the library.
            if (libraryFragment.getListType() == 1) {
                libraryFragment.loadPlaylists(0);
                appTitleView.setText(getString(R.string.bottom_menu_library));
                return;
            }
        }

        // A title equal to mMainTitle is taken to mean the home screen, since updateTopBar writes
        // app_name there and mMainTitle holds the same string.
        if (!appTitleView.getText().toString().equalsIgnoreCase(mMainTitle)) {
            //mCurFragment가 하위화면(노래, 뮤비,...)에 있다면 그 화면에서 돌아오게 한다.
            if (mCurFragment == artistFragment && artistFragment != null) {
                // A filtered artist list is restored first, so a second Back is needed to leave
                // the page.
                if (artistFragment.isFiltered()) {
                    artistFragment.restoreBackup();
                    return;
                }
            }

            navigateBack();
        }
        else {
            showExitMenu();
        }
    }

    /**
     * Paid users see the local image panel in place of the exit banner. Its label and button are
     * INVISIBLE, so they keep their space in the layout.
     */
    private void showExitMenu() {
        if (exitMenuLayout != null) {
            ConstraintLayout appLayout =
                    exitMenuLayout.findViewById(R.id.layout_kpop_ads);
            Log.d(TAG, "+++ mIsPaid : " + mProductIsPaid + " +++");
            if (mProductIsPaid) {
                mExitAdView.setVisibility(View.GONE);
                appLayout.setVisibility(View.VISIBLE);

                ImageView idolImage = appLayout.findViewById(R.id.iv_kpop_ads);
                idolImage.setImageResource(R.mipmap.idol_splash); // 디스플레이할 그림을 설정한다.

                TextView idolNameLabel = appLayout.findViewById(R.id.tv_kpop_ads);
                idolNameLabel.setVisibility(View.INVISIBLE);

                Button downBtn = appLayout.findViewById(R.id.bt_kpop_ads);
                downBtn.setVisibility(View.INVISIBLE);
            }
            else {
                mExitAdView.setVisibility(View.VISIBLE);
                appLayout.setVisibility(View.GONE);
            }

            exitMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A result of 0 is ConnectionResult.SUCCESS. For other results, a user-resolvable error shows
     * the platform's dialog and anything else finishes the activity; in both cases the method
     * returns false and onCreate skips the FCM setup.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if (googleApi.isUserResolvableError(result)) {
                googleApi.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Single click handler for every view that names this activity as its listener; ids not listed
     * below do nothing.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        Log.d(TAG, "+++ onClick:id : " + v.getId() + " +++");
        switch (v.getId()) {
            case R.id.bt_search: //검색창 보여주기
                showSearch();
                break;

            case R.id.bt_exit:
                // On the home screen this button opens the options dialog; on other screens it
                // steps back one tab.
                if (mCurFragment instanceof MainFragment) showOptionsDialog();
                else navigateBack();
                break;

            case R.id.bt_yes: // 출구 Yes
                // The flag is set before finish so onPause does not start the floating player. The
                // broadcast also reaches this activity's own receiver, which calls finish again.
                isExternalLaunch = true;
                sendBroadcast(new Intent("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP"));
                finish();

                break;

            case R.id.bt_no: // 출구 No
                exitMenuLayout.setVisibility(View.GONE);
                break;

            case R.id.bt_logo_title:
                showImageDialog(getDrawable(R.mipmap.idol_logo), getString(R.string.idol_logo_title));
                break;

            case R.id.layout_song:
                // This falls through to the song case, so layout_song opens the song list just as
                // bt_song_btn does, unless the artist page is already current and showing the song
                // title.
                if (mCurFragment != null && mCurFragment == artistFragment && appTitleView.getText().toString().equalsIgnoreCase(getString(R.string.song))) break;
                //break; 일부러 놓친것

            case R.id.bt_song_btn: // 노래 LIST
                // Type codes are 0 song, 2 music video, 3 show, 4 TV and 5 practice video;
                // getCategoryName maps the same codes to page titles.
                openArtistPage(0, mCurPlayingArtist);
                break;

            case R.id.bt_mv_btn: // 뮤직비디오 LIST
                openArtistPage(2, mCurPlayingArtist);
                break;

            case R.id.bt_show_btn: // 쇼 LIST
                openArtistPage(3, mCurPlayingArtist);
                break;

            case R.id.bt_tv_btn: // TV LIST
                openArtistPage(4, mCurPlayingArtist);
                break;

            case R.id.bt_choreography_btn: // 연습영상 LIST
                openArtistPage(5, mCurPlayingArtist);
                break;

            case R.id.layout_home:
                showHome();
                break;

            case R.id.layout_mall:
                showMallTypeDialog();
                break;

            case R.id.layout_library:
                showLibrary();
                break;

            case R.id.iv_play: // 미니 Player->Play버튼
                togglePlayback();
                break;

            case R.id.layout_music_info: // 미니 Player->제목과 가수이름영역
            case R.id.iv_albumart: // 미니 Player->Album그림
                // Tapping the song text or the album art moves playback to YouTubeActivity in
                // non-floating mode.
                openYouTubeActivity(false);
                break;

            case R.id.iv_exit: // 미니 Player를 중지하고 감춘다.
                stopPlayer();
                break;

            case R.id.iv_search_reset:
                searchInput.setText("");
                break;

            case R.id.layout_history_item: //검색기록 항목의 글로 검색을 진행
                // The text view inside the clicked history row supplies the query.
                TextView title = v.findViewById(R.id.autoCompleteItem);
                searchFor(title.getText().toString());
                break;

            default:
                break;
        }
    }

    /**
     * Fills the box and runs performSearch, which also records the text in the search history.
     */
    public void searchFor(String key) {
        searchInput.setText(key);
        performSearch();
    }
    //하부조각들에서 호출되는 Method
    public void updatePlaylist(ArrayList<PlaylistItem> listItems) {
        PlayerService service = playerService;
        if (service != null) service.setMusicList(listItems);
    }

    /**
     * Set by getSearchSuggestions when the search box opens over the artist or library list, and
     * cleared after each search. It tells performSearch whether to try filtering that list in
     * place.
     */
    private Fragment mFragmentForKeyboard = null;
    /**
     * Empty text only shows a toast. Over the artist list, a filterItems result of 1 means the
     * list was filtered, and navigateBack then drops the search tab to return to it. In every
     * other case the search fragment runs the query. The keyboard is hidden and the text is saved
     * to history in both cases.
     */
    private void performSearch() {
        String searchTxt = searchInput.getText().toString();

        Log.d(TAG, "+++ checkNGoSearch:searchTxt : " + searchTxt + " +++");

        if (searchTxt.equalsIgnoreCase("")) {
            Toast.makeText(MainActivity.this, getString(R.string.input_search_keyword), Toast.LENGTH_SHORT).show();
        }
        else {
            searchInput.setCursorVisible(false);
            searchInput.clearFocus();

            boolean isSearched = false;
            if (mFragmentForKeyboard != null) {
                if (mFragmentForKeyboard == artistFragment) {
                    isSearched = artistFragment.filterItems(searchTxt) == 1;
                }

                if (isSearched) {
                    navigateBack();
                }
                else searchFragment.search(searchTxt);
            } else searchFragment.search(searchTxt);

            hideKeyboard();
            mFragmentForKeyboard = null;
            mDatabaseHelper.insertSearchHistory(searchTxt);
        }
    }
    
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Runs from showSearchBox before showSearch sets mCurFragment to the search fragment, so it
     * sees the screen the search was opened from. For any other screen it returns null, and
     * showSearchBox leaves the field's adapter as it was.
     */
    private String[] getSearchSuggestions() {
        String[] suggestions = null;
        if (mCurFragment instanceof MultiListFragment) {
            suggestions = artistFragment.getSearchTexts();
            mFragmentForKeyboard = artistFragment;
        }
        else if (mCurFragment instanceof MyListFragment) {
            suggestions = libraryFragment.getDisplayNames();
            mFragmentForKeyboard = libraryFragment;
        }

        return suggestions;
    }

    /**
     * The choice is read only when the dialog is dismissed. A value of -1, or anything outside 0
     * to 5, opens nothing; a valid type opens the mall with no direct URL.
     */
    private void showMallTypeDialog() {
        final PopupMallCategoryDialog customDialog = new PopupMallCategoryDialog(this);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PopupMallCategoryDialog tmpDialog = (PopupMallCategoryDialog) dialog;
                    int selectedType = tmpDialog.getSelectedCategory();
                    Log.d(TAG, "+++ getType : " + selectedType + " +++");
                    if (selectedType == -1) return;

                    int type;
                    switch (selectedType) {
                        case 0:
                            type = 0;
                            break;
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                        case 3:
                            type = 3;
                            break;
                        case 4:
                            type = 4;
                            break;
                        case 5:
                            type = 5;
                            break;
                        default:
                            return;
                    }
                    showMall(type, null);
                }
            }
        );
        customDialog.show();
    }

    public void showImageDialog(Drawable idolImage, String idolName) {
        final ImageDialog customDialog = new ImageDialog(this, idolImage, idolName);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    /**
     * The chosen action is read only when the dialog closes. Values 3, 4 and 5 start the refund
     * email, the purchase prompt or the overlay settings; any other value does nothing.
     */
    private void showOptionsDialog() {
        final AppMenuDialog customDialog = new AppMenuDialog(this, mProductIsPaid);
        customDialog.setCanceledOnTouchOutside(true);

        customDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppMenuDialog tmpDialog = (AppMenuDialog) dialog;
                        int selectedAction = tmpDialog.getSelectedAction();
                        Log.d(TAG, "+++ getType : " + selectedAction + " +++");

                        switch (selectedAction) {
                            case 3://Send Email
                                sendRefundEmail();
                                break;

                            case 4://Purchase
                                showIntentionDialog();
                                break;

                            case 5://Show overlay
                                requestOverlayPermission();
                                break;
                        }
                    }
                }
        );
        customDialog.show();
    }
    /**
     * The body holds the refund reason string, an empty block between separators for the user's
     * own text, and then the product id, the order id stored at purchase time and the FCM token.
     * The token is null if the token request has not succeeded.
     */
    private void sendRefundEmail() {
        String orderId = mCommonAPI.getStringPref(mProductID);
        Log.d(TAG, "+++ productID.orderID : " + mProductID + ", " + orderId + " +++");
        String emailText = getString(R.string.app_refund_reason) +
                "\n=================================\n\n\n\n\n=================================" +
                "\n* productID : " + mProductID +
                "\n* orderID : " + orderId +
                "\n* msgID : " + mFcmToken +
                "\n================================";

        Log.d(TAG, "+++ refundInfo : " + emailText + " +++");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",
                "support@app.example", null));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Ask to refund");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Home shows the app name and home icon. Other screens get the exit icon, and a null title
     * keeps the current text, which showSearch and type codes without a name rely on.
     */
    private void updateTopBar(String title, boolean isHome) {
        if (isHome) {
            appTitleView.setText(getString(R.string.app_name));
            topLeftMenuIcon.setImageResource(R.mipmap.kpop_inner);
        } else {
            if (title != null) appTitleView.setText(title);
            topLeftMenuIcon.setImageResource(R.mipmap.ic_exit);
        }

        topLeftMenuIcon.setBackground(getDrawable(R.drawable.round_go_nor));
        exitButton.setVisibility(View.VISIBLE);
    }

    /**
     * One MultiListFragment serves every list type: an existing instance is reloaded with
     * loadByType, and a new one reads its type and artist from the arguments. An attached fragment
     * is shown and moved to the end of the tabs; otherwise it is added to the frame and appended
     * as a new tab.
     */
    private void showArtistPage(int type, String artist) {
        hideKeyboard();
        hideSearchBox();

        //type에 따라 화면제목을 결정한다.
        String titleText = getCategoryName(type);
        updateTopBar(titleText, false);

        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();
        localFragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);

        //artistFragment가 이미 있으면 loadByType()으로 type만 바꾼다.
        if (artistFragment == null) {//처음 진행시
            artistFragment = new MultiListFragment();
        }
        else artistFragment.loadByType(type);

        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putString("artist", artist);
        // The arguments are replaced on an existing instance too, so they hold the most recent
        // request.
        artistFragment.setArguments(data);

        if (isFragmentAttached(artistFragment)) {
            showFragment(artistFragment);
            bringTabToFront(artistFragment);
        } else {
            localFragmentTransaction.add(R.id.frame_main, artistFragment);
            TitledFragment tab = new TitledFragment(titleText, artistFragment);
            fragmentTabs.add(tab);
        }

        // Every screen change also goes onto the FragmentManager back stack, but Back here is
        // driven by fragmentTabs and navigateBack, not by popping that stack.
        localFragmentTransaction.addToBackStack(null);
        localFragmentTransaction.commit();
        // Set right after commit, which only schedules the transaction; code reading mCurFragment
        // sees the new screen before its fragment has actually been added.
        mCurFragment = artistFragment;
    }
    /**
     * Paid users switch at once; the ad path ends in the same showArtistPage call.
     */
    private void openArtistPage(final int type, final String artist) {
        if (mProductIsPaid) {
            showArtistPage(type, artist);
        }
        else {//구입하지 않았으면 전면광고를 거쳐 화면전환
            showArtistPageWithAd(type, artist);
        }
    }

    /**
     * Does nothing when the library is already current. An attached library reloads list type 0
     * before it is shown, so returning to it starts at the top-level list.
     */
    private void showLibrary() {
        if (mCurFragment == libraryFragment) return;

        hideKeyboard();
        hideSearchBox();
        String titleText = getString(R.string.bottom_menu_library);
        updateTopBar(titleText, false);

        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();

        localFragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);

        if (libraryFragment == null) {
            libraryFragment = new MyListFragment();
        }

        Bundle data = new Bundle();
        data.putInt("type", 0);
        libraryFragment.setArguments(data);

        if (isFragmentAttached(libraryFragment)) {
            libraryFragment.loadPlaylists(0);

            showFragment(libraryFragment);
            bringTabToFront(libraryFragment);
        } else {
            localFragmentTransaction.add(R.id.frame_main, libraryFragment);
            TitledFragment tab = new TitledFragment(titleText, libraryFragment);
            fragmentTabs.add(tab);
        }

        localFragmentTransaction.addToBackStack(null);
        localFragmentTransaction.commit();
        mCurFragment = libraryFragment;
    }

    public boolean isPlayerVisible() {
        return (playerLayout.getVisibility() == View.VISIBLE) ? true : false;
    }
    /**
     * Passes the mini player's clip to YouTubeActivity. In state 1 the position comes from the
     * tracker, so 42.7 s becomes 42700 ms; in any other state the stored
     * mCurPlayingTimeFromBigPlayer is used. The mini player is then paused and hidden so only one
     * player keeps running.
     */
    private void openYouTubeActivity(boolean isFloating) {
        isExternalLaunch = true;

        int state = mPlayerTracker.getState();

        int seekMillis = (int) ((mPlayerTracker.getCurrentSecond() * 1000));

        Log.d(TAG, "+++ mIsPlaying, mCurPlayingTimeFromBigPlayer : " + mIsPlaying + ", " + mCurPlayingTimeFromBigPlayer);
        if (state != 1) seekMillis = mCurPlayingTimeFromBigPlayer;

        stopPlayer();

        Intent intent = new Intent(MainActivity.this.getBaseContext(), YouTubeActivity.class);
        intent.putExtra("videoID", mCurPlayingId);
        intent.putExtra("listID", mCurListId);
        intent.putExtra("title", mCurPlayingTitle);
        intent.putExtra("artist", mCurPlayingArtist);
        intent.putExtra("seekMils", seekMillis);
        intent.putExtra("state", state);
        intent.putExtra("isFloating", isFloating);
        intent.putExtra("type", 0);
        // NEW_TASK is needed because the activity is started from the base context rather than
        // from the activity itself; REORDER_TO_FRONT brings an existing YouTubeActivity forward
        // instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getBaseContext().startActivity(intent);
    }

    /**
     * listener of youtube player
     */
    private AbstractPlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onReady() {
            Log.d(TAG, "+++ YTPlayer onReady +++");
        }

        @Override
        public void onStateChange(int state) {
            super.onStateChange(state);
            Log.d(TAG, "+++ YTPlayer state : " + state + " +++");
            switch (state) {
                case 1: //재생중일때
                    // If state 1 arrives while mIsPlaying is false, playback is paused again. Only
                    // intended playback clears the album art overlay.
                    if (mIsPlaying)  {
                        playIcon.setImageResource(R.mipmap.ic_pause);
                        albumArtView.setAlpha(0.0f);
                    }
                    else mYouTubePlayer.pause();

                    break;

                case 2: //중지되였을때
                    playIcon.setImageResource(R.mipmap.ic_play);
                    break;

                case 0: //완료되였을때
                    // The album art is restored before handlePlaybackEnded picks what happens
                    // next.
                    playIcon.setImageResource(R.mipmap.ic_play);
                    albumArtView.setAlpha(1.0f);

                    handlePlaybackEnded();
                    break;
            }
        }

        @Override
        public void setCurrentSecond(float v) {
        }
    };
    //재생이 끝났을때 반복모드에 따라 다음 동작을 정한다.
    private void handlePlaybackEnded() {
        // Repeat mode 0 stops at the service's last song and otherwise advances. Mode 1 calls
        // playNextSong in every case, and any other mode replays the current clip by calling play.
        if (mCommonAPI.getRepeatMode() == 0) {
            if (playerService.isLastSong()) {
                playIcon.setImageResource(R.mipmap.ic_play);
                return;
            }
        }
        else if (mCommonAPI.getRepeatMode() != 1) {
            mYouTubePlayer.play();
            return;
        }
        playNextSong();
    }

    /**
     * The album art downloads on the thread-pool executor, so images can load in parallel with
     * other tasks. The artist line is set from the idol_name resource. A playTimeMillis of 125000
     * gives a seekSec of 125.0.
     */
    private void updatePlayerUi(int playTimeMillis, String title, String artist, String imgPath, String videoId, boolean isPlaying) {
        ImageDownloadTask imgDownloadTask = new ImageDownloadTask(MainActivity.this, albumArtView, imgPath);
        imgDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        titleView.setText(title);
        artistView.setText(getString(R.string.idol_name));

        float seekSec = (((float) playTimeMillis) / 1000f);
        // The ids are compared without regard to case. A null current id, meaning nothing has
        // played yet, takes the loadVideo branch.
        if (mCurPlayingId != null && mCurPlayingId.equalsIgnoreCase(videoId)) {
            mYouTubePlayer.seekTo(seekSec);
        }
        else mYouTubePlayer.loadVideo(videoId, seekSec);
        // The volume is reapplied on every update, including loads of a new video.
        mYouTubePlayer.setVolume(mDeviceInfo.getVolumePercent());

        if (isPlaying) mYouTubePlayer.play();
        else mYouTubePlayer.pause();
    }

    /**
     * Asks the service for the following item (true). A null item leaves the player in its ended
     * state. mCurListId is not updated on this path.
     */
    private void playNextSong() {
        MusicItem item = playerService.getAdjacentSong(true);
        if (item != null) {
            int seekTime = item.getSeekTime();
            String title = item.getTitle();
            String artist = item.getArtist();
            String videoId = item.getVideoId();
            String imgPath = item.getImagePath();
            boolean isPlaying = item.isPlaying();

            updatePlayerUi(seekTime, title, artist, imgPath, videoId, isPlaying);

            mCurPlayingId = videoId;
            mCurPlayingTitle = title;
            mCurPlayingArtist = artist;
            mCurPlayingTimeFromBigPlayer = seekTime;
            mIsPlaying = isPlaying;
        }
    }

    /**
     * Type 1 and unknown types return null, which updateTopBar treats as keeping the current
     * title.
     */
    private String getCategoryName(int type) {
        String result = null;

        switch (type) {
            case 0: //song
                result = getString(R.string.idol_song);
                break;

            case 2:
                result = getString(R.string.idol_music_video);
                break;

            case 3:
                result = getString(R.string.idol_show_video);
                break;

            case 4:
                result = getString(R.string.idol_tv);
                break;

            case 5:
                result = getString(R.string.idol_practice_video);
                break;
        }

        return result;
    }
    public String getTitleText() {
        return appTitleView.getText().toString();
    }
    /**
     * Builds the container label sent to YouTubeActivity: "<idol name> - <category>" for types 0
     * to 5, or the album title for type 1 when listId holds a real id (not null and not the text
     * "null"). Type 6 gives "<playlist label> - <title>", and other types keep the current top-bar
     * title.
     */
    public void startYouTubeForType(int type, String playId, String listId, String title, String artistStr, String imgPath, int callerId) {
        isExternalLaunch = true;
        String container = appTitleView.getText().toString();

        switch (type) {
            case 0: // song
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_song);
                break;

            case 1: // album
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_album);
                if (listId != null && !listId.equalsIgnoreCase("null")) container = title;
                break;

            case 2: // mv
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_music_video);
                break;

            case 3: // show
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_show_video);
                break;

            case 4: // tv
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_tv);
                break;

            case 5: // practice video
                container = getString(R.string.idol_name) + " - " + getString(R.string.idol_practice_video);
                break;

            case 6: // playlist
                container = getString(R.string.idol_playlist) + " - " + title;
                break;
        }

        Intent launchIntent = new Intent(this, YouTubeActivity.class);
        launchIntent.putExtra("videoID", playId);
        launchIntent.putExtra("listID", listId);
        launchIntent.putExtra("title", title);
        launchIntent.putExtra("artist", artistStr);
        launchIntent.putExtra("imgPath", imgPath);
        launchIntent.putExtra("callerID", callerId);
        launchIntent.putExtra("chnID", (type == 1) ? 1000 : -1);
        launchIntent.putExtra("type", type);
        launchIntent.putExtra("container", container);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(launchIntent);
    }
    /**
     * Unlike startYouTubeForType, this takes a container from the caller, sends no listID, and
     * adds chnID only for type 1.
     */
    private void launchYouTubeActivity(String playId, String title, String artist, String imgPath, int callerId, String container, int type) {
        isExternalLaunch = true;

        Intent newIntent = new Intent(this, YouTubeActivity.class);
        newIntent.putExtra("videoID", playId);
        newIntent.putExtra("title", title);
        newIntent.putExtra("artist", artist);
        newIntent.putExtra("imgPath", imgPath);
        newIntent.putExtra("callerID", callerId);
        newIntent.putExtra("container", container);
        if (type == 1) newIntent.putExtra("chnID", 1000);
        newIntent.putExtra("type", type);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(newIntent);
    }

    /**
     * Entry point for fragments. Paid users launch at once and others go through
     * launchYouTubeWithAd. The log reads the full-ad flag, but the decision rests only on
     * mProductIsPaid.
     */
    public void launchWithAdCheck(final String playId, final String title, final String artist, final String imgPath, final int callerId, String container, final int type) {
        Log.d(TAG, "+++ mCommonAPI.getFullAdVal()1 : " + mCommonAPI.isFullAdEnabled() + "+++");
        if (mProductIsPaid) launchYouTubeActivity(playId, title, artist, imgPath, callerId, container, type);
        else launchYouTubeWithAd(playId, title, artist, imgPath, callerId, container, type); //구입하지 않았으면 전면광고를 거쳐 화면전환
    }
    /**
     * Same paid check for requests that carry a list id and a content type; both branches end in
     * startYouTubeForType.
     */
    public void playWithAdCheck(final int type, final String playId, final String listId, final String title, final String artist, final String imgPath, final int callerId) {
        Log.d(TAG, "+++ mCommonAPI.getFullAdVal()2 : " + mCommonAPI.isFullAdEnabled() + "+++");
        if (mProductIsPaid) startYouTubeForType(type, playId, listId, title, artist, imgPath, callerId);
        else showPlaylistWithAd(type, playId, listId, title, artist, imgPath, callerId); //구입하지 않았으면 전면광고를 거쳐 화면전환
    }

    /**
     * The show-or-open step is posted to the main handler, so it runs after this method has
     * installed the close listener. With no loaded ad, the target opens at once; otherwise it
     * opens when the ad closes, after the next ad is requested. Each WithAd call replaces the
     * listener, so a close opens only the latest request.
     */
    private void launchYouTubeWithAd(String playId, String title, String artist, String imgPath, int callerId, String container, int type) {//전면광고를 보여주고 해당한 화면으로 전환한다.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIntersAd.isLoaded()) {
                    mIntersAd.show();
                }
                else {
                    launchYouTubeActivity(playId, title, artist, imgPath, callerId, container, type);
                    // The full-ad flag is cleared on both paths, whether or not an ad was shown.
                    mCommonAPI.setFullAdEnabled(false);
                }
            }
        });

        mIntersAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mIntersAd.loadAd(adRequest);
                        launchYouTubeActivity(playId, title, artist, imgPath, callerId, container, type);
                        mCommonAPI.setFullAdEnabled(false);
                    }
                }
        );
    }

    /**
     * Same show-or-open pattern as launchYouTubeWithAd, ending in showArtistPage; this path leaves
     * the full-ad flag untouched.
     */
    private void showArtistPageWithAd(final int type, final String artist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIntersAd.isLoaded()) mIntersAd.show();
                else {
                    showArtistPage(type, artist);
                }
            }
        });

        mIntersAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mIntersAd.loadAd(adRequest);
                        showArtistPage(type, artist);
                    }
                }
        );
    }

    /**
     * Same pattern, ending in startYouTubeForType, and it clears the full-ad flag once the ad has
     * closed.
     */
    private void showPlaylistWithAd(final int type, final String playId, final String listId, final String title, final String artist, final String imgPath, final int callerId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIntersAd.isLoaded()) mIntersAd.show();
                else startYouTubeForType(type, playId, listId, title, artist, imgPath, callerId);
            }
        });

        mIntersAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mIntersAd.loadAd(adRequest);
                        startYouTubeForType(type, playId, listId, title, artist, imgPath, callerId);
                        mCommonAPI.setFullAdEnabled(false);
                    }
                }
        );
    }

    /**
     * Collapses the panel with an animated layout change and gives its 8 units of weight back to
     * mainFrame. The visibility check ensures the weight is adjusted only once per hide.
     */
    private void hidePlayerPanel() {
        if (playerLayout.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(rootLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainFrame.getLayoutParams();
            params.weight += 8f;
            mainFrame.setLayoutParams(params);
            playerLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Takes 8 units of weight from mainFrame and shows the panel. There is no guard here, so
     * callers first confirm the panel is GONE; otherwise the weight would drop twice.
     */
    private void showPlayerPanel() {
        if (mainFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainFrame.getLayoutParams();
            params.weight -= 8f;
            mainFrame.setLayoutParams(params);
            playerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares references against the fragments the FragmentManager currently holds. A fragment
     * whose add transaction has not run yet is not in that list.
     */
    private boolean isFragmentAttached(Fragment targetFragment) {
        boolean res = false;
        FragmentManager localFragmentManager = getSupportFragmentManager();
        Collection<Fragment> localCollection = localFragmentManager.getFragments();
        for (Fragment localFragment : localCollection) {
            if (localFragment == targetFragment) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Finds the tab by fragment identity and returns null when the fragment has no tab.
     */
    private TitledFragment findTab(Fragment targetFragment) {
        for (TitledFragment tab : fragmentTabs) {
            if (tab.getFragment() == targetFragment) {
                return tab;
            }
        }
        return null;
    }
    /**
     * Position of the fragment's tab, or -1 when there is none.
     */
    private int indexOfTab(Fragment targetFragment) {
        for (int i = 0; i < fragmentTabs.size(); i++) {
            if (fragmentTabs.get(i).getFragment() == targetFragment) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Moves the tab to the end so the list stays in visit order. Example: [main, library, artist]
     * with library brought forward becomes [main, artist, library].
     */
    private void bringTabToFront(Fragment targetFragment) {
        TitledFragment tab = findTab(targetFragment);

        int index = indexOfTab(targetFragment);

        if (tab != null && index != -1) {
            fragmentTabs.remove(index);
            fragmentTabs.add(tab);
        }
    }

    /**
     * The screen currently shown, set by each show method and by navigateBack.
     */
    public Fragment mCurFragment;
    /**
     * Pops the last tab: it hides mCurFragment, shows the tab below with its title, and removes
     * the old tab, which also clears the matching fragment field. With fewer than two tabs
     * mCurFragment becomes null and the method returns before committing, so the staged hide never
     * runs. Example: with [main, search], the title "main" restores the home bar and the list
     * becomes [main].
     */
    private void navigateBack() {
        if (searchBoxLayout.getVisibility() == View.VISIBLE) {
            hideKeyboard();
            hideSearchBox();
        }

        Log.d(TAG, "+++ before delete mCurFragment : " + mCurFragment + " +++");

        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();

        localFragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);

        localFragmentTransaction.hide(mCurFragment);

        Fragment cur = mCurFragment;

        String currentTitle = (fragmentTabs.size() - 1 > -1) ?
                fragmentTabs.get(fragmentTabs.size() - 1).getTitle() : null;

        Fragment previousFragment = null;
        String previousTitle = (fragmentTabs.size() - 2 > -1) ?
                fragmentTabs.get(fragmentTabs.size() - 2).getTitle() : null;
        previousFragment = (fragmentTabs.size() - 2 > -1) ? fragmentTabs.get(fragmentTabs.size() - 2).getFragment() : null;

        Log.d(TAG, "+++ goBack():cur_tag : " + currentTitle + " +++");
        Log.d(TAG, "+++ goBack():below_tag : " + previousTitle + " +++");
        Log.d(TAG, "+++ goBack():mCurFragment : " + mCurFragment + " +++");

        mCurFragment = previousFragment;
        if (mCurFragment == null) return;

        //Update the title bar for previous tab
        if (previousTitle.equalsIgnoreCase("main")) {
            updateTopBar(mMainTitle, true);
        }
        else updateTopBar(previousTitle, false);

        showFragment(previousFragment);

        bringTabToFront(previousFragment);

        // cur is used because mCurFragment already points at the previous screen by this point.
        removeTab(cur);

        localFragmentTransaction.commit();
    }
    /**
     * SHOW_FORCED opens the soft keyboard even though the user has not tapped the field. The
     * suggestions come from the screen beneath, so autocomplete offers that list's entries.
     */
    private void showSearchBox() {
        searchBoxLayout.setVisibility(View.VISIBLE);
        appTitleView.setVisibility(View.INVISIBLE);
        searchInput.setText("");
        searchInput.setCursorVisible(true);
        searchInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchInput, android.view.inputmethod.InputMethodManager.SHOW_FORCED);

        String[] suggestions = getSearchSuggestions();
        if (suggestions != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,
                    R.layout.custom_list_item,
                    R.id.autoCompleteItem,
                    suggestions);

            searchInput.setAdapter(adapter);//자동완성할 단어들을 설정한다.
        }
    }
    /**
     * Does not hide the keyboard itself; callers pair it with hideKeyboard.
     */
    private void hideSearchBox() {
        searchInput.setCursorVisible(false);
        searchBoxLayout.setVisibility(View.INVISIBLE);
        appTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * On the first call, home is added with the tag "main" and a tab titled "main". Later calls
     * show it and move its tab to the end. Whether it already exists is judged by fragmentTabs
     * rather than by isFragmentAttached.
     */
    private void showHome() {
        if ((mCurFragment != null) && mCurFragment == homeFragment) return;

        hideKeyboard();
        hideSearchBox();
        updateTopBar(mMainTitle, true);

        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();

        localFragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);

        if (homeFragment == null) {
            homeFragment = new MainFragment();
        }

        if (findTab(homeFragment) == null) {
            localFragmentTransaction.add(R.id.frame_main, homeFragment, "main");
            TitledFragment tab = new TitledFragment("main", homeFragment);
            fragmentTabs.add(tab);
        } else {
            showFragment(homeFragment);
            bringTabToFront(homeFragment);
        }

        localFragmentTransaction.addToBackStack(null);
        localFragmentTransaction.commit();
        mCurFragment = homeFragment;
    }
    /**
     * Removes the tab only if it exists, and only then clears the fragment field, so a fragment
     * without a tab keeps its field.
     */
    private void removeTab(Fragment targetFragment) {
        TitledFragment tab = findTab(targetFragment);

        int index = indexOfTab(targetFragment);

        if (tab != null && index != -1) {
            fragmentTabs.remove(index);
            clearFragmentReference(targetFragment);
        }
    }
    /**
     * Clears whichever field holds the removed fragment so the next show call builds a fresh one;
     * homeFragment and unmatched fragments are left alone.
     */
    private void clearFragmentReference(Fragment targetFragment) {
        if (targetFragment == searchFragment) {
            searchFragment = null;
        }
        else if (targetFragment == libraryFragment) {
            libraryFragment = null;
        }
        else if (targetFragment == artistFragment) {
            artistFragment = null;
        }
        else if (targetFragment != categoryFragment && targetFragment == mallFragment) {
            mallFragment = null;
        }
    }

    /**
     * Returns at once when the current mall fragment already has this type. An attached mall of
     * another type is retargeted in place with setMall and loadMallUrl; a new one is configured
     * and then added as a tab titled "MALL". handleLaunchIntent passes type -1 together with a
     * direct URL.
     */
    private void showMall(int mallType, String url) {
        if (mallFragment != null && mallFragment.isSameMallType(mallType)) return;

        hideKeyboard();
        hideSearchBox();
        updateTopBar("K-POP Mall", false);

        FragmentManager localFragmentManager = getSupportFragmentManager();
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();

        localFragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);

        if (mallFragment == null) mallFragment = new MallFragment();

        if (isFragmentAttached(mallFragment)) {
            if (mallFragment.isSameMallType(mallType)) {
                showFragment(mallFragment);
                bringTabToFront(mallFragment);
            }
            else {
                mallFragment.setMall(mallType, url);
                mallFragment.loadMallUrl();
            }
        } else {
            mallFragment.setMall(mallType, url);
            localFragmentTransaction.add(R.id.frame_main, mallFragment);
            TitledFragment tab = new TitledFragment("MALL", mallFragment);
            fragmentTabs.add(tab);
        }

        localFragmentTransaction.addToBackStack(null);
        localFragmentTransaction.commit();
        mCurFragment = mallFragment;
    }

    /**
     * With the box closed, the button opens the box and a new SearchFragment, hiding any earlier
     * one and removing its tab, which also clears the field. With the box open, it runs the typed
     * search. updateTopBar(null, false) keeps the title text but switches to the exit icon.
     */
    private void showSearch() {
        updateTopBar(null, false);
        if (searchBoxLayout.getVisibility() == View.INVISIBLE) {
            showSearchBox();

            FragmentManager localFragmentManager = getSupportFragmentManager();
            FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction();

            localFragmentTransaction.setCustomAnimations(
                    R.anim.enter,
                    R.anim.exit,
                    R.anim.pop_enter,
                    R.anim.pop_exit);

            if (searchFragment != null) {
                localFragmentTransaction.hide(searchFragment);
                removeTab(searchFragment);
            }

            if (searchFragment == null) searchFragment = new SearchFragment();

            String titleText = getString(R.string.search);

            if (isFragmentAttached(searchFragment)) {
                showFragment(searchFragment);

                bringTabToFront(searchFragment);
            } else {
                localFragmentTransaction.add(R.id.frame_main, searchFragment);

                TitledFragment tab = new TitledFragment(titleText, searchFragment);
                fragmentTabs.add(tab);
            }

            localFragmentTransaction.addToBackStack(null);
            localFragmentTransaction.commit();
            mCurFragment = searchFragment;
        }
        else performSearch();
    }

    /**
     * A purchase starts only if the user confirms. The purchasing-ad flag is cleared as soon as
     * the dialog is shown, whatever the user chooses.
     */
    private void showIntentionDialog() {
        final PurchasingDialog customDialog = new PurchasingDialog(this);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PurchasingDialog tmpDialog = (PurchasingDialog) dialog;
                    boolean intention = tmpDialog.isConfirmed();
                    Log.d(TAG, "+++ intention : " + intention + " +++");

                    if (intention) buyProduct(PRODUCT_ID);
                }
            }
        );
        customDialog.show();
        mCommonAPI.setPurchasingAdEnabled(false);
    }
    /**
     * Skips the purchase flow when the library already lists the product as purchased.
     */
    private void buyProduct(String productID) {
        boolean isPurchased = mBillingObj.isPurchased(productID);
        if (!isPurchased) mBillingObj.purchase(this, productID);
    }

    public void setTitleText(String title) {
        appTitleView.setText(title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleLaunchIntent(intent);
    }

    /**
     * Launch extras are handled last, after the views, the interstitial and the top bar they may
     * use have been set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "+++ onCreate +++");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Stetho.initializeWithDefaults(this);

        startPlayerService();

        new CloudChartLoader(this);
        mDeviceInfo = new DeviceInfo(this);
        mCommonAPI = new PrefsManager(this);
        mDatabaseHelper = new PlaylistDatabaseHelper(this, "KPP_DB", null, 7); // playlist database
        mMainTitle = getString(R.string.app_name);
        mCurPlayingArtist = getString(R.string.idol_uniqe_name);

        //조각들을 저장하는 목록을 만든다.
        fragmentTabs = new ArrayList<TitledFragment>();

        bindViews();
        setupYouTubePlayer();//유투브객체 작성 및 초기화

        //메인화면보기
        showHome();

        //인앱결제 준비
        mBillingObj = new BillingProcessor(this, getString(R.string.in_app_license_key), this);
        mBillingObj.initialize();

        //전면 및 배너광고 초기화
        mCommonAPI.setFullAdEnabled(true);
        mCommonAPI.setPurchasingAdEnabled(true);
        mAdView = findViewById(R.id.adView);
        // It uses the same id as the main banner but is looked up inside the exit menu, so it
        // finds the exit menu's own banner.
        mExitAdView = exitMenuLayout.findViewById(R.id.adView);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The main banner loads after 1000 ms; onResume requests a new banner as well.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        }, 1000);
        loadFullAd();
        loadExitAd();

        //Google Play service 확인 및 FCM 초기화
        if (checkPlayServices()) {
            // The token request is asynchronous, so mFcmToken stays null until it succeeds. The
            // listener is tied to this activity's lifecycle.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>(){
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                mFcmToken = instanceIdResult.getToken();
                Log.d(TAG, "+++ newToken : " + mFcmToken + " +++");

                FirebaseMessaging.getInstance().subscribeToTopic("ALL");
            }
            });
        }

        bindService(new Intent(MainActivity.this, PlayerService.class),
                playerConnection, Context.BIND_AUTO_CREATE);

        // The two overlay actions and TERMINATE_APP come from within the app; screen-off is a
        // system broadcast.
        IntentFilter filter = new IntentFilter("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_SHOW");
        filter.addAction("kr.co.teldero.kpopidol.BLACKPINK.OVERLAY_PLAYER_HIDE");
        filter.addAction("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(1000);
        registerReceiver(playerReceiver, filter);

        handleLaunchIntent(getIntent());
    }
    /**
     * Reads a play request from the launch extras. A directUrl opens the mall at that address;
     * otherwise a videoID starts playback through the ad check, and an intent with neither does
     * nothing. The thumbnail is the YouTube hqdefault image built from the video id.
     */
    private void handleLaunchIntent(Intent intent) {
        int type, callerId;
        String videoId, listId, title, artist, imgPath, directUrl;
        videoId = intent.getStringExtra("videoID");
        artist = intent.getStringExtra("artist");
        title = intent.getStringExtra("title");
        type = intent.getIntExtra("type", -1);
        callerId = PlayAction.ACTION_PLAY;
        directUrl = intent.getStringExtra("directUrl");

        listId = intent.getStringExtra("listID");
        // A real list id that does not contain "playlist" switches the caller action to
        // ACTION_REMOVE; a missing id or the text "null" keeps ACTION_PLAY.
        if (listId != null && !listId.equalsIgnoreCase("null") && !listId.contains("playlist"))
            callerId = PlayAction.ACTION_REMOVE;
        imgPath = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";

        Log.d(TAG, "+++ checkNGoNotiLink:videoID, title, artist, imgPath, callerID, type, listID, directUrl : " + videoId + ", " + title + ", " + artist + ", " + imgPath + ", " + callerId + ", " + type + ", " + listId + "," + directUrl + " +++");

        if (directUrl == null) {
            if (videoId == null) return;
            playWithAdCheck(type, videoId, listId, title, artist, imgPath, callerId);
        }
        else {
            showMall(-1, directUrl);
        }
    }

    /**
     * Undoes the setup from onCreate: it releases the embedded player, unbinds and then stops the
     * started service, unregisters the receiver, and releases billing and the volume observer when
     * they exist.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "+++ onDestroy +++");
        playerView.release();
        unbindService(playerConnection);
        unregisterReceiver(playerReceiver);
        stopPlayerService();
        if (mBillingObj != null) mBillingObj.release();
        if (mExternalVolumeObserver != null) mExternalVolumeObserver.unregister();
        super.onDestroy();
    }

    /**
     * When the user leaves with the mini player showing, playback moves to the service's floating
     * player. This is skipped for the activity's own launches and for exit.
     */
    @Override
    protected void onPause() {
        AppController.activityPaused();
        super.onPause();
        if (!isExternalLaunch && playerLayout.getVisibility() == View.VISIBLE) showOverlayPlayer();
    }

    /**
     * Clears the external-launch flag, requests a fresh banner, and once the service is bound
     * tells it to disable its own playback and call returnToOverlayPlayer.
     */
    @Override
    protected void onResume() {
        isExternalLaunch = false;
        //배너광고를 요청한다.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        super.onResume();
        AppController.activityResumed();
        if (playerService != null) {
            playerService.setPlaybackEnabled(false);
            playerService.returnToOverlayPlayer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * On Android 6.0 and later it does nothing without the draw-over-apps permission, which
     * requestOverlayPermission opens in settings. The position goes to the service in milliseconds
     * as a float, so 12.5 s becomes 12500.
     */
    private void showOverlayPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) return;
        }

        if (playerService != null) {
            boolean isPlaying = (mPlayerTracker.getState() == 1) ? true : false;
            playerService.showFloatingPlayer(mCurPlayingId,
                    mCurListId,
                    mCurPlayingTitle,
                    mCurPlayingArtist,
                    (mPlayerTracker.getCurrentSecond() * 1000),
                    isPlaying,
                    true);
        }
    }

    /**
     * Opens the system overlay-permission screen for this package; the result is not read.
     */
    private void requestOverlayPermission() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }
}
