/*
 * Inflates the instructions screen and fills it in after the first global layout pass. It loads a
 * background image from assets and shows a bundled HTML page in a transparent WebView. It also
 * makes the back button pop the fragment back stack and tints the back arrow with the app's tint
 * color.
 */
package com.prirovia.mindsetengine.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.utilities.Utilities;

public class InstructionsFragment extends BaseFragment {
    public InstructionsFragment() {
        super();
        this.TAG = Constants.instructionsTag;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final SlidingConstraintLayout ourLayout;
        ourLayout = (SlidingConstraintLayout)layoutInflater.inflate(R.layout.fragment_instructions, viewGroup, false);
        // The setup waits for a layout pass so that views are measured. The listener removes
        // itself at the end, so the setup runs once for each inflated view.
        ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        ImageView imageView = ourLayout.findViewById(R.id.bgImage);
                        imageView.setImageBitmap(Utilities.bitmapFromAssets("images/instructions/instructions_bg_ipad.png"));
                        int headerHeight = ourLayout.findViewById(R.id.header).getHeight();
                        WebView webView = ourLayout.findViewById(R.id.webView);
                        // A zero color, then the transparent system color, make the WebView's
                        // background clear so the background image shows through behind the page.
                        webView.setBackgroundColor(0);
                        webView.setBackgroundResource(android.R.color.transparent);
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        // With a wide viewport and overview mode on, the page is scaled to fit the
                        // view width instead of being shown at its natural zoom.
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        webView.loadUrl("file:///android_asset/html/Instructions/Instructions.html");
                        Button backButton = ourLayout.findViewById(R.id.backButton);
                        backButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Popping the back stack undoes the transaction that showed this
                                // screen, so the user returns to whichever screen opened it.
                                InstructionsFragment.this.getFragmentManager().popBackStack();
                            }
                        });
                        ImageView backImage = ourLayout.findViewById(R.id.backImage);
                        // SRC_ATOP keeps the arrow's alpha shape and replaces its colour with the
                        // tint.
                        backImage.getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        // Without this removal, every later layout pass would reload the page,
                        // decode the bitmap again and re-register the click listener.
                        ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return  ourLayout;
    }
}
