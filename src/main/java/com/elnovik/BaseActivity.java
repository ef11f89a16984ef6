package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.AdsRemovalHelper;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

/**
 * Base of the app's screens: injects the managers, keeps the screen's Rx subscriptions until it is
 * destroyed and lets a subclass switch its ads on or off whenever the ads-removal state is known.
 * While a screen is shown, a badge won (GCMIntentService's EVENT_WON_BADGE) opens WonBadgeActivity.
 */
public abstract class BaseActivity extends AppCompatActivity implements AdsRemovalHelper.IABEventListener {

    @Inject protected ManagersProvider managersProvider;

    protected CompositeDisposable disposables;
    protected AdsRemovalHelper adsRemovalHelper;

    private final BroadcastReceiver wonBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(context, WonBadgeActivity.class).putExtras(intent));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        adsRemovalHelper.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initAdManagers();
        LocalBroadcastManager.getInstance(this).registerReceiver(wonBadgeReceiver, new IntentFilter("EVENT_WON_BADGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wonBadgeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsRemovalHelper.removeListener(this);
        disposables.clear();
    }

    private Toolbar mToolbar;

    /** The screen's toolbar, set as its support action bar the first time it is handed out. */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    public ManagersProvider getManagerProvider() {
        return managersProvider;
    }

    /**
     * Hook for screens with ad managers: tells them whether ads may be shown now.
     */
    protected void initAdManagers() {
    }

    @Override
    public void onConnected() {
        initAdManagers();
    }

    @Override
    public void onError(int errorCode) {
    }
}
