/*
 * Server response that adds a list of comments to the base response.
 */
package com.elnovik.features.comments.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.model.Comment;

import java.util.ArrayList;

public class CommentsResponse extends BaseResponse {
    public ArrayList<Comment> comments;
}
