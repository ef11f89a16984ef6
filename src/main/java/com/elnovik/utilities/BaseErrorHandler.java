/*
 * Turns an integer error code into a visible reaction on the given activity: a terms dialog,
 * navigation to the user profile, or a long Snackbar message. Each onError call first hides the
 * progress of the bottom input view, then takes at most one branch. Codes not listed show nothing,
 * and so does code 5 when its first argument is not a Long.
 */
package com.elnovik.utilities;

import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.views.BottomInputView;

public class BaseErrorHandler {

    protected final FragmentActivity activity;
    private final View view;

    public BaseErrorHandler(FragmentActivity activity) {
        this(activity, null);
    }

    public BaseErrorHandler(FragmentActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onError(int errorCode, Object... args) {
        // Snackbars attach to the view passed at construction, or to the window's decor view when
        // the one-argument constructor was used.
        final View v;
        if (view != null)
            v = view;
        else
            v = activity.getWindow().getDecorView();
        // On a screen without this view, findViewById returns null and showProgress throws, so
        // catching here lets the error still be shown.
        try {
            BottomInputView bottomInputView = (BottomInputView) activity.findViewById(R.id.bottom_input);
            bottomInputView.showProgress(false);
        } catch (Exception ex) {
            // the bottom input is not present on every screen
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (errorCode == 4) {
            new CommentTOSDialog().show(fm, "tos");
        } else if (errorCode == 2) {
            // The activity must be a BaseActivity for this branch, otherwise the cast throws
            // ClassCastException.
            AppNavigator.startUserProfile((BaseActivity) activity);
        } else if (errorCode == 5) {
            // Code 5 needs at least one argument; the Long it carries is formatted by DateTimeUtil
            // and inserted into the banned message.
            if (args[0] != null && args[0] instanceof Long) {
                Long val = (Long) args[0];
                String time = DateTimeUtil.getBanTime(val);
                Snackbar.make(v, activity.getString(R.string.banned, time), Snackbar.LENGTH_LONG).show();
            }
        } else if (errorCode == 6) {
            Snackbar.make(v, activity.getString(R.string.error_bad_words), Snackbar.LENGTH_LONG).show();
        } else if (errorCode == -1) {
            Snackbar.make(v, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        }else if (errorCode == 7) {
            Snackbar.make(v, R.string.error_cannot_vote_self_post, Snackbar.LENGTH_LONG).show();
        }else if (errorCode == 8) {
            Snackbar.make(v, R.string.error_cannot_vote_twice, Snackbar.LENGTH_LONG).show();
        }
    }
}
