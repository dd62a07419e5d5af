/*
 * Robolectric tests of the paid and free paths. They open the main screen as an unpaid user or a
 * subscriber and press gate and screen buttons. They record or clear purchases through
 * BillingClient and check the gates, UserDefaults, alarms and the weekly and trial files.
 * newProcess between steps checks what survives a restart, and the helpers set up the launch gate
 * and count gate views in the main layout.
 */
package com.prirovia.mindsetengine.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.fragments.SubscribeFragment;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.msom333oracleheartwisdom.AppHost;
import com.prirovia.msom333oracleheartwisdom.MainScreenFragment;

import org.junit.Test;

import java.util.Calendar;

/** The gates, purchases, the subscription screen and the free-tier rules. */
public class SubscriptionTest extends AppHost {

    /** A new, unpaid user on the main screen once billing has answered and the date has played. */
    static MainScreenFragment unpaid() {
        MainScreenFragment main = mainScreen();
        idle(CLIP_MS + 100);
        return main;
    }

    @Test
    public void theLaunchGateClosesAndTheSubscribeButtonOffersBothPlans() {
        MainScreenFragment main = unpaid();
        // While the launch gate is up the load/save button stays hidden. Closing the gate clears
        // the field, removes every gate view, hides the fade and shows the button.
        assertEquals(View.INVISIBLE, view(R.id.loadSaveButton).getVisibility());
        withText(main.subscriptionGate_yearly, "Close").performClick();
        assertNull(main.subscriptionGate_yearly);
        assertEquals(0, count(main));
        assertEquals(View.GONE, view(R.id.fade).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.loadSaveButton).getVisibility());

