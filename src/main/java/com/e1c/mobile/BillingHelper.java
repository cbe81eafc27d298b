/*
 * Wraps the bound Play billing service in a helper whose calls must follow startSetup: the service
 * field stays null until the connection delivers a binder, and setup records in
 * subscriptionsSupported whether later inventory queries also cover subscriptions. Inventory
 * queries and consumption each start their own thread, build the result there, and post it through
 * mainHandler so their listeners run on the main looper. A purchase is split in two:
 * launchPurchaseFlow stores the product, item type, request code and listener and registers the
 * helper in the static purchaseFlowHelper, and App.onActivityResult later hands Play's answer to
 * handleActivityResult, which clears that state before calling the listener.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for InAppPurchaseManagerImpl. Every
 * operation reports through an OperationResult whose code is the service's response code (0 is
 * success) or one of the negative codes below. Queries and consumption run on a worker thread; their
 * listeners are called on the main thread.
 */
public class BillingHelper {

    /**
     * Every call to the service passes this version, and setup checks support for it once for each
     * item type.
     */
    static final int API_VERSION = 3;
    /**
     * Item types as the service names them; each query, purchase and support check passes one of
     * them.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // Response codes of the billing service.
    static final int RESPONSE_OK = 0;
    /**
     * handleActivityResult also reports this when Play's screen returns without RESULT_OK but its
     * extras carry no error code.
     */
    static final int RESPONSE_USER_CANCELED = 1;
    /**
     * checkBillingSupported also reports this when the connection gave no service at all.
     */
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // Codes of the helper's own failures.
    static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Reported when a bundle lacks an expected list, a response code is not a number, purchase or
     * detail JSON fails to parse, a buy intent is missing, or a successful purchase result has no
     * purchase data.
     */
    static final int HELPER_BAD_RESPONSE = -1002;
    /**
     * Only the purchase flow reports this, when Play's purchase screen cannot be started.
     */
    static final int HELPER_SEND_INTENT_FAILED = -1003;

    // The service answers at most this many products a query.
    private static final int SKUS_PER_QUERY = 20;

    /** The helper whose purchase flow is waiting for its result in App.onActivityResult. */
    static BillingHelper purchaseFlowHelper;

    /**
     * Called straight from onServiceConnected, not posted through mainHandler.
     */
    public interface SetupFinishedListener {
        void onSetupFinished(OperationResult result);
    }

    /**
     * inv keeps whatever was added before a failure, so it may be partly filled when the result
     * code is not 0.
     */
    public interface QueryInventoryListener {
        void onQueryInventoryFinished(OperationResult result, IabInventory inv);
    }

