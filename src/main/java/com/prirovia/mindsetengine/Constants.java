package com.prirovia.mindsetengine;

/**
 * Fixed names of the engine. The expansion and reminder values are copied in from the app's
 * AppConstants by SplashActivity.
 */
public class Constants {
    public static final String introTag = "IntroFragment";
    public static final String mainScreenTag = "MainScreenFragment";
    public static final String instructionsTag = "InstructionsFragment";
    public static final String subscribeTag = "SubscribeFragment";
    public static final String settingsTag = "SettingsFragment";
    public static final String webViewTag = "WebViewFragment";

    /** Which screen opened a web view. */
    public enum VIEW_SOURCE { MAIN_SCREEN, SUBSCRIPTION }

    /** Globals.whichWebview value for the more-apps page. */
    public static final int WEBVIEW_OM = 1;

    public static boolean reminderBypass;
    public static boolean useExpansion;
    public static long mainExpansionFileSize;
    public static long patchExpansionFileSize;
    public static int expansionVersion;
}
