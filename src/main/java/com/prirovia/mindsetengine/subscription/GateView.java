/*
 * Builds the parts that both subscription gates share: a full-screen overlay that keeps touches
 * from the screen below, a centred column with the offer text, a yearly purchase button, an
 * optional monthly one, and a close button at the top end. A purchase button starts the billing
 * flow for the product details read when the gate is built. Close calls cancelPressed, which each
 * gate defines.
 */
package com.prirovia.mindsetengine.subscription;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;

/**
 * What the two subscription gates share: an overlay that takes every touch, the offer with its
 * prices, purchase buttons and a close button.
 */
abstract class GateView extends FrameLayout {

    GateView(Context context, boolean offerMonthly) {
        super(context);
        // A clickable overlay takes every touch, so nothing beneath the gate can be pressed while
        // it shows.
        setClickable(true);
        setBackgroundColor(Color.argb(235, 32, 28, 64));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView offer = new TextView(context);
        offer.setText("Unlimited readings, Save and Daily Reminders\nwith a subscription");
        offer.setTextColor(Globals.gateTextColor);
        offer.setGravity(Gravity.CENTER);
        column.addView(offer);
        BillingManager billing = BillingManager.INSTANCE;
        // Only gates built with offerMonthly get the monthly button, and it sits above the yearly
        // one.
        if (offerMonthly)
            column.addView(purchaseButton("Monthly: " + billing.getMonthlyPrice(), billing.getMonthlySkuDetails()));
        column.addView(purchaseButton("Yearly: " + billing.getYearlyPrice(), billing.getYearlySkuDetails()));

        Button close = new Button(context);
        close.setBackground(Globals.closeIcon);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cancelPressed();
            }
        });
        // Added after the column, so the close button is drawn over it at the top end.
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * The product details are read once, when the gate is built, and used on every press of this
     * button.
     */
    Button purchaseButton(String text, final ProductDetails productDetails) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                BillingManager.INSTANCE.launchPurchaseFlow(productDetails);
            }
        });
        return button;
    }

    /** Tells the gate's listener that its close button was pressed. */
    abstract void cancelPressed();
}