    /**
     * Unlike the query and consume listeners, this one is not posted: launchPurchaseFlow calls it
     * directly on failure, and handleActivityResult calls it with Play's answer.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(OperationResult result, String sku, IabInventory.Purchase purchase);
    }

    /**
     * results holds one entry for each purchase, in the same order as purchases.
     */
    public interface ConsumeFinishedListener {
        void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<OperationResult> results);
    }

    /**
     * Gets the owned purchases of both item types, without product details.
     */
    public interface ReceiptValidationListener {
        void onPurchasesQueried(OperationResult result, List<IabInventory.Purchase> purchases);
    }

    /**
     * The activity's application context; bindService, unbindService and every package name sent
     * to the service go through it.
     */
    private final Context context;
    /**
     * Work done on the helper's own threads posts its listener calls here so they run on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    /**
     * Null before the connection arrives and after the service disconnects or dispose runs;
     * queries, purchases and consumption all call through it.
     */
    private IInAppBillingService service;
    /**
     * Set only by a successful setup check; while false, queryInventory skips subscriptions
     * entirely.
     */
    private boolean subscriptionsSupported;

    // The purchase flow that waits for its result.
    private int purchaseRequestCode;
    /**
     * handleActivityResult reports the product and builds the Purchase from these, as its own
     * arguments do not include them.
     */
    private String purchaseSku;
    private String purchaseItemType;
    /**
     * Non-null only while a launched flow awaits its answer; handleActivityResult clears it before
     * calling it, so a repeated result is ignored.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Binds to the billing service. Returns false when there is no service to bind to; otherwise the
     * listener hears once the service has said whether it supports in-app billing.
     */
    public boolean startSetup(final SetupFinishedListener listener) {
        // Kept so dispose can unbind it; onServiceConnected runs the support check and hands its
        // result to the listener.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The billing service is looked up by this action within Play's package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            return true;
        // A failed bind keeps no connection, so dispose has nothing to unbind.
        connection = null;
        return false;
    }

    private OperationResult checkBillingSupported() {
        // asInterface gives null for a null binder; setup then fails with code 3.
        if (service == null)
            return new OperationResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable");
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            // In-app support is required; the service's own code is passed on as the setup result.
            if (response != RESPONSE_OK)
                return new OperationResult(response, "In-app billing unsupported");
            // Subscription support is optional: a failure here only turns subscriptions off, and
            // setup still succeeds.
            subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS) == RESPONSE_OK;
            return new OperationResult(RESPONSE_OK, "Setup successful");
        } catch (RemoteException e) {
            return new OperationResult(HELPER_REMOTE_EXCEPTION, "Remote exception during setup");
        }
    }

    public void dispose() {
        // A second call finds connection null and skips unbinding.
        if (connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
        // The static is cleared only if it points here, so disposing one helper leaves another
        // helper's pending flow routed.
        if (purchaseFlowHelper == this)
            purchaseFlowHelper = null;
    }

    /**
     * Fills an inventory with the owned purchases and, when querySkuDetails is set, the details of
     * the listed products and subscriptions.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // A fresh inventory for each call, filled on the worker thread and handed over
                // only once the result is posted.
                final IabInventory inv = new IabInventory();
                final OperationResult result = queryInventory(inv, querySkuDetails, moreItemSkus, moreSubsSkus);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        });
    }

    /** Lists the owned purchases of both item types. */
    public void queryPurchases(final ReceiptValidationListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final IabInventory inv = new IabInventory();
                // false with null lists asks for owned purchases only, with no product details.
                final OperationResult result = queryInventory(inv, false, null, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesQueried(result, inv.getPurchases());
                    }
                });
            }
        });
    }

    private OperationResult queryInventory(IabInventory inv, boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        try {
            // Steps run in order and stop at the first non-zero code: owned in-app items, their
            // details, then, when setup found subscription support, owned subscriptions and their
            // details. Example: if the in-app details query answers 6, subscriptions are never
            // queried and the result carries 6.
            int response = queryOwned(inv, ITEM_TYPE_INAPP);
            if (response == RESPONSE_OK && querySkuDetails)
                response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
            if (response == RESPONSE_OK && subscriptionsSupported) {
                response = queryOwned(inv, ITEM_TYPE_SUBS);
                if (response == RESPONSE_OK && querySkuDetails)
                    response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
            }
            return new OperationResult(response, response == RESPONSE_OK ? "Inventory refresh successful" : "Error refreshing inventory");
        } catch (RemoteException e) {
            return new OperationResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
        } catch (JSONException e) {
            return new OperationResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
        }
    }

    /**
     * Pages through owned items: each bundle may carry a continuation token that goes into the
     * next getPurchases call, and a null or empty token ends the loop. Purchase data and
     * signatures are paired by index.
     */
    private int queryOwned(IabInventory inv, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned);
            if (response != RESPONSE_OK)
                return response;
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchases == null || signatures == null)
                return HELPER_BAD_RESPONSE;
            for (int i = 0; i < purchases.size(); i++)
                inv.addPurchase(new IabInventory.Purchase(itemType, purchases.get(i), signatures.get(i)));
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return RESPONSE_OK;
    }

    /**
     * A null list means no details are wanted for this type and counts as success.
     */
    private int querySkuDetails(IabInventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
        if (skus == null)
            return RESPONSE_OK;
        // Sends the ids in batches of SKUS_PER_QUERY. Example: 45 ids go out as 0-19, 20-39 and
        // 40-44; the loop stops at the first batch whose code is not 0, keeping the details
        // already added.
        for (int from = 0; from < skus.size(); from += SKUS_PER_QUERY) {
            Bundle query = new Bundle();
            // subList is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(from, Math.min(from + SKUS_PER_QUERY, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = responseCode(details);
            if (response != RESPONSE_OK)
                return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null)
                return HELPER_BAD_RESPONSE;
            for (String json : list)
                inv.addSkuDetails(new IabInventory.SkuDetails(itemType, json));
        }
        return RESPONSE_OK;
    }

    /**
     * Opens Play's purchase screen for the product; its result comes back through App's
     * onActivityResult under requestCode to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        try {
            // Play answers with a bundle holding a code and a PendingIntent; when either is
            // missing or failing, the listener hears at once and no flow state is stored.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = responseCode(buy);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            if (response != RESPONSE_OK || buyIntent == null) {
                // A 0 code without an intent becomes HELPER_BAD_RESPONSE, so the listener never
                // sees success with no purchase screen.
                listener.onPurchaseFinished(new OperationResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "Unable to buy item"), sku, null);
                return;
            }
            // State is stored before the screen opens, since the answer can be matched only by
            // request code afterwards; App passes only request code 3000 to this helper.
            purchaseRequestCode = requestCode;
            purchaseSku = sku;
            purchaseItemType = itemType;
            purchaseListener = listener;
            purchaseFlowHelper = this;
            // Sends an empty fill-in intent with no flag changes.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Undoes the registration made just before the send failed.
            purchaseListener = null;
            purchaseFlowHelper = null;
            listener.onPurchaseFinished(new OperationResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent"), sku, null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new OperationResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), sku, null);
        }
    }

    /** Takes the result of Play's purchase screen; false when it isn't this helper's flow. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result under another request code, or one arriving after the flow was already answered
        // or disposed, is left to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (purchaseFlowHelper == this)
            purchaseFlowHelper = null;

        // The code comes from the result's extras; no data at all counts as a bad response.
        int response = data != null ? responseCode(data.getExtras()) : HELPER_BAD_RESPONSE;
        // Example: the user backs out, resultCode is RESULT_CANCELED and the extras carry no code,
        // so responseCode gives 0 and this turns it into 1.
        if (resultCode != Activity.RESULT_OK && response == RESPONSE_OK)
            response = RESPONSE_USER_CANCELED;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        // Success still needs purchase data; without it the listener gets HELPER_BAD_RESPONSE and
        // no purchase.
        if (response != RESPONSE_OK || purchaseData == null) {
            listener.onPurchaseFinished(new OperationResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "Purchase not completed"), purchaseSku, null);
            return true;
        }
        try {
            // Building the Purchase parses the data JSON; a parse failure reports
            // HELPER_BAD_RESPONSE instead.
            IabInventory.Purchase purchase = new IabInventory.Purchase(purchaseItemType, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onPurchaseFinished(new OperationResult(RESPONSE_OK, "Success"), purchaseSku, purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new OperationResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data"), purchaseSku, null);
        }
        return true;
    }

    /** Consumes the purchases; the listener gets one result for each. */
    public void consumeAsync(final List<IabInventory.Purchase> purchases, final ConsumeFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final List<OperationResult> results = new ArrayList<>();
                // Purchases are consumed one at a time; a failure on one is recorded and the loop
                // goes on with the next.
                for (IabInventory.Purchase purchase : purchases) {
                    try {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getPurchaseToken());
                        results.add(new OperationResult(response, (response == RESPONSE_OK ? "Consumed " : "Error consuming ") + purchase.getProductId()));
                    } catch (RemoteException e) {
                        results.add(new OperationResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getProductId()));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    // The service's response code in a bundle: absent means success, and it may come as a long.
    private static int responseCode(Bundle bundle) {
        // bundle.get reads the value whatever type it was stored as; a null bundle counts as
        // success, like a missing code. Example: a Long 7 gives 7, while a String gives -1002.
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null)
            return RESPONSE_OK;
        return code instanceof Number ? ((Number) code).intValue() : HELPER_BAD_RESPONSE;
    }

    /**
     * Each async call gets its own new thread, so several queries can run at once against the same
     * service.
     */
    private static void runAsync(Runnable work) {
        new Thread(work, "BillingHelper").start();
    }
}
