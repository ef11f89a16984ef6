/*
 * Renders one answer in a soapbox thread on top of the shared binding in BaseSoapboxListModel. It
 * adds the answer body, its open graph preview and a "best answer" control whose look depends on
 * whether the answer is accepted and whether the viewer owns the question. Diffing uses the entry
 * ID for identity, and the body plus accepted state for content.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.ImageLoader;

public class SoapboxAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAnswerListModel.AnswerViewHolder> {

    private boolean isQuestionOwner;

    public SoapboxAnswerListModel(Context context, SoapboxViewModel<SoapboxAnswer> model, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, model, listener, managersProvider, imageLoader);
    }

    @Override
    public int getItemType() {
        return 9109;
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        // The base bind runs first so that the fields set below override anything it sets on the
        // shared views.
        super.onBindViewHolder(holder, position);
        holder.body.setText(model.entry.getBody());

        bindingHelper.bindOpenGraphModel(model.entry.extras, holder);

        // findViewById returns null when the inflated layout has no best-answer view, so that
        // layout skips this whole block.
        if (holder.bestAnswer != null) {
            // Made visible up front because a recycled holder may have been hidden. The non-owner
            // branch below hides it again.
            holder.bestAnswer.setVisibility(View.VISIBLE);
            holder.bestAnswer.setText(context.getString(R.string.cta_best_answer));
            if (model.entry.isAccepted) {
                // An accepted answer is not clickable. Clearing the listener removes one that a
                // recycled holder may still carry from a previous bind.
                holder.bestAnswer.setOnClickListener(null);
                holder.bestAnswer.setTextColor(Color.WHITE);
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_selected));
            } else {
                holder.bestAnswer.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_not_selected));

                // isQuestionOwner is false unless setQuestionOwner(true) was called before this
                // bind. With the default, an unaccepted answer's control is hidden.
                if (isQuestionOwner) {
                    holder.bestAnswer.setVisibility(View.VISIBLE);
                    // The lambda reads model.entry when the control is clicked, and listener may
                    // be null because the constructor accepts null.
                    holder.bestAnswer.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onBestAnswerPressed(model.entry, model.entry.questionID);
                        }
                    });
                } else {
                    holder.bestAnswer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes the ManagersProvider from the activity, so callers only pass the activity.
     */
    public static SoapboxAnswerListModel create(BaseActivity activity, SoapboxViewModel<SoapboxAnswer> model, SoapboxActionListener listener, ImageLoader imageLoader) {
        return new SoapboxAnswerListModel(activity, model, activity.getManagerProvider(), listener, imageLoader);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        // The cast is evaluated only after isSameModelAndViewType returns true, because &&
        // short-circuits.
        return isSameModelAndViewType(otherModel) &&
                model.entry.getID() == ((SoapboxAnswerListModel) otherModel).model.entry.getID();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        // The body and the accepted state are compared. Changes to other entry fields count as the
        // same content.
        return isSameModelAndViewType(otherModel) &&
                model.entry.getBody().equals(((SoapboxAnswerListModel) otherModel).model.entry.getBody()) &&
                model.entry.isAccepted == ((SoapboxAnswerListModel) otherModel).model.entry.isAccepted;
    }

    /**
     * Read only during onBindViewHolder, so a change shows after the next rebind.
     */
    public void setQuestionOwner(boolean questionOwner) {
        this.isQuestionOwner = questionOwner;
    }

    public static class AnswerViewHolder extends BaseSoapboxViewHolder {
        public TextView body;
        public TextView bestAnswer;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.text_body);
            bestAnswer = (TextView) itemView.findViewById(R.id.action_best_answer);
        }
    }
}
