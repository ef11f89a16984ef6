/*
 * Stand-in for the Kiip rewards SDK: a list row holding the view a native reward is shown in.
 */
package me.kiip.sdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class KiipNativeRewardViewHolder extends RecyclerView.ViewHolder {

    public final View nativeRewardView;

    public KiipNativeRewardViewHolder(View itemView, int nativeRewardViewId) {
        super(itemView);
        View found = itemView.findViewById(nativeRewardViewId);
        nativeRewardView = found != null ? found : itemView;
    }
}
