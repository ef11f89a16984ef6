package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

/**
 * Only the id of the created kind is set by the server.
 */
public class CreateEntryResponse extends BaseResponse {
    public long postID;
    public long pollID;
    public long questionID;
    public long answerID;
}
