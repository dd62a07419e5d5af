/*
 * Shows the intro screen once the first global layout pass has run. It sets a background drawable
 * held in Globals and a begin button whose image is looked up by name at runtime. The button hands
 * control to the activity's move to the main screen. It also loads a bundled HTML page into a
 * transparent WebView and plays a splash sound from the asset pack. The MediaPlayer is a field, so
 * it is tied to the fragment instance rather than to the view, and onDestroy releases it.
 */
package com.prirovia.mindsetengine.fragments;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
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
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;

public class IntroFragment extends BaseFragment {
    int headerHeight;
    public boolean isStartup;
    /**
     * Holds the root view from the latest onCreateView, and the layout callback reads it. It is
     * replaced each time the view is inflated again.
     */
    public SlidingConstraintLayout ourLayout;
    MediaPlayer mediaPlayer;

    public IntroFragment() {
        super();
        this.TAG = Constants.introTag;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ourLayout = (SlidingConstraintLayout)layoutInflater.inflate(R.layout.fragment_intro, viewGroup, false);
        ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        ImageView imageView = ourLayout.findViewById(R.id.bgImage);
                        imageView.setImageDrawable(Globals.introBackgroundDrawable);
                        Button beginButton = ourLayout.findViewById(R.id.beginButton);
                        // getIdentifier returns 0 when no drawable of that name exists in the
                        // package, and setBackgroundResource(0) then leaves the button with no
                        // background.
                        int resId = Globals.resources.getIdentifier("icon_intro_begin","drawable", Globals.packageName);
                        beginButton.setBackgroundResource(resId);
                        beginButton.setOnClickListener(new View.OnClickListener() {
                            // The activity context is cast to AppActivity, so this screen only
                            // works when hosted by that activity; any other host throws
                            // ClassCastException.
                            public void onClick(View view) {
                                ((AppActivity) Globals.activityContext).goToMainScreenFragmentFromIntro();
                            }
                        });
                        WebView webView = ourLayout.findViewById(R.id.webView);
                        webView.setBackgroundColor(0);
                        webView.setBackgroundResource(android.R.color.transparent);
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        webView.loadUrl("file:///android_asset/html/Intro/Intro.html");
                        // The player is a field, so a recreated view does not start the sound
                        // again while this fragment instance holds one, even once it is released.
                        if(mediaPlayer == null) {
                            // Any failure while creating, loading or preparing the player is
                            // caught and ignored, and the screen still shows without sound.
                            try {
                                mediaPlayer = new MediaPlayer();
                                // The completion listener releases the player as soon as the clip
                                // ends.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mediaPlayer.release();
                                    }
                                });
                                // When no descriptor is found for the asset, the player is created
                                // but never prepared or started, and no sound plays.
                                AssetFileDescriptor afd = Utilities.getAssetPackMedia(getActivity(), "audio/splashscreen.mp3");
                                if (afd != null) {
                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    // setDataSource with a file descriptor lets the caller close
                                    // the descriptor once the call returns, so closing it here
                                    // does not stop playback.
                                    afd.close();
                                    // prepare() is synchronous, so the clip is loaded on the UI
                                    // thread inside the layout callback before start() begins
                                    // playback.
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                }
                            } catch (Exception e) {
                            }
                        }
                        ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return  ourLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

}
