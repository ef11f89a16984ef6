/*
 * Builds and updates the ordered row models that a RecyclerView shows for one item, and tells the
 * adapter which positions changed. setModels stores the item and its cluster and puts the header
 * in first. Later, setItemData inserts the body, metadata and tag rows right after the header and
 * calls fillAds. setComments appends a comment-count row and swaps the comment rows using a
 * DiffUtil diff. The three ad consumers go to the base class and are used again when rows attach,
 * to report ad impression opportunities once hasScrolled is true.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.OptionalModelProvider;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A view adapter that contains the models shown in the item view.
 */
public class ItemViewAdapter extends AdsAdapter implements AdAdapterV2, TagsManager.TagsActionsListener {

    /**
     * Used as the log tag for the warning raised when the comment count is asked for before the
     * item and cluster are set.
     */
    private static final String TAG = ItemViewAdapter.class.getCanonicalName();

    private Context context;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private TagsManager tagsManager;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter position of the last comment ad (type 2) that reported an impression opportunity.
     * The -1 start value means the first comment ad always reports.
     */
    private int lastCommentAdPosition = -1;
    /**
     * Set by setItemData and cleared after the first type 3 ad report. So each metadata insert
     * allows at most one detailed-ad opportunity report.
     */
    private boolean reportItemViewAdOpportunity = false;
    private ArticleOptionsListener optionListener;
    private FullContentToViewModelTransformer transformer;

    //Manage consumer objects
    private final CommentsAdConsumerV2 commentsAdConsumer;
    private final DetailedAdConsumerV2 detailedAdConsumer;
    private final FullContentAdConsumer fullContentAdConsumer;

    /**
     * Both come from setModels and are read later by tag voting, the comment-count text and the
     * models built in setItemData.
     */
    private RelatedItems item;
    private Clusters cluster;

    private final ItemViewActionListener itemViewActionListener;
    private ItemMetadata itemMetadata;
    /**
     * setComments sets this even when comments are disabled or the list is null; setItemData sets
     * fetchedMetadata only for non-null metadata.
     */
    private boolean fetchedComments;
    private boolean fetchedMetadata;
    private boolean keepScrollPositionAfterAdLoad;
    /**
     * Impression opportunities are reported only after setHasScrolled(true).
     */
    private boolean hasScrolled;

    public ItemViewAdapter(Context context,
                           RecyclerView recyclerView,
                           ItemViewActionListener itemViewActionListener,
                           CommentsAdConsumerV2 commentsAdConsumer,
                           DetailedAdConsumerV2 detailedAdConsumer,
                           FullContentAdConsumer fullContentAdConsumer,
                           FullContentToViewModelTransformer transformer) {

        // The base class gets the consumers in the order detailed, full content, comments;
        // getConsumers returns a different order.
        super(context, Arrays.asList(detailedAdConsumer, fullContentAdConsumer, commentsAdConsumer));
        this.context = context;
        this.itemViewActionListener = itemViewActionListener;
        imageLoader = new ImageLoader(this.context);
        tagsManager = TagsManager.getInstance(this.context);
        this.commentsAdConsumer = commentsAdConsumer;
        this.detailedAdConsumer = detailedAdConsumer;
        this.fullContentAdConsumer = fullContentAdConsumer;
        // models is inherited from AdsAdapter; it starts empty here and setModels adds the header.
        models = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        // The RecyclerView must already have a LinearLayoutManager, or this cast throws.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.transformer = transformer;
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // The IDs of every item in the cluster are passed to voteTag and isTagVoted.
        final List<Long> itemIds = DataManager.getInstance().getAllItemIds(cluster);
        // Analytics and the tag-row refresh happen only when voteTag returns true.
        if(this.tagsManager.voteTag(itemId, itemIds, tag)) {
            final List<Long> itemsIds = DataManager.getInstance().getAllItemIds(this.cluster);
            String event;
            // The event name depends on the vote state read after voting: true logs "Item
            // untagged", false logs "Item tagged".
            boolean cancelVote = tagsManager.isTagVoted(tag, itemId, itemsIds);
            if(cancelVote) {
                event = "Item untagged";
            } else {
                event = "Item tagged";
            }
            AnalyticsManager.log(event,
                    EventParameter.from("Tag", tag.getName()),
                    EventParameter.from("Existing count", tag.getCount()),
                    EventParameter.from("From", "Item"),
                    EventParameter.from("First topic", cluster.getFirstTopic())
            );

            // Passing the tag as payload rebinds only the tags row. The check skips -1 (no tags
            // row) as well as position 0, where setModels places the header.
            int idx = AdapterUtils.indexOfClass(this.models, ItemViewTagsModel.class);
            if(idx > 0) {
                this.notifyItemChanged(idx, tag);
            }
        }
    }

