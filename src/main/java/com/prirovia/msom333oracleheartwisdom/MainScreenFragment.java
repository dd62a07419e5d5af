/*
 * Builds and drives the main reading screen, doing all setup inside a one-shot global layout
 * listener so that label heights and frame sizes are real before fonts, bitmaps and animations are
 * sized from them. The shared MSAudioQueue plays the reading and calls back through the base-class
 * hooks (setActionText, setTitleText, setMessageHighlight, extendLine, readingComplete), which
 * fill the 1-, 2- or 3-message stack chosen by setNumMessages. A slide-up load/save panel picks a
 * reading size or restores a reading kept in UserDefaults as pipe-separated lines. Subscription
 * gates are added and removed as full-size views, driven by button presses, date checks and
 * BillingManager state callbacks. Flags such as viewIsEnabled, pausePlayBlock, buttonBlocker and
 * animating gate input, so each path that sets one must also clear it.
 */
package com.prirovia.msom333oracleheartwisdom;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.classes.MSCenterSparkle;
import com.prirovia.mindsetengine.classes.MSSparkleParticle;
import com.prirovia.mindsetengine.fragments.BaseMainScreenFragment;
import com.prirovia.mindsetengine.fragments.SlidingConstraintLayout;
import com.prirovia.mindsetengine.fragments.WebViewFragment;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Implements the audio queue, billing and gate-cancel listener interfaces, so the queue,
 * BillingManager and both gate views call back into this instance; the constructor also registers
 * it as its own base-screen listener.
 */