        click(R.id.subscribeButton);
        // The subscribe button opens the gate with both plans, unlike the yearly-only launch gate.
        assertNotNull(withText(main.subscriptionGate, "Monthly: $4.99"));
        assertNotNull(withText(main.subscriptionGate, "Yearly: $39.99"));
    }

    /** The same, with the launch gate closed. */
    static MainScreenFragment unpaidPastTheGate() {
        MainScreenFragment main = unpaid();
        withText(main.subscriptionGate_yearly, "Close").performClick();
        return main;
    }

    /**
     * Counts children of the main layout whose class name starts with "SubscriptionGate", which
     * covers both SubscriptionGate and SubscriptionGate_Yearly; 0 means no gate is up.
     */
    static int count(MainScreenFragment main) {
        int gates = 0;
        for (int i = 0; i < main.layout.getChildCount(); i++)
            if (main.layout.getChildAt(i).getClass().getSimpleName().startsWith("SubscriptionGate"))
                gates++;
        return gates;
    }

    @Test
    public void anUnpaidFlowChangesNothingAndARecordedPurchaseSubscribes() throws Exception {
        MainScreenFragment main = unpaid();
        // With no purchase recorded the flow ends as cancelled, and the gate and the subscription
        // flag stay as they were.
        withText(main.subscriptionGate_yearly, "Yearly: $39.99").performClick();
        idle(100);
        assertEquals(BillingManager.IABSTATE.PURCHASE_CANCELLED, BillingManager.INSTANCE.getState());
        assertNotNull(main.subscriptionGate_yearly);
        assertFalse(UserDefaults.INSTANCE.getHasSubscription());

        // Once a yearly purchase is recorded, the same button subscribes: the gate goes, the daily
        // data is empty and the reminder question appears.
        Purchase purchase = BillingClient.recordPurchase(YEARLY);
        withText(main.subscriptionGate_yearly, "Yearly: $39.99").performClick();
        idle(100);
        assertNull(main.subscriptionGate_yearly);
        assertTrue(UserDefaults.INSTANCE.getHasSubscription());
        assertEquals("", UserDefaults.INSTANCE.getDailyDataS());
        assertEquals("Do you want to turn on Daily Reminders?", shadowOf(dialog()).getMessage().toString());
        // Accepting turns reminders on at "8,0", hour and minute, and schedules an alarm whose
        // trigger falls in hour 8.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(UserDefaults.INSTANCE.getNotificationsOn());
        assertEquals("8,0", UserDefaults.INSTANCE.getNotificationsTime(app));
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(8, reminder.get(Calendar.HOUR_OF_DAY));
        // acknowledged from a background thread
        for (int i = 0; i < 100 && !purchase.isAcknowledged(); i++)
            Thread.sleep(20);
        assertTrue(purchase.isAcknowledged());

        // After a restart the subscription comes back from billing and no gate is shown.
        newProcess();
        MainScreenFragment next = mainScreen();
        idle(5 * CLIP_MS);
        assertTrue(BillingManager.INSTANCE.getHasSubscription());
        assertEquals(0, count(next));
    }

    @Test
    public void aLapsedSubscriptionIsDroppedWithItsReminder() throws Exception {
        subscriber();
        click(R.id.settingsButton);
        click(R.id.reminderSwitch);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        // With every purchase cleared, a restart finds no subscription, so the flag, the reminder,
        // its alarm and the boot receiver are all turned off.
        BillingClient.clearPurchases();
        newProcess();
        launch(launcherIntent());
        assertFalse(UserDefaults.INSTANCE.getHasSubscription());
        assertFalse(UserDefaults.INSTANCE.getNotificationsOn());
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void theSubscriptionScreenShowsThePricesMoreInfoAndTakesTheBillingNews() {
        MainScreenFragment main = unpaidPastTheGate();
        click(R.id.settingsButton);
        click(R.id.subscriptionButton);
        SubscribeFragment subscribe = (SubscribeFragment) app.getFragmentManager().findFragmentByTag("SubscribeFragment");
        assertEquals("Only $4.99", text(R.id.purchaseMonthlyPrice));
        // The yearly price per month is $39.99 / 12 = $3.3325, shown as $3.33.
        assertEquals("Only $3.33", text(R.id.purchaseYearlyPrice));
        assertEquals("Billed yearly: $39.99", text(R.id.billedYearly));
        assertEquals(View.INVISIBLE, view(R.id.topTextTop).getVisibility());
        // While the subscription screen is open it receives the billing news; after back, the main
        // screen receives it again.
        assertSame(subscribe, BillingManager.INSTANCE.getIabOperationsListener().get());

        click(R.id.moreInfoButton);
        // More info loads Globals.subscriptionInfoUrl in a web view, and back returns to the
        // subscription screen, which is still visible.
        assertEquals(Globals.subscriptionInfoUrl, shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
        click(R.id.backButton);
        assertTrue(subscribe.isVisible());

        BillingClient.recordPurchase(MONTHLY);
        click(R.id.purchaseMonthlyButton);
        idle(100);
        assertEquals("Do you want to turn on Daily Reminders?", shadowOf(dialog()).getMessage().toString());
        app.onBackPressed();
        idle(50);
        assertSame(main, BillingManager.INSTANCE.getIabOperationsListener().get());
    }

    @Test
    public void aFreeUserGetsTheWeeklyReadingAndTheGateOnceOnALaterDay() throws Exception {
        // a free week that began three days ago
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        launch(launcherIntent());
        // begin finds a week start three days old, 259,200,000 ms, which is under the 7-day span,
        // so the week is kept and the file stays unchanged.
        PersistentData.INSTANCE.saveFileWeekly(threeDaysAgo);
        MainScreenFragment main = begin();
        idle(CLIP_MS + 100);
        withText(main.subscriptionGate_yearly, "Close").performClick();
        click(R.id.playPauseButton);
        MSAudioQueue queue = Globals.audioQueue;
        Calendar weekStart = Calendar.getInstance();
        weekStart.setTimeInMillis(threeDaysAgo);
        // A free user's date audio is the week start's, not today's: for a week that began March 5
        // the items are "month_03.mp3" and "date_05.mp3", with 1-based, two-digit numbers.
        assertEquals(String.format("month_%02d.mp3", weekStart.get(Calendar.MONTH) + 1), queue.queue.get(1).fileName);
        assertEquals(String.format("date_%02d.mp3", weekStart.get(Calendar.DAY_OF_MONTH)), queue.queue.get(2).fileName);
        assertEquals(threeDaysAgo, PersistentData.INSTANCE.readFileWeekly());
        idle(4000);

        // the same day again: the reading goes on without a gate
        newProcess();
        main = unpaidPastTheGate();
        click(R.id.playPauseButton);
        assertEquals(0, count(main));

        // a later day: the first press meets the gate, once; a week on, a new free week starts
        PersistentData.INSTANCE.saveFileWeekly(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        UserDefaults.INSTANCE.setLastDate("1-1-2000");
        newProcess();
        main = unpaidPastTheGate();
        click(R.id.playPauseButton);
        // The first play press shows the gate and marks it shown; after it is closed, the second
        // press plays with no gate.
        assertEquals(1, count(main));
        assertTrue(UserDefaults.INSTANCE.getDayWaitGateShown());
        withText(main.subscriptionGate_yearly, "Close").performClick();
        click(R.id.playPauseButton);
        assertEquals(0, count(main));
        // A week start within the last minute shows that this launch began a new free week.
        assertTrue(System.currentTimeMillis() - PersistentData.INSTANCE.readFileWeekly() < 60000);
    }

    @Test
    public void aTrialEndsWithItsLastTitleAndThenPlayShowsTheGate() {
        launch(launcherIntent());
        Globals.omTrial = true;
        Globals.freeMessagesDayRollover = false;
        MainScreenFragment main = begin();
        idle(5 * CLIP_MS);
        // No gate comes up at the start while the trial is on.
        assertEquals(0, count(main));
        UserDefaults.INSTANCE.setRunContinuous(true);
        click(R.id.playPauseButton);
        idle(12000);
        assertTrue(PersistentData.INSTANCE.readFileOMTrial());

        MSAudioQueue queue = Globals.audioQueue;
        // Once the trial has played through and its marker is written, a play press shows the gate
        // and leaves the queue where it stopped.
        int played = queue.queueIndex;
        click(R.id.playPauseButton);
        assertEquals(1, count(main));
        assertEquals(played, queue.queueIndex);
    }
}
