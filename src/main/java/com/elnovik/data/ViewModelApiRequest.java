package com.elnovik.data;

/**
 * Request for one soapbox entry view model. parentID is the question of an answer; topic is the
 * mailbox the entry is cached under.
 */
public class ViewModelApiRequest extends ApiRequest {
    public final long    id;
    public final long    parentID;
    public final boolean isDetailView;
    public       String  topic;

    public ViewModelApiRequest(long id) {
        this(id, -1, false);
    }

    public ViewModelApiRequest(long id, long parentID, boolean isDetailView) {
        this.id = id;
        this.parentID = parentID;
        this.isDetailView = isDetailView;
    }
}
