/* STAND-IN for Google Play Billing: see BillingClient. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Each purchase here names exactly one product, where Play Billing's can list several;
 * acknowledged is set by the stub BillingClient.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId, purchaseToken;
    volatile boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    /** Only paid purchases are ever recorded here. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
