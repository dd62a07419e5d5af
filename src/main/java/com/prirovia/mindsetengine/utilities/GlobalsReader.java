/*
 * Loads the app's global settings from a CSV asset into Globals. readGlobals fills the settings
 * map from every row, keyed by its first cell. The value, flag and color helpers then turn each
 * named row's first value into a field. Globals.assetManager and Globals.applicationContext must
 * be set first, because the CSV read, the audio listing and the UserDefaults writes all go through
 * them.
 */
package com.prirovia.mindsetengine.utilities;

import android.graphics.Color;
import android.util.Log;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.classes.AppReviewPromo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Reads the app settings from assets/config/MSGlobals.csv, one "name,value[,value...]" row each,
 * into Globals, and lists the message audio that the reading can use.
 */
public class GlobalsReader {

    /**
     * Maps each setting name to the cells after it; a name found on two rows keeps the later row.
     */
    HashMap<String, ArrayList<String>> settings = new HashMap<>();

    public void readGlobals() {
        // The reader drops empty cells and empty rows, so every row has at least its name and
        // row.get(0) can't fail; a row with only a name maps to an empty list.
        for (ArrayList<String> row : Utilities.readCSVFileFromAssets("config/MSGlobals.csv", true))
            settings.put(row.get(0), new ArrayList<>(row.subList(1, row.size())));

        Globals.freeMessagesDayRollover = flag("freeMessagesDayRollover");
        Globals.omTrial = flag("omTrial");
        Globals.blendedIntro = flag("blendedIntro");
        Globals.randomizeActions = flag("randomizeActions");
        Globals.pauseBackgroundMusic = flag("pauseBackgroundMusic");
        Globals.inhibitGate = flag("inhibitGate");

        Globals.monthlyIAB = value("monthlyIAB");
        Globals.yearlyIAB = value("yearlyIAB");
        Globals.moreAppsUrl = value("moreAppsUrl");
        Globals.subscriptionInfoUrl = value("subscriptionInfoUrl");
        Globals.aboutAuthorHeader = value("aboutAuthorHeader");
        Globals.defaultReminderHour = Integer.parseInt(value("defaultReminderHour"));
        Globals.defaultReminderMinute = Integer.parseInt(value("defaultReminderMinute"));

        Globals.actionColor = color("actionColor");
        Globals.actionHighlightColor = color("actionHighlightColor");
        Globals.titleColor = color("titleColor");
        Globals.titleHighlightColor = color("titleHighlightColor");
        Globals.categoryTextColor = color("categoryTextColor");
        Globals.cycleTintColor1 = color("cycleTintColor1");
        Globals.cycleTintColor2 = color("cycleTintColor2");
        Globals.pauseTintColor = color("pauseTintColor");
        Globals.backButtonTintColor = color("backButtonTintColor");
        Globals.gateTextColor = color("gateTextColor");
        Globals.modifySubscriptionTextColor = color("modifySubscriptionTextColor");

        Globals.allFiles = listMessageAudio();
        Globals.random = new Random();
        Globals.appReviewPromo = new AppReviewPromo(Integer.parseInt(value("reviewPromoLaunches")));

        // kept for AlarmReceiver, which may run before any of this in a new process
        UserDefaults.INSTANCE.setNotificationText(settings.get("notificationText"), Globals.applicationContext);
        UserDefaults.INSTANCE.setAppTitle(value("appTitle"), Globals.applicationContext);
    }

    /**
     * An unknown name makes settings.get return null and this throws NullPointerException; a row
     * with no values throws IndexOutOfBoundsException.
     */
    String value(String name) {
        return settings.get(name).get(0);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so text such as "yes" or
     * "1" reads as false.
     */
    boolean flag(String name) {
        return Boolean.parseBoolean(value(name));
    }

    /**
     * Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException on text it doesn't recognize.
     */
    int color(String name) {
        return Color.parseColor(value(name));
    }

    /** The file names under audio/, from the main expansion file or from the assets folder. */
    ArrayList<String> listMessageAudio() {
        ArrayList<String> names = new ArrayList<>();
        try {
            if (!Constants.useExpansion)
                return new ArrayList<>(Arrays.asList(Globals.assetManager.list("audio")));
            // expansionEntries lists only uncompressed entries, and the "audio/" prefix is cut so
            // names match the assets case, e.g. "audio/monday.mp3" becomes "monday.mp3".
            for (String entry : Utilities.expansionEntries(Utilities.mainExpansionFile(Globals.applicationContext)).keySet())
                if (entry.startsWith("audio/"))
                    names.add(entry.substring("audio/".length()));
        } catch (IOException e) {
            // After an error the names gathered so far are returned; in the assets branch that is
            // always the empty list.
            Log.e("GlobalsReader", "message audio: " + e);
        }
        return names;
    }
}
