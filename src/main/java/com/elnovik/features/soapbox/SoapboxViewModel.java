/*
 * Wraps a feed entry for display, links it to an optional parent model, and supplies its id and
 * comment count.
 */
package com.elnovik.features.soapbox;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.annotations.NonNull;

public class SoapboxViewModel<T extends SoapboxEntry> {

    @Nullable
    public SoapboxViewModel parentModel;
    public T entry;

    protected SoapboxViewModel(@NonNull T entry) {
        this.entry = entry;
    }

    public long getItemId() {
        return entry.getID();
    }

    @SuppressWarnings("unchecked")
    public static <T extends SoapboxEntry> SoapboxViewModel create(T entry) {
        if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
            return new QuestionViewModel((SoapboxQuestion) entry);
        }

        return new SoapboxViewModel(entry);
    }

    public int getCommentsCount(Context ctx) {
        int commentsCount;
        SoapboxComments comments = CommentsManager.getInstance(ctx).getSoapboxComments(entry.getID());
        // A comment list already held by CommentsManager wins, counted after filtering, so
        // filtered-out comments are excluded once a list is loaded; otherwise the entry's own
        // commentsCount is used.
        if(comments != null)
            commentsCount = comments.getFilteredSize();
        else
            commentsCount = entry.commentsCount;

        return commentsCount;
    }
}
