// Stand-in for Google Play's in-app billing service on the device and the store behind it: it knows
// only the products a run registers and answers unpaid (its purchase screen closes without a payment,
// nothing is owned). Only a test's own call, recordPurchase, records a purchase. No key, no signature.
package com.e1c.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PlayBilling extends IInAppBillingService.Stub {

    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    // Owned purchases by their token.
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    /** Puts the billing service on the device, where binding to Play's billing service reaches it. */
    public static PlayBilling install() {
        PlayBilling billing = new PlayBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** Registers a product the store sells; type is "inapp" or "subs". */
    public synchronized void register(String sku, String type, String title, long priceMicros) throws JSONException {
        // The price is always in euros here, so 990000 micros gives "0.99 EUR"; the real store
        // prices in the user's own currency.
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", title).put("price", String.format(Locale.ROOT, "%.2f EUR", priceMicros / 1e6))
                .put("price_amount_micros", priceMicros).put("price_currency_code", "EUR"));
    }

    /** The test's own call: the app now owns the registered product. */
    public synchronized void recordPurchase(String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        owned.put(token, new JSONObject().put("orderId", "order-" + owned.size()).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", token));
    }

    /** The user leaves Play's purchase screen that the activity opened: it answers unpaid. */
    public void closePurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && product.optString("type").equals(type))
                details.add(product.toString());
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku))
            return answer(ITEM_UNAVAILABLE);
        Bundle bundle = answer(OK);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values())
            if (products.get(purchase.optString("productId")).optString("type").equals(type)) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                // The real service signs each purchase's data with the app's key, but this stub
                // gives an empty signature, so code that checks signatures finds none.
                signatures.add("");
            }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
