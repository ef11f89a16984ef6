package com.elnovik.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base class for dialog fragments which automatically cleans disposables on view destroyed
 */

public class BaseDialogFragment extends DialogFragment{
    protected CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() rather than dispose() keeps the container usable, so work added after the view
        // is recreated still gets tracked.
        disposables.clear();
    }
}
