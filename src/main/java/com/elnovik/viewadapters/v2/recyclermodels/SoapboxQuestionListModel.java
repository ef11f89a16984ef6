/*
 * Binds a question row: the body, a custom action button and, when present, the accepted answer
 * with its own avatar, body and metadata. create trims the body before the model is built. The
 * metadata line gains a comment count and an answer count after the base extras.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class SoapboxQuestionListModel extends BaseSoapboxListModel<SoapboxQuestion, SoapboxQuestionListModel
        .QuestionViewHolder> {

    public SoapboxQuestionListModel(Context context, QuestionViewModel viewModel, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, viewModel, listener, managersProvider, imageLoader);
    }

    @Override
    public int getItemType() {
        return 9108;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.imageType.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(model.entry.getBody())) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(model.entry.getBody());
        } else {
            holder.body.setVisibility(View.GONE);
        }

        // The custom action forwards the entry to the listener only when one is set.
        holder.customQuestionAction.setOnClickListener(v -> {
            if (listener != null) {
                listener.onQuestionCustomActionPressed(model.entry);
            }
        });

        if (holder.customQuestionAction != null) {
            holder.customQuestionAction.setVisibility(View.VISIBLE);
        }

        // With an accepted answer, the answer container is shown and filled; otherwise the whole
        // container is hidden.
        if (model.entry.acceptedAnswer != null) {
            holder.bestAnswerContainer.setVisibility(View.VISIBLE);
            String answerBody;

            // The answer's extras title is used when it exists and is not empty, and the answer
            // body is the fallback.
            if (model.entry.acceptedAnswer.extras != null && !TextUtils
                    .isEmpty(model.entry.acceptedAnswer.extras.title)) {
                answerBody = model.entry.acceptedAnswer.extras.title;
            } else {
                answerBody = model.entry.acceptedAnswer.getBody();
            }

            holder.bestAnswerBody.setText(UIUtils.trimToReadMore(answerBody, context));

            // A postTime of 0 is treated as having no time, so the metadata line is hidden.
            if (model.entry.acceptedAnswer.postTime != 0) {
                holder.bestAnswerMetadata.setVisibility(View.VISIBLE);
                holder.bestAnswerMetadata.setText(bindingHelper.getSoapboxMetadata(model.entry.acceptedAnswer,
                                                                                   holder.bestAnswerMetadata
                                                                                           .getContext
                                                                                                   ()));
            } else {
                holder.bestAnswerMetadata.setVisibility(View.GONE);
            }
            // The avatar view may be absent from the layout, so it is loaded and made clickable
            // only when found.
            if (holder.bestAnswerUserAvatar != null) {
                imageLoader.loadUserAvatar(holder.bestAnswerUserAvatar, model.entry.acceptedAnswer.authorNetwork, model.entry.acceptedAnswer.authorNetworkID);
                holder.bestAnswerUserAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindingHelper.handleAvatarClick(view.getContext(), model.entry.acceptedAnswer);
                    }
                });
            }
        } else {
            holder.bestAnswerContainer.setVisibility(View.GONE);
        }

    }

    public static SoapboxQuestionListModel create(BaseActivity context, QuestionViewModel viewModel, SoapboxActionListener actionListener, ImageLoader imageLoader) {
        SoapboxQuestion entry = viewModel.entry;
        if (!TextUtils.isEmpty(entry.body)) {
            entry.body = entry.body.trim();
        }
        return new SoapboxQuestionListModel(context, viewModel, context.getManagerProvider(), actionListener, imageLoader);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        return isSameModelAndViewType(other) &&
               (model.entry.getID() == other.getItemId());
    }

    @Override
    protected void appendExtras(ArrayList<String> metadataList) {
        super.appendExtras(metadataList);
        // Builds the count, a space and the plural word chosen for that count; 3 gives "3 "
        // followed by the plural form for 3.
        int commentsCount = model.getCommentsCount(context);

        metadataList.add(String.valueOf(commentsCount).concat(" ")
                               .concat(context.getResources()
                                               .getQuantityString(R.plurals.comments_plurals, commentsCount)));
        // The answer count goes into the answers string resource as its argument.
        metadataList.add(context.getString(R.string.answers, model.entry.answers));

    }

    public static class QuestionViewHolder extends BaseSoapboxViewHolder {

        public TextView body;
        public ImageView imageType;
        /**
         * These views are package-private and are only read by this model's bind method.
         */
        ViewGroup bestAnswerContainer;
        ImageView bestAnswerUserAvatar;
        TextView bestAnswerBody;
        TextView bestAnswerMetadata;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.text_body);
            imageType = (ImageView) itemView.findViewById(R.id.image_type);
            bestAnswerContainer = (ViewGroup) itemView.findViewById(R.id.container_best_answer);
            bestAnswerUserAvatar = (ImageView) itemView.findViewById(R.id
                                                                             .text_best_answer_avatar);
            bestAnswerBody = (TextView) itemView.findViewById(R.id.text_best_answer_body);
            bestAnswerMetadata = (TextView) itemView.findViewById(R.id.text_best_answer_metadata);

        }
    }

}
