/*
 * Tests InAppPurchaseManagerImpl against PlayBilling, installed before the app starts, with the
 * in-app product "coins" registered and "gems" left unknown. Each test starts from a manager for
 * engine pointer 7 whose setup has already reported through NativeTaskFinish. Billing answers
 * asynchronously, so before asserting, tests wait with heard for the engine call that ends each
 * step.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.e1c.stubs.Engine;
import com.e1c.stubs.PlayBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private static final String TASK = "InAppPurchaseManagerImpl.NativeTaskFinish";
    private static final String PURCHASE = "InAppPurchaseManagerImpl.NativeFinishPurchase";
    private static final String CONSUME = "InAppPurchaseManagerImpl.NativeFinishConsume";
    private static final String VALIDATION = "InAppPurchaseManagerImpl.NativeReceiptValidationFinish";

    private PlayBilling billing;
    private App app;
    private InAppPurchaseManagerImpl manager;

    // Billing answers on a worker thread and calls back on the main thread: runs it until the engine heard `count` calls.
    static List<Engine.Call> heard(String name, int count) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds at most. It returns the
        // calls found even if there are fewer than count, which leaves the caller's assertion to
        // fail; LocationToolsTest reuses it.
        for (int i = 0; i < 500 && Engine.calls(name).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return Engine.calls(name);
    }

    @Before
    public void startBilling() throws Exception {
        billing = PlayBilling.install();
        // The price 990000 is expected back as 0.99 EUR, and the title is expected without its "
        // (Mobile)" part.
        billing.register("coins", "inapp", "Coins (Mobile)", 990000);
        app = Robolectric.buildActivity(App.class).setup().get();
        manager = InAppPurchaseManagerImpl.getInstance(7L);
        // Waits for the setup task to finish, so every test starts after setup has reported.
        heard(TASK, 1);
    }

    @Test
    public void setupFinishes() {
        assertNotNull(manager);
        assertEquals(7L, Engine.last(TASK).arg(0));
        assertTrue(manager.purchasesSupported());
        assertTrue(manager.connectedToInternet());
        manager.dispose();
    }

    @Test
    public void registeredProductsReachTheEngineWithTheirDetails() throws Exception {
        // Only "coins" is registered, so one of the two requested products comes back.
        manager.queryPurchasesList(new String[]{"coins", "gems"});
        heard(TASK, 2);
        manager.getPurchasesList(false, new String[]{"coins", "gems"});

        // The details reach the engine as the second argument of NativeQueryPurchases.
        IabInventory.SkuDetails[] details = (IabInventory.SkuDetails[]) Engine.last("InAppPurchaseManagerImpl.NativeQueryPurchases").arg(1);
        assertEquals(1, details.length);
        assertEquals("coins", details[0].getSku());
        assertEquals("Coins", details[0].getTitle());
        assertEquals(0.99, details[0].getCurrency(), 1e-9);
        assertEquals("EUR", details[0].getCurrencyCode());
    }

    @Test
    public void aPurchaseAttemptEndsUnpaid() throws Exception {
        manager.queryPurchasesList(new String[]{"coins"});
        heard(TASK, 2);
        // Starting the flow returns true, but no purchase is finished until the purchase screen is
        // closed.
        assertTrue(manager.queryPurchaseProcess("coins"));
        assertTrue(Engine.calls(PURCHASE).isEmpty());
        billing.closePurchaseScreen(app);

        Engine.Call finish = Engine.last(PURCHASE);
        // Closing the screen without paying ends the purchase with false and the product id.
        assertEquals(false, finish.arg(1));
        assertEquals("coins", finish.arg(2));
        assertFalse(manager.purchaseIsByed("coins"));

        // An unregistered product is refused at once, with "Unknown SKU" as the fourth argument.
        assertFalse(manager.queryPurchaseProcess("gems"));
        assertEquals("Unknown SKU", Engine.last(PURCHASE).arg(3));
    }

    @Test
    public void withNothingOwnedConsumeAndReceiptValidationSaySo() throws Exception {
        manager.queryOwnedPurchasesList();
        heard(TASK, 2);
        assertFalse(manager.purchaseIsByed("coins"));
        // Consuming a product that is not owned returns false.
        assertFalse(manager.queryConsumeProcess("coins"));

        // A well-formed receipt for a product that is not owned fails validation.
        manager.validatePurchaseReceipt("{\"productId\":\"coins\",\"purchaseToken\":\"t\"}");
        assertEquals(false, heard(VALIDATION, 1).get(0).arg(1));
    }

    @Test
    public void aPurchaseRecordedByTheTestIsOwnedValidatesAndConsumes() throws Exception {
        // recordPurchase makes "coins" owned before the owned list is queried.
        billing.recordPurchase("coins");
        manager.queryOwnedPurchasesList();
        heard(TASK, 2);
        assertTrue(manager.purchaseIsByed("coins"));

        String receipt = manager.getPurchaseReceipt("coins");
        // The receipt round-trips through getReceiptData to the same product id.
        assertEquals("coins", manager.getReceiptData(receipt).getProductId());
        manager.validatePurchaseReceipt(receipt);
        assertEquals(true, heard(VALIDATION, 1).get(0).arg(1));

        // Consuming succeeds and removes ownership.
        assertTrue(manager.queryConsumeProcess("coins"));
        assertEquals(true, heard(CONSUME, 1).get(0).arg(1));
        assertFalse(manager.purchaseIsByed("coins"));
    }
}
