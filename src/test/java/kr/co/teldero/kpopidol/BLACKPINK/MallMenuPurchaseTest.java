/*
 * Robolectric tests that drive MainActivity through the mall web page, the app menu dialog, banner
 * and interstitial ads, the remove-ads purchase and the exit panel. Each test starts the host in
 * setUp, launches the activity through launch, and stops the app in tearDown. Taps go through
 * helpers that click and then idle the main looper, so dialogs and screens opened by posted work
 * exist before the latest dialog or started intent is read. Purchase tests register a recording
 * store service before launch and wait on the restored-purchases preference before opening the
 * menu.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import standin.billing.PlayStoreBillingStandIn;

/** J10 the mall, J11 the app menu, J12 ads and the no-ads purchase, J13 the exit menu. */
@RunWith(RobolectricTestRunner.class)
public class MallMenuPurchaseTest {
    /**
     * Product id the app asks the store for; the tests also read the stored order id from
     * PrefsManager under this same key.
     */
    private static final String PRODUCT = "no_ads_0001";

    /**
     * Set by launch; every helper that reads it needs launch to have run first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // startHost returns the PlayerService, which these tests do not use.
        TestSupport.startHost();
    }

    @After
    public void tearDown() {
        TestSupport.stopApp();
    }

    private void launch(Intent intent) {
        // advance(1500) moves the scheduler clock 1.5 seconds, so work the activity posts with a
        // delay at startup has run before a test taps anything.
        main = TestSupport.launch(MainActivity.class, intent).get();
        TestSupport.advance(1500);
    }

    /** The billing client has asked the store for owned purchases and told MainActivity (onBillingInitialized). */
    private void waitForBilling() {
        // Polls until the flag under packageName + "_preferences.products.restored.v2_6" in the
        // default shared preferences turns true; a missing key reads as false, so the wait only
        // ends once the app has written it.
        TestSupport.waitFor("billing initialized", () -> PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean(main.getPackageName() + "_preferences.products.restored.v2_6", false));
    }

    private void tap(int id) {
        // performClick runs the listener at once; idle then drains what the listener posted, such
        // as showing a dialog.
        main.findViewById(id).performClick();
        TestSupport.idle();
    }

