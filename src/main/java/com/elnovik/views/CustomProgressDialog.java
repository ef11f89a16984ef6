/*
 * Shows a dialog with no title and no cancel path. Its content is a transparent, full-size
 * RelativeLayout holding a centred ImageView, in a centred, content-wrapped window with a
 * transparent background and no dimming behind it. If the ImageView's background is an
 * AnimationDrawable, its frames are started.
 */
package com.elnovik.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CustomProgressDialog extends Dialog {

    private Activity activity;

    private String mType;

    public CustomProgressDialog(Context context, String type, Activity activity) {
        super(context);
        mType = type;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            ImageView iv = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setLayoutParams(params);

            RelativeLayout parent = new RelativeLayout(getContext());
            parent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(iv);
            parent.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

            setContentView(parent);

            // The window size is set after setContentView, which keeps the window wrapped to the
            // image rather than taking the layout's MATCH_PARENT size.
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog at full brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            final AnimationDrawable frameAnimation = (AnimationDrawable) iv
                    .getBackground();
            // The image view has no background set, so there may be no animation
            if (frameAnimation != null) {
                frameAnimation.start();
            }

        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught and logged; the dialog still finishes setup and
            // becomes non-cancelable.
            e.printStackTrace();
        }
        // The back key and outside taps cannot dismiss the dialog, so the caller has to dismiss it
        // explicitly.
        setCancelable(false);
    }

}
