package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Billing without a network, for a subscriber: in a JVM of its own, as NoInternetTest. */
public class NoInternetSubscriberTest extends AppHost {

    @Test
    public void aStoredSubscriptionGoesOn() {
        // bought at an earlier launch: the store holds the purchase and the app has stored it
        BillingClient.recordPurchase(MONTHLY);
        Globals.applicationContext = RuntimeEnvironment.getApplication();
        UserDefaults.INSTANCE.setHasSubscription(true);
        NoInternetTest.offline();

        MainScreenFragment main = mainScreen();
        idle(5 * CLIP_MS);
        assertEquals(BillingManager.IABSTATE.QUERY_INVENTORY_SUCCESS, BillingManager.INSTANCE.getState());
        assertTrue(BillingManager.INSTANCE.getHasSubscription());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(main.subscriptionGate_yearly);
        assertTrue(main.viewIsEnabled);
    }
}
