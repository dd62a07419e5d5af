/*
 * Counts each call in UserDefaults and shows a rating dialog only on the call whose count equals
 * launchesBeforePromo. Rate opens the app's store page, found by Globals.packageName, in
 * Globals.activityContext. Not now just closes the dialog.
 */
package com.prirovia.mindsetengine.classes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

/**
 * Asks once, when the main screen opens for the given time, to rate the app; Rate opens the app's
 * store page.
 */
public class AppReviewPromo {
    /**
     * The call number that shows the dialog; at zero or below no count ever matches it.
     */
    int launchesBeforePromo;

    public AppReviewPromo(int launchesBeforePromo) {
        this.launchesBeforePromo = launchesBeforePromo;
    }

    public void ShowPromoDialog() {
        // The count is saved before it is compared. With launchesBeforePromo 3, the third call
        // shows the dialog, and counts 4 and up never match again.
        int launches = UserDefaults.INSTANCE.getReviewPromoCount() + 1;
        UserDefaults.INSTANCE.setReviewPromoCount(launches);
        if (launches != launchesBeforePromo)
            return;
        new AlertDialog.Builder(Globals.activityContext)
                .setTitle("Enjoying the app?")
                .setMessage("Would you take a moment to rate it?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.activityContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + Globals.packageName)));
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }
}
