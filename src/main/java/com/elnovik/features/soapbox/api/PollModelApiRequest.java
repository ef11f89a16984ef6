package com.elnovik.features.soapbox.api;

import com.elnovik.data.ApiRequest;

/**
 * Request for one poll view model; readToken is the token the server gave this user when voting,
 * or null.
 */
public class PollModelApiRequest extends ApiRequest {
    public final String  readToken;
    public final long    id;
    public final boolean isDetailView;
    public       String  topic;

    public PollModelApiRequest(String readToken, long id, boolean isDetailView) {
        this.readToken = readToken;
        this.id = id;
        this.isDetailView = isDetailView;
    }
}
