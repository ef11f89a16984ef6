/*
 * Provides an empty body for each CommentsManager.CommentsListener callback, so a subclass
 * overrides only the events it cares about and every other event is silently ignored.
 */
package com.elnovik.features.comments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialNetwork;

import java.util.ArrayList;

public class BaseCommentsListener implements CommentsManager.CommentsListener {
    @Override
    public void onDisplayNameChanged(String displayName) {}

    /**
     * Errors are dropped here, so a subclass that must show them has to override this.
     */
    @Override
    public void onError(int what, Object... args) {}

    @Override
    public void onLogin(boolean isSilentLogin, boolean isNFLogin, @Nullable ArrayList<LoginIdentity> identities) {}

    @Override
    public void onLogout() {}

    @Override
    public void onMigrate(SocialNetwork toNetwork) {}

    @Override
    public void onVoted(Comment comment, boolean isUpVote, long itemId) {}

    @Override
    public void onIdentityLinked(String fromNetwork, String toNetwork) {}

    /**
     * Neither position nor itemId is read here; subclasses such as CommentsAdapterListener use
     * itemId to filter.
     */
    @Override
    public void onReplied(Comment comment, int position, long itemId) {}

    @Override
    public void onUserBlocked(String authorNetworkID) {}

    @Override
    public void onLoginIdentityChosen(@NonNull LoginIdentity identity, boolean isAutoLogin) {}

    @Override
    public void onPosted(Comment comment, int position, long itemId) {}

    @Override
    public void onReported(Comment comment, long itemId) {}
}
