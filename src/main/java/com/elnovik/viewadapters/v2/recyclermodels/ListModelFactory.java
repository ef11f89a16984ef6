/*
 * Builds RecyclerViewModel instances for soapbox entries and their comments, choosing the model
 * class from the entry's type. createSoapbox turns one entry into one list model.
 * createSoapboxDetail builds the detail screen as an ordered list: either a single detailed poll
 * model, or a header, the transformed body models, an optional Open Graph card and an options row.
 * Comment models are appended after these when comments are enabled. Every model gets the activity
 * and the ImageLoader held here, and only poll models also get the shared inflater.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.LayoutInflater;

import com.elnovik.BaseActivity;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxBodyTransformer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListModelFactory {

    final BaseActivity activity;
    final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    /**
     * The inflater is derived once from the activity and reused for every poll model.
     */
    public ListModelFactory(BaseActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = imageLoader;

    }

    /**
     * Defaults to the list form, not the detailed view.
     */
    public RecyclerViewModel createSoapbox(SoapboxViewModel vm, SoapboxActionListener actionListener) {
        return createSoapbox(vm, actionListener, false);
    }

    public RecyclerViewModel createSoapbox(SoapboxViewModel vm, SoapboxActionListener actionListener, boolean isDetailView) {
        // An entry type matching none of the four branches returns null, so callers must handle
        // null.
        BaseSoapboxListModel model = null;
        if (vm.entry.getType() == SoapboxEntry.TYPE_POLL) {
            model = SoapboxPollListModel.create(activity, vm, actionListener, inflater, imageLoader);
        } else if (vm.entry.getType() == SoapboxEntry.TYPE_POST) {
            model = SoapboxPostListModel.create(activity, vm, actionListener, imageLoader);
        } else if (vm.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
            // Question entries require vm to actually be a QuestionViewModel, or the cast throws.
            model = SoapboxQuestionListModel.create(activity, (QuestionViewModel) vm, actionListener, imageLoader);
        } else if (vm.entry.getType() == SoapboxEntry.TYPE_ANSWER) {
            SoapboxAnswer answer = (SoapboxAnswer) vm.entry;
            // An auto answer that is not marked visible gets the dedicated auto-answer model;
            // every other answer uses the normal answer model.
            if (SoapboxManager.isAutoAnswer(answer) && !answer.isVisible) {
                model = SoapboxAutoAnswerListModel.create(activity, answer, activity.getManagerProvider(), actionListener, imageLoader);
            } else {
                model = SoapboxAnswerListModel.create(activity, vm, actionListener, imageLoader);
            }
        }
        if (model != null) {
            model.setDetailedView(isDetailView);
        }
        return model;
    }

    public List<RecyclerViewModel> createSoapboxDetail( SoapboxViewModel vm, SoapboxActionListener soapboxActionListener, CommentViewActionListener commentActionListener){

        List<RecyclerViewModel> models = new ArrayList<>();
        SoapboxBodyTransformer bodyTransformer = new SoapboxBodyTransformer(activity);

        // A poll's detail is its detailed poll model alone, with no header, body or options row.
        if (vm.entry.getType() == SoapboxEntry.TYPE_POLL) {
            BaseSoapboxListModel model = SoapboxPollListModel.create(activity, vm, soapboxActionListener, inflater, imageLoader);
            model.setDetailedView(true);
            models.add(model);
        } else {
            SoapboxHeaderListModel header = new SoapboxHeaderListModel(
                    activity, vm.entry, activity.getManagerProvider(), soapboxActionListener, imageLoader);
            // The body models come from the transformer and are added in the order it returns,
            // right after the header.
            List<RecyclerViewModel> bodyModels = bodyTransformer.transform(vm.entry);
            models.add(header);
            models.addAll(bodyModels);

            OpenGraphModel ogModel = vm.entry.extras;
            // The link card is added only when extras exist and report themselves valid.
            if (ogModel != null && ogModel.isValid()) {
                OpenGraphListModel ogListModel = new OpenGraphListModel(activity, ogModel);
                models.add(ogListModel);
            }
            SoapboxOptionsListModel options = new SoapboxOptionsListModel(
                    activity, vm, activity.getManagerProvider(), soapboxActionListener);
            models.add(options);
        }



        CommentsManager commentsManager = CommentsManager.getInstance(activity);

        // comments are only added when enabled and a comment action listener is given
        if (!CommentsManager.isEnabled() || commentActionListener == null) {
            return models;
        }

        // Comments are found by the view model's item id. A null result adds nothing; otherwise
        // the filtered list is used with the entry's comment type.
        SoapboxComments comments = commentsManager.getSoapboxComments(vm.getItemId());
        if (comments != null) {
            models.addAll(createCommentModels(comments.getAllCommentsFiltered(), commentActionListener, vm.entry.getCommentType()));
        }

        return models;

    }

    /**
     * A null list gives an empty result. Otherwise there is one CommentModel per comment, in input
     * order, with duplicates kept.
     */
    public List<CommentModel> createCommentModels(List<Comment> comments, CommentViewActionListener actionListener, int commentType) {
        ArrayList<CommentModel> models = new ArrayList<>();
        if (comments != null) {
            for (Comment cmt : comments) {
                models.add(new CommentModel(activity, cmt, actionListener, imageLoader, commentType));
            }
        }
        return models;
    }


}
