/*
 * Matches a comment when any element of the flatten list has the same id; an empty list never
 * matches.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.model.Comment;
import com.elnovik.utilities.Predicate;

import java.util.ArrayList;
import java.util.Iterator;

class CommentMatchPredicate implements Predicate<Comment> {
    final DetailedSoapboxAdapter adapter;
    final ArrayList flatten;

    CommentMatchPredicate(final DetailedSoapboxAdapter adapter, ArrayList flatten) {
        this.adapter = adapter;
        this.flatten = flatten;
    }

    @Override
    public boolean apply(Comment comment) {
        // Each element is cast to Comment, so the list must hold only comments; the scan stops at
        // the first id match.
        Iterator iterator = this.flatten.iterator();

        Comment cmt;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            cmt = (Comment) iterator.next();
        } while (comment.getId() != cmt.getId());

        return true;
    }
}