    /**
     * Collects every comment row whose author matches, expands each with flatten, then removes
     * every row whose Comment id equals one of those ids. Rows without a Comment are always kept.
     */
    public void onUserBlocked(String authorNetworkID) {
        List<Comment> allComments = getAllComments();
        final ArrayList<Comment> flatten = new ArrayList<>();
        for(Comment cmt : allComments) {
            if(cmt.getAuthorNetworkID().equals(authorNetworkID)) {
                flatten.addAll(cmt.flatten());
            }
        }
        this.removeEntries(model -> {
            Object value = model.getModel();
            for (Comment cmt : flatten) {
                if (value instanceof Comment && ((Comment) value).getId() == cmt.getId()) {
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Gathers the Comment objects of all rows, in list order, whatever the model class.
     */
    private List<Comment> getAllComments() {
        ArrayList<Comment> allComments = new ArrayList<>();
        for(RecyclerViewModel model : models) {
            if(model.getModel() instanceof Comment) {
                final Comment  cmt = (Comment) model.getModel();
                allComments.add(cmt);
            }
        }
        return allComments;
    }

    /**
     * For 5 comments with blocked set, the text is "5 " plus the comments string, a newline and
     * the blocked notice. The three spans run from the newline to the end, so only the notice is
     * drawn at 75% size, in italics and in gray.
     */
    private CharSequence getCommentCountText(int totalComments, boolean blockedComments) {
        String commentsCounts = String.valueOf(totalComments).concat(" ").concat(context.getString(R.string.comments));
        CharSequence sequence;
        if(blockedComments) {
            String wholeText = commentsCounts.concat("\n").concat(context.getString(R.string.some_comments_been_blocked));
            SpannableString string = new SpannableString(wholeText);
            sequence = string;
            string.setSpan(new RelativeSizeSpan(0.75f), commentsCounts.length(), wholeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            string.setSpan(new StyleSpan(Typeface.ITALIC), commentsCounts.length(), wholeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_1)), commentsCounts.length(), wholeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            sequence = commentsCounts;
        }
        return sequence;
    }

    /**
     * The header is appended but announced at position 0, which matches only while models is
     * empty, so call this once on an empty adapter. The same option listener is later shared with
     * the metadata row.
     */
    public void setModels(RelatedItems item, boolean isShowingCluster) {
        this.item = item;
        cluster = item.clusters;
        final ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
        optionListener = optionBuilder.from(context).cluster(cluster).item(item).readOnWebListener(itemViewActionListener).shareTag(ItemViewFragment.TAG).build();
        RecyclerViewModel<RelatedItems, ItemViewHeaderModel.ViewHolder> headerModel = new ItemViewHeaderModel(context, imageLoader, item, optionListener, isShowingCluster);
        models.add(headerModel);
        notifyItemRangeInserted(0, 1);
    }

    public void setComments(@Nullable final List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentsModels) {
        // A null list or disabled comments leaves the rows unchanged.
        fetchedComments = true;
        if (CommentsManager.isEnabled() && commentsModels != null) {
            // Add the comment count header if it isn't there yet.
            maybeAddCommentCount();

            // Calculate the diff between the current and new models.
            final List<RecyclerViewModel> newModels = new ArrayList<>(models);
            // Positions come back in ascending order, so removing from the end keeps the earlier
            // indices valid. For [4,5,6] it removes 6, then 5, then 4; removing 4 first would
            // shift the others down.
            final List<Integer> commentPositions = getCommentPositions();
            // remove comments first
            for (int i = commentPositions.size() - 1; i >= 0; i--) {
                int position = commentPositions.get(i);
                // position is an int, so this calls remove(int index), not remove(Object).
                newModels.remove(position);
            }
            if (commentsModels.size() > 0) {
                // New comments always go at the tail, after the count row added above.
                newModels.addAll(newModels.size(), commentsModels);
            }

            // The callback reads the models field, which still points to the old list until the
            // assignment below.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return models.size();
                }

                @Override
                public int getNewListSize() {
                    return newModels.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    RecyclerViewModel a = models.get(oldItemPosition);
                    RecyclerViewModel b = newModels.get(newItemPosition);
                    return a.isSameItem(b);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    RecyclerViewModel a = models.get(oldItemPosition);
                    RecyclerViewModel b = newModels.get(newItemPosition);
                    return a.isSameContent(b);
                }
            });
            // The new list is assigned before dispatching, so any rebinding triggered by the
            // notifications reads the new rows.
            models = newModels;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Adds the count row only when none exists. Because it is appended at the end, it sits before
     * the comments that setComments appends next.
     */
    private void maybeAddCommentCount() {
        if(AdapterUtils.indexOfClass(this.models, BottomItemViewHeaderModel.class) == -1) {
            // provide recomputes the text from CommentsManager on every call, so
            // notifyCommentCountChanged can show new counts without a new model.
            RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> commentsCount = new BottomItemViewHeaderModel(context, new TextProvider() {
                @Override
                public CharSequence provide() {
                    CharSequence sequence;
                    if(item != null && cluster != null) {
                        final CommentsManager manager = CommentsManager.getInstance(context);
                        int totalComments = 0;
                        // The total stays 0 when the cluster has no latest comment.
                        final LatestComment latestComment = manager.getLatestComment(cluster.clusterID);
                        if(latestComment != null) {
                            totalComments = latestComment.getMaxCommentsInCluster();
                        }

                        if (CommentsManager.isEnabled()) {
                            // The filter check over comments 0 to totalComments decides whether
                            // the blocked notice is added.
                            boolean filtered = manager.hasAnyFilteredComments(0, cluster.clusterID, totalComments);
                            sequence = getCommentCountText(totalComments, filtered);
                        } else {
                            sequence = "";
                        }
                    } else {
                        LogUtils.LOGW(TAG, "Cluster/item is null!");
                        sequence = "";
                    }
                    return sequence;
                }
            });
            models.add(commentsCount);
            notifyItemInserted(models.size() - 1);
        }
    }

    /**
     * Null metadata is ignored completely and leaves both the field and the flag unchanged.
     */
    public void setItemData(@Nullable ItemMetadata itemMetadata) {
        if(itemMetadata != null) {
            this.itemMetadata = itemMetadata;
            this.fetchedMetadata = true;
            List<RecyclerViewModel> newModels = new ArrayList<>();

            // The rows go right after the header: full-content rows or the preview text, then
            // metadata, then tags. With the header at 0 and three content rows, content fills 1 to
            // 3, metadata is 4 and tags are 5.
            int headerIndex = AdapterUtils.indexOfClass(models, ItemViewHeaderModel.class, 0);

            RecyclerViewModel<RelatedItems, ItemViewTagsModel.ViewHolder> tagsModel = new ItemViewTagsModel(context, item, this);
            RecyclerViewModel<OptionalModelProvider<ItemMetadata>, ItemMetadataModel.ViewHolder> itemMetadataModel =
                    new ItemMetadataModel(context, item, optionListener, new OptionalModelProvider<ItemMetadata>() {
                @Override
                public ItemMetadata provide() {
                    // Returns the captured parameter, which is the same object just stored in the
                    // field.
                    return itemMetadata;
                }
            });

            if(itemMetadata.fullContentItems != null && !itemMetadata.fullContentItems.isEmpty()) {
                List<RecyclerViewModel> fullContentModels = transformer.transform(itemMetadata.fullContentItems, item);
                newModels.addAll(fullContentModels);
                // The consumer gets the header index and the raw content items before the rows are
                // inserted; fillAds runs only after the insert.
                this.fullContentAdConsumer.onFullContentReceived(headerIndex, itemMetadata.fullContentItems);
            } else {
                RecyclerViewModel<TextProvider, SimplePreviewTextModel.ViewHolder> previewTextModel = new SimplePreviewTextModel(context, new TextProvider() {
                    @Override
                    public CharSequence provide() {
                        return itemMetadata.previewText;
                    }
                });
                newModels.add(previewTextModel);
            }
            newModels.add(itemMetadataModel);
            newModels.add(tagsModel);
            this.models.addAll(headerIndex + 1, newModels);
            this.notifyItemRangeInserted(headerIndex + 1, newModels.size());
            // Ads are placed only once the body rows exist in models.
            fillAds();

            reportItemViewAdOpportunity = true;
        }
    }

    /**
     * Rebinds only position 0, the header row set by setModels.
     */
    public void onTextSizeChanged(int fontIncrement) {
        notifyItemChanged(0);
    }

    /**
     * Returns the positions of CommentModel rows in ascending order, which the backward removal in
     * setComments relies on.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for(RecyclerViewModel model : this.models) {
            if(model instanceof CommentModel) {
                int indexOfModel = this.models.indexOf(model);
                if(indexOfModel != -1) {
                    positions.add(indexOfModel);
                }
            }
        }
        return positions;
    }

    public void setProgressBarVisibility(int visibility) {
        AdapterUtils.indexOfClass(this.models, SimplePreviewTextModel.class, 0);
    }

    /**
     * Linear scan that returns the index of the first row whose Comment has the given id, or -1 if
     * none does.
     */
    public int getCommentIndex(long commentId) {
        int indexOf = -1;
        for(RecyclerViewModel model : this.models) {
            if(model.getModel() instanceof Comment) {
                Comment cmt = (Comment) model.getModel();
                if(cmt.getId() == commentId) {
                    indexOf = this.models.indexOf(model);
                    return indexOf;
                }
            }
        }
        return indexOf;
    }

    public void onResume() {
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // A holder that no longer has an adapter position is ignored.
        if (position == RecyclerView.NO_POSITION)
            return;
        RecyclerViewModel model = models.get(position);
        // Rows of item type 20 report their position to the comments ad consumer on every attach.
        if(model.getItemType() == 20) {
            commentsAdConsumer.onCommentBind(position);
        }
        if (model instanceof NativeAdModel) {
            NativeAdItem adItem = ((NativeAdModel) model).getModel();
            // With an ad present and hasScrolled set, type 3 reports once per flag and type 2 once
            // per new position. Reattaching at the same position does not report again, but
            // alternating positions do. Type 4 reports on every attach while its consumer is
            // active.
            if(adItem != null && hasScrolled) {
                if (adItem.getAdType() == 3 && reportItemViewAdOpportunity && detailedAdConsumer.isActive()) {
                    adItem.reportImpressionOpportunityEvent();
                    reportItemViewAdOpportunity = false;
                }
                if (adItem.getAdType() == 2 && position != lastCommentAdPosition && commentsAdConsumer.isActive()) {
                    adItem.reportImpressionOpportunityEvent();
                    lastCommentAdPosition = position;
                }
                if (adItem.getAdType() == 4 && fullContentAdConsumer != null && fullContentAdConsumer.isActive()) {
                    adItem.reportImpressionOpportunityEvent();
                }
            }
        }
    }



    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    /**
     * Order returned: detailed, comments, full content.
     */
    @Override
    public List<AdConsumerV2> getConsumers() {
        return Arrays.asList(detailedAdConsumer, commentsAdConsumer, fullContentAdConsumer);
    }

    /**
     * Rebinds the count row so that its provider recomputes the text; does nothing if that row was
     * never added.
     */
    public void notifyCommentCountChanged() {
        int index = AdapterUtils.indexOfClass(models, BottomItemViewHeaderModel.class, 0);
        if(index != -1) {
            this.notifyItemChanged(index);
        }
    }
}
