// Stand-in for the native engine: InAppPurchaseManagerImpl's natives (see Engine).
package com.e1c.stubs;

import com.e1c.mobile.IabInventory;
import com.e1c.mobile.InAppPurchaseManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppPurchaseManagerImpl.class)
public class ShadowInAppPurchaseManagerImpl {

    @Implementation
    protected static void NativeTaskFinish(long nativeHandle) {
        Engine.record("InAppPurchaseManagerImpl.NativeTaskFinish", nativeHandle);
    }

    @Implementation
    protected static void NativeQueryPurchases(long nativeHandle, IabInventory.SkuDetails[] details) {
        Engine.record("InAppPurchaseManagerImpl.NativeQueryPurchases", nativeHandle, details);
    }

    @Implementation
    protected static void NativeFinishPurchase(long nativeHandle, boolean success, String sku, String message) {
        Engine.record("InAppPurchaseManagerImpl.NativeFinishPurchase", nativeHandle, success, sku, message);
    }

    @Implementation
    protected static void NativeFinishConsume(long nativeHandle, boolean success) {
        Engine.record("InAppPurchaseManagerImpl.NativeFinishConsume", nativeHandle, success);
    }

    @Implementation
    protected static void NativeReceiptValidationFinish(long nativeHandle, boolean success) {
        Engine.record("InAppPurchaseManagerImpl.NativeReceiptValidationFinish", nativeHandle, success);
    }
}
