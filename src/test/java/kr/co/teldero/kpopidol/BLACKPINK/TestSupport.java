package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.billing.PlayStoreBillingStandIn;
import standin.server.StandInServer;

/**
 * What the Android host and the outside world provide in a test: the stand-in server, the apps
 * installed on the device, the running PlayerService and the store's billing service.
 */
final class TestSupport {
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Starts the stand-ins and binds PlayerService as the system would; returns the service. */
    static PlayerService startHost() {
        StandInServer.start();
        installPackage("com.google.android.gms");
        installPackage("com.google.android.youtube");
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class), service.onBind(null));
        PlayStoreBillingStandIn.reset();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayStoreBillingStandIn.BIND_ACTION).setPackage(PlayStoreBillingStandIn.STORE_PACKAGE),
                new ComponentName(PlayStoreBillingStandIn.STORE_PACKAGE, PlayStoreBillingStandIn.class.getName()),
                new PlayStoreBillingStandIn());
        return service;
    }

    /** Launches an activity as the host would; stopApp() pauses it again. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /**
     * Pauses what the test launched (so the home screen's repeating loads stop) and waits for the
     * app's network tasks, so that no late reply reaches the next test.
     */
    static void stopApp() {
        for (ActivityController<?> controller : launched) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
            if (stage == Stage.RESUMED) {
                controller.pause().stop();
            }
        }
        launched.clear();
        waitForTasks();
    }

    /** Waits until the app's network tasks are done, then runs what they posted. */
    static void waitForTasks() {
        final boolean[] queued = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued[0] = true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's network tasks", () -> queued[0] && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    /** Runs the main looper's due tasks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, while background tasks (network) run. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
