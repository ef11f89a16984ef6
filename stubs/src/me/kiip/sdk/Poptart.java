/*
 * Stand-in for the Kiip rewards SDK: a reward to show. The stand-in's reward is its text only.
 */
package me.kiip.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Poptart {

    private final String text;

    Poptart(String text) {
        this.text = text;
    }

    /**
     * Shows the reward's text in the given view: a TextView shows it itself, a ViewGroup gets a
     * TextView with it (once).
     */
    public void showNativeReward(View nativeRewardView) {
        if (nativeRewardView instanceof TextView) {
            ((TextView) nativeRewardView).setText(text);
        } else if (nativeRewardView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) nativeRewardView;
            group.removeAllViews();
            TextView textView = new TextView(group.getContext());
            textView.setText(text);
            group.addView(textView);
        }
    }
}
