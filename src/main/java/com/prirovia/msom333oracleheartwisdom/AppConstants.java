/*
 * Static settings for the app: expansion-file and reminder values that SplashActivity copies into
 * the engine's Constants at startup, plus titles and body texts for the information messages about
 * saving readings and the three reading types.
 */
package com.prirovia.msom333oracleheartwisdom;

@SuppressWarnings("ALL")
public class AppConstants {
    /**
     * Copied into Constants.expansionVersion by SplashActivity.
     */
    public static int expansionVersion = 1005;
    /**
     * Copied into Constants.mainExpansionFileSize; SplashActivity notes it is only needed when an
     * expansion file is used.
     */
    public static long mainExpansionFileSize = 252542653;
    /**
     * Zero here, copied into Constants.patchExpansionFileSize.
     */
    public static long patchExpansionFileSize = 0;
    /**
     * When true, content comes from the expansion file rather than the asset folder, through
     * Constants.useExpansion.
     */
    public static boolean useExpansion = true;
    public static boolean useStoredData = true;
    /**
     * Copied into Constants.reminderBypass at startup.
     */
    public static boolean reminderBypass = false;

    /**
     * Title paired with kMessageSaveLoadInfo.
     */
    public static String kMessageSaveLoadInfoTitle = "Readings Menu";
    /**
     * The leading "\n" and the blank lines between steps shape the layout of the message as
     * displayed.
     */
    public static String kMessageSaveLoadInfo = "\nTo save your current active reading in the main screen, tap the SAVE button and create a name at the prompt.\n\n" +
        "To load a previously saved reading, tap the saved reading to highlight, and tap the LOAD button\n to confirm.\n\n" +
        "To remove a saved reading at any time, tap the X button next to the \nsaved reading.\n\n" +
        "To select a new reading type, tap the desired reading from the three choices, and then tap the down arrow to return to the main screen.\n\nNote: When selecting a new reading type, your previously active reading from the main screen will be replaced by the new reading. \n\n" +
            "Consider using the SAVE feature before selecting a new reading if you wish to keep your previous reading.";

    /**
     * The "\n" moves the message count onto a second title line; the three titles run from one to
     * three messages.
     */
    public static String kMessageTypeInfo1Title = "Immediate Insight Reading\n(One Message)";
    public static String kMessageTypeInfo1 = "\nConnecting deeply with the heart, we open to the highest wisdom available to us, that you may find your true and best path forwards.\n\n" +
        "To consult the oracle, place your hand over your heart, and formulate the question that you wish to ask.\n\n" +
        "If you don\u2019t have a specific question, you can simply ask, \u201cwhat is the guidance I most need right now?\u201d. Your question will always be answered, but not always in the way you expect! The 333 frequency will often suggest that you consider things from a higher perspective that can truly help you heal and find relief.\n\n" +
        "Keep your heart and mind open to the answers received, and allow the healing wisdom and unconditional love expressed in your reading to soak into your soul. You will be given what you most need, always, so that you find peace, courage and enthusiasm to live your life from your heart.";
    /**
     * Title of the two-message reading, paired with kMessageTypeInfo2.
     */
    public static String kMessageTypeInfo2Title = "Heart Wisdom Reading\n(Two Messages)";
    public static String kMessageTypeInfo2 = "\nConnecting deeply with the soul temple of the heart, we open ourselves to the highest perspective of truth and loving wisdom, for genuine healing and relief.\n\n" +
        "To consult the oracle, place your hand over your heart, and formulate the question that you wish to ask.\n\n" +
        "If you don\u2019t have a specific question, you can simply ask, \u201cwhat is the guidance I most need right now?\u201d. Your question will always be answered, but not always in the way you expect! The 333 frequency will often suggest that you consider things from a higher perspective that can truly help you heal and find relief. \n\n" +
        "Keep your heart and mind open to the answers received, and allow the healing wisdom and unconditional love expressed in your reading to soak into your soul. You will be given what you most need, always, so that you find peace, courage and enthusiasm to live your life from your heart.";

    /**
     * Title of the three-message reading, paired with kMessageTypeInfo3.
     */
    public static String kMessageTypeInfo3Title = "333 In-depth Reading\n(Three Messages)";
    /**
     * This body adds one paragraph before the consulting steps shared with the other two reading
     * texts.
     */
    public static String kMessageTypeInfo3 = "\nLet\u2019s connect with the depth of the heart, where the soul wisdom originates and generates answers to any and all problems.\n\n" +
        "We now open ourselves to receive authentic, unconditionally loving and most helpful, healing guidance at this time, for the greatest good of all beings.\n\n" +
        "To consult the oracle, place your hand over your heart, and formulate the question that you wish to ask.\n\n" +
        "If you don\u2019t have a specific question, you can simply ask, \u201cwhat is the guidance I most need right now?\u201d. Your question will always be answered, but not always in the way you expect! The 333 frequency will often suggest that you consider things from a higher perspective that can truly help you heal and find relief. \n\n" +
        "Keep your heart and mind open to the answers received, and allow the healing wisdom and unconditional love expressed in your reading to soak into your soul. You will be given what you most need, always, so that you find peace, courage and enthusiasm to live your life from your heart.";

}
