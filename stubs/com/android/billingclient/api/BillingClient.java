/*
 * STAND-IN for Google Play Billing, which can't be had here (there is no store). It keeps only
 * the members that the app calls. Setup answers OK; the products and their prices come from
 * catalog.csv beside this file; the store holds no purchase unless a test's own call records one
 * with recordPurchase; a purchase flow for anything not recorded answers USER_CANCELED.
 * Answers arrive on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    /** What the store holds; only a test's own call adds to it. */
    static final List<Purchase> purchases = new ArrayList<>();

    /** For tests: the store now holds a paid subscription to productId. */
    public static synchronized Purchase recordPurchase(String productId) {
        Purchase purchase = new Purchase(productId, "token-" + productId + "-" + purchases.size());
        purchases.add(purchase);
        return purchase;
    }

    /** For tests: the store forgets every purchase, as when a subscription lapses. */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainThread.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            for (String[] item : catalog())
                if (item[0].equals(product.productId) && product.productType.equals(ProductType.SUBS))
                    found.add(new ProductDetails(item[0], item[1]));
        mainThread.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = held(null);
        mainThread.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    /** Nothing is paid here: the flow ends as if the user backed out, unless a test recorded the purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> paid = held(params.productDetailsParamsList.get(0).productDetails.getProductId());
        int code = paid.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), paid.isEmpty() ? null : paid));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        for (Purchase purchase : held(null))
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        final int result = code;
        mainThread.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    /** The recorded purchases of productId, or all of them for null. */
    private static synchronized List<Purchase> held(String productId) {
        List<Purchase> held = new ArrayList<>();
        for (Purchase purchase : purchases)
            if (productId == null || purchase.getProducts().contains(productId))
                held.add(purchase);
        return held;
    }

    /** catalog.csv: one "productId,formatted price" line per subscription. */
    private static List<String[]> catalog() {
        List<String[]> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalog.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                if (line.contains(","))
                    items.add(line.split(",", 2));
        } catch (IOException e) {
            throw new IllegalStateException("billing catalog", e);
        }
        return items;
    }
}
