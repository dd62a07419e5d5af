package com.prirovia.mindsetengine.subscription;

import android.content.Context;

/**
 * The subscription gate that offers the yearly subscription, laid over the main screen.
 */
public class SubscriptionGate_Yearly extends GateView {

    public interface CancelButtonListener {
        void cancelPressed();
    }

    CancelButtonListener cancelButtonListener;

    public SubscriptionGate_Yearly(Context context) {
        super(context, false);
    }

    public void setCancelButtonListener(CancelButtonListener listener) {
        cancelButtonListener = listener;
    }

    @Override
    void cancelPressed() {
        cancelButtonListener.cancelPressed();
    }
}
