/*
 * Holds the results of a billing query: product details and purchases, each parsed from JSON and
 * stored in a map keyed by product id. Purchase keeps its raw JSON and signature. Its toString
 * wraps them in a JSON envelope that parseSignedPurchase reads back, which lets callers persist a
 * purchase as a string and restore it later. parseReceiptPurchase handles the other stored form,
 * purchase JSON followed directly by the signature. SkuDetails turns the micro-unit price into a
 * plain amount.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabInventory
{
    /**
     * Keyed by getSku(), which is the productId field, so adding details for a sku already present
     * replaces the earlier entry.
     */
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by product id, so only one purchase per product is kept and the last addPurchase for
     * that id wins.
     */
    Map<String, Purchase>   purchaseMap   = new HashMap<String, Purchase>();

    /**
     * Matches itemType with equals, so the case must be exact. The result follows HashMap order,
     * which is unspecified, and is empty when nothing matches.
     */
    ArrayList<String> getProductIdsByType(String itemType)
    {
        ArrayList<String> ids = new ArrayList<String>();

        for(Purchase item : purchaseMap.values())
        {
            if(item.getItemType().equals(itemType))
                ids.add(item.getProductId());
        }
        return ids;
    }

    void addPurchase(Purchase p)
    {
        purchaseMap.put(p.getProductId(), p);
    }

    void addSkuDetails(SkuDetails d)
    {
        skuDetailsMap.put(d.getSku(), d);
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions and can change the
     * inventory through it.
     */
    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    /**
     * The values are copied into a new list, so callers may change the list without affecting
     * purchaseMap. The order is unspecified.
     */
    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public static class Purchase
    {
        String itemType;
        String orderId;
        String packageName;
        String productId;
        long purchaseTime;
        int purchaseState;
        String developerPayload;
        String purchaseToken;
        String originalJson;
        String signature;
        boolean autoRenewing;

        /**
         * The opt* getters give "", 0 or false for missing keys, so only malformed JSON throws.
         * The token comes from "token" and falls back to "purchaseToken", then to "" if neither
         * key is present.
         */
        public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
            this.itemType = itemType;
            originalJson = jsonPurchaseInfo;
            JSONObject o = new JSONObject(originalJson);
            orderId = o.optString("orderId");
            packageName = o.optString("packageName");
            productId = o.optString("productId");
            purchaseTime = o.optLong("purchaseTime");
            purchaseState = o.optInt("purchaseState");
            developerPayload = o.optString("developerPayload");
            purchaseToken = o.optString("token", o.optString("purchaseToken"));
            autoRenewing = o.optBoolean("autoRenewing", false);
            this.signature = signature;
        }

        /**
         * Expects the envelope written by toString. The signature defaults to "" and itemType to
         * "". getJSONObject throws when "originalJson" is missing or is not an object, so that
         * case, like any parse error, returns null.
         */
        public static Purchase parseSignedPurchase(String JsonPurchaseWithSignature) {
            try {
                JSONObject receiptWithSignature = new JSONObject(JsonPurchaseWithSignature);
                String itemType = receiptWithSignature.optString("itemType");
                String signatureO = receiptWithSignature.optString("signature", "");
                JSONObject originalJsonO = receiptWithSignature.getJSONObject("originalJson");
                String originalJsonO1 = originalJsonO.toString();

                return new Purchase(itemType, originalJsonO1, signatureO);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The receipt is the purchase JSON immediately followed by the signature, the form
         * getPurchaseReceipt returns. For example, in {"a":1}SIG the object re-serializes to
         * {"a":1}, which is 7 characters, so the signature is the substring from index 7, "SIG".
         * itemType is set to "".
         */
        public static Purchase parseReceiptPurchase(String receipt) {
            try{
                JSONObject receiptJO = new JSONObject(receipt);
                String receiptSignature = receipt.substring(receiptJO.toString().length());
                return new Purchase("", receiptJO.toString(), receiptSignature);
            }catch(JSONException e){
                e.printStackTrace();
                return null;
            }
        }

        @Keep
        public boolean getAutoRenewing() {
            return autoRenewing;
        }

        @Keep
        public String getDeveloperPayload() {
            return developerPayload;
        }

        @Keep
        public String getItemType() {
            return itemType;
        }

        @Keep
        public String getOrderId() {
            return orderId;
        }

        @Keep
        public String getOriginalJson() {
            return originalJson;
        }

        @Keep
        public String getPackageName() {
            return packageName;
        }

        @Keep
        public String getProductId() {
            return productId;
        }

        @Keep
        public int getPurchaseState() {
            return purchaseState;
        }

        @Keep
        public long getPurchaseTime() {
            return purchaseTime;
        }

        @Keep
        public String getPurchaseToken() {
            return purchaseToken;
        }

        @Keep
        public String getSignature() {
            return signature;
        }

        /**
         * Writes the envelope that parseSignedPurchase reads. If originalJson does not parse, the
         * exception comes before any put, so the result is "{}".
         */
        @Override
        public String toString() {
            JSONObject purchaseJO = new JSONObject();
            try {
                JSONObject originalJsonJO = new JSONObject(originalJson);
                purchaseJO.put("itemType", itemType);
                purchaseJO.put("signature", signature);
                purchaseJO.put("originalJson", originalJsonJO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return purchaseJO.toString();
        }
    }

    /**
     * Product listing parsed from JSON. The raw text is kept so it can be cached and parsed again
     * later.
     */
    public static class SkuDetails
    {
        String itemType;
        String productId;
        String type;
        String price;
        String title;
        String description;
        double priceAmount;
        String priceCurrencyCode;
        String originalJson;
        int purchaseType;

        /**
         * Defaults itemType to "inapp". The JSON's own "type" field is still read separately into
         * type.
         */
        public SkuDetails(String jsonSkuDetails) throws JSONException {
            this("inapp", jsonSkuDetails);
        }

        public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
            this.itemType = itemType;
            originalJson = jsonSkuDetails;
            JSONObject o = new JSONObject(originalJson);
            productId = o.optString("productId");
            type = o.optString("type");
            price = o.optString("price");
            title = o.optString("title");
            description = o.optString("description");
            // Unlike the other fields, getDouble throws when price_amount_micros is missing or not
            // numeric, which makes the whole parse fail. For example, 1990000 micros becomes 1.99.
            priceAmount = o.getDouble("price_amount_micros") / 1000000.0;
            priceCurrencyCode = o.optString("price_currency_code");
        }

        /**
         * Returns the numeric price amount, not a currency; the code is in getCurrencyCode.
         */
        @Keep
        public double getCurrency() {
            return priceAmount;
        }

        @Keep
        public String getCurrencyCode() {
            return priceCurrencyCode;
        }

        @Keep
        public String getDescription() {
            return description;
        }

        @Keep
        public String getOriginalJson() {
            return originalJson;
        }

        @Keep
        public int getPurchaseType() {
            return purchaseType;
        }

        @Keep
        public String getSku() {
            return productId;
        }

        @Keep
        public String getTitle() {
            return title;
        }

        @Keep
        public String getType() {
            return type;
        }

        /**
         * The only mutator. It lets callers replace the title after parsing, as the manager does
         * when stripping the title suffix.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public  String toString() {
            return "SkuDetails:" + originalJson;
        }
    }
}
