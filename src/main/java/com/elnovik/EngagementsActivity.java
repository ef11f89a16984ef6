package com.elnovik;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.elnovik.model.UserEngagement;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.EngagementsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;

/**
 * The signed-in user's engagements ("notifications"): what others did with their entries and
 * comments, and their badges, newest first. Leaving the list marks them all as seen.
 */
public class EngagementsActivity extends BaseActivity {

    private EngagementsAdapter adapter;
    private ContentLoadingProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);
        UIUtils.initToolbar(this, getToolbar(), R.string.notifications, true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);
        adapter = new EngagementsAdapter(this);
        new FeedBundle.Builder()
                .withContext(this)
                .withBaseAdapter(adapter)
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this, R.string.nothing_here, 0, R.drawable.icon_sad_face))
                .build();
        fetchData();
    }

    private void fetchData() {
        progressBar.setVisibility(View.VISIBLE);
        UserProfileManager.getInstance(this).getUserEngagements(CommentsManager.getNetworkName(),
                CommentsManager.getServerKey(), CommentsManager.getUserName(),
                new TaskListener<ArrayList<UserEngagement>>() {
                    @Override
                    public void onSuccess(final ArrayList<UserEngagement> result) {
                        runOnUiThread(() -> showEngagements(result));
                    }

                    @Override
                    public void onError() {
                        // The empty view is shown instead.
                        runOnUiThread(() -> showEngagements(null));
                    }
                });
    }

    private void showEngagements(ArrayList<UserEngagement> engagements) {
        progressBar.setVisibility(View.GONE);
        IStringHelper stringHelper = new IStringHelper(this);
        ArrayList<RecyclerViewModel> models = new ArrayList<>();
        if (engagements != null) {
            for (UserEngagement engagement : engagements) {
                if (engagement.getEngagementType().startsWith("BADGE-")) {
                    models.add(new BadgeNotificationModel(this, engagement, stringHelper, null));
                } else {
                    models.add(new EngagementNotificationModel(this, engagement, stringHelper));
                }
            }
        }
        adapter.setModels(models);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A row clicked meanwhile is drawn as seen.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserProfileManager.getInstance(this).markEngagementsAsSeen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
