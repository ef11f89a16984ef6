/*
 * Shows a screen for removing ads whose content depends on the user's ad-removal and trial status,
 * as reported by a shared AdsRemovalHelper. onCreate shows a progress bar, registers this activity
 * as the helper's listener and asks for a status check. The helper's answer arrives in
 * onConnected, which picks one of four states, or in onError, which shows the empty view instead.
 * initUI then inflates the layout for that state into the container. Results of the purchase flow
 * come back through onActivityResult, which logs an analytics event and reports the purchase to
 * the helper.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalActivity extends AppCompatActivity
        implements AdsRemovalHelper.IABEventListener {
    /**
     * These are the state codes given to initUI. Only onConnected chooses among them, and it
     * checks in this order: purchased, trial not started, trial over, on trial.
     */
    private static int STATE_BEFORE_TRIAL = 0;
    private static int STATE_ON_TRIAL = 1;
    private static int STATE_AFTER_TRIAL = 2;
    private static int STATE_AD_REMOVAL_PURCHASED = 3;

    private ViewGroup mContainer;
    private Toolbar mToolbar;
    private TextView mEmpty;
    private ContentLoadingProgressBar mProgress;

    private TextView mRemoveAds, mTrial;
    private LayoutInflater mInflater;
    private AdsRemovalHelper adsRemovalHelper;
    /**
     * This flag is set when the after-trial layout is shown. onBackPressed reads it to decide
     * whether to log if the user bought ad removal before leaving.
     */
    private boolean seenTrialEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_ads_removal);
        mToolbar = getToolbar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mEmpty = (TextView) findViewById(R.id.empty_view);
        mProgress = (ContentLoadingProgressBar) findViewById(R.id.progress);
        // The bar stays visible until the helper calls back with onConnected or onError, and both
        // callbacks hide it.
        mProgress.show();
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        // The listener is registered before checkAdRemovalStatus, so the result of that check has
        // somewhere to go. It is removed again in onDestroy.
        adsRemovalHelper.addListener(this);
        adsRemovalHelper.checkAdRemovalStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsRemovalHelper.removeListener(this);
    }

    private void initUI(int state) {

        // The container is cleared first, so a repeated onConnected replaces the state layout
        // instead of stacking a second copy under the first.
        mContainer = (ViewGroup) findViewById(R.id.container);
        if (mContainer != null) {
            mContainer.removeAllViews();
        }

        if (state == STATE_BEFORE_TRIAL) {
            initBeforeTrial();
        }

        if (state == STATE_ON_TRIAL) {
            initOnTrial();
        }

        if (state == STATE_AFTER_TRIAL) {
            initAfterTrial();
        }

        if (state == STATE_AD_REMOVAL_PURCHASED) {
            initAdRemovalPurchased();
        } else {
            // remove_ads is looked up in the whole activity, so it must exist in the inflated or
            // base layout for every state except purchased. Its label and click handler are only
            // set while the helper reports no purchase.
            mRemoveAds = (TextView) findViewById(R.id.remove_ads);


            if (!adsRemovalHelper.purchasedAdRemoval()) {
                // The label is the remove_ads string, a single space, and then the price string
                // exactly as the helper returns it.
                mRemoveAds.setText(getString(R.string.remove_ads).concat(" ")
                        .concat(adsRemovalHelper.getAdsRemovalPrice()));
                mRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adsRemovalHelper.purchaseAdRemoval(AdsRemovalActivity.this);
                    }
                });
            }
        }
    }

    private void initOnTrial() {
        mInflater.inflate(R.layout.ads_removal_on_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);

        if (adsRemovalHelper != null) {
            // The trial end date from the helper is formatted by DateTimeUtil and placed into the
            // app_free_until string.
            mTrial.setText(getString(R.string.app_free_until, DateTimeUtil
                    .getFormattedDate(adsRemovalHelper.getTrialEndDate())));
        }
    }

    private void initBeforeTrial() {
        mInflater.inflate(R.layout.ads_removal_before_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        mTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping only starts the trial and shows please_wait. This method does not switch
                // the screen to another state.
                adsRemovalHelper.beginTrial();
                mTrial.setText(getString(R.string.please_wait));
            }
        });
    }

    private void initAdRemovalPurchased() {
        mInflater.inflate(R.layout.ads_removal_purchsed, mContainer, true);
    }

    private void initAfterTrial() {
        mInflater.inflate(R.layout.ads_removal_after_trial, mContainer, true);
        // This is the only place seenTrialEnd becomes true. The no_tnx button then just behaves
        // like the back key.
        seenTrialEnd = true;
        View noTnx = findViewById(R.id.no_tnx);
        noTnx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The toolbar is found on the first call and installed as the support action bar. onCreate
     * depends on this running before it calls getSupportActionBar.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the in-app billing purchase flow
        if (requestCode == 1001) {
            // Only results with request code 1001 are handled here. Success needs RESULT_OK, a
            // response code of 0 and non-null purchase data. A missing RESPONSE_CODE extra
            // defaults to 0, so for example RESULT_OK with data but no code still counts as
            // success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // The product id is used only in the log message. onAdRemovalPurchased runs
                    // for any purchase data that parses. A JSONException, from bad JSON or a
                    // missing productId, skips both the analytics event and the helper call.
                    String sku = jo.getString("productId");
                    if (sku.equals("ads_removal")) {

                    }
                    fireIAPDialogEvent(true);
                    adsRemovalHelper.onAdRemovalPurchased();
                    LogUtils.LOGI(AdsRemovalHelper.TAG, "You have bought the " + sku + ". "
                            + "Excellent choice");
                } catch (JSONException e) {
                    LogUtils.LOGI(AdsRemovalHelper.TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                fireIAPDialogEvent(false);
            }
        }
    }

    private void fireIAPDialogEvent(boolean bought) {
        // The event records whether the user is on trial and the outcome. The outcome passes
        // bought together with the labels "Purchased No-Ads" and "Dismissed".
        AnalyticsManager.log("IAP Dialog",
                EventParameter.from("in-trail", AdsRemovalHelper.onTrial()),
                EventParameter.from(
                        "result",
                        bought,
                        "Purchased No-Ads",
                        "Dismissed"
                )
        );
    }

    @Override
    public void onError(int error) {
        // On error the container is left untouched and only the empty view is shown.
        mProgress.hide();
        mEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected() {
        mProgress.hide();
        mEmpty.setVisibility(View.GONE);

        // A purchase outranks any trial state. After that, a trial that was never started gives
        // before-trial, and a started trial gives after-trial or on-trial depending on
        // AdsRemovalHelper.onTrial.
        if (adsRemovalHelper.purchasedAdRemoval()) {
            initUI(STATE_AD_REMOVAL_PURCHASED);
        } else {
            if (!adsRemovalHelper.startedTrial()) {
                initUI(STATE_BEFORE_TRIAL);
            } else {
                boolean onTrial = AdsRemovalHelper.onTrial();
                if (!onTrial) {
                    initUI(STATE_AFTER_TRIAL);
                } else {
                    initUI(STATE_ON_TRIAL);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The event is logged after super.onBackPressed, and only when the after-trial layout was
        // shown during this activity's life.
        super.onBackPressed();
        if (seenTrialEnd) {
            AnalyticsManager.log(
                    "Trial ended shown",
                    EventParameter.from("Purchased no-ads", adsRemovalHelper.purchasedAdRemoval()));
        }
    }
}