public class MainScreenFragment extends BaseMainScreenFragment implements
        MSAudioQueue.AudioQueueListener,
        BillingManager.IabOperationsListener,
        SubscriptionGate_Yearly.CancelButtonListener,
        SubscriptionGate.CancelButtonListener,
        BaseMainScreenFragment.BaseMainScreenListener {

    /**
     * Index into UserDefaults' saved readings list of the row picked in the load list, or -1 for
     * no pick; the load button acts only when it is above -1, and saving, deleting or opening the
     * panel resets it to -1.
     */
    int savedSelection;
    /**
     * Reading size (1, 2 or 3) toggled on with the panel's size buttons, or -1 when none is on; it
     * is applied only when the panel closes through animateLoadSaveView(false).
     */
    int numMessagesSelection;
    /**
     * List adapter for saved readings; it is given this fragment, and update() or
     * notifyDataSetChanged() is called after every change to the saved list or the selection.
     */
    SaveAdapter adapter;

    // GUI variables

    ConstraintLayout loadSaveView;
    Button saveButton;
    Button loadButton;
    Button loadSaveButton;
    /**
     * Receives selectionOutline as its background while a saved row is selected; a null background
     * means no row is selected.
     */
    View buttonOutline;
    RecyclerView recyclerView;

    Button singleReadingButton;
    Button singleReadingInfoButton;
    Button doubleReadingButton;
    Button doubleReadingInfoButton;
    Button tripleReadingButton;
    Button tripleReadingInfoButton;

    // message stack views and their labels

    ConstraintLayout stackView_1;
    ConstraintLayout stackView_2;
    ConstraintLayout stackView_3;
    /**
     * Field names are actionXY/titleXY, with X the stack size and Y the position, while the layout
     * ids run the other way round, e.g. action31 is bound to R.id.actionText13.
     */
    TextView action11;
    TextView action21, action22;
    TextView action31, action32, action33;
    TextView title11;
    TextView title21, title22;
    TextView title31, title32, title33;

    /**
     * Full-screen blocker shown under the load/save panel and under subscription gates; its empty
     * click listener absorbs taps so controls behind it get none.
     */
    View fadeView;
    ImageView midDividerView;
    ConstraintLayout topBoundaryView;
    ConstraintLayout bottomBoundaryView;

    /**
     * Per-position cache of action text sizes in pixels; 0 means not yet measured, and
     * setActionText fills each slot on its first call.
     */
    ArrayList<Float> actionFontSizes = new ArrayList<>();

    /**
     * True while the load/save panel slide runs; animateLoadSaveView ignores calls until the
     * slide's end listener clears it, so a double tap cannot start two slides.
     */
    boolean animating;
    /**
     * Read by the forward and back touch listeners; while false, dragging a finger off the button
     * restores the button's off image.
     */
    boolean buttonDown;
    /**
     * Red-stroked, white-filled drawable used as the selected-row outline; its stroke width is set
     * in onCreateView from the view height.
     */
    GradientDrawable selectionOutline = new GradientDrawable();
    /**
     * Tracks whether the load/save panel is up; animateLoadSaveView flips it on every accepted
     * call, and the load/save button passes its negation to choose the slide direction.
     */
    boolean loadSaveViewState;
    /**
     * Pressed and unpressed images for the back and forward buttons, loaded once from assets and
     * swapped by the touch listeners.
     */
    Bitmap backButtonOff, backButtonOn, fwdButtonOff, fwdButtonOn;

    /**
     * Twenty background sparkle particles built by initializeSparkles and advanced every 60 ms by
     * the loop in startSparkles.
     */
    public ArrayList<MSSparkleParticle> sparkles = new ArrayList<>();

    /**
     * Stays null until the first startStopTempSparkles call builds its twenty particles; later
     * calls reuse them.
     */
    public ArrayList<MSCenterSparkle> centerSparkles;

    /**
     * Handlers and runnables for the two 60 ms sparkle loops; both handlers are bound to the main
     * looper, and onDestroyView removes their pending runs.
     */
    public Handler sparklesHandler;
    public Runnable sparklesRunnable;
    public Handler centerSparklesHandler;
    public Runnable centerSparklesRunnable;

    ImageView indicatorImage;

    /**
     * The single progress dialog in use, null when none is showing; share, dismissProgress and the
     * billing state callbacks create and clear it.
     */
    ProgressDialog progress;

    /**
     * Armed by resetDayTime when a free user's stored reading is from an earlier day; the next
     * play press consumes it and shows the gate instead of playing.
     */
    boolean showGateOnPlayPressed;

    /**
     * isAppLaunch starts true so that the first setUIForPlayingDate(false) call can show the
     * subscription gate once; that call then clears the flag.
     */
    public MainScreenFragment() {
        this.TAG = Constants.mainScreenTag;
        this.isAppLaunch = true;
        setBaseMainScreenListener(this);
    }

    /**
     * Inflates the screen and returns it at once; every lookup and size-dependent step waits for
     * the first layout pass, because before layout getHeight() returns 0 and the text sizes
     * derived from label heights would also be 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View mainScreenView = inflater.inflate(R.layout.fragment_main_screen, container, false);
        this.layout = (SlidingConstraintLayout) mainScreenView;
        final MainScreenFragment fragment = this;

        // Stroke width scales 8 px on a 2464-px-tall view, e.g. a 1232-px view gives 4 px; it
        // reads Globals.viewHeight before the layout listener below refreshes it.
        final float glowWidth = (float) Globals.viewHeight * 8.0f / 2464.0f;
        selectionOutline.setStroke((int) glowWidth, Color.RED);
        selectionOutline.setColor(Color.WHITE);
        // No saved reading is selected at start, so the load button does nothing until a row is
        // picked.
        savedSelection = -1;

        // The listener removes itself at the end of onGlobalLayout, so this whole setup runs once
        // per created view.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                
                // Stores the real root size in Globals; the save dialog later scales its text from
                // Globals.viewWidth.
                Globals.viewHeight = layout.getHeight();
                Globals.viewWidth = layout.getWidth();

                // A count of 0 means no size was ever chosen, so the three-message layout becomes
                // the default.
                if( UserDefaults.INSTANCE.getNumReadingSelection() == 0 ) UserDefaults.INSTANCE.setNumReadingSelection( 3 );

                // we cannot get the proper font sizes until the views are fully laid out and we know the sizes

                for( int i=0; i<3; i++ ) {
                    // One zero slot per position of the three-message stack; setActionText
                    // replaces a slot the first time it measures that position.
                    actionFontSizes.add( 0f );
                }
                
                // the fade view is used to block out background controls while the load/save view is visible

                fadeView = layout.findViewById( R.id.fade );
                // The empty handler consumes the click, so taps on the blocker do not reach
                // controls underneath.
                fadeView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // don't let this accept touch events
                    }
                } );

                // if the audio queue hasn't been created, create it; otherwise, we are returning from another view and
                // the audio queue is in the Globals class already

                boolean createPlayerItems = true;
                // A queue already in Globals means the fragment is being recreated, so it is
                // reused and createPlayerItems stays false; only a new queue later triggers the
                // launch gate check.
                if( Globals.audioQueue == null ) {
                    Globals.audioQueue = new MSAudioQueue();
                }
                else {

                    // there is an audio queue already available, so there is no need to create new items for it

                    createPlayerItems = false;
                }

                // set the local audio queue to the audio queue in Globals, and make sure the audio listener knows it's the
                // main screen

                audioQueue = Globals.audioQueue;
                // The queue's listener is pointed at this instance each time, so callbacks reach
                // the fragment now on screen.
                audioQueue.setAudioQueueListener( fragment );

                // restart the background audio

                audioQueue.restartBackgroundAudio();

                // store the layout dimensions

                frameWidth = layout.getWidth();
                // frameWidth and frameHeight size the sparkle and cloud particles built later in
                // this pass.
                frameHeight = layout.getHeight();  // we use this to position text elements

                // show an app review promo if needed

                Globals.appReviewPromo.ShowPromoDialog();

                // intercept any touch events and prevent them from reaching any view that shouldn't get interaction

                layout.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch( View view, MotionEvent motionEvent ) {

                        // While viewIsEnabled is false the root consumes every touch; returning
                        // false otherwise lets normal dispatch continue.
                        if( !viewIsEnabled ) {

                            // prevent the event from being passed on

                            return true;
                        }
                        else {

                            // allow the event to pass through

                            return false;
                        }
                    }
                } );

                // create the background images

                ((ImageView) layout.findViewById( R.id.bgImage )).setImageBitmap( Utilities.bitmapFromAssets( "images/main/main_bg_ipad.png" ) );
                ((ImageView) layout.findViewById( R.id.bgImage2 )).setImageBitmap( Utilities.bitmapFromAssets( "images/main/main_scroll_ipad.png" ) );
                // The play border drawable is looked up by name at run time through
                // Globals.resources and the package name.
                layout.findViewById( R.id.playBackground ).setBackgroundResource( Globals.resources.getIdentifier( "icon_play_border", "drawable", Globals.packageName ) );

                // initialize the load/save view offscreen

                loadSaveViewState = false;

                // create the button to show the load/save view

                loadSaveButton = mainScreenView.findViewById( R.id.loadSaveButton );
                loadSaveButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // animate the load/save view functionality

                        animateLoadSaveView( !loadSaveViewState );
                    }
                } );
                // Kept hidden until startTintCycle shows it, which happens only while no
                // subscription gate is present.
                loadSaveButton.setVisibility( View.INVISIBLE );

                // create the pause/play button

                pausePlayButton = layout.findViewById( R.id.playPauseButton );
                pausePlayButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // The order is: a subscriber clears any armed day-wait gate; an armed gate
                        // is shown and recorded instead of playing; trial mode may show the gate;
                        // only then does playback toggle.
                        if( !pausePlayBlock ) {  // make sure a transition isn't already in progress; also make sure interaction is enabled
                            if( viewIsEnabled ) {

                                // A subscription always wins, so a day-wait gate armed earlier
                                // never blocks a subscriber.
                                if (UserDefaults.INSTANCE.getHasSubscription()) showGateOnPlayPressed = false;

                                if (showGateOnPlayPressed) {
                                    showGateOnPlayPressed = false;

                                    showSubscriptionGate(true);

                                    UserDefaults.INSTANCE.setDayWaitGateShown(true);
                                    return;
                                }

                                // In trial mode a non-subscriber whose persisted trial flag reads
                                // true sees the gate with the rollover check, and the press goes
                                // no further.
                                if (Globals.omTrial && !BillingManager.INSTANCE.getHasSubscription()) {
                                    if (PersistentData.INSTANCE.readFileOMTrial()) {

                                        showSubscriptionGate(false);
                                        return;
                                    }
                                }

                                // pausePlayBlock stops re-entry while the queue toggles; every
                                // path below clears it again.
                                pausePlayBlock = true;
                                final ObjectAnimator anim = ObjectAnimator.ofFloat( newMessagesLabel, "alpha", 0 );
                                anim.setDuration( 350 );
                                anim.start();

                                // Result codes from the queue: 0 leaves the UI as is; 1 restarts
                                // the pulsing play icon and keeps the screen on; any other value
                                // stops the pulse, shows the tinted pause icon and lets the screen
                                // sleep.
                                int result = audioQueue.pausePlayPressed(); // if successful, flip the state of the indicator
                                if( result == 0 ) {  // user could not advance to next track
                                    pausePlayBlock = false;
                                }
                                else if (result == 1 ) {
                                    startTintCycle();
                                }
                                else {
                                    // show the pause icon
                                    stopTintCycle();
                                    pausePlayImage.setImageResource( R.drawable.icon_pause );
                                    pausePlayImage.getDrawable().setColorFilter( Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP );

                                    getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                                }
                                // Cleared after both the 1 and the other nonzero branches, so the
                                // button never stays locked after a successful toggle.
                                pausePlayBlock = false;
                            }
                        }
                    }
                } );

                // create the back button's background image

                backImage = layout.findViewById( R.id.backButtonImage );
                // Off and on images are kept as fields so the touch listeners can swap them
                // without reloading assets.
                backButtonOff = Utilities.bitmapFromAssets( "images/main/icon_back.png" );
                backButtonOn = Utilities.bitmapFromAssets( "images/main/icon_back_on.png" );
                backImage.setImageBitmap( backButtonOff );

                // create the forward button's background image

                fwdImage = layout.findViewById( R.id.fwdButtonImage );
                fwdButtonOff = Utilities.bitmapFromAssets( "images/main/icon_fwd.png" );
                fwdButtonOn = Utilities.bitmapFromAssets( "images/main/icon_fwd_on.png" );
                fwdImage.setImageBitmap( fwdButtonOff );

                // set up the back button device; call the buttonRouter to handle the platform-neutral actions

                backButton = layout.findViewById( R.id.backButton );
                backButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        buttonRouter( "back" );
                    }
                } );

                // set up the forward button device; call the buttonRouter to handle the platform-neutral actions

                fwdButton = layout.findViewById( R.id.fwdButton );
                fwdButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        buttonRouter( "forward" );
                    }
                } );

                // swap the forward button image while it is pressed, and revert it when the touch leaves the button

                fwdButton.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // handle the button background image change

                        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            fwdImage.setImageBitmap( fwdButtonOn );
                        }
                        else if( event.getAction() == MotionEvent.ACTION_UP ) {

                            // revert to the normal background

                            fwdImage.setImageBitmap( fwdButtonOff );
                        }

                        if( event.getAction() == MotionEvent.ACTION_MOVE ) {
                            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            // event.getX()/getY() are relative to the button, so they are offset
                            // by its left and top before the bounds check; e.g. a button with left
                            // 100 and width 80 and a touch at x -5 tests 95, which is outside, and
                            // restores the off image.
                            if ( !buttonDown && !rect.contains( v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY() ) ) {

                                // revert to the normal background

                                fwdImage.setImageBitmap( fwdButtonOff );
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listener still
                        // runs buttonRouter.
                        return false;
                    }
                });

                // swap the back button image while it is pressed, and revert it when the touch leaves the button

                backButton.setOnTouchListener( new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // handle the button background image change

                        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            backImage.setImageBitmap( backButtonOn );
                        }
                        else if( event.getAction() == MotionEvent.ACTION_UP ) {

                            // revert to the normal background

                            backImage.setImageBitmap( backButtonOff );
                        }

                        if( event.getAction() == MotionEvent.ACTION_MOVE ) {
                            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            if ( !buttonDown && !rect.contains( v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY() ) ) {

                                // revert to the normal background

                                backImage.setImageBitmap( backButtonOff );
                            }
                        }
                        return false;
                    }
                });
                // Back and forward start dimmed to half opacity and disabled; the audio queue
                // turns them on through enableAdvanceButtons.
                enableAdvanceButtons( false );

                // create the back view links

                layout.findViewById( R.id.shareButton ).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // While the yearly gate view exists the four footer links are ignored, so
                        // they cannot open screens over the gate.
                        if ( subscriptionGate_yearly == null ) buttonRouter( "share" );
                    }
                } );

                layout.findViewById( R.id.subscribeButton ).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        if ( subscriptionGate_yearly == null ) buttonRouter( "subscribe" );
                    }
                } );

                layout.findViewById( R.id.moreAppsButton ).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        if ( subscriptionGate_yearly == null ) buttonRouter( "more_apps" );
                    }
                } );

                layout.findViewById( R.id.settingsButton ).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        if ( subscriptionGate_yearly == null ) buttonRouter( "settings" );
                    }
                } );

                // try to create the typefaces from the assets
                try {
                    // A font that fails to load is only logged; setup goes on with whatever value
                    // the typeface field already holds.
                    ptWebItalic = Typeface.createFromAsset( Globals.applicationContext.getAssets(), "fonts/PT_Serif-Web-Italic.ttf" );
                }
                catch ( Exception exception ) {
                    Log.e( "PT_Serif-Web-Italic", "Could not create font" );
                }

                try {
                    ptWebItalicBold = Typeface.createFromAsset( Globals.applicationContext.getAssets(), "fonts/PT_Serif-Web-BoldItalic.ttf" );
                }
                catch ( Exception exception ) {
                    Log.e( "PT_Serif-Web-BoldItalic", "Could not create font" );
                }

                try {
                    nunitoSans = Typeface.createFromAsset( Globals.applicationContext.getAssets(), "fonts/NunitoSans-SemiBold.ttf" );
                }
                catch ( Exception exception ) {
                    Log.e( "Nunito Sans", "Could not create font" );
                }

                categoryTV = layout.findViewById( R.id.categoryText );
                categoryTV.setTypeface( ptWebItalic );
                int labelHeight = categoryTV.getHeight();
                // Category text is 65% of the label's laid-out height, e.g. a 100-px label gives
                // 65-px text.
                categoryTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ( labelHeight * 0.65 ));
                categoryTV.setText( "" ); // initialize the category text field to blank
                categoryTV.setTextColor( Globals.categoryTextColor );

                newMessagesLabel = layout.findViewById( R.id.newMessagesText );
                newMessagesLabel.setTypeface( ptWebItalic );
                int newMessageLabelHeight = newMessagesLabel.getHeight();
                // The new-messages label holds several lines, so its text size is only 9% of its
                // height, e.g. 1000 px gives 90 px.
                newMessagesLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, (int) ( newMessageLabelHeight * 0.09 ) );

                // get the action text fields first

                actionLabelArray.clear();

                // The three-message labels fill actionLabelArray and titleLabelArray first,
                // matching the default of 3 set above; setNumMessages swaps them for other sizes.
                action31 = layout.findViewById( R.id.actionText13 );
                action31.setAlpha( 0f );
                action31.setTypeface( nunitoSans );

                action32 = layout.findViewById( R.id.actionText23 );
                action32.setAlpha( 0f );
                action32.setTypeface( nunitoSans );

                action33 = layout.findViewById( R.id.actionText33 );
                action33.setAlpha( 0f );
                action33.setTypeface( nunitoSans );

                actionLabelArray.add( action31 );
                actionLabelArray.add( action32 );
                actionLabelArray.add( action33 );

                // get the title text fields next

                titleLabelArray.clear();

                title31 = layout.findViewById( R.id.titleText13 );
                title31.setAlpha( 0f );
                title31.setTypeface( ptWebItalic );
                // Titles may wrap to two lines; setTitleText shrinks the text once the label
                // reports more than one line.
                title31.setSingleLine( false );
                title31.setMaxLines( 2 );

                title32 = layout.findViewById( R.id.titleText23 );
                title32.setAlpha( 0f );
                title32.setTypeface( ptWebItalic );
                title32.setSingleLine( false );
                title32.setMaxLines( 2 );

                title33 = layout.findViewById( R.id.titleText33 );
                title33.setAlpha( 0f );
                title33.setTypeface( ptWebItalic );
                title33.setSingleLine( false );
                title33.setMaxLines( 2 );

                titleLabelArray.add( title31 );
                titleLabelArray.add( title32 );
                titleLabelArray.add( title33 );

                action21 = layout.findViewById( R.id.actionText12 );
                action21.setAlpha( 0f );
                action21.setTypeface( nunitoSans );

                action22 = layout.findViewById( R.id.actionText22 );
                action22.setAlpha( 0f );
                action22.setTypeface( nunitoSans );

                title21 = layout.findViewById( R.id.titleText12 );
                title21.setAlpha( 0f );
                title21.setTypeface( ptWebItalic );
                title21.setSingleLine( false );
                title21.setMaxLines( 2 );

                title22 = layout.findViewById( R.id.titleText22 );
                title22.setAlpha( 0f );
                title22.setTypeface( ptWebItalic );
                title22.setSingleLine( false );
                title22.setMaxLines( 2 );

                action11 = layout.findViewById( R.id.actionText11 );
                action11.setAlpha( 0f );
                action11.setTypeface( nunitoSans );

                title11 = layout.findViewById( R.id.titleText11 );
                title11.setAlpha( 0f );
                title11.setTypeface( ptWebItalic );
                title11.setSingleLine( false );
                title11.setMaxLines( 2 );

                // get the stack views for 1, 2, and 3 messages

                stackView_3 = layout.findViewById( R.id.messageStackView3 );
                stackView_2 = layout.findViewById( R.id.messageStackView2 );
                stackView_1 = layout.findViewById( R.id.messageStackView1 );

                // create the recycler view adapter and attach it to the recycler view

                recyclerView = layout.findViewById( R.id.recyclerView );
                // The adapter holds this fragment, which provides selectReading and deleteReading
                // for the rows.
                adapter = new SaveAdapter( fragment );
                recyclerView.setAdapter( adapter );
                LinearLayoutManager layoutManager = new LinearLayoutManager( getContext() );
                recyclerView.setLayoutManager( layoutManager );

                // the load button loads the selected saved reading

                loadButton = layout.findViewById( R.id.loadButton );
                loadButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // display a message if the subscription is required

                        if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {
                            loadSaveSubscriptionAlert();  // show the alert message about subscription requirement
                        }
                        else {

                            // Acts only with a saved row selected: it restores the count and daily
                            // data, rebuilds the queue, resets the UI, closes the panel and shows
                            // the reading's name and time.
                            if ( savedSelection > -1 ) {
                                String savedLine = UserDefaults.INSTANCE.getSavedReadings().get( savedSelection );

                                // Saved lines are "name|count|time|dailyData", as written by the
                                // save dialog.
                                String[] fields = SaveAdapter.savedFields( savedLine );

                                // Integer.valueOf throws NumberFormatException if the count field
                                // is not a number.
                                int numMessages = Integer.valueOf(fields[1]);

                                setNumMessages( numMessages );

                                UserDefaults.INSTANCE.setNumReadingSelection( numMessages ); // set the number of readings

                                // The daily data is replaced before the queue is cleared and
                                // rebuilt, so anything that reads it afterwards sees the restored
                                // reading.
                                UserDefaults.INSTANCE.setDailyDataS( fields[3] );

                                // createPlayerItems(false) runs after clearQueue, so the queue is
                                // rebuilt from scratch rather than added to.
                                audioQueue.clearQueue();
                                audioQueue.createPlayerItems(false);
                                resetUIForNewMessages();
                                inhibitDateAudio = false;
                                animateLoadSaveView(false);
                                viewIsEnabled = true;

                                setReadingStatusImage();

                                // Builds a five-line prompt: the heading, the saved name with
                                // "from", the saved time text, then the availability line and the
                                // play hint after a blank line.
                                String readingText = String.format( "Your Reading\n%s from\n%s\n%s", fields[0], fields[2], "is available\n\nPress Play" );
                                newMessagesLabel.setText( readingText );

                            }

                        }
                    }
                } );

                buttonOutline = layout.findViewById( R.id.buttonOutline );

                saveButton = layout.findViewById( R.id.saveButton );
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Free users on daily rollover get the subscription alert instead of the
                        // save dialog, as with load and the size buttons.
                        if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {
                            loadSaveSubscriptionAlert();  // show the alert message about subscription requirement
                        }
                        else {

                            LayoutInflater li = LayoutInflater.from(getContext());
                            View promptsView = li.inflate(R.layout.save_dialog, null);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                            // set the save dialog layout to the alert dialog builder
                            alertDialogBuilder.setView(promptsView);

                            TextView titleText = promptsView.findViewById( R.id.title );
                            TextView messageText = promptsView.findViewById( R.id.message );
                            // Dialog text scales from 100 px on a 1440-px-wide view, e.g. a
                            // 1080-px view gives 75-px titles, about 64-px messages and about
                            // 49-px input.
                            float textSize = (float)Globals.viewWidth * 100f / 1440f;

                            titleText.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                            messageText.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize * 0.85f );

                            final EditText userInput = promptsView.findViewById(R.id.name);
                            userInput.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize * 0.65f );


                            // set dialog message
                            alertDialogBuilder
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    String name = userInput.getText().toString();
                                                    String dailyDataS = UserDefaults.INSTANCE.getDailyDataS();

                                                    // Empty daily data means the queue was cleared but
                                                    // not rebuilt, so the player items are made again
                                                    // before the data is read back.
                                                    if ( dailyDataS == null || dailyDataS.isEmpty() ) {

                                                        // in this instance, the audio queue has been cleared and the player queue not recreated

                                                        audioQueue.createPlayerItems( false );
                                                        dailyDataS = UserDefaults.INSTANCE.getDailyDataS();
                                                    }

                                                    int numMessages = UserDefaults.INSTANCE.getNumReadingSelection();

                                                    String numMessagesText = String.valueOf( numMessages );

                                                    Calendar calendar = Calendar.getInstance();
                                                    int year = calendar.get(Calendar.YEAR);
                                                    int month = calendar.get(Calendar.MONTH) + 1; // Note: zero based!
                                                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                                                    // Calendar.HOUR runs 0–11 and HOUR_OF_DAY decides
                                                    // the suffix: 00:07 gives HOUR 0, shown as "12:07
                                                    // a.m."; 13:05 gives "1:05 p.m.".
                                                    int hour = calendar.get( Calendar.HOUR);
                                                    int minutes = calendar.get(Calendar.MINUTE);
                                                    String ap = "a.m.";
                                                    if ( calendar.get( Calendar.HOUR_OF_DAY) > 11 ) {
                                                        ap = "p.m.";
                                                    }

                                                    if (hour == 0)
                                                        hour = 12;

                                                    // Minutes, month and day are zero-padded to two
                                                    // digits and the year is not padded; this text
                                                    // becomes the third field of the saved line.
                                                    String timeText = String.format( "%d:%02d %s %02d-%02d-%d", hour, minutes, ap, month, day, year );

                                                    String newSaveLine = String.format( "%s|%s|%s|%s", name, numMessagesText, timeText, dailyDataS );

                                                    ArrayList<String> savedReadings = UserDefaults.INSTANCE.getSavedReadings();
                                                    if ( savedReadings == null) savedReadings = new ArrayList<>();
                                                    // New saves go to index 0, so the list is newest
                                                    // first and every older row's index moves up by one;
                                                    // this is why the selection is cleared below.
                                                    savedReadings.add( 0, newSaveLine );

                                                    UserDefaults.INSTANCE.setSavedReadings( savedReadings );

                                                    // Clearing the selection and outline after the
                                                    // insert keeps savedSelection from pointing at a row
                                                    // that has shifted.
                                                    savedSelection = -1;
                                                    buttonOutline.setBackground( null );
                                                    adapter.update();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();
                        }

                    }
                });

                // initialize billing
                BillingManager.IABSTATE state = BillingManager.INSTANCE.getState();
                // The current billing state is applied once before the listener is attached, so a
                // state reached before this view existed is still handled.
                iabStateChanged( state );
                BillingManager.INSTANCE.setIabOperationsListener( fragment );

                // initialize the play/pause image
                pausePlayImage = layout.findViewById( R.id.playPauseImage );
                pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);

                // create the 3 divider views
                topDividerView = layout.findViewById( R.id.topDividerView );
                topDividerView.setImageBitmap( Utilities.bitmapFromAssets( "images/main/main_divider_line.png" ) );
                bottomDividerView = layout.findViewById( R.id.bottomDividerView );
                bottomDividerView.setImageBitmap( Utilities.bitmapFromAssets( "images/main/main_divider_line.png" ) );
                midDividerView = layout.findViewById( R.id.midDividerView );
                midDividerView.setImageBitmap( Utilities.bitmapFromAssets( "images/main/main_divider_line.png" ) );

                // hide them all at the start

                topDividerView.setVisibility( View.INVISIBLE );
                bottomDividerView.setVisibility( View.INVISIBLE );
                midDividerView.setVisibility( View.INVISIBLE );

                // Dividers start hidden at 1% width; extendLine makes them visible and scales them
                // to full width.
                topDividerView.setScaleX( 0.01f );
                bottomDividerView.setScaleX( 0.01f );
                midDividerView.setScaleX( 0.01f );

                // get the reference to the date field
                dateText = layout.findViewById( R.id.dateText );
                dateText.setTypeface( ptWebItalic );
                dateText.setText( "" ); // initialize the date text field to blank
                // Date text is 75% of the date label's laid-out height.
                float dateTextSize = dateText.getHeight() * 0.75f;
                dateText.setTextSize( TypedValue.COMPLEX_UNIT_PX, dateTextSize );

                // seed the date string that resetDayTime compares against
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get( Calendar.YEAR );
                int month = calendar.get( Calendar.MONTH );
                int dayOfWeek = calendar.get( Calendar.DAY_OF_WEEK );
                // Seeds the stored date key from day of week, zero-based month and year;
                // resetDayTime compares it with Utilities.todayString() and, when they differ,
                // replaces it and resets the screen.
                Globals.dateString = String.format( "%d-%d-%d", dayOfWeek, month, year );

                // update the timer and date to current values, then play the date/intro audio or just intro audio

                resetDayTime();
                // With true this only sets the base tint; the pulse, enabling input and the launch
                // gate come from a later call with false.
                setUIForPlayingDate( true );

                // start any background audio

                audioQueue.startBackgroundPlayer();

                // if the app is launching from a continuous alarm, start playback right away

                if ( Globals.continuousFromAlarm ) {

                    // Launch from a continuous alarm starts playback right away: it fades the
                    // label, clears the queue, starts the pulse, presses play, then forces the
                    // pause icon and enables input.
                    final ObjectAnimator anim = ObjectAnimator.ofFloat( newMessagesLabel, "alpha", 0 );
                    anim.setDuration( 350 );
                    anim.start();

                    audioQueue.clearQueue();
                    startTintCycle();
                    audioQueue.pausePlayPressed();
                    pausePlayImage.setImageResource( R.drawable.icon_pause );
                    pausePlayImage.getDrawable().setColorFilter( Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP);

                    pausePlayBlock = false;
                    viewIsEnabled = true;

                }  else {
                        // otherwise start with the date audio

                        audioQueue.playDate();
                        Log.e("playdate","465");

                }

                // re-initialize the sparkles

                if ( sparkles != null ) sparkles.clear();
                // Clearing first keeps the list at twenty particles if this setup runs again on a
                // recreated view.
                initializeSparkles();

                startSparkles();

                // create the load/save view

                loadSaveView = mainScreenView.findViewById( R.id.loadSaveView );
                GradientDrawable formColorDrawable = new GradientDrawable();
                formColorDrawable.setShape( GradientDrawable.RECTANGLE );
                formColorDrawable.setColor( Color.parseColor( "#f4e9e7" ) );
                // 4 dp corner radius converted with the system display density, e.g. density 3.0
                // gives 12 px.
                formColorDrawable.setCornerRadius( (int) ( 4 * Resources.getSystem().getDisplayMetrics().density ) );

                loadSaveView.setBackground( formColorDrawable );

                topBoundaryView = mainScreenView.findViewById( R.id.topBoundaryView );
                bottomBoundaryView = mainScreenView.findViewById( R.id.bottomBoundaryView );

                GradientDrawable boundaryColorDrawable = new GradientDrawable();
                boundaryColorDrawable.setShape( GradientDrawable.RECTANGLE );
                boundaryColorDrawable.setColor( Color.TRANSPARENT );

                int cornerRadius = (int) ( 4 * Resources.getSystem().getDisplayMetrics().density );
                int strokeWidth = (int) ( 1 * Resources.getSystem().getDisplayMetrics().density );
                boundaryColorDrawable.setStroke( strokeWidth, Color.BLACK );
                boundaryColorDrawable.setCornerRadius( cornerRadius );

                topBoundaryView.setBackground( boundaryColorDrawable );
                bottomBoundaryView.setBackground( boundaryColorDrawable );

                // The panel starts one full height below its laid-out position; each slide in
                // animateLoadSaveView moves it by that height from wherever it is now.
                loadSaveView.setY( loadSaveView.getY() + loadSaveView.getHeight() );

                // create all the needed listeners for the reading type buttons and the modal info dialogs

                singleReadingButton = mainScreenView.findViewById( R.id.singleReadingButton );
                singleReadingButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // display a message if the subscription is required

                        if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {
                            loadSaveSubscriptionAlert();  // show the alert message about subscription requirement
                        }
                        else {
                            // The size buttons index their graphics 0–2 but pass counts 1–3 to
                            // loadSelectedReading.
                            setReadingButtonGraphics(0);
                            loadSelectedReading(1);
                        }
                    }
                } );

                singleReadingInfoButton = mainScreenView.findViewById( R.id.singleInfoButton );
                singleReadingInfoButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utilities.displaySimpleAlert( AppConstants.kMessageTypeInfo1Title, AppConstants.kMessageTypeInfo1, getContext() );
                    }
                } );

                doubleReadingButton = mainScreenView.findViewById( R.id.doubleReadingButton );
                doubleReadingButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // display a message if the subscription is required

                        if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {
                            loadSaveSubscriptionAlert();  // show the alert message about subscription requirement
                        }
                        else {
                            setReadingButtonGraphics(1);
                            loadSelectedReading(2);
                        }
                    }
                } );

                doubleReadingInfoButton = mainScreenView.findViewById( R.id.doubleInfoButton );
                doubleReadingInfoButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utilities.displaySimpleAlert( AppConstants.kMessageTypeInfo2Title, AppConstants.kMessageTypeInfo2, getContext() );
                    }
                } );

                tripleReadingButton = mainScreenView.findViewById( R.id.tripleReadingButton );
                tripleReadingButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // display a message if the subscription is required

                        if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {
                            loadSaveSubscriptionAlert();  // show the alert message about subscription requirement
                        }
                        else {
                            setReadingButtonGraphics(2);
                            loadSelectedReading(3);
                        }
                    }
                } );

                tripleReadingInfoButton = mainScreenView.findViewById( R.id.tripleInfoButton );
                tripleReadingInfoButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        Utilities.displaySimpleAlert( AppConstants.kMessageTypeInfo3Title, AppConstants.kMessageTypeInfo3, getContext() );

                    }
                } );

                Button loadInfoButton = mainScreenView.findViewById( R.id.loadInfoButton );
                loadInfoButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        Utilities.displaySimpleAlert( AppConstants.kMessageSaveLoadInfoTitle, AppConstants.kMessageSaveLoadInfo, getContext() );

                    }
                } );


                // initialize the number of messages selection

                numMessagesSelection = -1;

                indicatorImage = layout.findViewById( R.id.indicatorImage );

                setReadingStatusImage();

                // if audio queue was created, that means this is first launch and we should show the subscription gate if needed

                if( createPlayerItems ) {
                    // Only a newly created audio queue marks a first launch, so the gate is
                    // offered there with the rollover check skipped.
                    showSubscriptionGate( true );
                }

                // Removing the listener keeps later layout passes from repeating all of the setup
                // above.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener( this );

            }
        });
        return mainScreenView;
    }

    /**
     * Applies a fresh reading of the given size: it switches the stack, stores the count, rebuilds
     * the queue and resets the UI; closing the panel here also clears the queue and empties the
     * daily data when numMessagesSelection is above -1.
     */
    void loadSelectedReading( int numReadings ) {

        setNumMessages( numReadings );

        UserDefaults.INSTANCE.setNumReadingSelection( numReadings ); // set the number of readings

        audioQueue.clearQueue();
        audioQueue.createPlayerItems(false);
        resetUIForNewMessages();
        inhibitDateAudio = false;
        animateLoadSaveView(false);

        setReadingStatusImage();

        viewIsEnabled = true;

    }

    /**
     * Shows the 1-, 2- or 3-message status icon from the stored count; a count of 0 or any other
     * value leaves the image unchanged, and nothing happens before indicatorImage is found.
     */
    void setReadingStatusImage() {

        // set the indicator image according to the setting in UserDefaults

        if ( indicatorImage != null ) {

            int numMessages = UserDefaults.INSTANCE.getNumReadingSelection();
            switch ( numMessages ) {

                case 0:
                    break;

                case 1:
                    indicatorImage.setImageResource( R.drawable.status_1msg );
                    break;

                case 2:
                    indicatorImage.setImageResource( R.drawable.status_2msg );
                    break;

                case 3:
                    indicatorImage.setImageResource( R.drawable.status_3msg );
                    break;

            }
        }
    }

    /**
     * Asks for confirmation before deleting; the deleting action is on the dialog's negative
     * button, labelled "OK", and "Cancel" is on the positive button.
     */
    public void deleteReading( final int idx ) {

        new AlertDialog.Builder(getContext())
                .setTitle("Delete Reading?")
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                ArrayList<String> savedReadings = UserDefaults.INSTANCE.getSavedReadings();

                                // remove(int) shifts later rows down by one, so the selection is
                                // cleared and the adapter refreshed straight after.
                                savedReadings.remove( idx );

                                UserDefaults.INSTANCE.setSavedReadings( savedReadings );

                                savedSelection = -1;
                                adapter.update();
                                buttonOutline.setBackground( null );
                            }
                        })
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();

    }

    /**
     * Records the tapped row's index, shows the outline and redraws the rows; the load button then
     * reads savedSelection.
     */
    public void selectReading( int idx ) {

        savedSelection = idx;

        buttonOutline.setBackground( selectionOutline );
        adapter.notifyDataSetChanged();

    }

    /**
     * Shows only the stack for the given count and rebuilds both label lists, so a position index
     * from the audio callbacks maps to that stack's labels; values other than 1–3 leave everything
     * unchanged.
     */
    @Override
    public void setNumMessages( int numMessages ) {

        // show the correct stack view

        switch ( numMessages ) {

            case 1:
                stackView_1.setVisibility( View.VISIBLE );
                stackView_2.setVisibility( View.INVISIBLE );
                stackView_3.setVisibility( View.INVISIBLE );

                actionLabelArray.clear();
                actionLabelArray.add( action11 );

                titleLabelArray.clear();
                titleLabelArray.add( title11 );

                break;

            case 2:
                stackView_1.setVisibility( View.INVISIBLE );
                stackView_2.setVisibility( View.VISIBLE );
                stackView_3.setVisibility( View.INVISIBLE );

                actionLabelArray.clear();
                actionLabelArray.add( action21 );
                actionLabelArray.add( action22 );

                titleLabelArray.clear();
                titleLabelArray.add( title21 );
                titleLabelArray.add( title22 );

                break;

            case 3:
                stackView_1.setVisibility( View.INVISIBLE );
                stackView_2.setVisibility( View.INVISIBLE );
                stackView_3.setVisibility( View.VISIBLE );

                actionLabelArray.clear();
                actionLabelArray.add( action31 );
                actionLabelArray.add( action32 );
                actionLabelArray.add( action33 );

                titleLabelArray.clear();
                titleLabelArray.add( title31 );
                titleLabelArray.add( title32 );
                titleLabelArray.add( title33 );

                break;

        }

    }

    /**
     * Alert for free users on daily rollover; "Subscription Info" routes to the subscribe screen
     * and closes the load/save panel.
     */
    void loadSaveSubscriptionAlert() {

        new AlertDialog.Builder(getContext())
                .setMessage( "Get unlimited readings and the Save feature with a subscription! Subscribe as a new customer for a Free 7 day trial!")
                .setTitle( "Subscription Required" )
                .setNegativeButton( "Subscription Info",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // go to the subscribe screen

                                buttonRouter( "subscribe" );

                                // hide the load/save view

                                animateLoadSaveView( false );

                            }
                        } )
                .setPositiveButton( "No Thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        } ).create().show();

    }

    /**
     * Works like a radio group that can be switched off: pressing the lit button turns it off and
     * sets -1, while any other press lights that button and darkens the rest; e.g. with 1
     * selected, pressing index 1 lights the double button and sets 2.
     */
    void setReadingButtonGraphics( int buttonPressed ) {

        // selecting a message button toggles it and turns the others off

        switch ( buttonPressed ) {

            case 0:

                if ( numMessagesSelection == 1 ) {

                    singleReadingButton.setBackgroundResource(R.drawable.btn_1msgreading);
                    numMessagesSelection = -1;

                }
                else {

                    singleReadingButton.setBackgroundResource(R.drawable.btn_1msgreading_on);
                    numMessagesSelection = 1;

                }
                doubleReadingButton.setBackgroundResource(R.drawable.btn_2msgreading);
                tripleReadingButton.setBackgroundResource(R.drawable.btn_3msgreading);
                break;

            case 1:

                singleReadingButton.setBackgroundResource(R.drawable.btn_1msgreading);
                if ( numMessagesSelection == 2 ) {

                    doubleReadingButton.setBackgroundResource(R.drawable.btn_2msgreading);
                    numMessagesSelection = -1;

                }
                else {

                    doubleReadingButton.setBackgroundResource(R.drawable.btn_2msgreading_on);
                    numMessagesSelection = 2;

                }
                tripleReadingButton.setBackgroundResource(R.drawable.btn_3msgreading);
                break;

            case 2:

                singleReadingButton.setBackgroundResource(R.drawable.btn_1msgreading);
                doubleReadingButton.setBackgroundResource(R.drawable.btn_2msgreading);
                if ( numMessagesSelection == 3 ) {

                    tripleReadingButton.setBackgroundResource(R.drawable.btn_3msgreading);
                    numMessagesSelection = -1;

                }
                else {

                    tripleReadingButton.setBackgroundResource(R.drawable.btn_3msgreading_on);
                    numMessagesSelection = 3;

                }
                break;

        }
    }

    /**
     * toggleState picks the direction, true sliding up and false sliding down; the state flag
     * flips on every accepted call whatever the argument, so the two stay in step only when the
     * argument is the opposite of the current state.
     */
    void animateLoadSaveView( boolean toggleState ) {

        // slide the load/save panel up into view or back down out of view

        if ( animating ) {
            return;
        }

        // Both flags change before any animation starts, so a second call during the 250 ms slide
        // is rejected by the animating check.
        animating = true;

        // the animation toggles the state of the view

        loadSaveViewState = !loadSaveViewState;

        // depending on the view state we proceed to animate it:  NOT VISIBLE -> VISIBLE, MOVES UP
        //                                                        VISIBLE -> NOT VISIBLE, MOVES DOWN

        if ( toggleState ) {

            // we must first make sure no items are selected when the panel is displayed, so the user is not confused
            // about properly deleting a reading

            singleReadingButton.setBackgroundResource(R.drawable.btn_1msgreading);
            doubleReadingButton.setBackgroundResource(R.drawable.btn_2msgreading);
            tripleReadingButton.setBackgroundResource(R.drawable.btn_3msgreading);
            numMessagesSelection = -1;
            savedSelection = -1;
            buttonOutline.setBackground( null );
            adapter.notifyDataSetChanged();

            // make sure the load/save button graphic is correct

            loadSaveButton.setBackgroundResource( R.drawable.btn_selectormenu_up_on );

            // move the view into its on screen position by translating it upwards the length of its height

            ObjectAnimator savedAnim = ObjectAnimator.ofFloat( loadSaveView, View.Y, loadSaveView.getY() - loadSaveView.getHeight() );
            savedAnim.setDuration( 250 );
            savedAnim.start();

            // fade in the background blocker; we set things up initially for a 0.0 alpha

            fadeView.setAlpha( 0f );
            fadeView.setVisibility( View.VISIBLE );
            ObjectAnimator savedFadeAnim = ObjectAnimator.ofFloat( fadeView, View.ALPHA, 1 );
            savedFadeAnim.setDuration( 250 );
            savedFadeAnim.start();

            // this is called when the animation is complete to make sure the load/save button has the correct graphic
            // when the panel sliding is completed

            ObjectAnimator.AnimatorListener animAlpha = new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {}

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {

                    // make sure the load/save button graphic is reverted to the 'down' state

                    loadSaveButton.setBackgroundResource( R.drawable.btn_selectormenu_dn );
                    // animating is cleared only here and in the closing slide's end listener;
                    // neither cancel handler clears it.
                    animating = false;
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {

                }
            };

            // attach the animation listener

            savedAnim.addListener( animAlpha );
        }

        else {

            // make sure the play button is shown

            pausePlayButton.setVisibility( View.VISIBLE );
            pausePlayButton.setAlpha( 1f );

            // if the user selected a 1, 2 or 3 message button, reset for a new reading of that size

            if ( numMessagesSelection > -1 ) {

                // set the number of readings

                audioQueue.clearQueue();

                resetUIForNewMessages();
                inhibitDateAudio = false;
                genericInstagramImage = true;

                // Closing with a size chosen starts a new reading of that size: the count is
                // stored and the daily data emptied, so the next play builds a fresh reading.
                UserDefaults.INSTANCE.setNumReadingSelection( numMessagesSelection );

                UserDefaults.INSTANCE.setDailyDataS( "" );

            }

            loadSaveButton.setBackgroundResource( R.drawable.btn_selectormenu_dn_on );

            // move the view out of its on screen position by translating it downwards the length of its height

            ObjectAnimator savedAnim = ObjectAnimator.ofFloat( loadSaveView, View.Y, loadSaveView.getY() + loadSaveView.getHeight() );
            savedAnim.setDuration( 250 );
            savedAnim.start();

            // hide the fade view

            ObjectAnimator savedFadeAnim = ObjectAnimator.ofFloat( fadeView, View.ALPHA, 0 );
            savedFadeAnim.setDuration( 250 );
            savedFadeAnim.start();

            // this is called when the animation is complete to make sure the load/save button has the correct graphic
            // when the panel sliding is completed

            ObjectAnimator.AnimatorListener animAlpha = new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {}

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {

                    // make sure the load/save button graphic is reverted to the 'up' state

                    loadSaveButton.setBackgroundResource( R.drawable.btn_selectormenu_up );

                    // The blocker becomes GONE after fading out, so it stops taking touches
                    // instead of sitting there invisible.
                    fadeView.setVisibility( View.GONE );
                    animating = false;

                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {

                }
            };

            // attach the animation listener

            savedAnim.addListener( animAlpha );
        }
    }

    /**
     * Dispatches footer, subscribe and track commands by name; it does nothing while input is
     * disabled or during a 750 ms debounce, so two taps 300 ms apart run only the first.
     */
    public void buttonRouter( String target ){

        if( !buttonBlocker && viewIsEnabled ){

            // block further button presses until the button handler completes

            buttonBlocker = true;
            buttonBlockerHandler = new Handler();
            buttonBlockerRunnable = new Runnable() {
                @Override
                public void run() {

                    // re-enable the button clicks

                    buttonBlocker = false;
                }
            };

            // A new handler and runnable are made per accepted press; the delayed run is what
            // clears buttonBlocker.
            buttonBlockerHandler.postDelayed( buttonBlockerRunnable, 750 );

            // Target names are plain strings from the click listeners; an unknown name only starts
            // the debounce.
            if( target.equals( "share" ) ){

                share();
            }
            else if( target.equals( "more_apps" ) ){

                ((AppActivity) Globals.activityContext).goToWebViewFragment( this, Globals.aboutAuthorHeader, Globals.moreAppsUrl, Constants.VIEW_SOURCE.MAIN_SCREEN, WebViewFragment.WEBVIEW_TYPE.MORE_APPS );
                Globals.whichWebview = Constants.WEBVIEW_OM;
            }
            else if( target.equals( "settings" ) ){

                ((AppActivity) Globals.activityContext).goToSettingsFragment( this );

            }
            else if( target.equals( "subscribe" ) ){

                // The load/save button is hidden before any subscribe path, so it cannot open the
                // panel over a gate.
                loadSaveButton.setVisibility( View.INVISIBLE );
                // Three outcomes: no product details and no network gives an alert; no details but
                // a network posts a billing setup; details present opens the subscription screen.
                if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable() ){

                    Utilities.displaySimpleAlert( "Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
                }
                else if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null )  {

                    // Billing setup is only scheduled when no progress dialog is showing.
                    if ( progress == null ) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {

                                Log.e("Querying Subscription", "Querying Inventory");

                                BillingManager.INSTANCE.setup();

                                if ( progress != null ) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                            }
                        });

                    }

                }
                else {

                    showSubscriptionScreen();
                }

            }
            else if( target.equals( "forward" ) ){

                // interrupt the audio and set up for the next track

                audioQueue.nextTrack();

            }
            else if( target.equals( "back" ) ){

                // interrupt the audio and set up for the previous track

                audioQueue.previousTrack();

            }
        }
    }

    /**
     * Builds twenty full-frame particles, ten with each burst image; it needs frameWidth and
     * frameHeight, which are set earlier in the same layout pass.
     */
    void initializeSparkles() {

        for( int i=0; i<10; i++ ) {
            MSSparkleParticle sparkle = Utilities.createSparkleParticle( 0, 0, frameWidth, frameHeight, "#00000000", layout );
            sparkle.initialize( frameWidth, frameHeight, R.drawable.fx_burst01);
            sparkles.add( sparkle );
        }

        // add the second set with the second image
        for( int i=0; i<10; i++ ) {
            MSSparkleParticle sparkle = Utilities.createSparkleParticle( 0, 0, frameWidth, frameHeight, "#00000000", layout );
            sparkle.initialize( frameWidth, frameHeight, R.drawable.fx_burst02);
            sparkles.add( sparkle );
        }
    }

    /**
     * Creates a fresh runnable that advances the particles and reposts itself every 60 ms, about
     * 16 updates a second, until stopSparkles removes it.
     */
    void startSparkles() {

        if ( sparklesHandler == null ) sparklesHandler = new Handler( Globals.applicationContext.getMainLooper());
        sparklesRunnable = new Runnable() {
            @Override
            public void run() {
                updateSparkles();

                sparklesHandler.postDelayed( this, 60 );
            }
        };

        sparklesHandler.post( sparklesRunnable );

    }

    /**
     * Removes only the runnable now stored in sparklesRunnable.
     */
    void stopSparkles() {
        sparklesHandler.removeCallbacks( sparklesRunnable );
    }

    void updateSparkles() {

        for( int i=0; i<sparkles.size(); i++ ) {
            sparkles.get(i).update();
        }
    }

    /**
     * Advances the center sparkles by one frame; the loop in startStopTempSparkles runs it.
     */
    void updateCenterSparkles() {

        for( int i=0; i<sparkles.size(); i++ ) {
            centerSparkles.get(i).update();
        }

    }

    /**
     * The 20 center sparkles are built on the first call only. A start replaces the 60ms update
     * loop on the main looper; a stop ends it and hides the sparkles.
     */
    @Override
    public void startStopTempSparkles( boolean start ) {

        if ( centerSparkles == null ) {
            centerSparkles = new ArrayList<>();

            for (int i = 0; i < 10; i++) {
                MSCenterSparkle sparkle = Utilities.createCenterSparkle(0, 0, frameWidth, frameHeight, "#00000000", layout);
                sparkle.initialize(frameWidth, frameHeight, R.drawable.fx_burst04);
                centerSparkles.add(sparkle);
            }

            // add the second set with the second image
            for (int i = 0; i < 10; i++) {
                MSCenterSparkle sparkle = Utilities.createCenterSparkle(0, 0, frameWidth, frameHeight, "#00000000", layout);
                sparkle.initialize(frameWidth, frameHeight, R.drawable.fx_burst05);
                centerSparkles.add(sparkle);
            }

        }

        if ( centerSparklesHandler == null ) centerSparklesHandler = new Handler( Globals.applicationContext.getMainLooper());
        // Pending runs are removed before either branch, so a start replaces the running loop
        // instead of adding a second one.
        centerSparklesHandler.removeCallbacks( centerSparklesRunnable );
        // Stopping hides the particles with alpha 0 and keeps them for the next start.
        if ( !start ) {
            for ( MSCenterSparkle sparkle : centerSparkles ) sparkle.setAlpha( 0f );
            return;
        }
        centerSparklesRunnable = new Runnable() {
            @Override
            public void run() {
                updateCenterSparkles();

                centerSparklesHandler.postDelayed( this, 60 );
            }
        };

        centerSparklesHandler.post( centerSparklesRunnable );

    }

    /**
     * Places two rows of the four cloud images, each row 30% of the frame tall, one at the top and
     * one starting at 70% height; e.g. a 2000-px frame fills 0–600 and 1400–2000.
     */
    void initializeClouds() {

        ArrayList<Integer> cloudImages = new ArrayList<>();
        ArrayList<Float> ratios = new ArrayList<>();

        cloudImages.add( R.drawable.fx_cloud01 );
        ratios.add( Utilities.aspectRatio( R.drawable.fx_cloud01 ) );

        cloudImages.add( R.drawable.fx_cloud02 );
        ratios.add( Utilities.aspectRatio( R.drawable.fx_cloud02 ) );

        cloudImages.add( R.drawable.fx_cloud03 );
        ratios.add( Utilities.aspectRatio( R.drawable.fx_cloud03 ) );

        cloudImages.add( R.drawable.fx_cloud04 );
        ratios.add( Utilities.aspectRatio(R.drawable.fx_cloud04) );

        for( int i=0; i<4; i++ ) {
            // Each cloud gets its image's aspect ratio, measured above, so it can size itself
            // inside its band.
            Utilities.createCloud( 0, 0, frameWidth, (int)( frameHeight * 0.3f ), "#00000000", cloudContainer )
                    .initialize( frameWidth, (int)( frameHeight * 0.3f ), cloudImages.get( i ), ratios.get( i ) );
        }

        for( int i=0; i<4; i++ ) {
            Utilities.createCloud( 0, (int)( frameHeight * 0.7f ), frameWidth, (int)( frameHeight * 0.3f ), "#00000000", cloudContainer )
                    .initialize( frameWidth, (int)( frameHeight * 0.3f ), cloudImages.get( i ), ratios.get( i ) );
        }

    }

    /**
     * Renders the current reading onto a share image and opens the system share chooser; the
     * progress dialog shows first, and the work runs one second later on a handler.
     */
    void share() {

        progress = ProgressDialog.show(Globals.activityContext, null, "Preparing share options...");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Paint to use when creating our bitmap

                Paint paint = new Paint();
                paint.setFilterBitmap( true );
                paint.setAntiAlias(true); // to make it look nice
                paint.setTextAlign(Paint.Align.CENTER); // center the text

                String category = "";

                ArrayList<String> actions = null;
                ArrayList<String> titles = null;

                // A new date or empty daily data leaves actions null, which selects the template
                // image without messages.
                String dailyDataS =  UserDefaults.INSTANCE.getDailyDataS();

                // if there is a new date, we do not show messages for sharing

                if ( Utilities.isNewDate() || dailyDataS.length() <= 0 ) {

                    actions = null;
                    titles = null;

                }
                else {
                    // Gson reads the daily data as a list of maps: element 0 holds "category",
                    // element 1 "titles" and element 2 "actions".
                    ArrayList dailyData = new Gson().fromJson(dailyDataS, new ArrayList().getClass());
                    category = (String) ((LinkedTreeMap) dailyData.get( 0 )).get( "category" );
                    titles = (ArrayList<String>) ((LinkedTreeMap) dailyData.get( 1 )).get( "titles" );
                    actions = (ArrayList<String>) ((LinkedTreeMap) dailyData.get( 2 )).get( "actions" );
                }

                boolean imageWritten = false;
                try {

                    Bitmap bitmap;

                    if ( actions != null ) {

                        paint.setTypeface( categoryTV.getTypeface() );
                        paint.setTextSize( 65.0f);

                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get( Calendar.YEAR );
                        int month = calendar.get( Calendar.MONTH ) + 1;
                        int day = calendar.get( Calendar.DAY_OF_MONTH );
                        String dateString = String.format( "%d-%d-%d", day, month, year );

                        Date date = null;
                        String formattedDate = "";

                        try {
                            // The day-month-year string is parsed back into a Date, then formatted
                            // as weekday, month name and day number; if that fails the date line
                            // stays empty.
                            date = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
                            formattedDate = new SimpleDateFormat( "EEEE, MMMM d" ).format(date);
                        } catch (Exception exception) {

                        }

                        bitmap = Utilities.bitmapFromAssets("images/share/instagram01.png" );
                        // Asset bitmaps cannot be drawn on directly, so a mutable ARGB_8888 copy
                        // backs the Canvas.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bitmap);

                        // All text is centred on x = 540 because the paint aligns to center.
                        canvas.drawText( formattedDate, 540.0f, 320.0f, paint);

                        paint.setTextSize( 50.0f );
                        paint.setColor( Color.WHITE );

                        for (int i = 0; i < actions.size(); i++) {
                            String action = actions.get(i);
                            String title = titles.get(i);

                            // Share fonts come from the first on-screen action and title labels,
                            // so they match the screen.
                            Typeface typeface = actionLabelArray.get(0).getTypeface();

                            paint.setColor( Globals.actionColor );
                            paint.setTypeface( typeface );
                            paint.setTextSize( 38.0f );

                            // Rows are 145 px apart: action baselines at 530 + 145·i and title
                            // baselines 64 px lower; e.g. row 2 uses 820 and 884.
                            canvas.drawText(action, 540.0f, (530 + 145 * i), paint);

                            typeface = titleLabelArray.get(0).getTypeface();
                            paint.setTypeface( typeface );

                            paint.setColor( Globals.titleColor );
                            paint.setTextSize( 50.0f );

                            float titleWidth = paint.measureText( title );

                            // Titles narrower than 700 px at 50 px text go on one line; wider ones
                            // wrap at 40 px within 700 px.
                            if( titleWidth < 700  ) {

                                canvas.drawText(title, 540.0f, (594 + 145 * i), paint);
                            }
                            else {

                                // We use a text block when the title is too long to fit in the provided 1-line area

                                TextPaint textPaint = new TextPaint();
                                textPaint.setTextSize( 40.0f );
                                textPaint.setTypeface( typeface );
                                textPaint.setColor( Globals.titleColor );

                                Rect bounds = new Rect();
                                bounds.left = 0;
                                bounds.right = 700;
                                bounds.top = 0;
                                bounds.bottom = 100;

                                // Draw the text

                                StaticLayout sl = new StaticLayout(title, textPaint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
                                canvas.save();
                                // The wrapped block is 700 px wide with its top-left at x 190, so
                                // it spans 190–890 and stays centred on 540; its top sits at the
                                // action's baseline.
                                canvas.translate(190, (530 + 145 * i));
                                sl.draw(canvas);
                                canvas.restore();

                            }
                        }
                    }

                    else {

                        bitmap = Utilities.bitmapFromAssets("images/share/instagram_nomessages.png" );
                    }

                    // Writes files/images/image.png, overwriting the previous share image.
                    File imagePath = new File(Globals.applicationContext.getFilesDir(), "images");
                    imagePath.mkdirs();
                    FileOutputStream stream = new FileOutputStream(imagePath + "/image.png" );

                    // The file is JPEG-encoded at quality 90 despite the .png name, which matches
                    // the image/jpeg type on the intent.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.close();
                    imageWritten = true;
                } catch (IOException e) { // Catch the exception
                    e.printStackTrace();
                }

                // share the bitmap externally, once it is written

                File imagePath = new File(Globals.applicationContext.getFilesDir(), "images");
                File newFile = new File(imagePath, "image.png" );
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this package-based authority is declared.
                Uri contentUri = FileProvider.getUriForFile(Globals.applicationContext, Globals.packageName + ".fileprovider", newFile);

                // The chooser opens only when the file was written without an IOException.
                if( imageWritten && contentUri != null ) {

                    // The read grant goes to this app's own package; the intent's
                    // FLAG_GRANT_READ_URI_PERMISSION passes read access to the chosen target.
                    Globals.applicationContext.grantUriPermission( Globals.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );

                    Intent shareIntent = new Intent();
                    shareIntent.setAction( Intent.ACTION_SEND);
                    shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                    shareIntent.setType( "image/jpeg" );
                    shareIntent.putExtra( Intent.EXTRA_STREAM, contentUri );

                    shareIntent.putExtra( Intent.EXTRA_SUBJECT, "333 Oracle of Heart Wisdom - Mira Holloway" );
                    shareIntent.putExtra( Intent.EXTRA_TEXT, "https://oracle-app.example\n\n" );

                    startActivity(Intent.createChooser(shareIntent, "333 Oracle of Heart Wisdom - Mira Holloway" ));
                }

                // The dialog is dismissed whether or not sharing started, and progress is cleared
                // so other code sees no dialog showing.
                if ( progress != null ) {
                    progress.dismiss();
                    progress = null;
                }

            }
        }, 1000 );  // 1 sec delay
    }

    // implement these base class abstract functions in the appropriate platform main screen class

    @Override
    public void resetUIForNewMessages() {
        // Returns the screen to the waiting state: base-tinted play icon, message labels hidden by
        // alpha, blank category, new-messages label shown, dividers collapsed and the status icon
        // refreshed.
        pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);

        pausePlayImage.setImageResource( R.drawable.icon_play );
        // Both lists are indexed together; setNumMessages always fills them to the same length.
        for ( int i=0; i<actionLabelArray.size(); i++ ) {
            TextView actionLabel = actionLabelArray.get( i );
            TextView titleLabel = titleLabelArray.get( i );

            actionLabel.setTextColor( Globals.actionColor );
            titleLabel.setTextColor( Globals.titleColor );

            actionLabel.setAlpha( 0 );
            titleLabel.setAlpha( 0 );

        }
        categoryTV.setText( "" ); // initialize the category text field to blank

        newMessagesLabel.setAlpha( 1 );               // the label should be fully opaque now

        topDividerView.setVisibility( View.INVISIBLE );
        bottomDividerView.setVisibility( View.INVISIBLE );
        midDividerView.setVisibility( View.INVISIBLE );

        topDividerView.setScaleX( 0.01f );
        bottomDividerView.setScaleX( 0.01f );
        midDividerView.setScaleX( 0.01f );

        // update the status image according to the user's setting

        setReadingStatusImage();

    }

    /**
     * Adds the yearly gate unless a check exits first; skipRolloverCheck true skips the same-day
     * test, which is how launch and the armed play-press path force the gate.
     */
    public void showSubscriptionGate( boolean skipRolloverCheck ) {

        // Early exits: gate inhibited globally, user subscribed, or trial mode with the trial flag
        // not set.
        if ( Globals.inhibitGate ) return;

        if (UserDefaults.INSTANCE.getHasSubscription()) return;

        if (Globals.omTrial && !PersistentData.INSTANCE.readFileOMTrial() ) return;

        // With daily rollover, a same-day reading that is already stored means the free reading is
        // still usable, so no gate appears.
        if ( !skipRolloverCheck && Globals.freeMessagesDayRollover ) {
            boolean result = Utilities.isNewDate();

            String dailyDataS = UserDefaults.INSTANCE.getDailyDataS();

            // on the same date with a reading already generated, don't show the gate

            if ( !result && dailyDataS.length() != 0 ) return;

        }

        // Same three-way product-details check as the subscribe route: an alert offline, a posted
        // setup when details are missing, otherwise the gate.
        if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable() ){

            Utilities.displaySimpleAlert( "Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
        }
        else if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null )  {

            if ( progress == null ) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Log.e("Querying Subscription", "Querying Inventory");

                        BillingManager.INSTANCE.setup();

                        if ( progress != null ) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                    }
                });

            }

        }
        else {

            loadSaveButton.setVisibility( View.INVISIBLE );

                // A new yearly gate view replaces any shown one each time this branch runs, filling
                // the layout over the other controls.
                if ( subscriptionGate_yearly != null ) layout.removeView( subscriptionGate_yearly );
                subscriptionGate_yearly = new SubscriptionGate_Yearly(Globals.activityContext);
                subscriptionGate_yearly.setCancelButtonListener(this);

                // add the new view to the base layout

                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                layout.addView(subscriptionGate_yearly, layoutParams);

            // The blocker is shown under the gate so the controls behind it cannot be reached.
            fadeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the full subscription screen after the same product-details checks; unlike the yearly
     * gate, it adds a new view without removing an existing one first.
     */
    public void showSubscriptionScreen() {

        if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable() ){

            Utilities.displaySimpleAlert( "Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
        }
        else if ( BillingManager.INSTANCE.getMonthlySkuDetails() == null )  {

            if ( progress == null ) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Log.e("Querying Subscription", "Querying Inventory");

                        BillingManager.INSTANCE.setup();

                        if ( progress != null ) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                    }
                });

            }

        }
        else {

            loadSaveButton.setVisibility( View.INVISIBLE );

                // The fragment listens for cancel, so cancelPressed can take the view away again.
                subscriptionGate = new SubscriptionGate(Globals.activityContext);
                subscriptionGate.setCancelButtonListener(this);

                // add the new view to the layout

                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                layout.addView(subscriptionGate, layoutParams);

                fadeView.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Removes whichever gate views are referenced, nulls both fields so startTintCycle shows the
     * load/save button again, hides the blocker and shows that button at once.
     */
    public void removeSubscriptionGate() {

        if ( subscriptionGate_yearly != null ) layout.removeView( subscriptionGate_yearly  );
        subscriptionGate_yearly = null;

        if ( subscriptionGate != null ) layout.removeView( subscriptionGate  );
        subscriptionGate = null;

        fadeView.setVisibility( View.GONE );

        loadSaveButton.setVisibility( View.VISIBLE );

    }

    /**
     * Safe to call with no dialog showing; progress always ends null.
     */
    void dismissProgress() {
        if (progress != null) progress.dismiss();
        progress = null;
    }

    /**
     * Reacts to billing state changes by showing or dismissing progress, toasts and gates; the
     * work is posted through new Handler(), so it runs on the looper of the thread that made the
     * call.
     */
    @Override
    public void iabStateChanged(final BillingManager.IABSTATE state) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                switch (state) {

                    // Setup and inventory queries share one branch.
                    case SETTING_UP:
                    case QUERYING_INVENTORY: {
                        if ( progress == null ) {
                            Log.e("Querying Inventory", "Querying Inventory");
                            if ( progress != null ) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for purchases...");
                        }
                        break;
                    }
                    // A "Making purchase" dialog appears only if none is showing; the purchase
                    // outcome cases dismiss it.
                    case PURCHASING: {
                        if ( progress == null ) progress = ProgressDialog.show(Globals.activityContext, null, "Making purchase...");
                        break;
                    }
                    // On a failed setup, a subscriber still has the gate removed, while a
                    // non-subscriber gets a connection toast; either way the queries count as
                    // complete.
                    case SETUP_FAILED:
                    {
                        dismissProgress();
                        if ( !BillingManager.INSTANCE.getHasSubscription() ) {
                            Utilities.showToast("The subscription check failed. Please make sure you are connected to the internet.");
                        }
                        else {
                            removeSubscriptionGate();
                        }
                        subscriptionQueriesComplete = true;
                        break;
                    }
                    case QUERY_INVENTORY_SUCCESS: {
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        dismissProgress();
                        // After a successful query the gate is shown only for non-subscribers
                        // while launchGatedSubscriptionScreen is set, and with the rollover check
                        // applied.
                        if ( !BillingManager.INSTANCE.getHasSubscription() && launchGatedSubscriptionScreen ) {

                            showSubscriptionGate( false );
                        }

                        subscriptionQueriesComplete = true;
                        break;
                    }
                    case QUERY_INVENTORY_FAILED:
                    {
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        dismissProgress();
                        if ( !BillingManager.INSTANCE.getHasSubscription() ) {
                            Utilities.showToast("The subscription check failed. Please make sure you are connected to the internet.");
                        }
                        else {
                            removeSubscriptionGate();
                        }
                        subscriptionQueriesComplete = true;
                        break;
                    }
                    case PURCHASE_FAILED: {
                        dismissProgress();

                        Utilities.showToast("Your purchase attempt has failed. There may be a problem with your payment method or internet connection.");
                        break;
                    }
                    case PURCHASE_CANCELLED: {
                        dismissProgress();
                        break;
                    }
                    // After a purchase the gate goes, the daily data is emptied so a fresh reading
                    // is built, and the reminder offer appears at most once.
                    case PURCHASE_SUCCESS: {
                        dismissProgress();

                        // purchase succeeded; update the UI now

                        removeSubscriptionGate();
                        UserDefaults.INSTANCE.setDailyDataS( "" );
                        resetUIForNewMessages();

                        if( !UserDefaults.INSTANCE.getNotificationDialogShown() ) {

                            new AlertDialog.Builder(getContext())
                                    .setMessage("Do you want to turn on Daily Reminders?")
                                    .setTitle("Daily Reminder")
                                    .setIcon(R.drawable.icon_time)
                                    .setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton("YES",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    // set the default reminder time and switch user defaults to 'on'

                                                    String reminderTime = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
                                                    String[] reminderTimeArray = reminderTime.split(",");

                                                    Utilities.setAlarm(Integer.valueOf(reminderTimeArray[0]), Integer.valueOf(reminderTimeArray[1]), Globals.applicationContext);
                                                    UserDefaults.INSTANCE.setNotificationsOn(true);
                                                    UserDefaults.INSTANCE.setNotificationsTime(reminderTime);

                                                }
                                            }).create().show();
                        }
                        // Marked shown whatever the answer, so the reminder prompt never returns
                        // after the first purchase.
                        UserDefaults.INSTANCE.setNotificationDialogShown();

                        break;
                    }
                    case NO_INTERNET: {
                        dismissProgress();

                        AlertDialog alert = new AlertDialog.Builder(getContext())
                                .setTitle("No Internet")
                                .setMessage("Please check your internet connection and try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // nothing to do; the dialog just closes
                                            }
                                        }
                                ).setCancelable( false )
                                .create();
                        // Icon id 0 leaves the alert without an icon.
                        alert.setIcon( 0 );
                        alert.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Starts the play-button pulse, fading the tint from cycleTintColor1 to cycleTintColor2 and
     * back over 2.5 s each way, and keeps the screen on while it runs.
     */
    void startTintCycle() {

        if( loadSaveButton != null ) {
            if (subscriptionGate == null && subscriptionGate_yearly == null ) {
                loadSaveButton.setVisibility( View.VISIBLE );
            }
        }

        // Without an attached activity there is no window for the keep-screen-on flag, so the
        // pulse is not started.
        if ( getActivity() == null ) return;

        // The handler is bound to the main looper, so the runnable can touch views whatever thread
        // started the cycle.
        if ( tintHandler == null ) tintHandler = new Handler( Globals.applicationContext.getMainLooper());
        tintCycleStartTime = System.currentTimeMillis();
        tintCycleDirection = true;

        pausePlayImage.setImageResource( R.drawable.icon_play );

        // Paired with clearFlags in setPausePlayToPause and in the play button's pause branch.
        getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        int r1 = Color.red( Globals.cycleTintColor1 );
        int g1 = Color.green( Globals.cycleTintColor1 );
        int b1 = Color.blue( Globals.cycleTintColor1 );

        int r2 = Color.red( Globals.cycleTintColor2 );
        int g2 = Color.green( Globals.cycleTintColor2 );
        int b2 = Color.blue( Globals.cycleTintColor2 );

        tintRunnable = new Runnable() {
            @Override
            public void run() {

                if( loadSaveButton != null && subscriptionGate == null && subscriptionGate_yearly == null ) {
                    loadSaveButton.setVisibility( View.VISIBLE );
                }
                else {
                    loadSaveButton.setVisibility( View.INVISIBLE );
                }

                // Elapsed seconds divided by 2.5 give the raw progress of the current half-cycle,
                // e.g. 1.25 s gives 0.5.
                long timeDiff = System.currentTimeMillis() - tintCycleStartTime;
                float timeFactor = (float)timeDiff / 1000f;
                float ptFactor = timeFactor / 2.5f;  // we use this to decide how far along to interpolate between the two colors in the cycle

                // Going forward, the progress is clamped to 1, eased with Utilities.interpolate,
                // and on reaching 1 the direction flips and the clock restarts.
                if ( tintCycleDirection ) {
                    ptFactor = ( ptFactor > 1f ) ? 1f : ptFactor;
                    ptFactor = Utilities.interpolate( ptFactor );

                    if ( ptFactor >= 1f ) {
                        tintCycleDirection = false;
                        tintCycleStartTime = System.currentTimeMillis();
                        ptFactor = 1f;
                    }
                }
                else {
                    // Going back, the progress is mirrored to 1 − t/2.5 and clamped at 0; at 0 the
                    // direction flips again.
                    ptFactor = 1f - ( ptFactor );
                    ptFactor = ( ptFactor < 0f ) ? 0f : ptFactor;
                    ptFactor = Utilities.interpolate( ptFactor );

                    if ( ptFactor <= 0f ) {
                        tintCycleDirection = true;
                        tintCycleStartTime = System.currentTimeMillis();
                        ptFactor = 0f;
                    }
                }



                // calculate the new tint based on time elapsed

                int r = (int)( r1 + ( ( r2 - r1 ) * ptFactor ) );
                int g = (int)( g1 + ( ( g2 - g1 ) * ptFactor ) );
                int b = (int)( b1 + ( ( b2 - b1 ) * ptFactor ) );

                // Each channel is interpolated linearly, e.g. red 0 to 200 at an eased progress of
                // 0.5 gives 100; alpha is always 255.
                int tintColor = Color.argb( 255, r, g, b );

                pausePlayImage.getDrawable().setColorFilter( tintColor, PorterDuff.Mode.SRC_ATOP);

                // Reposts itself every 60 ms until stopTintCycle removes tintRunnable.
                tintHandler.postDelayed( this, 60 );
            }
        };

        tintHandler.post( tintRunnable );

    }

    /**
     * Removes only the runnable now held in tintRunnable; a null handler means no cycle was ever
     * started.
     */
    void stopTintCycle() {
        if ( tintHandler != null ) tintHandler.removeCallbacks( tintRunnable );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both sparkle loops run on the main looper and would keep updating views after the view
        // is destroyed, so they are stopped here.
        stopSparkles();
        if ( centerSparklesHandler != null ) centerSparklesHandler.removeCallbacks( centerSparklesRunnable );

    }

    /*

        Abstract methods from base class defined here

     */

    @Override
    public void setCategoryLabelText(String category) {
        categoryTV.setText( category);
    }

    /**
     * With three messages, index 1 grows the top divider and index 2 the bottom one; with two
     * messages any index grows the middle one; others are ignored.
     */
    @Override
    public void extendLine( int idx ) {
        int numMessages = UserDefaults.INSTANCE.getNumReadingSelection();
        if ( numMessages == 3 ) {
            if ( idx == 1 ) {
                // The visibility check keeps repeated calls from restarting a divider's 2 s grow
                // animation.
                if ( topDividerView.getVisibility() == View.INVISIBLE ) {
                    topDividerView.setVisibility(View.VISIBLE);
                    ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(topDividerView, "scaleX", 1);
                    scaleAnimator.setDuration(2000);
                    scaleAnimator.start();
                }
            }
            else if (idx == 2 ) {
                if ( bottomDividerView.getVisibility() == View.INVISIBLE ) {
                    bottomDividerView.setVisibility(View.VISIBLE);
                    ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(bottomDividerView, "scaleX", 1);
                    scaleAnimator.setDuration(2000);
                    scaleAnimator.start();
                }
            }
        }
        else if ( numMessages == 2) {
            if ( midDividerView.getVisibility() == View.INVISIBLE ) {
                midDividerView.setVisibility(View.VISIBLE);
                ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(midDividerView, "scaleX", 1);
                scaleAnimator.setDuration(2000);
                scaleAnimator.start();
            }

        }
    }

    /**
     * Stops the pulse look by resetting the play icon and its base tint, and clears highlights by
     * restoring the normal label colours.
     */
    @Override
    public void readingComplete() {

        // stop the pulsing button when the readings are complete

        pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        pausePlayImage.setImageResource( R.drawable.icon_play );

        for ( int i=0; i<actionLabelArray.size(); i++ ) {

            // reset the colors of the action and title labels

            TextView actionLabel = actionLabelArray.get( i );
            TextView titleLabel = titleLabelArray.get( i );

            actionLabel.setTextColor( Globals.actionColor );
            titleLabel.setTextColor( Globals.titleColor );
        }

        // the category label and the divider lines are left as they are

    }

    /**
     * Puts the plain play icon back, then restarts the pulse so the button invites the next press.
     */
    @Override
    public void messageBlockCompleted() {

        // this is called after messages and audios are done in order to prepare the screen for the next input

        pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        pausePlayImage.setImageResource( R.drawable.icon_play );

        // we need to restart the pulsating code since the button has now been reset to 'off'

        startTintCycle();

    }

    /**
     * true only applies the base tint; false starts the pulse, enables input and, on the first
     * call after launch, may show the subscription gate.
     */
    @Override
    public void setUIForPlayingDate( boolean useIntro ) {

        if ( useIntro ) {
            pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            pausePlayImage.getDrawable().setColorFilter( Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);

            startTintCycle();
            viewIsEnabled = true;

            // on app launch, show the subscription gate if needed

            if ( isAppLaunch ) {

                isAppLaunch = false;
                // The gate is skipped here for free rollover users, because resetDayTime and the
                // play button handle their gate; others without a subscription see it.
                if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() ) {

                    // do not show the gate here when readings roll over daily without a subscription

                }
                else {
                    if (!BillingManager.INSTANCE.getHasSubscription()) {

                        showSubscriptionGate(false);

                    } else {

                        // subscribers get to proceed without interruption

                        viewIsEnabled = true;
                    }
                }

            }
        }
    }

    /**
     * Disabled back and forward buttons are dimmed to half opacity.
     */
    @Override
    public void enableAdvanceButtons( boolean doEnable ) {

        backImage.setAlpha( doEnable ? 1f : 0.5f );
        fwdImage.setAlpha( !doEnable ? 0.5f : 1f );

        backButton.setEnabled( doEnable );
        fwdButton.setEnabled( doEnable );

    }

    @Override
    public String chooseCategory() {

        // Picks uniformly from Globals.categoryText; an empty list makes nextInt(0) throw
        // IllegalArgumentException.
        int idx = Globals.random.nextInt( Globals.categoryText.size() );
        return Globals.categoryText.get( idx );

    }

    /**
     * Returns the first category whose reading count equals the stored selection; with no match it
     * returns the first key, and an empty map gives "".
     */
    @Override
    public String chooseCategoryWithSelection() {

        String category = "";
        int numMessages = UserDefaults.INSTANCE.getNumReadingSelection();
        Set<String> keys = Globals.readingsPerCategory.keySet();
        // Which key comes first depends on the map's iteration order.
        for ( String key : keys ) {
            if ( Globals.readingsPerCategory.get( key ) == numMessages )
                return key;
        }

        keys = Globals.readingsPerCategory.keySet();
        // The loop returns on its first key.
        for ( String key : keys ) {
            // return the first category; none have a match
            return key;
        }

        return category;
    }

    /**
     * Shows one message action at position idx and fades it in over 350 ms; null text, or a label
     * not yet laid out, is skipped without effect.
     */
    @Override
    public void setActionText(String action, int idx) {
        if ( action == null ) return;
        TextView label = actionLabelArray.get( idx );

        Layout layout = label.getLayout();
        // getLayout() is null before the TextView is measured, so the size cannot be computed yet.
        if ( layout == null ) return;

        float textSize = (float) layout.getHeight() * 0.85f;  // we're trying to fit the text height exactly within the label text area
        // The size is 85% of the text layout height, e.g. 60 px gives 51 px; it is cached on first
        // use per position, so that position keeps the size in every stack size.
        if ( actionFontSizes.get( idx ) == 0 ) actionFontSizes.set( idx, textSize );

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionFontSizes.get( idx ) );
        label.setText(action );

        ObjectAnimator anim = ObjectAnimator.ofFloat( label, "alpha", 1 );
        anim.setDuration( 350 );
        anim.start();
    }

    @Override
    public void setTitleText(String title, int idx) {
        if ( title == null ) return;
        TextView label = titleLabelArray.get( idx );

        // Starts at 57% of the label height, e.g. 100 px gives 57-px text.
        int textSize = (int) ( label.getHeight() * 0.57 );
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize );
        label.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The listener removes itself on the next layout, so each call checks the wrap
                // only once.
                label.removeOnLayoutChangeListener(this); // remove this listener

                int lines = label.getLineCount();
                // A title that wraps drops to 38% of the label height, e.g. 38 px for a 100-px
                // label, so the two lines fit.
                if ( lines > 1 ) {
                    int textSize = (int) ( label.getHeight() * 0.38 );
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize );
                    label.invalidate();
                }

            }
        });

        label.setText( title );

        ObjectAnimator anim = ObjectAnimator.ofFloat( label, "alpha", 1 );
        anim.setDuration( 350 );
        anim.start();
    }

    /**
     * Highlights the labels at activeIdx and restores the normal colours on the rest; an index
     * outside the list leaves every label unhighlighted.
     */
    @Override
    public void setMessageHighlight( int activeIdx ) {
        for ( int i=0; i<titleLabelArray.size(); i++ ) {
            TextView actionLabel = actionLabelArray.get( i );
            TextView titleLabel = titleLabelArray.get( i );

            if ( i == activeIdx ) {
                actionLabel.setTextColor( Globals.actionHighlightColor );
                titleLabel.setTextColor( Globals.titleHighlightColor );
            }
            else {
                actionLabel.setTextColor( Globals.actionColor );
                titleLabel.setTextColor( Globals.titleColor );
            }
        }
    }

    /**
     * Restores the normal colours on every visible action and title label.
     */
    @Override
    public void removeAllMessageHighlights() {
        for ( int i=0; i<titleLabelArray.size(); i++ ) {
            TextView actionLabel = actionLabelArray.get( i );
            TextView titleLabel = titleLabelArray.get( i );

            actionLabel.setTextColor( Globals.actionColor );
            titleLabel.setTextColor( Globals.titleColor );
        }
    }

    /**
     * Refreshes the date label; on a date change it clears the queue, resets the UI and plays the
     * date audio, then arms the day-wait gate when it is due.
     */
    @Override
    public void resetDayTime() {

        // check for a date change now

        String dateString = Utilities.todayString();

        try {
            dateText.setText(Utilities.getCurrentDateString(dateString));
        } catch (Exception exception) {

        }

        // If the date changed, clear the queue, reset the UI and play the date audio
        
        if ( !Globals.dateString.equals( dateString ) ) {

            // Storing the new key first means this reset runs once per date change.
            Globals.dateString = dateString; // record the new date string

            audioQueue.clearQueue();

            resetUIForNewMessages();

            // Date audio plays unless inhibited, and not while a subscription screen is up.
            if (!inhibitDateAudio) {
                setUIForPlayingDate(true);
                if ( subscriptionGate == null ) audioQueue.playDate();
            }
            // The inhibit flag covers one date change only.
            inhibitDateAudio = false;
            genericInstagramImage = true;

        }

        // For a free rollover user who has not yet seen the day-wait gate, a stored reading from
        // an earlier date arms the gate for the next play press.
        if ( Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription() && !UserDefaults.INSTANCE.getDayWaitGateShown() ) {

            String dailyDataS =  UserDefaults.INSTANCE.getDailyDataS();
            if ( dailyDataS.length() > 0 ) {

                // if the last date differs from today, the gate is due

                if ( Utilities.isNewDate() ) {

                    // we will show the subscription gate the next time the user presses the play button

                    showGateOnPlayPressed = true;

                }
            }

        }

    }

    /**
     * Shows the tinted pause icon, stops the pulse and lets the screen sleep; skipped when no
     * activity is attached.
     */
    @Override
    public void setPausePlayToPause() {
        if ( getActivity() == null ) return;

        getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        stopTintCycle();

        pausePlayImage.setImageResource( R.drawable.icon_pause );
        pausePlayImage.getDrawable().setColorFilter( Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A disabled forward button is dimmed to 0.3, darker than the 0.5 used by
     * enableAdvanceButtons.
     */
    @Override
    public void enableForwardButton( boolean doEnable ) {

        fwdButton.setEnabled( doEnable );
        if ( !doEnable ) {
            fwdImage.setAlpha( 0.3f );
        }
        else {
            fwdImage.setAlpha( 1.0f );
        }

    }

    /**
     * Stops the pulse and pauses background audio while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopTintCycle();
        audioQueue.pauseBackgroundAudio();
    }

    /**
     * pausePlayImage is null until the first layout pass runs, so a resume before then skips the
     * refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        // the views may not exist yet, so avoid a crash

        if ( pausePlayImage == null ) return;

        // The date is checked before the pulse restarts, so a date change while paused resets the
        // screen first.
        resetDayTime();
        startTintCycle();
        audioQueue.resumeBackgroundAudio();

    }

    /**
     * Both hooks are empty; this screen starts and stops audio through the queue directly.
     */
    @Override
    public void resumeAudio() {}

    @Override
    public void stopAudio() {}

    /**
     * Pauses the reading audio; onStart calls restartAudio on the queue when one exists.
     */
    @Override
    public void onStop() {
        super.onStop();

        audioQueue.pauseAudio();
    }

    @Override
    public void onStart() {
        super.onStart();

        if ( audioQueue != null ) audioQueue.restartAudio();
    }

    /*

        These methods are called when a Subscription Gate button is pressed

     */

    @Override
    public void cancelPressed() {

        // remove the subscription gate and show the load/save button

        removeSubscriptionGate();
        // removeSubscriptionGate already shows this button; the call here repeats it.
        loadSaveButton.setVisibility( View.VISIBLE );

    }

    /**
     * Returns the number of titles in the current stack, 1 to 3, as set by setNumMessages.
     */
    @Override
    public int getNumTitles() {
        return titleLabelArray.size();
    }

    /**
     * Returns the app-wide AppConstants.useStoredData setting.
     */
    @Override
    public boolean useStoredJSON() {
        return AppConstants.useStoredData;
    }

    /**
     * Empty implementation of the base-screen hook.
     */
    @Override
    public void removeGenericInstagramImage() {}
}
