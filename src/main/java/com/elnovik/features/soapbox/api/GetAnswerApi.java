/*
 * Loads one answer by first loading its parent question through GetQuestionApi and picking the
 * answer out of that question's answer list. Cached copies are read and written through
 * DataManager under the answer type. The parent question model is attached as parentModel, and in
 * detail view the answer's comments are fetched and handed to CommentsManager before the result is
 * cached and emitted.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class GetAnswerApi extends CacheableApi<SoapboxViewModel<SoapboxAnswer>, ViewModelApiRequest> {

    private final NetworkService ns;
    private final GetQuestionApi getQuestionApi;

    public GetAnswerApi(Context ctx, SoapboxViewModel<SoapboxAnswer> initialValue, NetworkService ns, GetQuestionApi getQuestionApi) {
        super(ctx, initialValue);
        this.ns = ns;
        this.getQuestionApi = getQuestionApi;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxAnswer> data, ViewModelApiRequest params) {
        DataManager.getInstance().storeSoapboxViewModel(data);
    }

    @Override
    protected SoapboxViewModel<SoapboxAnswer> getFromCache(ViewModelApiRequest params) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_ANSWER, params.topic, params.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxAnswer>> getFromNetwork(ViewModelApiRequest params) {
        // parentID names the question to load; params.id is the answer id matched against answerID
        // below.
        return getQuestionApi.get(new ViewModelApiRequest(params.parentID))
                .observeOn(Schedulers.io())
                .map(questionViewModel -> {
                    if(questionViewModel.answers != null) {
                        for(SoapboxAnswer ans : questionViewModel.answers) {
                            if(ans.answerID == params.id) {
                                SoapboxViewModel<SoapboxAnswer> soapboxViewModel = SoapboxViewModel.create(ans);

                                if (params.isDetailView) {
                                    //get comments for answer
                                    CommentsManager cm = CommentsManager.getInstance(this.context);
                                    // blockingGet waits for the comments before the answer is
                                    // emitted, so the list is already registered when subscribers
                                    // get the model; the comments are flattened, filtered for the
                                    // answer type, then stored under the answer id.
                                    CommentsResponse response = ns.communityGetComments(
                                            SoapboxApiHelper.create(SoapboxEntry.TYPE_ANSWER).getNamedType(),
                                            params.id).blockingGet();
                                    SoapboxComments comments = new SoapboxComments(response.comments);
                                    comments.assureFlatten();
                                    comments.filter(cm, CommentPostData.ANSWER);
                                    cm.addSoapboxComments(comments, params.id, CommentPostData.ANSWER);
                                }

                                soapboxViewModel.parentModel = questionViewModel;
                                cache(soapboxViewModel, params);
                                return soapboxViewModel;
                            }
                        }
                    }

                    // Reached when the answer list is null or no id matches, which ends the stream
                    // with an error instead of a value.
                    throw new RuntimeException("Could not find answer with ");
                })
                .toObservable();
    }
}
