package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

/**
 * Base class for sub-fragments, handles listening for local broadcasts
 * and tracking the fragment's visibility.
 */
public abstract class BaseFragment extends Fragment {

    protected boolean isVisible;
    @Inject protected ManagersProvider managersProvider;

    protected CompositeDisposable disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before injection and receiver registration. onDestroyView only clears it, so the
        // same container serves every view this fragment creates.
        disposables = new CompositeDisposable();

        // Inject all dependencies
        ElnoVikApplication.getApp(getContext()).getAppComponent().inject(this);


        IntentFilter intentFilter = new IntentFilter();
        // This hook runs inside super.onCreate, so a subclass sees it before the rest of its own
        // onCreate body has run.
        addEventActions(intentFilter);
        // Register local broadcast receiver for the subclass's events
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(eventsReceiver, intentFilter);

        // Restores the flag written under "isActive" in onSaveInstanceState. Without a saved
        // state, isVisible starts false.
        if (savedInstanceState != null) {
            isVisible = savedInstanceState.getBoolean("isActive");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Update initial state
        onVisibilityChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Compared before isVisible is overwritten on the next line.
        boolean visibilityChanged = isVisible != isVisibleToUser;

        isVisible = isVisibleToUser;
        boolean isViewCreated = getView() != null;

        // Emit only if view was created to avoid errors with early dispatch of visibility changed event
        if (visibilityChanged && isViewCreated) {
            onVisibilityChanged();
        }
    }

    /**
     * Called when the fragment's visibility changes once its view exists,
     * allowing subclasses to update view data.
     */
    protected void onVisibilityChanged() {
        // Override this
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // hidden equal to isVisible means the state flips. For example, visible (true) and
        // hidden=true means a change to not visible.
        boolean visibilityChanged = isVisible == hidden;

        isVisible = !hidden;
        boolean isViewCreated = getView() != null;

        // Emit only if view was created to avoid errors with early dispatch of visibility changed event
        if (visibilityChanged && isViewCreated) {
            onVisibilityChanged();
        }
    }

    /**
     * Override this to add custom actions to the Broadcaster intent filter
     */
    protected void addEventActions(IntentFilter intentFilter) {
        // Override this to add actions
    }

    /**
     * Override this to handle the broadcasted event
     */
    protected void handleEvent(String action, Intent intent) {
        // Override this to add handle event in child views
    }

    @Override
    public boolean getUserVisibleHint() {
        // Visible only when both this fragment's flag and the framework hint agree.
        return isVisible && super.getUserVisibleHint();
    }

    /**
     * Forwards received local broadcasts to handleEvent while the fragment is attached.
     */
    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered from onCreate to onDestroy, so broadcasts can arrive
            // while detached. Those are logged and dropped.
            if (isAdded() && !CommonUtilities.isActivityDestroyed(getActivity())) {
                String action = intent.getAction();

                handleEvent(action, intent);
            } else {
                LogUtils.LOGW("BaseFragment", "BroadcastReceiver while fragment detached");
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventsReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isActive", isVisible);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // 0 is the default and means no menu is inflated.
        if (getMenuResId() != 0) {
            inflater.inflate(getMenuResId(), menu);
        }
    }

    protected void showSnackBar(String message, String action,
                                View.OnClickListener onActionClicked) {
        // While the view is missing or the fragment is not visible, the message is dropped.
        // LENGTH_INDEFINITE keeps it on screen until it is dismissed or replaced.
        if (getView() != null && isVisible) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);

            // The action is added only when the label is non-empty and a listener is given.
            if (!TextUtils.isEmpty(action) && onActionClicked != null) {
                snackbar.setAction(action, onActionClicked);
            }

            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    /**
     * Override this to inject an res id for the fragment's menu.
     */
    @android.support.annotation.MenuRes
    protected int getMenuResId() {
        return 0;
    }


    public ManagersProvider getManagersProvider() {
        return managersProvider;
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }
}
