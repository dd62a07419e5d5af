/*
 * Shows the page at url in an embedded WebView, with an optional header image loaded from assets.
 * AppActivity.goToWebViewFragment fills in header and url before the fragment is shown, and the
 * back button pops the entry that showOver added.
 */
package com.prirovia.mindsetengine.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.utilities.Utilities;

/**
 * A web page under an optional header image (an asset path); the back button returns.
 */
public class WebViewFragment extends BaseFragment {
    public enum WEBVIEW_TYPE { SUBSCRIPTION_TERMS, MORE_APPS }

    /**
     * Both must be set before onCreateView runs; header may be null, and then no image is loaded.
     */
    public String header, url;

    public WebViewFragment() {
        super();
        this.TAG = Constants.webViewTag;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        SlidingConstraintLayout layout = (SlidingConstraintLayout) layoutInflater.inflate(R.layout.fragment_webview, viewGroup, false);
        if (header != null)
            ((ImageView) layout.findViewById(R.id.headerImage)).setImageBitmap(Utilities.bitmapFromAssets(header));
        WebView webView = layout.findViewById(R.id.webView);
        // links open in this view rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        // The page loads each time the view is created.
        webView.loadUrl(url);
        layout.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pops the entry that showOver added, which shows the screen that opened this page
                // again.
                WebViewFragment.this.getFragmentManager().popBackStack();
            }
        });
        ((ImageView) layout.findViewById(R.id.backImage)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
        return layout;
    }
}
