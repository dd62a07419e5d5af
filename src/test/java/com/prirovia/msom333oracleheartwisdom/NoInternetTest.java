package com.prirovia.msom333oracleheartwisdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.miroria.BillingManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Billing without a network, for an unpaid user. BillingManager looks for the network when it is
 * built, once per process: this class has a JVM of its own.
 */
public class NoInternetTest extends AppHost {

    static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void anUnpaidUserIsToldThereIsNoInternet() {
        offline();
        mainScreen();
        idle(CLIP_MS + 100);
        assertEquals(BillingManager.IABSTATE.NO_INTERNET, BillingManager.INSTANCE.getState());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(dialog.isShowing());

        click(R.id.subscribeButton);
        assertEquals("Subscribe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
