/*
 * Binds a RecyclerView to a BaseRecyclerViewAdapter and a vertical spacing decoration, then lets
 * callers replace or append adapter models and turn the spacing on or off. The nested Builder
 * collects optional parts and fills defaults in build(). It also attaches the layout manager and
 * adapter to the view there, so the bundle is ready to use as soon as it is returned. Every model
 * call is forwarded to the adapter held in the bundle.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class FeedBundle {

    private VerticalSpaceItemDecoration spaceDecoration;
    private BaseRecyclerViewAdapter baseAdapter;
    private RecyclerView recyclerView;

    public void setModels(List<RecyclerViewModel> models) {
        baseAdapter.setModels(models);
    }

    public BaseRecyclerViewAdapter getAdapter() {
        return baseAdapter;
    }

    /**
     * The space decoration is always removed first, so repeated calls with true leave it attached
     * once rather than stacking extra spacing. Nothing happens when the bundle holds no
     * RecyclerView.
     */
    public void setDecorations(boolean addSpaceDecoration, boolean addDividerDecoration) {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            if (addSpaceDecoration)
                recyclerView.addItemDecoration(spaceDecoration);
        }
    }

    public void addModels(List<RecyclerViewModel> models) {
        baseAdapter.addModels(models);
    }

    public static final class Builder {
        private VerticalSpaceItemDecoration spaceDecoration;
        private BaseRecyclerViewAdapter baseAdapter;
        private RecyclerView recyclerView;
        private EmptyViewData emptyViewData;
        private Context context;
        private RecyclerView.LayoutManager layoutManager;

        public Builder() {
        }

        public Builder withContext(Context val) {
            context = val;
            return this;
        }

        public Builder withRecyclerView(RecyclerView val) {
            recyclerView = val;
            return this;
        }

        public Builder withBaseAdapter(BaseRecyclerViewAdapter val) {
            baseAdapter = val;
            return this;
        }

        public Builder withEmptyViewData(EmptyViewData val) {
            emptyViewData = val;
            return this;
        }

        public Builder withSpaceDecoration(VerticalSpaceItemDecoration val) {
            spaceDecoration = val;
            return this;
        }

        public Builder withLayoutManager(RecyclerView.LayoutManager val) {
            layoutManager = val;
            return this;
        }

        /**
         * A RecyclerView must have been given: its context is the fallback when none is set, and
         * the layout manager and adapter are set on it. Defaults are a 16 dp spacing decoration, a
         * new adapter built from the context, and a LinearLayoutManager.
         */
        public FeedBundle build() {
            FeedBundle feedBundle = new FeedBundle();

            if (context == null) {
                context = recyclerView.getContext();
            }
            if (spaceDecoration == null) {
                spaceDecoration = new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(context, 16));
            }
            if (baseAdapter == null) {
                baseAdapter = new BaseRecyclerViewAdapter(context);
            }

            feedBundle.spaceDecoration = spaceDecoration;
            feedBundle.baseAdapter = baseAdapter;
            feedBundle.recyclerView = recyclerView;
            if (layoutManager != null)
                feedBundle.recyclerView.setLayoutManager(layoutManager);
            else
                feedBundle.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            feedBundle.recyclerView.setAdapter(baseAdapter);

            // The empty-view model is set up on the adapter only after the adapter is attached,
            // and only when data for it was supplied.
            if (emptyViewData != null) {
                baseAdapter.initEmptyModel(emptyViewData);
            }

            return feedBundle;
        }
    }
}
