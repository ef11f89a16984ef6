/*
 * Tests whether a comment's id equals the id of any comment in a fixed list, by a linear scan; an
 * empty list matches nothing.
 */
package com.elnovik.fragments;

import com.elnovik.model.Comment;
import com.elnovik.utilities.Predicate;

import java.util.List;

class DeletedCommentPredicate implements Predicate<Comment> {
    private final List<Comment> flatten;

    public DeletedCommentPredicate(List<Comment> flatten) {
        this.flatten = flatten;
    }

    @Override
    public boolean apply(Comment entry) {
        for (Comment cmt : flatten) {
            if (cmt.getId() == entry.getId()) {
                return true;
            }
        }

        return false;
    }
}
