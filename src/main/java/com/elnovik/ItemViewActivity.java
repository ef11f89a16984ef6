package com.elnovik;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.BottomInputView;

import java.util.Arrays;
import java.util.List;

/**
 * Pages through articles, one ItemViewFragment each, with a comment input under the pages that
 * comments on the article shown. Extras: bundle_key_id (long[] item ids; without it the single
 * bundle_rel_item_id or itemID), bundle_index (the page to open), bundle_showing_cluster (default
 * true) and bundle_comment_id (a comment to scroll to on the opened page). The pages share three ad
 * managers: 0 comments, 1 cross-promo, 2 full content.
 */
public class ItemViewActivity extends BaseActivity implements ItemViewActionListener,
        NativeAdsManager.INativeAdActivity {

    private static final int COMMENTS_AD_TYPE = 2;
    private static final int CROSS_PROMO_AD_TYPE = 3;
    private static final int FULL_CONTENT_AD_TYPE = 4;

    private ViewPager viewPager;
    private BottomInputView bottomInputView;
    private Toolbar toolbar;
    private List<NativeAdsManager> managers;
    private CommentsManager commentsManager;
    private BaseErrorHandler errorHandler;
    private final SparseArray<ItemViewFragment> pages = new SparseArray<>();

    private final CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onError(int what, Object... args) {
            errorHandler.onError(what, args);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored pages build their views only after onCreate, and they ask for these then.
        managers = Arrays.asList(new NativeAdsManager(this, COMMENTS_AD_TYPE),
                new NativeAdsManager(this, CROSS_PROMO_AD_TYPE),
                new NativeAdsManager(this, FULL_CONTENT_AD_TYPE));
        commentsManager = CommentsManager.getInstance(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        root.addView(toolbar);
        viewPager = new ViewPager(this);
        // The pager needs an id for its pages to be restored.
        viewPager.setId(ViewCompat.generateViewId());
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        bottomInputView = new BottomInputView(this);
        // BaseErrorHandler finds the input by this id to stop its progress.
        bottomInputView.setId(R.id.bottom_input);
        root.addView(bottomInputView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        errorHandler = new BaseErrorHandler(this, viewPager);

        final long[] ids = getItemIds();
        final int startIndex = Math.max(0, Math.min(ids.length - 1, getIntent().getIntExtra("bundle_index", 0)));
        final boolean showingCluster = getIntent().getBooleanExtra("bundle_showing_cluster", true);
        final long commentId = getIntent().getLongExtra("bundle_comment_id", -1);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ItemViewFragment.getInstance(ids[position], showingCluster,
                        position == startIndex ? commentId : -1);
            }

            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ItemViewFragment fragment = (ItemViewFragment) super.instantiateItem(container, position);
                pages.put(position, fragment);
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                pages.remove(position);
                super.destroyItem(container, position, object);
            }
        });
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(startIndex);
        }

        bottomInputView.init(new ImageLoader(this));
        bottomInputView.setListener(new BottomInputView.OnSendActionListener() {
            @Override
            public void onSend() {
                postComment();
            }
        });
    }

    /**
     * The ids to page through: bundle_key_id, else the single id of bundle_rel_item_id or itemID.
     */
    private long[] getItemIds() {
        long[] ids = getIntent().getLongArrayExtra("bundle_key_id");
        if (ids == null || ids.length == 0) {
            long id = getIntent().getLongExtra("bundle_rel_item_id", getIntent().getLongExtra("itemID", 0));
            ids = new long[]{id};
        }
        return ids;
    }

    /**
     * Comments on the article of the page shown. The progress stops when the comment shows up in
     * the page (hideCommentProgress) or an error comes back.
     */
    private void postComment() {
        ItemViewFragment page = pages.get(viewPager.getCurrentItem());
        RelatedItems item = page != null ? page.getItem() : null;
        if (item == null || item.clusters == null) {
            return;
        }
        String comment = bottomInputView.getInput();
        if (commentsManager.isValidCommentContent(comment)) {
            bottomInputView.showProgress(true);
            commentsManager.post(CommentPostData.createForArticle(comment, item.clusters.clusterID, item.itemID));
        }
    }

    public void hideCommentProgress() {
        bottomInputView.showProgress(false);
        bottomInputView.clearInput();
    }

    public void hideKeyboard() {
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }

    @Override
    public int currentPagerIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onReadOnWeb(RelatedItems item) {
        AnalyticsManager.log("User read item on web", EventParameter.from("Source", item.associatedSource));
        CustomTabActivityHelper.readArticle(this, item.uri);
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        return managers;
    }

    @Override
    protected void initAdManagers() {
        for (NativeAdsManager manager : managers) {
            manager.setCanShowAds(adsRemovalHelper.showAds());
        }
    }

    @Override
    protected Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pages handle this item: it opens their font size popup.
        MenuItem fontSize = menu.add(Menu.NONE, R.id.actionFontSize, Menu.NONE, R.string.font_size);
        MenuItemCompat.setShowAsAction(fontSize, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        commentsManager.addListener(commentsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (NativeAdsManager manager : managers) {
            manager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (NativeAdsManager manager : managers) {
            manager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (NativeAdsManager manager : managers) {
            manager.onDestroy();
        }
    }
}
