package com.prirovia.mindsetengine.subscription;

import android.content.Context;

/**
 * The subscription gate that offers the monthly and the yearly subscription, laid over the main screen.
 */
public class SubscriptionGate extends GateView {

    public interface CancelButtonListener {
        void cancelPressed();
    }

    CancelButtonListener cancelButtonListener;

    public SubscriptionGate(Context context) {
        super(context, true);
    }

    public void setCancelButtonListener(CancelButtonListener listener) {
        cancelButtonListener = listener;
    }

    @Override
    void cancelPressed() {
        cancelButtonListener.cancelPressed();
    }
}
