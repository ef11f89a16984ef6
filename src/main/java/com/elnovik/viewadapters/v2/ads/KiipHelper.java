/*
 * Ties the Kiip SDK's fragment and session to an activity's lifecycle, doing nothing unless both
 * app keys are set. Call onCreate from the activity's onCreate, and onStart and onStop from the
 * matching lifecycle calls.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.elnovik.extras.ElnoVikApplication;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class KiipHelper {

    private static final String KIIP_TAG = "kiip_fragment_tag";

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof AppCompatActivity && hasValidKeys()) {
            if (savedInstanceState != null) {
                ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
            }
            else {
                // The headless fragment is added only on a fresh start, because after a restore
                // the fragment manager recreates it and adding another would duplicate it.
                KiipFragmentCompat kiipFragment = new KiipFragmentCompat();
                ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(kiipFragment, KIIP_TAG).commit();
            }
        }
    }

    public static void onStart(Activity activity)
    {
        if (Kiip.getInstance() != null && hasValidKeys())
        {
            Kiip.getInstance().startSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception e) {

                }

                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                }
            });
        }

    }

    public static void onStop(Activity activity)
    {
        if (Kiip.getInstance() != null && hasValidKeys())
        {
            // Ends the session begun in onStart under the same guard.
            Kiip.getInstance().endSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception e) {

                }

                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                }
            });
        }
    }

    public static boolean hasValidKeys() {
        // Both the secret and the key must be non-empty; TextUtils.isEmpty treats null as empty.
        return !TextUtils.isEmpty(ElnoVikApplication.kiipAppSecret) && !TextUtils.isEmpty(ElnoVikApplication.kiipAppKey);
    }
}
