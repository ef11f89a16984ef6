/*
 * Maps a RecyclerView view-type code to a newly inflated ViewHolder. One if/else chain tests the
 * code against fixed integer literals. For a match, it inflates the layout for that code into the
 * parent without attaching it and wraps the view in the holder class nested in the matching
 * recycler model. Ad codes are recognised by membership in a shared set and handed to the native
 * ad carrier. Codes that match no branch yield null.
 */
package com.elnovik.viewadapters.v2;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.OpenGraphListModel;
import com.elnovik.viewadapters.v2.recyclermodels.PhotoListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxHeaderListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxQuestionListModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

/**
 * Holds no state, so one instance can serve any number of adapters and calls.
 */
public class ViewHolderFactory {

    /**
     * Branches are tested top to bottom and the first match wins. The ad-set test sits between
     * 9114 and 9113, so a code in that set that equals 9113 or any later literal goes to the ad
     * branch instead.
     */
    @Nullable
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        // Stays null when no branch matches, which is what the Nullable result reports.
        RecyclerView.ViewHolder holder = null;
        View layout;

        if (viewType == 20){
            // The parent is passed so its layout params are applied, but attachToRoot is false
            // because RecyclerView adds the item view itself and rejects a view that already has a
            // parent.
            layout = inflater.inflate(R.layout.list_item_comment, parent, false);
            holder = new CommentModel.CommentViewHolder(layout);
        }
        else if (viewType == 9101){
            layout = inflater.inflate(R.layout.header_itemview_bottom, parent, false);
            // The bottom header reuses the simple-text holder with its own layout, while 9000 and
            // 9116 pair that holder with the list item layout, so the holder's view lookups have
            // to work on both layouts.
            holder = new SimpleTextModel.ViewHolder(layout);
        }
        else if (viewType == 9100){
            layout = inflater.inflate(R.layout.header_itemview, parent, false);
            holder = new ItemViewHeaderModel.ViewHolder(layout);
        }
        else if (viewType == 9104){
            layout = inflater.inflate(R.layout.item_view_tags_layout, parent, false);
            holder = new ItemViewTagsModel.ViewHolder(layout);
        }
        else if (viewType == 9102){
            layout = inflater.inflate(R.layout.item_view_simple_preview_text, parent, false);
            holder = new SimplePreviewTextModel.ViewHolder(layout);
        }
        else if (viewType == 9103){
            layout = inflater.inflate(R.layout.item_view_metadata, parent, false);
            holder = new ItemMetadataModel.ViewHolder(layout);
        }
        else if (viewType == 9105){
            layout = inflater.inflate(R.layout.list_item_image, parent, false);
            holder = new PhotoListModel.ViewHolder(layout);
            // Image layout params are set once, at creation, for a photo of unknown size, so each
            // new holder of this type starts from the same sizing whatever is bound later. The
            // cast holds because holder was just built as this class.
            ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_UNKNOWN_SIZE, ((PhotoListModel.ViewHolder)holder).imageView);
        }
        else if (viewType == 9000) {
            layout = inflater.inflate(R.layout.list_item_simple_text, parent, false);
            holder = new SimpleTextModel.ViewHolder(layout);
        }
        else if (viewType == 9114) {
            layout = inflater.inflate(R.layout.list_item_full_content_video, parent, false);
            holder = new FullContentVideoModel.ViewHolder(layout);
        }
        else if (Constants.adViewTypes.contains(viewType)) {
            // The carrier inflates and builds the ad holder itself, so no layout is chosen on this
            // path.
            holder = NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        }
        else if (viewType == 9113) {
            layout = inflater.inflate(R.layout.list_item_open_graph, parent, false);
            holder = new OpenGraphListModel.ViewHolder(layout);
        }
        else if (viewType == 9106) {
            layout = inflater.inflate(R.layout.list_item_image, parent, false);
            holder = new ImageListModel.ViewHolder(layout);
            // Same layout and initial image sizing as 9105, but through the image list model's
            // holder.
            ImageViewAspectRatioUtil.updateLayoutParams(Photo.TYPE_UNKNOWN_SIZE, ((ImageListModel.ViewHolder)holder).imageView);
        }
        else if (viewType == 9111) {
            layout = inflater.inflate(R.layout.list_item_soapbox_poll, parent, false);
            holder = new SoapboxPollListModel.PollViewHolder(layout);
        }
        else if (viewType == 9112) {
            layout = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
            holder = new SoapboxPostListModel.PostViewHolder(layout);
        }
        else if (viewType == 9108) {
            layout = inflater.inflate(R.layout.list_item_soapbox_question, parent, false);
            holder = new SoapboxQuestionListModel.QuestionViewHolder(layout);
        }
        else if (viewType == 9109) {
            layout = inflater.inflate(R.layout.list_item_soapbox_answer, parent, false);
            holder = new SoapboxAnswerListModel.AnswerViewHolder(layout);
        }
        else if (viewType == 9110) {
            layout = inflater.inflate(R.layout.list_item_auto_answer, parent, false);
            holder = new SoapboxAutoAnswerListModel.ViewHolder(layout);
        }
        else if (viewType == 9117) {
            layout = inflater.inflate(R.layout.list_item_soapbox_header, parent, false);
            holder = new SoapboxHeaderListModel.ViewHolder(layout);
        }
        else if (viewType == 9107) {
           layout = inflater.inflate(R.layout.list_item_soapbox_actions, parent, false);
            holder = new SoapboxOptionsListModel.ViewHolder(layout);
        }
        else if (viewType == 9115) {
            layout = inflater.inflate(R.layout.list_empty_view, parent, false);
            holder = new EmptyViewModel.ViewHolder(layout);
        }
        else if (viewType == 9116) {
            layout = inflater.inflate(R.layout.list_item_simple_text, parent, false);
            // Builds exactly what 9000 builds.
            holder = new SimpleTextModel.ViewHolder(layout);
        }
        else if (viewType == 9118) {
            layout = inflater.inflate(R.layout.list_item_user_follow, parent, false);
            holder = new UserFollowListModel.ViewHolder(layout);
        }

        // A caller that passes this to RecyclerView needs every code it reports to be covered
        // above.
        return holder;
    }
}
