package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import kr.co.teldero.kpopidol.BLACKPINK.Firebase.CustomFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.billing.PlayStoreBillingStandIn;

/** J14: pushes become notifications; a refund push consumes the refunded product. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private CustomFirebaseMessagingService fcm;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.startHost();
        // Built through Robolectric so the service's onCreate runs before any message is
        // delivered.
        fcm = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestSupport.stopApp();    // the billing library's history load may still be writing its cache
    }

    /**
     * Arguments alternate key, value; an odd count throws at keysAndValues[i + 1]. For example
     * push("a", "1") gives the bundle {from=/topics/BLACKPINK, a=1}.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle b = new Bundle();
        b.putString("from", "/topics/BLACKPINK");
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(b);
    }

    /**
     * Waits up to 20 seconds, then returns the notification at index 0 of all those posted.
     */
    private Notification posted() {
        TestSupport.waitFor("a notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static List<String> owned() {
        return new PlayStoreBillingStandIn().getPurchases(3, TestSupport.app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void aDataPushPostsAPictureNotificationThatOpensTheSplashWithItsFields() {
        // The gcm.n.title and gcm.n.body keys form the message's notification part; the remaining
        // keys are its data.
        fcm.onMessageReceived(push("gcm.n.title", "New video", "gcm.n.body", "Watch it now",
                "subject", "unused", "videoID", "RHtUVQcDMpg", "artist", "BLACKPINK", "title", "How You Like That",
                "type", "2", "listID", "PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu", "directUrl", "https://mall.example/item",
                "imgPath", "https://i.ytimg.com/vi/RHtUVQcDMpg/hqdefault.jpg"));
        Notification n = posted();
        assertEquals("New video", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch it now", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("big picture", n.extras.getParcelable(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("RHtUVQcDMpg", tap.getStringExtra("videoID"));
        assertEquals("BLACKPINK", tap.getStringExtra("artist"));
        assertEquals("How You Like That", tap.getStringExtra("title"));
        // The type arrives as the string "2" and is read back as an int, so the service converts
        // it before putting it on the intent.
        assertEquals(2, tap.getIntExtra("type", -1));
        assertEquals("PLqsKz5b70CO8W7RQHy2Yp-ptzsJqLOJqu", tap.getStringExtra("listID"));
        assertEquals("https://mall.example/item", tap.getStringExtra("directUrl"));
    }

    @Test
    public void withoutANotificationPartSubjectAndContentsAreShownAndAPushWithoutDataIsIgnored() {
        // Drains the looper first, so that isIdle() below reflects only what the next push queues.
        TestSupport.idle();
        fcm.onMessageReceived(push("gcm.n.title", "No data", "gcm.n.body", "only a notification part"));
        // A push with only a notification part and no data neither posts a notification nor queues
        // any work on the main looper.
        assertTrue("nothing queued", shadowOf(Looper.getMainLooper()).isIdle());

        // With no gcm.n.title or gcm.n.body, the notification's title and text come from subject
        // and contents.
        fcm.onMessageReceived(push("subject", "Tour news", "contents", "Encore dates added", "videoID", "vmaQtKnP_VS"));
        Notification n = posted();
        assertEquals("Tour news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Encore dates added", n.extras.getString(Notification.EXTRA_TEXT));
        // The picture appears only when the data carries imgPath.
        assertNull("no picture without imgPath", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        fcm.onMessageReceived(push("subject", "Tour news", "contents", "Seoul added", "videoID", "VJWDBt2hWdQ"));
        // Polls until the notification at index 0 shows the second push's text; how many
        // notifications are kept is not asserted.
        TestSupport.waitFor("the next push", () -> "Seoul added".equals(posted().extras.getString(Notification.EXTRA_TEXT)));
        // The tap intent is rebuilt for the newer push, carrying its videoID.
        assertEquals("VJWDBt2hWdQ", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("videoID"));
    }

    @Test
    public void aRefundPushConsumesTheOwnedProductOnlyForTheStoredOrder() {
        // The stored order ID for a product is kept under the product ID as the preference key.
        new PrefsManager(TestSupport.app()).setStringPref("no_ads_0001", "GPA.1111-2222");
        PlayStoreBillingStandIn.recordPurchase("no_ads_0001", "GPA.1111-2222");

        // Order ID GPA.9999-0000 differs from the stored one, so nothing is consumed and billing
        // is never bound.
        fcm.onMessageReceived(push("refund", "true", "productID", "no_ads_0001", "orderID", "GPA.9999-0000"));
        TestSupport.idle();
        assertTrue("billing not started", shadowOf(TestSupport.app()).getBoundServiceConnections().isEmpty());
        assertEquals(1, owned().size());

        // "TRUE" and the lower-case "gpa.1111-2222" still match, so both the refund flag and the
        // order ID are compared without regard to case.
        fcm.onMessageReceived(push("refund", "TRUE", "productID", "no_ads_0001", "orderID", "gpa.1111-2222"));
        TestSupport.waitFor("the refunded product consumed", () -> owned().isEmpty());
        // A refund push consumes the product without posting a notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
