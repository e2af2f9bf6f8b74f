/*
 * A startup screen that gates entry to the main screen. onCreate requires Google Play services and
 * the YouTube app, subscribes to a push-messaging topic and copies known launch extras into
 * fields. After 1.5 s it opens MainActivity with those extras, or, on a first run, first asks for
 * the draw-over-other-apps permission. The permission path polls every second and also handles the
 * settings result; either way it relaunches this activity with the original extras.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends Activity {
	private boolean isFirstRun;
	private PrefsManager firstRunChecker;
	private String videoId;
	private String artist;
	private String title;
	private int type;
	private String listId;
	private String directUrl;

	/**
	 * One handler serves both the delayed start and the permission poll; onDestroy clears all its
	 * callbacks, so neither fires after the activity is gone.
	 */
	private Handler handler = new Handler();
	// Polls until the overlay permission is granted, then restarts the splash screen
	private Runnable overlayCheckTask = new Runnable() {
		@Override
		public void run() {
			// Removing first means only one poll is ever queued, even if it had been posted more
			// than once.
			SplashActivity.this.handler.removeCallbacks(SplashActivity.this.overlayCheckTask);
			// Below API 23 there is no runtime overlay permission, so the check passes at once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(SplashActivity.this.getBaseContext())) {
				SplashActivity.this.restartSplash();
			} else {
				SplashActivity.this.handler.postDelayed(SplashActivity.this.overlayCheckTask, 1000);
			}
		}
	};

	private void checkFirstRun() {
		this.isFirstRun = this.firstRunChecker.checkFirstRun();
		Log.d("SplashActivity", "+++ mIsFirstRun : " + this.isFirstRun + " +++");
	}

	private void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getBaseContext())) {
			openMainActivity();
			return;
		}
		// Request code 3333 is matched in onActivityResult; the poll posted next can relaunch the
		// splash as soon as permission is granted, even before the user leaves settings.
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName())), 3333);
		this.handler.postDelayed(this.overlayCheckTask, 1000);
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		int resultCode = googleApi.isGooglePlayServicesAvailable(this);
		Log.d("SplashActivity", "+++ checkPlayServices:resultCode : " + resultCode + " +++");
		// Result 0 is the success code, meaning Play services are available.
		if (resultCode == 0) {
			return true;
		}
		// A resolvable error shows the platform's fix dialog with request code 9000, while an
		// unresolvable one shows a toast and finishes; both paths return false to onCreate.
		if (googleApi.isUserResolvableError(resultCode)) {
			googleApi.getErrorDialog(this, resultCode, 9000).show();
		} else {
			Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
			finish();
		}
		return false;
	}

	private void openMainActivity() {
		// The extra keys match those parsed from the launch bundle in onCreate; unset fields go in
		// as null, and type goes in as 0.
		Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
		mainActivityIntent.putExtra("videoID", this.videoId);
		mainActivityIntent.putExtra("artist", this.artist);
		mainActivityIntent.putExtra("title", this.title);
		mainActivityIntent.putExtra("type", this.type);
		mainActivityIntent.putExtra("listID", this.listId);
		mainActivityIntent.putExtra("directUrl", this.directUrl);
		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivityIntent);
		finish();
	}

	private void restartSplash() {
		Intent splashActivityIntent = new Intent(getApplicationContext(), SplashActivity.class);
		// Copying every extra from the current intent lets the relaunched splash parse the same
		// launch data again.
		splashActivityIntent.putExtras(getIntent());
		splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(splashActivityIntent);
		finish();
	}

	private boolean isPackageInstalled(String packagename) {
		try {
			// Any installed package returns true; only NameNotFoundException yields false.
			this.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void subscribeToTopic() {
		// Only success is logged; the subscription runs in the background and does not delay
		// startup.
		FirebaseMessaging.getInstance().subscribeToTopic("BLACKPINK")
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void result) {
						Log.d("SplashActivity", "+++ subscribeTopic:Success : BLACKPINK +++");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3333) {
			Log.d("SplashActivity", "+++ after set permission +++");
			// The splash restarts whether or not permission was granted; the toast only warns that
			// the floating player will not work.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
				Toast.makeText(this, getString(R.string.floating_player_not_work), Toast.LENGTH_LONG).show();

			}
			restartSplash();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (!checkPlayServices()) {
			Toast.makeText(this, "Google Play Store is not installed", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!isPackageInstalled("com.google.android.youtube")) {
			Toast.makeText(this, getString(R.string.youtube_not_installed) + "\n" + getString(R.string.need_intall_youtube), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		subscribeToTopic();

		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				Log.d("SplashActivity", "+++ bundle : " + bundle + " +++");
				try {
					// Only the six known keys are copied, and null values are skipped. A
					// non-numeric type makes parseInt throw; the catch logs it, and any keys not
					// yet reached are then left unread.
					for (String key : bundle.keySet()) {
						Object value = bundle.get(key);
						Log.d("SplashActivity", "+++ bundle:key, value : " + key + "," + value + " +++");
						switch (key) {
							case "artist":
								if (value != null) {
									this.artist = value.toString();
									break;
								}
								break;
							case "type":
								if (value != null) {
									this.type = Integer.parseInt(value.toString());
									break;
								}
								break;
							case "listID":
								if (value != null) {
									this.listId = value.toString();
									break;
								}
								break;
							case "directUrl":
								if (value != null) {
									this.directUrl = value.toString();
									break;
								}
								break;
							case "title":
								if (value != null) {
									this.title = value.toString();
									break;
								}
								break;
							case "videoID":
								if (value != null) {
									this.videoId = value.toString();
									break;
								}
								break;
							default:
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		this.firstRunChecker = new PrefsManager(this);
		// The task runs 1.5 s later, after checkFirstRun below has set isFirstRun, so it sees that
		// value even though it is posted first.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!SplashActivity.this.isFirstRun) {
					SplashActivity.this.openMainActivity();
				} else {
					SplashActivity.this.requestOverlayPermission();
				}
			}
		}, 1500);
		checkFirstRun();
	}

	@Override
	public void onDestroy() {
		// Passing null removes every pending callback and message on this handler, including the
		// delayed start and the overlay poll.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		Log.d("SplashActivity", "+++ onDestroy +++");
	}
}
