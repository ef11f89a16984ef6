/*
 * Vote response carrying the up and down vote counts.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

public class VoteResponse extends BaseResponse {
    public int upVotes;
    public int downVotes;
}
