/*
 * Launch screen that prepares the shared engine state and then opens AppActivity after two seconds
 * unless back is pressed first. It records whether the reminder notification started the app. It
 * stores the raw resource names that AlarmReceiver picks sounds from. It fills Globals and
 * Constants with contexts, AppConstants values, the provider, drawables and colour filters. It
 * also schedules a one-time measurement of the splash layout.
 */
package com.prirovia.msom333oracleheartwisdom;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.GlobalsReader;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SplashActivity extends Activity {

    String TAG = getClass().toString();

    RelativeLayout container;

    /**
     * Set by onBackPressed and checked by the delayed runnable.
     */
    boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // determine whether app started from notification or standard launch

        Intent in = getIntent();

        // Globals outlive the activity, so the flag is reset on every launch before being set from
        // the extra.
        Globals.continuousFromAlarm = false;

        if (in.getStringExtra("notification") != null)
            Globals.continuousFromAlarm = true;

        // Reflection over R.raw yields the resource names that AlarmReceiver filters by morning,
        // afternoon or evening.
        Field[] fields = R.raw.class.getFields();

        ArrayList<String> fileNames = new ArrayList<>();

        for(int i=0; i < fields.length; i++){

            fileNames.add(fields[i].getName());
        }

        UserDefaults.INSTANCE.setNotificationAlarmFiles(fileNames, this);

        // SetCancelAlarm.cancelAlarm later relies on Globals.applicationContext set here.
        Globals.activityContext = this;
        Globals.applicationContext = getApplicationContext();
        Globals.assetManager = Globals.applicationContext.getAssets();
        Globals.resources = Globals.applicationContext.getResources();

        // set the max memory size
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass gives the approximate heap limit per app, in megabytes.
        Globals.maxMemory = am.getMemoryClass();

        // Copies the AppConstants settings into the engine's Constants.
        Constants.reminderBypass = AppConstants.reminderBypass;

        // Use the expansion file if true, else use asset folder

        Constants.useExpansion = AppConstants.useExpansion;

        // only need these if using an expansion file

        Constants.mainExpansionFileSize = AppConstants.mainExpansionFileSize;
        Constants.patchExpansionFileSize = AppConstants.patchExpansionFileSize;
        Constants.expansionVersion = AppConstants.expansionVersion;

        // define the custom APEZ content provider

        Globals.APEZProviderAuthority = getPackageName() + ".provider.CustomAPEZProvider";
        // Paired with the authority built from the package name plus
        // ".provider.CustomAPEZProvider".
        Globals.apezProvider = new CustomAPEZProvider();

        Globals.packageName = getPackageName();

        FrameLayout fl = findViewById(android.R.id.content);
        final RelativeLayout mainLayout = fl.findViewById(R.id.splashLayout);

        // Created here so it exists before AppActivity starts.
        Globals.mainScreenFragment = new MainScreenFragment();

        // must define main layout for screen calculation below to work!

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // calculate display parameters for container and mainLayout

                Utilities.calculateContainerParameters(mainLayout);

                // Removing the listener after the first layout makes the calculation run only
                // once.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        Globals.mCmDark = new ColorMatrix();
        // Subtracts 150 from red, green and blue and leaves alpha unchanged; for example,
        // (200,180,160) becomes (50,30,10), and results below 0 are clamped to 0.
        Globals.mCmDark.set(new float[] {
            1, 0, 0, 0, -150,
            0, 1, 0, 0, -150,
            0, 0, 1, 0, -150,
            0, 0, 0, 1, 0
        });

        Globals.cmfDark = new ColorMatrixColorFilter(Globals.mCmDark);

        Globals.mCmNormal = new ColorMatrix();
        // This is the identity matrix, so colours pass through unchanged.
        Globals.mCmNormal.set(new float[] {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
        });

        Globals.cmfNormal = new ColorMatrixColorFilter(Globals.mCmNormal);

        // The runnable fires 2000 ms later on the thread that created the Handler.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Start the main app activity unless the splash was cancelled. */

                if (cancelled) return;

                Intent mainIntent = new Intent(SplashActivity.this, AppActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        }, 2000);


        // Runs after the contexts, resources and constants above have been placed in Globals.
        new GlobalsReader().readGlobals();

        // The drawables are loaded with the activity's theme.
        Globals.introBackgroundDrawable = Globals.resources.getDrawable(R.drawable.intro_bg_ipad, Globals.activityContext.getTheme());
        Globals.artworkDrawable = Globals.resources.getDrawable(R.drawable.artwork, Globals.activityContext.getTheme());
        Globals.closeIcon = Globals.resources.getDrawable(R.drawable.icon_close, Globals.activityContext.getTheme());

        // Stores the launcher icon's resource id for alarm use.
        Globals.alarmIcon = R.mipmap.ic_launcher;

        // class for set or cancel alarm

        Globals.setCancelAlarm = new SetCancelAlarm();

    }

    @Override
    public void onBackPressed() {

        // The pending runnable then returns early, so AppActivity is not opened after the user
        // leaves the splash.
        cancelled = true;

        finish();

    }

}
