/*
 * Launches SplashActivity under Robolectric with different installed packages, first-run state and
 * overlay permission. Each run either shows a toast and finishes, or, after a delay that
 * advance(1600) moves past, starts MainActivity with extras copied from the launch intent. Play
 * services and YouTube count as installed only when a test adds them through installPackage. Tests
 * that expect MainActivity call checkFirstRun beforehand; the overlay test skips it and denies the
 * permission, and sees the permission screen instead.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** J1: the launch gate. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * setup() takes the activity through create, start and resume. The controller is not kept, so
     * nothing here pauses it afterwards.
     */
    private static SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void withoutPlayServicesItWarnsAndFinishes() {
        // No packages are installed, so the Play services check fails first.
        SplashActivity splash = launch(new Intent());
        assertEquals("Google Play Store is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTheYouTubeAppItWarnsAndFinishes() {
        TestSupport.installPackage("com.google.android.gms");
        SplashActivity splash = launch(new Intent());
        // Only the prefix is matched, because the toast may add text after the string resource.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(splash.getString(R.string.youtube_not_installed)));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheFirstRunItSubscribesAndOpensMainWithTheLaunchExtras() {
        TestSupport.installPackage("com.google.android.gms");
        TestSupport.installPackage("com.google.android.youtube");
        new PrefsManager(TestSupport.app()).checkFirstRun();
        SplashActivity splash = launch(new Intent().putExtra("videoID", "vid").putExtra("title", "Song")
                .putExtra("type", "2").putExtra("listID", "PL1").putExtra("artist", "A"));
        // Nothing is started until the delay has run.
        assertNull(shadowOf(splash).getNextStartedActivity());      // not before the delay
        TestSupport.advance(1600);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("vid", main.getStringExtra("videoID"));
        assertEquals("Song", main.getStringExtra("title"));
        // The type is sent as the string "2" and reaches MainActivity as the int 2.
        assertEquals(2, main.getIntExtra("type", -1));
        assertEquals("PL1", main.getStringExtra("listID"));
        // By the time MainActivity starts, the app is subscribed to the BLACKPINK topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("BLACKPINK"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backingOutOfTheSplashOpensNothingLater() {
        TestSupport.installPackage("com.google.android.gms");
        TestSupport.installPackage("com.google.android.youtube");
        new PrefsManager(TestSupport.app()).checkFirstRun();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup();
        controller.get().onBackPressed();
        // The activity is destroyed before the delay ends, and the delayed start must not fire
        // afterwards.
        controller.pause().stop().destroy();
        TestSupport.advance(1600);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aNonNumericTypeIsCaughtAndTheAppStillOpens() {
        TestSupport.installPackage("com.google.android.gms");
        TestSupport.installPackage("com.google.android.youtube");
        new PrefsManager(TestSupport.app()).checkFirstRun();
        SplashActivity splash = launch(new Intent().putExtra("type", "music"));
        TestSupport.advance(1600);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // "music" cannot be parsed, so type falls back to 0 and MainActivity still opens.
        assertEquals(0, main.getIntExtra("type", -1));
    }

    @Test
    public void theFirstRunAsksForTheOverlayPermissionAndRestartsOnceGranted() {
        TestSupport.installPackage("com.google.android.gms");
        TestSupport.installPackage("com.google.android.youtube");
        ShadowSettings.setCanDrawOverlays(false);
        SplashActivity splash = launch(new Intent());
        TestSupport.advance(1600);
        // On the first run, when the delay ends, the overlay settings screen is requested instead
        // of MainActivity.
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // At 2600 ms the permission is still denied, so nothing new is started.
        TestSupport.advance(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());   // still polling
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.advance(1000);
        // Within the next 1000 ms after the grant, the activity starts SplashActivity again.
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }
}
