/*
 * Matches soapbox entries to hide: those the adapter's SoapboxManager marks deleted or reported,
 * or whose author CommentsManager reports as blocked.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Predicate;

class BlockedEntryPredicate implements Predicate<SoapboxEntry> {
    final SoapboxAdapter adapter;
    public CommentsManager commentsManager;

    BlockedEntryPredicate(final SoapboxAdapter adapter) {
        this.adapter = adapter;
        // Fetched once from the adapter's context, so every apply call reuses the same manager.
        this.commentsManager = CommentsManager.getInstance(adapter.context);
    }

    @Override
    public boolean apply(SoapboxEntry entry) {
        return adapter.soapboxManager.isDeleted(entry) || adapter.soapboxManager.isReported(entry) || this.commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
    }
}
