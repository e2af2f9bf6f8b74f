// Stand-in for the Play Store's in-app billing service (the binder the anjlab billing client binds to
// with action "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"):
// it answers like a store account that has bought nothing and never completes a sale. Tests may
// record owned purchases with recordPurchase().
package standin.billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the in-app billing binder calls from a fixed catalogue and a purchase list held in this
 * process rather than from a store account, so no sale ever completes.
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    // Billing response codes.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    /** What the store sells: managed products only. */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<String, String[]>();

    static {
        // productId -> title, description, price text, price micros, currency
        PRODUCTS.put("no_ads_0001", new String[] {
                "Remove ads", "Removes all banner and full-screen ads.", "$1.99", "1990000", "USD"});
    }

    /** One owned purchase; the purchase data JSON is built when asked for, with the caller's package. */
    private static final class Purchase {
        final String productId;
        final String orderId;
        final String token;
        final long time;

        Purchase(String productId, String orderId, String token, long time) {
            this.productId = productId;
            this.orderId = orderId;
            this.token = token;
            this.time = time;
        }
    }

    private static final List<Purchase> purchases = new ArrayList<Purchase>();

    /** For tests: adds an owned managed product as if it had been bought. */
    public static synchronized void recordPurchase(String productId, String orderId) {
        purchases.add(new Purchase(productId, orderId, "token-" + UUID.randomUUID(), System.currentTimeMillis()));
    }

    /** For tests: forgets every recorded purchase. */
    public static synchronized void reset() {
        purchases.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supportedType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> requested = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        // Only managed products are described here, so a subs query gets an empty DETAILS_LIST,
        // unlike the real service.
        if (requested != null && TYPE_INAPP.equals(type)) {
            for (String sku : requested) {
                String[] product = PRODUCTS.get(sku);
                if (product == null) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", TYPE_INAPP);
                    json.put("title", product[0]);
                    json.put("description", product[1]);
                    json.put("price", product[2]);
                    json.put("price_amount_micros", Long.parseLong(product[3]));
                    json.put("price_currency_code", product[4]);
                    details.add(json.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Returns USER_CANCELED with no BUY_INTENT, where the real service returns a pending
        // intent for the purchase screen.
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Subscriptions always come back empty, and continuationToken is ignored, so every owned
        // product arrives in one page; the real service lists subscriptions and pages its results.
        if (TYPE_INAPP.equals(type)) {
            synchronized (PlayStoreBillingStandIn.class) {
                for (Purchase purchase : purchases) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("orderId", purchase.orderId);
                        json.put("packageName", packageName);
                        json.put("productId", purchase.productId);
                        json.put("purchaseTime", purchase.time);
                        json.put("purchaseState", 0);
                        json.put("purchaseToken", purchase.token);
                        items.add(purchase.productId);
                        data.add(json.toString());
                        // Nothing here is signed.
                        signatures.add("");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (PlayStoreBillingStandIn.class) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).token.equals(purchaseToken)) {
                    purchases.remove(i);
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
            String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        // Always BILLING_UNAVAILABLE, unlike the real service, which returns purchase history.
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        // Always unavailable here, even for the types isBillingSupported accepts.
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static boolean supportedType(String type) {
        return TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
