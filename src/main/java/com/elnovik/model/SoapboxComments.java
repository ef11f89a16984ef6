package com.elnovik.model;

import com.elnovik.social.CommentsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of one soapbox entry. assureFlatten() turns the nested replies into one list, and
 * filter() keeps the comments that CommentsManager lets through for a comment type.
 */
public class SoapboxComments {
    public List<Comment> comments;

    // Built by assureFlatten(); every comment with its replies following it.
    private transient List<Comment> flattened;
    // Built by filter(); null until the first filter() call.
    private transient List<Comment> filtered;

    public SoapboxComments(List<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Builds the flat list once. Later calls keep it.
     */
    public void assureFlatten() {
        if (flattened == null) {
            flattened = new ArrayList<>();
            if (comments != null) {
                for (Comment comment : comments) {
                    flattened.addAll(comment.flatten());
                }
            }
        }
    }

    /**
     * Filters a copy of the flat list with CommentsManager.filterComments for the given comment
     * type (0 article, 1 post, 2 poll, 3 question, 4 answer).
     */
    public void filter(CommentsManager commentsManager, int type) {
        assureFlatten();
        ArrayList<Comment> copy = new ArrayList<>(flattened);
        commentsManager.filterComments(copy, type);
        filtered = copy;
    }

    /**
     * The filtered comments, or every comment when filter() has not run yet.
     */
    public List<Comment> getAllCommentsFiltered() {
        if (filtered != null) {
            return filtered;
        }
        assureFlatten();
        return flattened;
    }

    public int getFilteredSize() {
        return getAllCommentsFiltered().size();
    }
}
