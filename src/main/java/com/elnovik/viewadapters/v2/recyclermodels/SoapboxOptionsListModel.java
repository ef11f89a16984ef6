/*
 * Binds the action row under a soapbox entry, which holds comments, the vote count, up- and
 * down-vote buttons, a question action and a divider. All binding is delegated to a BindingHelper
 * together with the model and the optional listener.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.viewadapters.v2.BindingHelper;

public class SoapboxOptionsListModel extends RecyclerViewModel<SoapboxViewModel, SoapboxOptionsListModel.ViewHolder> {

    @Nullable
    protected final SoapboxActionListener listener;
    protected final BindingHelper bindingHelper;

    public SoapboxOptionsListModel(Context context, SoapboxViewModel model, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener) {
        super(context, model);
        this.listener = listener;
        this.bindingHelper = new BindingHelper(managersProvider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind hands the whole holder, the model and a possibly null listener to the helper,
        // so this class adds no view logic of its own.
        bindingHelper.bindSoapboxOptions(holder, model, listener);
    }

    @Override
    public int getItemType() {
        return 9107;
    }

    @Override
    public long getItemId() {
        // Uses the wrapped entry's ID, so the options row reports the same ID as the entry it
        // belongs to.
        return model.entry.getID();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView comments;
        public TextView voteCount;
        public ImageView upVote;
        public ImageView downVote;
        public TextView questionAction;
        public View divider;

        /**
         * Views are looked up by ID once per holder. A view that the layout lacks stays null, and
         * the helper receives it as such.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            comments = (TextView) itemView.findViewById(R.id.action_comments);
            voteCount = (TextView) itemView.findViewById(R.id.action_vote_count);
            upVote = (ImageView) itemView.findViewById(R.id.action_up_vote);
            downVote = (ImageView) itemView.findViewById(R.id.action_down_vote);
            questionAction = (TextView) itemView.findViewById(R.id.action_for_question);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
