/*
 * Adapter for a single soapbox entry's detail list, built on AdsAdapter, which owns the models
 * list. It locates comment rows by id and rebuilds the answers section: setAnswers strips rows of
 * two item types, appends a count header and the new answers, and swaps the whole list in with one
 * setModels call.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.model.Comment;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemCountListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DetailedSoapboxAdapter extends AdsAdapter {

    public DetailedSoapboxAdapter(Context context, ManagersProvider managersProvider) {
        super(context, null);
    }

    public DetailedSoapboxAdapter(Context context,
                                  ManagersProvider managerProvider,
                                  List<AdConsumerV2> adConsumers) {
        super(context, adConsumers);
    }

    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel<?, ?> viewModel : models) {
            if (viewModel instanceof CommentModel) {
                int indexOfModel = models.indexOf(viewModel);
                if (indexOfModel != -1) {
                    positions.add(indexOfModel);
                }
            }
        }
        return positions;
    }

    public int getFirstCommentPosition() {
        return indexOfModelClass(Comment.class, 0);
    }

    public void onUserBlocked(String authorNetworkID) {

    }

    /**
     * Finds the first row of item type 20 whose Comment has the given id and returns its index via
     * indexOf. The cast assumes every row of type 20 wraps a Comment.
     */
    public int getCommentIndex(final long commentId) {
        RecyclerViewModel<?, ?> comment = find(new Predicate<RecyclerViewModel>() {
            @Override
            public boolean apply(RecyclerViewModel recyclerViewModel) {
                return recyclerViewModel.getItemType() == 20 && ((Comment) recyclerViewModel.getModel()).getId() == commentId;
            }
        });

        return indexOf(comment);
    }

    /**
     * A null list leaves the adapter unchanged. Rows of types 9109 and 9116 are removed first, so
     * the later steps work on what remains; that is copied, the count row and the answers are
     * appended, and setModels publishes the result at once.
     */
    public void setAnswers(List<RecyclerViewModel> answersModels) {
        if (answersModels != null) {
            removeEntries(recyclerViewModel -> {
                int viewType = recyclerViewModel.getItemType();
                return viewType == 9109 || viewType == 9116;
            });

            List<RecyclerViewModel> newModels = new ArrayList<>(models);

            // The label is supplied lazily, so it reads answersModels.size() when requested; 2
            // answers give "2 " plus the answers plural for 2.
            ItemCountListModel answersCountModel = new ItemCountListModel(context, () -> String.valueOf(answersModels.size()).concat(" ")
                    .concat(context.getResources().getQuantityString(R.plurals.answers_plurals, answersModels.size())));
            answersCountModel.setTextColor(R.color.default_text_color_lighter);
            answersCountModel.setBackgroundColor(R.color.transparent);
            answersCountModel.setTopPadding(CommonUtilities.getSizeInDp(context, 8));
            answersCountModel.setSidePadding(CommonUtilities.getSizeInDp(context, 8));
            newModels.add(answersCountModel);

            newModels.addAll(answersModels);
            setModels(newModels);
        }
    }
}
