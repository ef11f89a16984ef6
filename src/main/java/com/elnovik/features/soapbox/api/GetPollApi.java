/*
 * Fetches a poll's results with a read token, wraps the poll in a view model and attaches a new
 * PollResult holding that token and the returned votes. Cache reads and writes go through
 * DataManager, keyed by poll type, topic and id. In detail view the poll's comments are loaded
 * synchronously and registered with CommentsManager before the model is cached and emitted.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.PollResult;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPollApi extends CacheableApi<SoapboxViewModel<SoapboxPoll>, PollModelApiRequest> {

    NetworkService ns;
    SoapboxManager soapboxManager;

    public GetPollApi(Context ctx, SoapboxViewModel<SoapboxPoll> initialValue,
                      NetworkService ns,
                      SoapboxManager soapboxManager) {
        super(ctx, initialValue);
        this.ns = ns;
        this.soapboxManager = soapboxManager;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxPoll> data, PollModelApiRequest params) {
        DataManager.getInstance().storeSoapboxViewModel(data);
    }

    @Override
    protected SoapboxViewModel<SoapboxPoll> getFromCache(PollModelApiRequest params) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POLL, params.topic, params.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxPoll>> getFromNetwork(PollModelApiRequest params) {
        return ns.getPollResult(params.id, params.readToken)
                .map(getPollResultResponse -> {
                    SoapboxViewModel<SoapboxPoll> soapboxViewModel =
                            SoapboxViewModel.create(getPollResultResponse.poll);
                    // A new PollResult replaces whatever the deserialized poll held, so on this
                    // path the votes come from the result response and the token comes from the
                    // request.
                    soapboxViewModel.entry.pollResult = new PollResult();
                    soapboxViewModel.entry.pollResult.readToken = params.readToken;
                    soapboxViewModel.entry.pollResult.votes = getPollResultResponse.votes;

                    if(params.isDetailView) {
                        //get comments for poll
                        CommentsManager cm = CommentsManager.getInstance(this.context);
                        // No scheduler switch comes before this map, so blockingGet holds the
                        // thread that delivered the poll result until the comments arrive.
                        CommentsResponse response = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_POLL).getNamedType(),
                                params.id).blockingGet();
                        SoapboxComments comments = new SoapboxComments(response.comments);
                        comments.assureFlatten();
                        comments.filter(cm, CommentPostData.POLL);
                        cm.addSoapboxComments(comments, params.id, CommentPostData.POLL);
                    }

                    // Caching comes after the comments step, so a failed comments request throws
                    // out of map and nothing is cached.
                    cache(soapboxViewModel, params);
                    return soapboxViewModel;
                }).toObservable();
    }
}
