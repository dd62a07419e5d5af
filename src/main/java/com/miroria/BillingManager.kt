/*
 * Tracks a monthly and a yearly subscription through the Play Billing client, as a singleton
 * object whose init block runs on first access. Offline, init trusts the subscription flag stored
 * in UserDefaults. Online, it calls setup, which connects the client and starts two independent
 * queries: one fills the product details and prices, the other rechecks owned subscriptions and
 * rewrites the stored flag. Purchases started by launchPurchaseFlow come back through
 * onPurchasesUpdated, which acknowledges them via handlePurchase. Each change of state goes to a
 * listener held by weak reference.
 */
package com.miroria

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.prirovia.mindsetengine.Globals
import com.prirovia.mindsetengine.UserDefaults
import com.prirovia.mindsetengine.utilities.Utilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The object is its own purchases-updated and acknowledge listener, so every billing callback
 * lands in this object.
 */
object BillingManager:

    PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener
{

    // This is the formatted price of the first pricing phase of the first offer, or "-" when that
    // value is null; it stays null until the details query succeeds.
    var yearlyPrice: String? = null
    var monthlyPrice: String? = null
    // This has no initializer because init always assigns it, starting from the stored flag.
    var hasSubscription: Boolean
    var yearlySkuDetails: ProductDetails? = null
    var monthlySkuDetails: ProductDetails? = null
    // This is the current stage of billing work, and it is passed to the listener after most
    // changes.
    var state: IABSTATE? = null
    // The weak reference keeps this object from holding the listener alive; when the listener has
    // been collected, every notification is skipped.
    var iabOperationsListener: WeakReference<IabOperationsListener>? = null
    // The client is built during object initialization, before the init block runs, so setup can
    // use it; passing this as listener routes purchase results to onPurchasesUpdated.
    private val billingClient = BillingClient.newBuilder(Globals.activity)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    // This is the same object viewed as an acknowledge listener; acknowledgePurchase reports its
    // result through it.
    val acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener = this


    enum class IABSTATE {
        NO_INTERNET,
        SETTING_UP,
        SETUP_FAILED,
        SETUP_SUCCESS,
        QUERYING_INVENTORY,
        QUERY_INVENTORY_FAILED,
        QUERY_INVENTORY_SUCCESS,
        PURCHASING,
        PURCHASE_FAILED,
        PURCHASE_SUCCESS,
        PURCHASE_CANCELLED
    }

    interface IabOperationsListener {
        fun iabStateChanged(state: IABSTATE?)
    }

    // Calling this only forces the object, and so its init block, to initialize on first use.
    fun start() {
    }

    fun setIabOperationsListener(listener: IabOperationsListener) {
        iabOperationsListener = WeakReference(listener)
    }

    // Because property initializers run first, iabOperationsListener is still null here, so the
    // states set in this block can only be read from state.
    init {
        state = IABSTATE.SETTING_UP
        iabOperationsListener?.get()?.iabStateChanged(state)
        // Seeding from storage means an offline start keeps the last known subscription status.
        hasSubscription = UserDefaults.hasSubscription
        if (!Utilities.isNetworkAvailable()) {
            // When offline with a stored subscription, the code reports QUERY_INVENTORY_SUCCESS so
            // that callers treat the user as subscribed.
            if (UserDefaults.hasSubscription) {
                Utilities.logCrashlytics("network_unavailable_has_subscription")
                hasSubscription = true
                state = IABSTATE.QUERY_INVENTORY_SUCCESS
                iabOperationsListener?.get()?.iabStateChanged(state)
            } else {
                Utilities.logCrashlytics("network_unavailable_no_subscription")
                state = IABSTATE.NO_INTERNET
                iabOperationsListener?.get()?.iabStateChanged(state)
            }

        } else
            setup()
    }

    // The connection is asynchronous. All work below runs in its callback, and the two queries
    // there may finish in either order.
    fun setup() {
        Utilities.logCrashlytics("start_billing_setup")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Utilities.logCrashlytics("billing_result_ok")

                    // The BillingClient is ready. You can query purchases here.

// query the monthly and yearly subscriptions
                    val subsQueryParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            listOf(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(Globals.monthlyIAB)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(Globals.yearlyIAB)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                            )
                        )
                        .build()

                    // The prices and state are set only when this callback returns OK; otherwise
                    // the details and prices keep their previous values.
                    billingClient.queryProductDetailsAsync(subsQueryParams) { billingResult, productDetailsList ->

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The callback matches each result by product id, and it ignores ids
                            // that are neither the monthly nor the yearly product.
                            for(thisProductDetail in productDetailsList) {
                                if(thisProductDetail.productId == Globals.monthlyIAB) {
                                    monthlySkuDetails = thisProductDetail
                                    // The price comes from offer 0, phase 0; a null at any step of
                                    // the chain yields "-".
                                    monthlyPrice = if(thisProductDetail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice != null) {
                                        thisProductDetail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice!!
                                    } else {
                                        "-"
                                    }
                                }
                                if(thisProductDetail.productId == Globals.yearlyIAB) {
                                    yearlySkuDetails = thisProductDetail
                                    yearlyPrice = if(thisProductDetail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice != null) {
                                        thisProductDetail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice!!
                                    } else {
                                        "-"
                                    }                                 }
                            }
                            state = IABSTATE.QUERY_INVENTORY_SUCCESS
                            iabOperationsListener?.get()?.iabStateChanged(state)
                            Utilities.logCrashlytics("sku_detail_response_ok")
                        } else {
                            state = IABSTATE.QUERY_INVENTORY_FAILED
                            iabOperationsListener?.get()?.iabStateChanged(state)
                            Utilities.logCrashlytics("sku_detail_response_failed")
                        }
                    }

                    // query the existing subscription purchases
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()


                    // This query rechecks the subscriptions the user already owns, independent of
                    // the details query.
                    billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The flag is reset before the scan so that it reflects only purchases
                            // present now; on a non-OK result, it and the stored flag stay
                            // unchanged.
                            hasSubscription = false
                            for(purchase in purchaseList) {
                                // A purchase in any other state, such as pending, does not count
                                // as a subscription.
                                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                                    continue
                                }
                                for (product in purchase.products) {
                                    // For example, a purchase whose products list holds the yearly
                                    // id is acknowledged if needed and sets both flags to true;
                                    // handlePurchase runs once for each matching id in that list.
                                    if(product == Globals.yearlyIAB || product == Globals.monthlyIAB) {
                                        handlePurchase(purchase)
                                        hasSubscription = true
                                        UserDefaults.hasSubscription = true
                                    }
                                }
                            }
                            // When no matching purchased subscription is found, the stored flag is
                            // cleared, the alarm is cancelled and notifications are switched off.
                            if (!hasSubscription) {
                                Utilities.logCrashlytics("cancelled_subscription")
                                UserDefaults.hasSubscription = false
                                Utilities.cancelAlarm()
                                UserDefaults.notificationsOn = false
                            }
                        }
                    }

                } else {
                    Utilities.logCrashlytics("billing_result_setup_failed")
                    state = IABSTATE.SETUP_FAILED
                    iabOperationsListener?.get()?.iabStateChanged(state)
                }
            }

            // The callback does nothing, so a dropped connection is not retried here.
            override fun onBillingServiceDisconnected() {

            }
        })
    }

    //
    // Acknowledge a completed purchase that has not been acknowledged yet.
    //
    fun handlePurchase(purchase: Purchase) {
        // Purchases that are pending or already acknowledged pass through without a call.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement runs on the IO dispatcher; its result arrives in
                // onAcknowledgePurchaseResponse.
                GlobalScope.launch(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgePurchaseResponseListener)
                }
            }
        }

    }

    // The billing client calls this with the outcome of the purchase flow; exactly one state is
    // chosen and reported at the end.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            Utilities.logCrashlytics("purchases_updated_ok")
            // This becomes true if any purchase in the list is PURCHASED; if every purchase is
            // pending, the state stays PURCHASING.
            var purchased = false
            for (purchase in purchases) {
                handlePurchase(purchase)
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    purchased = true
                }
            }
            if (purchased) {
                state = IABSTATE.PURCHASE_SUCCESS
                hasSubscription = true
                UserDefaults.hasSubscription = true
            } else {
                state = IABSTATE.PURCHASING
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Utilities.logCrashlytics("purchases_updated_cancelled")
            state = IABSTATE.PURCHASE_CANCELLED
        } else {
            Utilities.logCrashlytics("purchases_updated_purchase_failed")
            state = IABSTATE.PURCHASE_FAILED
        }
        // Every branch above ends here, so the listener gets one notification per callback.
        iabOperationsListener?.get()?.iabStateChanged(state)
    }

    // The flow uses the offer token of the first offer; when the details are null or that token is
    // null, nothing is launched and the state does not change.
    fun launchPurchaseFlow(productDetails: ProductDetails?) {

        productDetails?.subscriptionOfferDetails?.get(0)?.offerToken?.let {

            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(
                            it
                        )
                        .build()
                )

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            billingClient.launchBillingFlow(Globals.activity, billingFlowParams)
        }
    }

    // The acknowledge result is not inspected; the response code is neither checked nor stored.
    override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
        Log.e("","")
    }
}
