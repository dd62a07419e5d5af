/*
 * Builds the subscription screen and reacts to billing state changes. After the first layout pass
 * it loads the asset images and sizes each text label as a fraction of the root's pixel height. It
 * fills in monthly and yearly prices from BillingManager, showing the yearly price as a per-month
 * amount, and wires the purchase, more-info and back buttons. While started, this fragment is
 * BillingManager's operations listener, and onStop hands that role back to the main screen
 * fragment. iabStateChanged turns each billing state into progress dialogs, alerts, a daily
 * reminder offer after a purchase, or a dialog that closes the app when offline.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.text.NumberFormat;
import java.util.Locale;

public class SubscribeFragment extends BaseFragment implements BillingManager.IabOperationsListener {
    public SlidingConstraintLayout ourLayout;
    /**
     * The root height in pixels, taken at the first layout, that every text size is scaled from.
     * For example, a 1600 px root gives 48 px for the 0.03 labels, 72 px for the prices, about 51
     * px for 0.032 and about 41 px for 0.026.
     */
    int layoutHeight;
    /**
     * The progress dialog now shown, or null. Each finishing state dismisses it and sets it back
     * to null so a later state can open a new one.
     */
    ProgressDialog progress;

    public SubscribeFragment() {
        super();
        this.TAG = Constants.subscribeTag;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ourLayout = (SlidingConstraintLayout) layoutInflater.inflate(R.layout.fragment_subscribe, viewGroup, false);
        ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The field belongs to the fragment instance, so a view inflated again
                        // after a back-stack return reuses the first measured height instead of
                        // measuring again.
                        if (layoutHeight == 0) {
                            layoutHeight = ourLayout.getHeight();
                        }
                        ImageView bgImage = ourLayout.findViewById(R.id.bgImage);
                        bgImage.setImageBitmap(Utilities.bitmapFromAssets("images/basic_bg_ipad.png"));
                        ImageView headerImage = ourLayout.findViewById(R.id.headerImage);
                        headerImage.setImageBitmap(Utilities.bitmapFromAssets("images/titles/subscription_title_ipad.png"));
                        ImageView purchaseMonthlyView = ourLayout.findViewById(R.id.purchaseMonthlyView);
                        purchaseMonthlyView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_month_ipad.png"));
                        ImageView purchaseYearlyView = ourLayout.findViewById(R.id.purchaseYearlyView);
                        purchaseYearlyView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_year_ipad.png"));
                        Button purchaseMonthlyButton = ourLayout.findViewById(R.id.purchaseMonthlyButton);
                        purchaseMonthlyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both purchase buttons pass the SKU details BillingManager holds
                                // at click time. The result comes back through iabStateChanged as
                                // PURCHASING and then PURCHASE_SUCCESS or PURCHASE_FAILED.
                                BillingManager.INSTANCE.launchPurchaseFlow(BillingManager.INSTANCE.getMonthlySkuDetails());
                            }
                        });
                        Button purchaseYearlyButton = ourLayout.findViewById(R.id.purchaseYearlyButton);
                        purchaseYearlyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BillingManager.INSTANCE.launchPurchaseFlow(BillingManager.INSTANCE.getYearlySkuDetails());
                            }
                        });
                        TextView topTextTop = ourLayout.findViewById(R.id.topTextTop);
                        topTextTop.setTextColor(Globals.modifySubscriptionTextColor);
                        // The cast to int truncates the scaled size, for example 1050 × 0.03 =
                        // 31.5 becomes 31 px.
                        topTextTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.03f)));
                        // INVISIBLE hides this line but keeps its space in the layout, and it is
                        // shown only when a subscription already exists.
                        if (!BillingManager.INSTANCE.getHasSubscription()) {
                            topTextTop.setVisibility(View.INVISIBLE);
                        }
                        Button moreInfoButton = ourLayout.findViewById(R.id.moreInfoButton);
                        moreInfoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((AppActivity) Globals.activityContext).goToWebViewFragment(SubscribeFragment.this, null, Globals.subscriptionInfoUrl,
                                        Constants.VIEW_SOURCE.SUBSCRIPTION, WebViewFragment.WEBVIEW_TYPE.SUBSCRIPTION_TERMS);
                            }
                        });
                        TextView topTextBottom = ourLayout.findViewById(R.id.topTextBottom);
                        topTextBottom.setTextColor(Globals.modifySubscriptionTextColor);
                        topTextBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.03f)));

                        TextView purchaseMonthlyPrice = ourLayout.findViewById(R.id.purchaseMonthlyPrice);
                        purchaseMonthlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.045f)));
                        purchaseMonthlyPrice.setTextColor(Globals.gateTextColor);
                        // The monthly price string from billing is shown as given, with "Only " in
                        // front, for example "Only $4.99". If billing has no price yet, the
                        // fallback text is shown.
                        String priceMonthly = "Price not available";
                        if (BillingManager.INSTANCE.getMonthlyPrice() != null) {
                            priceMonthly = "Only " + BillingManager.INSTANCE.getMonthlyPrice();
                        }
                        purchaseMonthlyPrice.setText(priceMonthly);
                        TextView aMonth = ourLayout.findViewById(R.id.aMonth);
                        aMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.032f)));
                        aMonth.setTextColor(Globals.gateTextColor);
                        TextView billedMonthly = ourLayout.findViewById(R.id.billedMonthly);
                        billedMonthly.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.026f)));
                        billedMonthly.setTextColor(Globals.gateTextColor);

                        TextView purchaseYearlyPrice = ourLayout.findViewById(R.id.purchaseYearlyPrice);
                        purchaseYearlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.045f)));
                        purchaseYearlyPrice.setTextColor(Globals.gateTextColor);
                        // priceYearly stays empty when no yearly price is known, so the
                        // billed-yearly label then reads just "Billed yearly: ".
                        String priceYearly = "";
                        String priceYearlyMonthly = "Price not available";
                        try {
                            if (BillingManager.INSTANCE.getYearlyPrice() != null) {
                                // The store's formatted price string is parsed back into a number
                                // with the default locale's currency format. For example, "$59.99"
                                // parses to 59.99 when the default locale is US English.
                                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                                nf.setMinimumFractionDigits(2);
                                double dYearlyPrice = nf.parse(BillingManager.INSTANCE.getYearlyPrice()).doubleValue();
                                // A new currency instance formats the number again, and the
                                // per-month figure is the yearly amount divided by 12. For
                                // example, 59.99 / 12 ≈ 4.9992, which formats as "$5.00".
                                nf = NumberFormat.getCurrencyInstance();
                                priceYearly = nf.format(dYearlyPrice);
                                priceYearlyMonthly = "Only " + nf.format(dYearlyPrice / 12);
                            }
                            // This setText is inside the try, so if parsing throws, the yearly
                            // price label keeps the text from the layout file.
                            purchaseYearlyPrice.setText(priceYearlyMonthly);
                        } catch (Exception e) {
                        }

                        TextView aYear = ourLayout.findViewById(R.id.aYear);
                        aYear.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.032f)));
                        aYear.setTextColor(Globals.gateTextColor);
                        TextView billedYearly = ourLayout.findViewById(R.id.billedYearly);
                        billedYearly.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (layoutHeight * 0.026f)));
                        billedYearly.setTextColor(Globals.gateTextColor);
                        billedYearly.setText("Billed yearly: " + priceYearly);

                        Button backButton = ourLayout.findViewById(R.id.backButton);
                        backButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Back pops this screen off the fragment back stack, and onStop
                                // then returns billing callbacks to the main screen.
                                SubscribeFragment.this.getFragmentManager().popBackStack();
                            }
                        });
                        ImageView backImage = ourLayout.findViewById(R.id.backImage);
                        backImage.getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        // Removing the listener means later layout passes do not decode the images
                        // again or reset the labels and click listeners.
                        ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return ourLayout;
    }

    /** Billing state changes come here while this screen is shown, and to the main screen again after. */
    @Override
    public void onStart() {
        super.onStart();
        BillingManager.INSTANCE.setIabOperationsListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Globals.mainScreenFragment must implement IabOperationsListener, or this cast throws
        // ClassCastException.
        BillingManager.INSTANCE.setIabOperationsListener((BillingManager.IabOperationsListener) Globals.mainScreenFragment);
    }

    @Override
    public void iabStateChanged(final BillingManager.IABSTATE state) {
        // The state handling is posted rather than run inline, so it runs after the billing
        // callback returns, on the looper of the thread that delivered the state.
        new Handler().post(new Runnable() {
            @Override public void run() {
                switch (state) {
                    // Setup and inventory queries share the "Checking for purchases" path.
                    case SETTING_UP:
                    case QUERYING_INVENTORY:
                        if (progress == null) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Querying Inventory", "Querying Inventory");
                                    if (progress != null) {
                                        progress = ProgressDialog.show(Globals.activityContext, null, "Checking for purchases...");
                                    }
                                }
                            });
                        }
                        break;
                    case PURCHASING:
                        // The progress check keeps a PURCHASING state from opening a second dialog
                        // while one is already shown.
                        if (progress == null) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    progress = ProgressDialog.show(Globals.activityContext, null, "Making purchase...");
                                }
                            });
                        }
                        break;
                    case SETUP_FAILED:
                        // Each finishing state dismisses and clears the dialog first, so the next
                        // SETTING_UP or PURCHASING state can open a new one.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // The setup failure alert only appears when no subscription is already
                        // known.
                        if (!BillingManager.INSTANCE.getHasSubscription()) {
                            Utilities.displaySimpleAlert("In-App Purchase Setup Failed",
                                    "The In-App Purchase setup failed. Please make sure you are connected to the internet.", getContext());
                        }
                        break;
                    case QUERY_INVENTORY_SUCCESS:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        // A successful query only closes the dialog, and the price labels keep the
                        // values read at layout time.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;

                        break;
                    case QUERY_INVENTORY_FAILED:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // As with setup failure, the subscription check alert is skipped for users
                        // who already have a subscription.
                        if (!BillingManager.INSTANCE.getHasSubscription()) {
                            Utilities.displaySimpleAlert("Subscription Check", "The subscription check failed. " +
                                "Please make sure you are connected to the internet.", getContext());
                        }
                        break;
                    case PURCHASE_FAILED:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // A failed purchase always shows an alert, whether or not a subscription
                        // already exists.
                        Utilities.displaySimpleAlert("Purchase Failed",
                                "Your purchase attempt has failed. There may be a problem with your payment method or internet connection.", getContext());
                        break;
                    case PURCHASE_SUCCESS:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // The stored daily data is cleared and the main screen resets its message
                        // UI before the reminder offer, whichever button the user picks later.
                        UserDefaults.INSTANCE.setDailyDataS("");
                        Globals.mainScreenFragment.resetUIForNewMessages();
                        // The reminder offer is shown at most once, because the shown flag is set
                        // right after this block whether the dialog appeared or not.
                        if (!UserDefaults.INSTANCE.getNotificationDialogShown()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                                    .setMessage("Do you want to turn on Daily Reminders?")
                                    .setTitle("Daily Reminder")
                                    .setIcon(R.drawable.icon_time)
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // use the default reminder time
                                            String reminderTime = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
                                            String[] splitTime = reminderTime.split(",");
                                            Utilities.setAlarm(Integer.valueOf(splitTime[0]), Integer.valueOf(splitTime[1]), Globals.applicationContext);
                                            UserDefaults.INSTANCE.setNotificationsOn(true);
                                            UserDefaults.INSTANCE.setNotificationsTime(reminderTime);
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        UserDefaults.INSTANCE.setNotificationDialogShown();
                        break;
                    case NO_INTERNET:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // The dialog cannot be cancelled, so pressing OK, which closes the app
                        // through the activity, is the only way out of it.
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle("No Internet")
                                .setMessage("Please check your internet connection and try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close app
                                        ((AppActivity)Globals.activityContext).closeApp();
                                    }
                                })
                                .setCancelable(false)
                                .create();
                        // An icon id of 0 means the dialog shows no icon.
                        alertDialog.setIcon(0);
                        alertDialog.show();
                        break;
                    // Any other billing state is ignored by this screen.
                    default:
                        break;
                }
            }
        });
    }
}
