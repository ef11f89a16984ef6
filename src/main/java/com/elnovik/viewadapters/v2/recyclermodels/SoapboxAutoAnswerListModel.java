/*
 * Renders an automatically suggested answer in one of three states, chosen on every bind. While
 * isLoading is set it shows a searching message and a progress bar. A non-positive answerID shows
 * a not-found message, and otherwise the answer is shown as a link preview with accept and remove
 * buttons. A tap on either button sets wasEngaged, which keeps the buttons hidden on later binds,
 * and reports the choice through the listener.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class SoapboxAutoAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAutoAnswerListModel.ViewHolder> {


    public boolean isLoading;
    /**
     * Set only by the accept/remove click handler and never cleared in this class. Once set, the
     * buttons stay hidden even after the holder is rebound.
     */
    boolean wasEngaged;

    public SoapboxAutoAnswerListModel(Context context, ManagersProvider managersProvider, @Nullable SoapboxActionListener listener, SoapboxAnswer answer, ImageLoader imageLoader) {
        // Wraps the raw answer in a SoapboxViewModel so that the base class receives the same
        // model shape as the other soapbox list models.
        super(context, SoapboxViewModel.create(answer), listener, managersProvider, imageLoader);
    }

    @Override
    public int getItemType() {
        return 9110;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (isLoading) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(context.getString(R.string.auto_answer_body_searching));
            // Accept, remove and their divider are hidden while searching, because no answer
            // exists yet to act on.
            setAnswerActionsVisibility(holder, View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            hideActions(holder);
        } else {
            // An answerID of 0 or below means no answer was found. The container is disabled, and
            // the preview is bound with null.
            if (model.entry.answerID <= 0) {
                holder.body.setVisibility(View.VISIBLE);
                holder.visibilityInfo.setVisibility(View.VISIBLE);
                holder.body.setText(context.getString(R.string.auto_answer_not_found));
                holder.container.setEnabled(false);
                setAnswerActionsVisibility(holder, View.GONE);
                bindingHelper.bindOpenGraphModel(null, holder);
            } else {
                holder.visibilityInfo.setVisibility(View.GONE);
                holder.container.setEnabled(true);
                // After a tap on accept or remove, the buttons stay hidden on this and later
                // binds.
                setAnswerActionsVisibility(holder, wasEngaged ? View.GONE : View.VISIBLE);
                holder.body.setVisibility(View.GONE);
                showActions(holder);
                // With no extras, a preview is built from the body alone. The body serves as both
                // title and URL, and the image URL comes from the video ID that CommonUtilities
                // extracts from the body.
                if (model.entry.extras == null) {
                    OpenGraphModel bodyLink = new OpenGraphModel();
                    bodyLink.title = model.entry.getBody();
                    bodyLink.url = model.entry.getBody();
                    String id = CommonUtilities.extractYoutubeVideoID(model.entry.getBody());
                    bodyLink.image = ImageLoader.getYoutubeImageUrl(id);
                    bindingHelper.bindOpenGraphModel(bodyLink, holder);
                } else {
                    bindingHelper.bindOpenGraphModel(model.entry.extras, holder);
                }
            }
            // Runs in both non-loading branches, so a holder that was recycled from the loading
            // state loses its spinner.
            holder.progressBar.setVisibility(View.GONE);
        }

        UIUtils.tintDrawables(holder.acceptAnswer, ContextCompat.getColor(context, R.color.green));
        UIUtils.tintDrawables(holder.removeAnswer, ContextCompat.getColor(context, R.color.red));

        // One handler serves both buttons and tells them apart by view ID. A tap on remove gives
        // accepted = false and calls onAutoAnswerStateChanged(entry, false), while accept also
        // hides visibilityInfo. The buttons are hidden and wasEngaged is set even when listener is
        // null.
        View.OnClickListener acceptRemoveClickListener = v -> {
            setAnswerActionsVisibility(holder, View.GONE);
            wasEngaged = true;
            if (listener != null) {
                boolean accepted = false;
                if (v.getId() == R.id.text_accept_answer) {
                    accepted = true;
                }

                if (accepted)
                    holder.visibilityInfo.setVisibility(View.GONE);

                listener.onAutoAnswerStateChanged(model.entry, accepted);
            }
        };

        holder.acceptAnswer.setOnClickListener(acceptRemoveClickListener);
        holder.removeAnswer.setOnClickListener(acceptRemoveClickListener);
        // The inherited expand view can be absent from this layout. When present it is always
        // hidden for auto answers.
        if (holder.expand != null)
            holder.expand.setVisibility(View.GONE);
    }

    /**
     * Accept, remove and the divider between them are always shown or hidden together.
     */
    private void setAnswerActionsVisibility(ViewHolder holder, int visibility) {
        holder.acceptAnswer.setVisibility(visibility);
        holder.removeAnswer.setVisibility(visibility);
        holder.acceptDivider.setVisibility(visibility);
    }

    /**
     * Returns the base type, so callers can hold it with the other soapbox list models.
     */
    public static BaseSoapboxListModel<SoapboxAnswer, ViewHolder> create(Context context, SoapboxAnswer autoAnswer, ManagersProvider managersProvider, SoapboxActionListener listener, ImageLoader imageLoader) {
        return new SoapboxAutoAnswerListModel(context, managersProvider, listener, autoAnswer, imageLoader);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        return isSameModelAndViewType(otherModel)
                && (model.entry.getID() == ((SoapboxAutoAnswerListModel) otherModel).model.entry.getID());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        // Only the body is compared, so a change to isLoading or wasEngaged alone does not count
        // as changed content.
        return isSameModelAndViewType(otherModel) &&
                model.entry.getBody().equals(((SoapboxAutoAnswerListModel) otherModel).model.entry.getBody());
    }

    /**
     * Only stored, and takes effect on the next onBindViewHolder.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public static class ViewHolder extends BaseSoapboxViewHolder {
        public ProgressBar progressBar;
        public TextView body;
        public TextView visibilityInfo;
        public TextView acceptAnswer;
        public TextView removeAnswer;
        public View acceptDivider;

        /**
         * Only expand is null-checked during binding, so the layout must contain every view looked
         * up here.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            body = (TextView) itemView.findViewById(R.id.text_body);
            visibilityInfo = (TextView) itemView.findViewById(R.id.text_visibility_info);
            acceptAnswer = (TextView) itemView.findViewById(R.id.text_accept_answer);
            removeAnswer = (TextView) itemView.findViewById(R.id.text_remove_answer);
            acceptDivider = itemView.findViewById(R.id.accept_divider);
        }
    }
}