    private Dialog tapInDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.idle();
        // Returns the newest dialog after the click, which is the same dialog again when the click
        // opened nothing new.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog appMenu() {
        tap(R.id.bt_exit);
        Dialog menu = ShadowDialog.getLatestDialog();
        // Guards against taking a stale dialog from an earlier step for the menu.
        assertTrue(menu instanceof AppMenuDialog);
        return menu;
    }

    private Intent chosen() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started activities in order.
        Intent chooser = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, and callers assert on that inner
        // intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private WebView mallPage() {
        // mallFragment stays null until a mall page opens, so this is only called after one has.
        return main.mallFragment.getView().findViewById(R.id.webview_mall);
    }

    private View adView() {
        return main.findViewById(R.id.adView);
    }

    @Test
    public void aMallTileLoadsItsPageAndBackGoesBackInsideThePageFirst() {
        launch(new Intent());
        tap(R.id.layout_mall);
        ShadowDialog.getLatestDialog().cancel();                  // closed without a choice: nothing opens
        TestSupport.idle();
        // Cancelling the category dialog leaves the mall fragment unset.
        assertNull(main.mallFragment);

        tap(R.id.layout_mall);
        Dialog categories = ShadowDialog.getLatestDialog();
        assertTrue(categories instanceof PopupMallCategoryDialog);
        tapInDialog(categories, R.id.layout_beauty);
        WebView page = mallPage();
        assertEquals("http://www.kbeautymart.com", shadowOf(page).getLastLoadedUrl());
        assertEquals("K-POP Mall", main.getTitleText());

        // After this the shadow history holds the start page and the item page, so the WebView can
        // go back once.
        openInPage(page, "http://www.kbeautymart.com/item/7");
        main.onBackPressed();
        // The first back is spent inside the page: one goBack, and the title stays on the mall.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // The shadow's history now points at the start page again.
        assertEquals("http://www.kbeautymart.com", page.getOriginalUrl());
        assertEquals("K-POP Mall", main.getTitleText());
        main.onBackPressed();                                     // nothing left inside: leave the mall
        TestSupport.idle();
        assertEquals("BLACKPINK Player", main.getTitleText());
        assertTrue(main.mCurFragment instanceof MainFragment);
    }

    /** A link tapped inside the page: the app's WebViewClient loads it, the engine records both pages. */
    private static void openInPage(WebView page, String link) {
        // Records the page already loaded as the first history entry before following the link.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        // True means the app's client loads the link in this WebView itself instead of leaving it
        // to the system.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(link);
    }

    @Test
    public void anotherTileInTheOpenMallLoadsItsPageAndDropsTheOldPagesOnceLoaded() {
        launch(new Intent());
        tap(R.id.layout_mall);
        tapInDialog(ShadowDialog.getLatestDialog(), R.id.layout_beauty);
        WebView page = mallPage();
        openInPage(page, "http://www.kbeautymart.com/item/7");
        // Fires the client's page-start and page-finish callbacks, so the item page counts as
        // loaded before the next tile is picked.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();

        tap(R.id.layout_mall);
        tapInDialog(ShadowDialog.getLatestDialog(), R.id.layout_fashion);
        // Reference equality: the open mall reuses the same WebView for the new tile.
        assertTrue(page == mallPage());
        assertEquals("https://cokodive.com/collections/top", shadowOf(page).getLastLoadedUrl());
        // With the history cleared there is no page to go back to, so the next back leaves the
        // mall with zero goBack calls.
        assertTrue(shadowOf(page).wasClearHistoryCalled());
        main.onBackPressed();
        TestSupport.idle();
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        assertTrue(main.mCurFragment instanceof MainFragment);
    }

    @Test
    public void aLaunchWithDirectUrlOpensThatPageInTheMall() {
        // The directUrl extra makes the mall the current screen at launch and loads that URL.
        launch(new Intent().putExtra("directUrl", "https://cokodive.com/products/lightstick"));
        assertEquals("https://cokodive.com/products/lightstick", shadowOf(mallPage()).getLastLoadedUrl());
        assertTrue(main.mCurFragment == main.mallFragment);
        // Mixed content is refused, so the https page cannot pull in plain http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mallPage().getSettings().getMixedContentMode());

        JsResult[] confirmed = {null};                            // the page's confirm() waits for the user
        // The receiver lambda stores whatever answer reaches the JsResult; it stays null until the
        // user picks.
        JsResult result = new JsResult(answered -> confirmed[0] = answered);
        // True means the app shows its own dialog for confirm() instead of leaving it to the
        // WebView.
        assertTrue(shadowOf(mallPage()).getWebChromeClient().onJsConfirm(mallPage(),
                "https://cokodive.com/products/lightstick", "Empty the cart?", result));
        TestSupport.idle();
        assertNull(confirmed[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // The negative button cancels the pending JsResult, which the shadow records.
        assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
    }

    @Test
    public void theAppMenuShowsTheVersionAndSendsShareRateMoreAndOverlayIntents() {
        launch(new Intent());
        Dialog menu = appMenu();
        assertEquals("1.0", ((TextView) menu.findViewById(R.id.tv_version)).getText().toString());
        // With no purchase on record, both the refund and the no-ads entries are hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.layout_app_refund).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_app_no_ads).getVisibility());
        // Store listing URL built from the package name; the share text and the rate intent both
        // use it.
        String listing = "https://play.google.com/store/apps/details?id=" + main.getPackageName();

        // Each action reopens the menu through appMenu, so every step starts from a newly shown
        // menu.
        tapInDialog(menu, R.id.layout_app_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(listing, share.getStringExtra(Intent.EXTRA_TEXT));

        tapInDialog(appMenu(), R.id.layout_app_rate);
        Intent rate = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Uri.parse(listing), rate.getData());
        // The rate intent is addressed to the Play Store app package.
        assertEquals("com.android.vending", rate.getPackage());

        tapInDialog(appMenu(), R.id.layout_app_more);
        assertEquals(Uri.parse("market://search?q=pub:Teldero"),
                shadowOf(TestSupport.app()).getNextStartedActivity().getData());

        // Opens the overlay permission settings for this app's package.
        tapInDialog(appMenu(), R.id.layout_app_overlay);
        Intent overlay = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:" + main.getPackageName()), overlay.getData());
    }

    /** The store stand-in, noting which products the app tries to buy. */
    private static final class RecordingStore extends PlayStoreBillingStandIn {
        /**
         * Every requested sku in request order; a repeated request appears twice.
         */
        final List<String> buyRequests = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Recorded before delegating, so a request the store then refuses still shows up here.
            buyRequests.add(sku);
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    @Test
    public void theHiddenNoAdsEntryAsksFirstAndTheStoreRefusesSoNothingBecomesPaid() {
        RecordingStore store = new RecordingStore();
        // Robolectric hands this instance to any bind with the store's bind action and package; it
        // is registered before launch so that a bind made during startup reaches it.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayStoreBillingStandIn.BIND_ACTION).setPackage(PlayStoreBillingStandIn.STORE_PACKAGE),
                new ComponentName(PlayStoreBillingStandIn.STORE_PACKAGE, PlayStoreBillingStandIn.class.getName()), store);
        launch(new Intent());
        waitForBilling();

        // performClick fires the listener even on a GONE view, which is how the test reaches the
        // hidden no-ads entry; it opens the confirmation dialog.
        Dialog ask = tapInDialog(appMenu(), R.id.layout_app_no_ads);
        assertTrue(ask instanceof PurchasingDialog);
        tapInDialog(ask, R.id.bt_no);
        // Answering no sends no buy request.
        assertTrue(store.buyRequests.isEmpty());

        // Answering yes sends exactly one request for PRODUCT; the store refuses it, so the banner
        // stays, no order id is stored and the refund entry stays hidden.
        tapInDialog(tapInDialog(appMenu(), R.id.layout_app_no_ads), R.id.bt_yes);
        assertEquals(List.of(PRODUCT), store.buyRequests);
        assertEquals(View.VISIBLE, adView().getVisibility());
        assertNull(new PrefsManager(main).getStringPref(PRODUCT));
        assertEquals(View.GONE, appMenu().findViewById(R.id.layout_app_refund).getVisibility());
    }

    @Test
    public void unpaidTheBannerShowsAndTheInterstitialRunsBeforeTheScreenChanges() {
        launch(new Intent());
        waitForBilling();
        assertEquals(View.VISIBLE, adView().getVisibility());

        // No idle after the click, so the next step can run the queued tasks one at a time.
        main.findViewById(R.id.layout_song).performClick();
        // Exactly one main-looper task runs, so the interstitial is up while the title is still
        // the home one.
        shadowOf(Looper.getMainLooper()).runOneTask();             // the interstitial is shown ...
        assertEquals("BLACKPINK Player", main.getTitleText());
        TestSupport.idle();                                        // ... and once it closes the page opens
        assertEquals("Song", main.getTitleText());
    }

    @Test
    public void anOwnedPurchaseHidesAdsSkipsTheInterstitialAndTheExitMenuShowsTheIdol() {
        // Registered before launch so the store reports the product as owned when the app restores
        // purchases; the ads hide only after that round trip, hence the wait.
        PlayStoreBillingStandIn.recordPurchase(PRODUCT, "GPA.1");
        launch(new Intent());
        TestSupport.waitFor("ads hidden", () -> adView().getVisibility() == View.GONE);

        main.findViewById(R.id.layout_song).performClick();
        // Without ads the click switches screens synchronously, before any idle.
        assertEquals("Song", main.getTitleText());                 // no interstitial in between
        TestSupport.idle();
        // The first back leaves the song screen for home; the second, on home, opens the exit
        // panel.
        main.onBackPressed();
        TestSupport.idle();
        main.onBackPressed();
        View exit = main.findViewById(R.id.layout_exit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // For a paying user the panel shows the idol image in place of the banner.
        assertEquals(View.VISIBLE, exit.findViewById(R.id.layout_kpop_ads).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.adView).getVisibility());
        assertEquals(R.mipmap.idol_splash,
                shadowOf(((ImageView) exit.findViewById(R.id.iv_kpop_ads)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSucceededPurchaseStoresTheOrderIdAndTheRefundMailCarriesTheIds() throws Exception {
        launch(new Intent());
        waitForBilling();
        // Purchase data in the store's JSON layout; the orderId is the value the app keeps.
        String json = "{\"orderId\":\"GPA.3333-4444\",\"packageName\":\"" + main.getPackageName() + "\",\"productId\":\""
                + PRODUCT + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        // Calls the purchase callback directly, without going through the store service.
        main.onProductPurchased(PRODUCT, new TransactionDetails(new PurchaseInfo(json, "")));

        assertEquals(View.GONE, adView().getVisibility());
        // The order id is stored with the product id as its key.
        assertEquals("GPA.3333-4444", new PrefsManager(main).getStringPref(PRODUCT));
        assertEquals("Remove ads purchased. Thank you!", ShadowToast.getTextOfLatestToast());

        Dialog menu = appMenu();
        // Once an order id is stored, the refund entry shows.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_app_refund).getVisibility());
        tapInDialog(menu, R.id.layout_app_refund);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The support text must hold the product id, order id and Firebase token lines in that
        // order, separated by newlines; the text itself is the failure message, so a mismatch
        // prints it.
        assertTrue(text, text.contains("* productID : " + PRODUCT + "\n* orderID : GPA.3333-4444\n* msgID : " + token));
    }

    @Test
    public void backOnHomeShowsTheExitMenuNoClosesItYesEndsTheApp() {
        launch(new Intent());
        View exit = main.findViewById(R.id.layout_exit);
        // Back on the home screen opens the exit panel, with the banner shown because nothing was
        // purchased.
        main.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, exit.findViewById(R.id.layout_kpop_ads).getVisibility());
        exit.findViewById(R.id.bt_no).performClick();
        assertEquals(View.GONE, exit.getVisibility());
        // The first back reopens the panel and the second closes it, while the activity keeps
        // running.
        main.onBackPressed();
        main.onBackPressed();                                      // back again also closes it
        assertEquals(View.GONE, exit.getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Yes sends the terminate broadcast, which is the first broadcast of the test, and
        // finishes the activity.
        exit.findViewById(R.id.bt_yes).performClick();
        TestSupport.idle();
        assertEquals("kr.co.teldero.kpopidol.BLACKPINK.TERMINATE_APP",
                shadowOf(TestSupport.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(main.isFinishing());
    }
}
