/*
 * Connects native code, identified by nativeHandle, to BillingHelper's asynchronous Play billing
 * calls. Native code creates the manager through getInstance. Setup opens two SharedPreferences
 * files: one caches product-details JSON by sku, the other caches owned purchases by product id in
 * the Purchase.toString envelope form. The query methods start helper operations, and each
 * listener field updates these caches and reports back through a static native callback. Every
 * method that reads the caches needs onSetupFinished to have succeeded first. ownedPurchases is an
 * in-memory list for receipt validation; purchase and owned-list updates reset it to null, which
 * forces a fresh query.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class InAppPurchaseManagerImpl implements BillingHelper.SetupFinishedListener
{
    private long nativeHandle;
    private BillingHelper helper;
    private boolean purchasesSupported = false;
    private SharedPreferences purchasesPrefs;
    private SharedPreferences ownedPurchasesPrefs;

    private final Random random = new Random();
    /**
     * Ten digits followed by 26 lowercase letters, 36 characters in all, built once when the class
     * loads.
     */
    private static char[] alphabet;
    static {
        StringBuilder sb = new StringBuilder();
        for (char c = '0'; c <= '9'; ++c)
            sb.append(c);
        for (char c = 'a'; c <= 'z'; ++c)
            sb.append(c);
        alphabet = sb.toString().toCharArray();
    }
    /**
     * A fresh value is generated for each purchase attempt and passed to the billing flow as the
     * developer payload.
     */
    private String payloadToken;
    private List<IabInventory.Purchase> ownedPurchases;
    /**
     * The receipt parsed by the last validatePurchaseReceipt call, compared against
     * ownedPurchases.
     */
    private IabInventory.Purchase pendingPurchase;

    public InAppPurchaseManagerImpl(long nativeHandle, BillingHelper h)
    {
        this.nativeHandle = nativeHandle;
        helper = h;
    }

    private String stripTitleSuffix(String title) {
        // Cuts the part starting one character before the last "(" from the title
        int index = title.lastIndexOf("(") - 1;
        // For example, in "Coins (My App)" the last "(" is at 6, so index is 5 and the result is
        // "Coins". With no "(" the index is -2, and the title is returned unchanged.
        return index > 0 ? title.substring(0, index) : title;
    }

    /**
     * Returns a manager only when the Play Services availability check returns 0, the success
     * code, and helper.startSetup accepts the listener. Otherwise it returns null. Setup finishes
     * later in onSetupFinished.
     */
    @Keep
    public static InAppPurchaseManagerImpl getInstance(long nativeHandle) {
        // we need to check for Google Play Services
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity) == 0)
        {
            BillingHelper helper = new BillingHelper(App.sActivity);
            InAppPurchaseManagerImpl manager = new InAppPurchaseManagerImpl(nativeHandle, helper);
            if (helper.startSetup(manager))
                return manager;
        }
        return null;
    }

    // function that will be called when setup will be finished in billing helper
    @Override
    public void onSetupFinished(OperationResult result)
    {
        // The preference files are opened only on success. After a failed setup they stay null,
        // and purchasesSupported reports false.
        if (result.isSuccess() && helper != null)
        {
            purchasesSupported = true;
            purchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_purchasesInfo", Context.MODE_PRIVATE);
            ownedPurchasesPrefs = App.sActivity.getSharedPreferences(App.sActivity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
        }
        else
        {
            purchasesSupported = false;
        }

        // Native code is told that setup finished whether it succeeded or failed, and then queries
        // purchasesSupported.
        NativeTaskFinish(nativeHandle);
    }

    @Keep
    public boolean connectedToInternet() {
        ConnectivityManager connMan = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Each character is drawn uniformly from the 36-character alphabet. A length of 0 gives "".
     */
    public String randomString(int length)
    {
        char[] chars = new char[length];
        for (int i = 0; i < chars.length; i++)
            chars[i] = alphabet[random.nextInt(alphabet.length)];
        return new String(chars);
    }

    @Keep
    public void dispose()
    {
        // Nulling helper makes repeated dispose calls do nothing. It also makes a setup result
        // that arrives afterwards count as unsupported.
        if (helper != null)
        {
            helper.dispose();
            helper = null;
        }
    }

    @Keep
    public String getPurchaseReceipt(String productID){
        // The stored value is the envelope, so it is parsed and returned as raw JSON plus
        // signature. When the product is not owned the stored value is "", the parse fails, and
        // the method returns "".
        IabInventory.Purchase pch = IabInventory.Purchase.parseSignedPurchase(ownedPurchasesPrefs.getString(productID, ""));
        return pch != null ? pch.getOriginalJson() + pch.getSignature() : "";
    }

    /**
     * Builds the details list from the cache alone, without a billing query, and reports it to
     * native code, even when the list is empty. Skus with no cached JSON are skipped. When
     * filterOwnedPurchases is set, skus that have an owned-purchase record are skipped too.
     * Entries whose JSON fails to parse are skipped as well.
     */
    @Keep
    public void getPurchasesList(boolean filterOwnedPurchases, String skuIds[])
    {
        List<IabInventory.SkuDetails> list = new ArrayList<>();
        boolean noApplyFilter;
        for (String skuId : skuIds)
        {
            final String json = purchasesPrefs.getString(skuId, "");
            noApplyFilter = true;

            if(filterOwnedPurchases)
                noApplyFilter = ownedPurchasesPrefs.getString(skuId, "").equals("");

            try
            {
                if (!json.equals("") && noApplyFilter)
                {
                    IabInventory.SkuDetails details = new IabInventory.SkuDetails(json);
                    details.setTitle(stripTitleSuffix(details.getTitle()));
                    list.add(details);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        IabInventory.SkuDetails[] skuDetailsArr = list.toArray(new IabInventory.SkuDetails[list.size()]);

        NativeQueryPurchases(nativeHandle, skuDetailsArr);
    }

    @Keep
    public IabInventory.Purchase getReceiptData(String receipt){
        return IabInventory.Purchase.parseReceiptPurchase(receipt);
    }

    /**
     * A match needs product id, purchase time, token and developer payload all equal. When either
     * the list or the pending receipt is null, the result is false.
     */
    public boolean hasMatchingOwnedPurchase() {
        if (ownedPurchases != null && pendingPurchase != null) {
            for (IabInventory.Purchase purchase : ownedPurchases) {
                if (purchase.getProductId().equals(pendingPurchase.getProductId())
                    && purchase.getPurchaseTime() == pendingPurchase.getPurchaseTime()
                    && purchase.getPurchaseToken().equals(pendingPurchase.getPurchaseToken())
                    && purchase.getDeveloperPayload().equals(pendingPurchase.getDeveloperPayload()))
                    return true;
            }
        }
        return false;
    }

    @Keep
    public boolean purchaseIsByed(String productId)
    {
        // Treats any non-empty record in the owned-purchases cache as owned. That cache is filled
        // by purchases and by queryOwnedPurchasesList.
        return !ownedPurchasesPrefs.getString(productId, "").equals("");
    }

    @Keep
    public boolean purchasesSupported() {
        return purchasesSupported;
    }

    @Keep
    public boolean queryConsumeProcess(String skuId){
        // Consumes the single cached purchase for this sku. It returns false without contacting
        // the helper when nothing is cached; the outcome arrives later in consumeListener.
        String purchased = ownedPurchasesPrefs.getString(skuId, "");
        if(!purchased.equals("")){
            List<IabInventory.Purchase> purchases = new ArrayList<>();
            purchases.add(IabInventory.Purchase.parseSignedPurchase(purchased));
            helper.consumeAsync(purchases, consumeListener);
            return true;
        }else{
            return false;
        }
    }

    @Keep
    public void queryOwnedPurchasesList(){
        helper.queryInventoryAsync(false, null, null, queryOwnedListener);
    }

    @Keep
    public boolean queryPurchaseProcess(String skuId)
    {
        // A new payload is made before the sku lookup, so even a failed lookup replaces the
        // previous one.
        payloadToken = randomString(10);

        String json = purchasesPrefs.getString(skuId, "");

        if (!json.equals(""))
        {
            IabInventory.SkuDetails details = null;
            try
            {
                details = new IabInventory.SkuDetails(json);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // A flow is started only for the "inapp" and "subs" types. The method still returns
            // true for any other cached type without launching anything.
            if(details.getType().equals("inapp"))
            {
                helper.launchPurchaseFlow(App.sActivity, skuId, "inapp", 3000, purchaseListener, payloadToken);
            }
            else if(details.getType().equals("subs"))
            {
                helper.launchPurchaseFlow(App.sActivity, skuId, "subs", 3000, purchaseListener, payloadToken);
            }

            return true;
        }
        // An unknown sku is reported through the same listener that normal purchases use, so
        // native code gets a NativeFinishPurchase call with the "Unknown SKU" message.
        OperationResult result = new OperationResult(-1000, "Unknown SKU");
        purchaseListener.onPurchaseFinished(result, skuId, null);

        return false;
    }

    @Keep
    public void queryPurchasesList(String skuIds[])
    {
        List<String> ids = new ArrayList<>(Arrays.asList(skuIds));
        // The same id list is passed twice to the helper. The result only refreshes the details
        // cache, and getPurchasesList reads that cache afterwards.
        helper.queryInventoryAsync(true, ids, ids, querySkuDetailsListener);
    }

    @Keep
    public void validatePurchaseReceipt(String receipt)
    {
        pendingPurchase = IabInventory.Purchase.parseReceiptPurchase(receipt);
        // With no cached owned list, the check waits for helper.queryPurchases and
        // receiptListener. Otherwise it answers right away from the cached list.
        if (ownedPurchases == null)
        {
            helper.queryPurchases(receiptListener);
        }
        else
        {
            InAppPurchaseManagerImpl.NativeReceiptValidationFinish(nativeHandle, hasMatchingOwnedPurchase());
        }
    }

    BillingHelper.QueryInventoryListener querySkuDetailsListener = new BillingHelper.QueryInventoryListener()
    {
        @Override
        public void onQueryInventoryFinished(OperationResult result, IabInventory inv)
        {
            if (result.isSuccess() && inv != null)
            {
                Collection<IabInventory.SkuDetails> skuDetails = inv.getSkuDetailsMap().values();
                // Only entries returned by the query are written or overwritten. Cached skus
                // missing from the result keep their old JSON.
                SharedPreferences.Editor editor = purchasesPrefs.edit();
                for (IabInventory.SkuDetails details : skuDetails)
                {
                    editor.putString(details.getSku(), details.getOriginalJson());
                }
                editor.commit();
            }
            InAppPurchaseManagerImpl.NativeTaskFinish(nativeHandle);
        }
    };

    BillingHelper.QueryInventoryListener queryOwnedListener = new BillingHelper.QueryInventoryListener()
    {
        @Override
        public void onQueryInventoryFinished(OperationResult result, IabInventory inv)
        {
            // Clearing the in-memory list forces the next receipt validation to query again.
            // editor.clear() makes the owned cache hold exactly the purchases in this result.
            ownedPurchases = null;
            List<IabInventory.Purchase> mPurchases = inv.getPurchases();
            SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
            editor.clear();
            for (IabInventory.Purchase purchase : mPurchases)
                    editor.putString(purchase.getProductId(), purchase.toString());
            editor.commit();

            InAppPurchaseManagerImpl.NativeTaskFinish(nativeHandle);
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(OperationResult result, String sku, IabInventory.Purchase purchase)
        {
            if (result.isSuccess())
            {
                // A new purchase makes the in-memory owned list out of date, so it is dropped. The
                // purchase is cached in envelope form, and native code gets the same
                // JSON-plus-signature receipt that getPurchaseReceipt returns.
                ownedPurchases = null;
                SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                editor.putString(purchase.getProductId(), purchase.toString());
                editor.commit();
                InAppPurchaseManagerImpl.NativeFinishPurchase(nativeHandle, true, sku, purchase.getOriginalJson() + purchase.getSignature());
            }
            else
            {
                InAppPurchaseManagerImpl.NativeFinishPurchase(nativeHandle, false, sku, result.getMessage());
            }
        }
    };

    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener()
    {
        @Override
        public void onConsumeMultiFinished(List<IabInventory.Purchase> purchases, List<OperationResult> results)
        {
            SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
            // Results are matched to purchases by position. Each successful consume removes that
            // product's cache entry, and success is true if at least one consume succeeded.
            boolean success = false;
            int i = 0;
            for(OperationResult result: results) {
                if (result.isSuccess()) {
                    editor.remove(purchases.get(i).getProductId());
                    success = true;
                }
                i++;
            }
            editor.commit();
            NativeFinishConsume(nativeHandle, success);
        }
    };

    BillingHelper.ReceiptValidationListener receiptListener = new BillingHelper.ReceiptValidationListener()
    {
        @Override
        public void onPurchasesQueried(OperationResult result, List<IabInventory.Purchase> purchases)
        {
            // On failure ownedPurchases keeps its previous value, which is null on this path, so
            // the match check reports false.
            if (result.isSuccess() && purchases != null) {
                ownedPurchases = purchases;
            }

            NativeReceiptValidationFinish(nativeHandle, hasMatchingOwnedPurchase());
        }
    };

    static native void NativeTaskFinish(long nativeHandle);
    static native void NativeQueryPurchases(long nativeHandle, IabInventory.SkuDetails details[]);
    static native void NativeFinishPurchase(long nativeHandle, boolean success, String sku, String message);
    static native void NativeFinishConsume(long nativeHandle, boolean success);
    static native void NativeReceiptValidationFinish(long nativeHandle, boolean success);
}
