/*
 * Shows a user's soapbox entries in a RecyclerView and keeps that list in step with broadcasts,
 * saved state and user blocks. Entries arrive through a local broadcast while the fragment is
 * resumed, or from a restored bundle. They are held in soapboxEntries, turned into recycler models
 * by onDataReady and replaced wholesale in soapboxAdapter. onCreateView must run before any
 * onDataReady call, because it builds the adapter, the action listener and the model factory that
 * onDataReady uses. A comments listener and the receiver are attached only between onResume and
 * onPause; the soapbox manager listener lives from view creation to view destruction.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;

public class UserPostsFragment extends BaseFragment implements SoapboxActionListenerProvider {

    /**
     * Also serves as the anchor view for the error handler and for snackbars.
     */
    RecyclerView recyclerView;
    private LinearLayout bottomSheetView;

    /**
     * Package-private so BlockedAuthorPredicate in the same package can ask it whether an author
     * is blocked.
     */
    CommentsManager commentsManager;
    SoapboxAdapter soapboxAdapter;
    private BaseSoapboxViewActionListener soapboxActionListener;

    /**
     * Last received entries; null until the first broadcast or restore, and written to the
     * saved-state bundle so a recreated fragment can rebuild the list.
     */
    private ArrayList<SoapboxEntry> soapboxEntries;
    private ListModelFactory listModelFactory;
    private SoapboxManager soapboxManager;

    private SoapboxManager.SoapboxListener soapboxListener;
    /**
     * On a block, drops that author's entries from the adapter only; soapboxEntries keeps them, so
     * a later onDataReady from the stored list would show them again.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onUserBlocked(String authorNetworkID) {
            super.onUserBlocked(authorNetworkID);
            if (soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(authorNetworkID);
            }
        }
    };

    /**
     * Registered for two actions, but only "bundle_sp_entries" is handled; other intents, such as
     * "ACTION_PAGE_SELECT", fall through and change nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops broadcasts delivered after the fragment is detached, because onDataReady would
            // then touch an adapter and factory bound to a dead activity.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }


            // The action name is also the key of the extra that carries the entry list.
            if (intent.getAction().equals("bundle_sp_entries")) {
                soapboxEntries = intent.getParcelableArrayListExtra("bundle_sp_entries");
                onDataReady(soapboxEntries);
            }
        }
    };

    /**
     * Builds one model per entry, each sharing soapboxActionListener, then replaces every adapter
     * model at once. For example, three entries give three models. An empty list clears the
     * adapter's models.
     */
    private void onDataReady(ArrayList<SoapboxEntry> soapboxEntries) {
        ArrayList<RecyclerViewModel> listModels = new ArrayList<>();
        for (SoapboxEntry entry : soapboxEntries) {
            listModels.add(listModelFactory.createSoapbox(SoapboxViewModel.create(entry), soapboxActionListener));
        }
        soapboxAdapter.setModels(listModels);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // managersProvider comes from BaseFragment; the soapbox manager is only used to add and
        // remove the view's listener.
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_posts, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter starts with no models; init runs before it is attached to the RecyclerView.
        soapboxAdapter = new SoapboxAdapter(getContext(), managersProvider, new ArrayList<>());
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);

        // no change animations when items are updated
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Converts 16 through getSizeInDp and uses the result as the vertical gap between items.
        int space = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration spaceDecoration = new VerticalSpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceDecoration);

        // Looked up in the hosting activity's layout, not in this fragment's view, so it depends
        // on the activity providing R.id.bottom_sheet.
        bottomSheetView = (LinearLayout) getActivity().findViewById(R.id.bottom_sheet);

        UIUtils.tintAllTextViews(bottomSheetView, ContextCompat.getColor(getContext(), R.color.comment_actions_default));


        BaseErrorHandler errorHandler = new BaseErrorHandler(getActivity(), recyclerView);

        // Must exist before onDataReady runs, since every model it creates receives this listener.
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, (BaseActivity) getActivity(), getChildFragmentManager(), errorHandler);

        listModelFactory = new ListModelFactory((BaseActivity) getActivity(), new ImageLoader(getContext()));

        soapboxAdapter.initEmptyModel(new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live));

        // A new listener is built and added on each view creation; onDestroyView removes it so
        // listeners don't pile up across view rebuilds.
        soapboxListener = new BaseSoapboxAdapterListener("", soapboxAdapter, this, recyclerView);
        soapboxManager.addListener(soapboxListener);

        // A view rebuilt for a kept instance (back stack, pager detach) shows the entries it last
        // received; a restored bundle replaces them in onViewStateRestored.
        if (soapboxEntries != null) {
            onDataReady(soapboxEntries);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Blocks made while paused reach no listener, because commentsListener is attached only
        // from here until onPause; filterBlocked runs before the listener is added again.
        soapboxAdapter.onResume();
        soapboxAdapter.filterBlocked();
        commentsManager.addListener(commentsListener);

        IntentFilter filter = new IntentFilter("bundle_sp_entries");
        filter.addAction("ACTION_PAGE_SELECT");
        // Broadcasts sent while the fragment is paused are missed, since the receiver is
        // registered only from here until onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        soapboxAdapter.onPause();
        commentsManager.removeListener(commentsListener);
        // onDestroy unregisters the same receiver again; LocalBroadcastManager ignores an
        // unregister for a receiver it no longer holds.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so restored entries replace any list shown from the kept field.
        // The bundle is null on a fresh start.
        if (savedInstanceState != null) {
            soapboxEntries = savedInstanceState.getParcelableArrayList("bundle_sp_entries");
            if (soapboxEntries != null) {
                onDataReady(soapboxEntries);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when entries exist, so a restore without it keeps soapboxEntries
        // as null.
        if (soapboxEntries != null) {
            outState.putParcelableArrayList("bundle_sp_entries", soapboxEntries);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        soapboxManager.removeListener(soapboxListener);
    }

    private void showSnackbar(@StringRes int stringRes) {
        Snackbar.make(recyclerView, stringRes, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public SoapboxActionListener provideSoapboxListener() {
        // Null until onCreateView has built the listener.
        return soapboxActionListener;
    }
}
