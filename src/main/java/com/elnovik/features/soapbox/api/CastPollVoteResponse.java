package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

import java.util.HashMap;

public class CastPollVoteResponse extends BaseResponse {
    /** Votes per option after this vote. */
    public HashMap<String, Integer> votes;
    /** Token that later get-results requests for this poll must carry. */
    public String                   readToken;
}
