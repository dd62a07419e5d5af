/*
 * Hosts every screen of the engine in one fragment container. The intro is added first and is then
 * replaced by Globals.mainScreenFragment. Settings, instructions, subscribe and web pages go
 * through showOver, which hides the calling screen and adds the new one with a back-stack entry.
 * Back pops those entries until none is left, and only then does the activity handle it.
 */
package com.prirovia.mindsetengine.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.fragments.BaseFragment;
import com.prirovia.mindsetengine.fragments.InstructionsFragment;
import com.prirovia.mindsetengine.fragments.IntroFragment;
import com.prirovia.mindsetengine.fragments.SettingsFragment;
import com.prirovia.mindsetengine.fragments.SubscribeFragment;
import com.prirovia.mindsetengine.fragments.WebViewFragment;

/**
 * The engine's one activity: the intro, then the main screen; the other screens open over the
 * screen that asks for them and Back returns to it.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        Globals.activity = this;
        Globals.activityContext = this;
        // Billing starts before any screen is shown, so prices and purchases can be asked for
        // while the intro runs.
        BillingManager.INSTANCE.start();
        getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new IntroFragment(), Constants.introTag).commit();
    }

    public void goToMainScreenFragmentFromIntro() {
        // This is a replace with no back-stack entry, so Back on the main screen reaches the
        // activity and never returns to the intro.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, Globals.mainScreenFragment, Constants.mainScreenTag).commit();
    }

    public void goToWebViewFragment(Fragment from, String header, String url, Constants.VIEW_SOURCE viewSource, WebViewFragment.WEBVIEW_TYPE type) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.header = header;
        webViewFragment.url = url;
        showOver(from, webViewFragment);
    }

    public void goToSettingsFragment(Fragment from) {
        showOver(from, new SettingsFragment());
    }

    public void goToInstructionsFragment(Fragment from) {
        showOver(from, new InstructionsFragment());
    }

    public void goToSubscribeFragment(Fragment from) {
        showOver(from, new SubscribeFragment());
    }

    /** The screen below is hidden, not destroyed, so the reading on the main screen goes on. */
    void showOver(Fragment from, BaseFragment screen) {
        // Hide and add share one back-stack entry named by the screen's TAG, so a single
        // popBackStack removes the new screen and shows `from` again.
        getFragmentManager().beginTransaction().hide(from).add(R.id.fragmentContainer, screen, screen.TAG)
                .addToBackStack(screen.TAG).commit();
    }

    public void closeApp() {
        // Finishes this activity and every activity below it in the same task.
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Overlay screens are popped one at a time first; the default handling runs only when no
        // entry is left.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
