/*
 * onCreate takes the SoapboxManager, and onCreateView builds the whole view in code and starts
 * fetchMailboxes through that manager. A successful fetch replaces the shared mailboxes list and
 * rebuilds the pager, tabs and compose button from it. A failed fetch shows a snackbar whose retry
 * runs the fetch again. The pager position is the index into mailboxes, for both page titles and
 * the compose target.
 */
package com.elnovik.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The community feed: a tab and a CommunityListFragment page per mailbox, and a compose button that
 * writes to the mailbox shown. The pages hide the button while the list scrolls down and show it
 * again when it scrolls up.
 */
public class CommunityFragment extends BaseFragment {
    private static final String TAG = "CommunityFragment";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton composeButton;
    /**
     * Final and read on every adapter call, so the adapter, the compose button and showFAB always
     * see the latest contents.
     */
    private final List<String> mailboxes = new ArrayList<>();
    private SoapboxManager soapboxManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which starts the mailbox fetch through it; the
        // framework calls onCreate first.
        soapboxManager = managersProvider.getSoapboxManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The CoordinatorLayout lets the compose button float over the pager at the bottom end.
        CoordinatorLayout root = new CoordinatorLayout(getContext());

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(getContext());
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.light_blue),
                ContextCompat.getColor(getContext(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.white));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Stays gone until showMailboxes finds at least two mailboxes.
        tabLayout.setVisibility(View.GONE);
        content.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager = new ViewPager(getContext());
        // The pager needs an id for its pages to be kept across recreation.
        viewPager.setId(ViewCompat.generateViewId());
        // Height 0 with weight 1 makes the pager fill whatever height the tab row leaves.
        content.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(content, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        composeButton = new FloatingActionButton(getContext());
        composeButton.setImageResource(R.drawable.ic_create);
        composeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent)));
        composeButton.setContentDescription(getString(R.string.post));
        CoordinatorLayout.LayoutParams fabParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fabParams.gravity = Gravity.BOTTOM | Gravity.END;
        int margin = CommonUtilities.getSizeInDp(getContext(), 16);
        fabParams.setMargins(margin, margin, margin, margin);
        root.addView(composeButton, fabParams);
        // Hidden until there is a mailbox to write to.
        composeButton.setVisibility(View.GONE);
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailbox of the page shown at click time, or null before any mailbox has
                // loaded, in which case nothing opens.
                String mailbox = getCurrentMailbox();
                if (mailbox != null) {
                    AppNavigator.startComposeActivity(CommunityFragment.this, mailbox);
                }
            }
        });

        // Runs on each view creation, so coming back to the fragment reloads the mailboxes.
        fetchMailboxes();
        return root;
    }

    private void fetchMailboxes() {
        // Added to disposables so the subscription can be released together with the fragment's
        // other subscriptions.
        disposables.add(soapboxManager.getMailBoxes().subscribeWith(new DisposableSingleObserver<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                // Clearing first makes a refetch replace the list rather than append duplicates.
                mailboxes.clear();
                mailboxes.addAll(result);
                showMailboxes();
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.LOGW(TAG, "Could not load the mailboxes: " + e.getMessage());
                // The retry action calls fetchMailboxes again, so every failure offers another
                // retry.
                showSnackBar(getString(R.string.connection_error), getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchMailboxes();
                    }
                });
            }
        }));
    }

    private void showMailboxes() {
        // A new adapter on each success rebuilds all pages from the current list; page i shows
        // mailboxes.get(i).
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return CommunityListFragment.getInstance(mailboxes.get(position));
            }

            @Override
            public int getCount() {
                return mailboxes.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mailboxes.get(position);
            }
        });
        // The tabs take their titles from getPageTitle, that is, the mailbox names.
        tabLayout.setupWithViewPager(viewPager);
        // A single mailbox needs no tabs.
        tabLayout.setVisibility(mailboxes.size() > 1 ? View.VISIBLE : View.GONE);
        // With no mailbox the button stays hidden, and showFAB refuses too, so scrolling can't
        // bring it back.
        if (mailboxes.isEmpty()) {
            composeButton.setVisibility(View.GONE);
        } else {
            showFAB();
        }
    }

    @Nullable
    private String getCurrentMailbox() {
        int position = viewPager.getCurrentItem();
        // Bounds check on the list: with an empty list, position 0 fails 0 < 0 and null is
        // returned.
        return position >= 0 && position < mailboxes.size() ? mailboxes.get(position) : null;
    }

    public void hideFAB() {
        // Null until onCreateView has run, so an earlier call does nothing.
        if (composeButton != null) {
            composeButton.hide();
        }
    }

    public void showFAB() {
        if (composeButton != null && !mailboxes.isEmpty()) {
            composeButton.show();
        }
    }
}
