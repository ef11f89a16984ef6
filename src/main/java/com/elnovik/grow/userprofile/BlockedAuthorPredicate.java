/*
 * Matches soapbox entries whose author the fragment's comments manager reports as blocked, reading
 * that manager from the fragment on every call.
 */
package com.elnovik.grow.userprofile;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.utilities.Predicate;

class BlockedAuthorPredicate implements Predicate<SoapboxEntry> {

    final UserPostsFragment fragment;

    BlockedAuthorPredicate(UserPostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean apply(SoapboxEntry entry) {
        return fragment.commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
    }
}
