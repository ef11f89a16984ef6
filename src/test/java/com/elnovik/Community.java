package com.elnovik;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.CommunityListFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the community feed: logs in and posts through the app's own managers, and finds
 * a mailbox's page and an entry's row on MainActivity.
 */
public final class Community {
    private Community() {
    }

    public static SoapboxManager soapbox() {
        return ElnoVikApplication.getInstance().getAppComponent().provideSoapboxManager();
    }

    /** Logs in as a Google user through CommentsManager and accepts the terms; returns the server key. */
    public static String logIn(String userId, String displayName) {
        CommentsManager comments = CommentsManager.getInstance(ElnoVikApplication.getInstance());
        AtomicBoolean loggedIn = new AtomicBoolean();
        CommentsManager.BaseCommentListener listener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> identities) {
                loggedIn.set(!isSilentLogin && userId.equals(CommentsManager.getUserName()));
            }
        };
        comments.addListener(listener);
        comments.login("Google", userId, displayName, "token-" + userId, "");
        Screens.idleUntil(loggedIn::get);
        comments.removeListener(listener);
        if (CommentsManager.getLoginErrorCode() == 4) {
            comments.acceptTermsOfService(null);
        }
        if (!Screens.idleUntil(() -> CommentsManager.getLoginErrorCode() == 0)) {
            throw new AssertionError("login of " + userId + " failed");
        }
        return CommentsManager.getServerKey();
    }

    /** Posts as the logged-in user through SoapboxManager and waits for the created entry. */
    public static SoapboxEntry post(String title, String body, String mailbox) {
        return create(() -> soapbox().createPost(title, body, mailbox));
    }

    static SoapboxEntry create(Runnable creation) {
        AtomicReference<SoapboxEntry> created = new AtomicReference<>();
        SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onSoapboxEntryCreated(SoapboxEntry entry) {
                created.set(entry);
            }
        };
        soapbox().addListener(listener);
        Screens.idleUntil(() -> true); // lets the posted addListener run
        creation.run();
        Screens.idleUntil(() -> created.get() != null);
        soapbox().removeListener(listener);
        if (created.get() == null) {
            throw new AssertionError("entry not created");
        }
        return created.get();
    }

    /** Selects the mailbox's tab and returns its page once the feed has loaded. */
    public static View page(MainActivity activity, String mailbox) {
        Screens.idleUntil(() -> tab(activity, mailbox) != null);
        tab(activity, mailbox).select();
        Screens.idleUntil(() -> listFragment(activity, mailbox) != null
                && listFragment(activity, mailbox).getView().findViewById(R.id.progress_bar_fragment).getVisibility() == View.GONE);
        // A page shown for the first time fetches twice (its first fetch and the refresh of a page
        // not fetched for an hour); the spinner goes at the first answer, so wait for the second.
        // The list's item animations run on the clock, so let it move too.
        long settled = System.currentTimeMillis() + 1000;
        Screens.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return System.currentTimeMillis() > settled;
        });
        View page = listFragment(activity, mailbox).getView();
        Screens.idleUntil(() -> page.findViewById(R.id.progress_bar_fragment).getVisibility() == View.GONE);
        return page;
    }

    public static CommunityListFragment listFragment(MainActivity activity, String mailbox) {
        for (Fragment parent : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (f instanceof CommunityListFragment && f.getView() != null
                        && mailbox.equals(f.getArguments().getString("mailbox"))) {
                    return (CommunityListFragment) f;
                }
            }
        }
        return null;
    }

    private static TabLayout.Tab tab(MainActivity activity, String mailbox) {
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            if (mailbox.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                return tabs.getTabAt(i);
            }
        }
        return null;
    }

    /** The row of the page's list that shows the text, or null. */
    public static View row(View page, String text) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        Screens.texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows still animating out of the list have no adapter position.
            if (list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION
                    && Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
