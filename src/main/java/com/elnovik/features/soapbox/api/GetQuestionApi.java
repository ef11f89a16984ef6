/*
 * Loads a question with its answers into a QuestionViewModel, either from DataManager's cache or
 * from the network. The network path extracts the question's images, stamps each answer with the
 * question id and mailbox, optionally loads comments, and then caches the model. getAsMerge wraps
 * the base merged stream and prunes stale hidden automated answers from every model it emits.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.DateTimeUtil;

import io.reactivex.Observable;

import java.util.Iterator;

public class GetQuestionApi extends CacheableApi<QuestionViewModel, ViewModelApiRequest> {

    private final NetworkService ns;
    private final SoapboxManager soapboxManager;

    public GetQuestionApi(Context ctx,
                          QuestionViewModel initialValue,
                          NetworkService ns,
                          SoapboxManager soapboxManager) {
        super(ctx, initialValue);
        this.ns = ns;
        this.soapboxManager = soapboxManager;
    }

    @Override
    public Observable<QuestionViewModel> getAsMerge(ViewModelApiRequest questionViewModelApiRequest) {
        return super.getAsMerge(questionViewModelApiRequest)
                .map(questionViewModel -> {
                    if(questionViewModel.answers != null) {
                        // we filter out all the invisible automated answers that are
                        // older than one hour
                        Iterator<SoapboxAnswer> iterator = questionViewModel.answers.iterator();
                        // An explicit Iterator lets entries be removed in place during the walk;
                        // removing through the list inside a for-each loop would throw
                        // ConcurrentModificationException.
                        while (iterator.hasNext()) {
                            SoapboxAnswer answer = iterator.next();
                            // All three conditions must hold: an invisible auto answer for which
                            // hoursSince gives 1.5 is dropped, while one at 0.5, or any visible
                            // one, stays; the test is strictly greater than 1.0, so exactly 1.0
                            // stays.
                            if(SoapboxManager.isAutoAnswer(answer)
                                    && !answer.isVisible
                                    && DateTimeUtil.hoursSince(answer.updateTime) > 1.0) {
                                iterator.remove();
                            }
                        }
                    }

                    return questionViewModel;
        });
    }

    @Override
    protected void cache(QuestionViewModel data, ViewModelApiRequest params) {
        DataManager.getInstance().storeSoapboxViewModel(data);
    }

    @Override
    protected QuestionViewModel getFromCache(ViewModelApiRequest params) {
        // The cast relies on question entries having been stored by cache below as
        // QuestionViewModel instances.
        return (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION, params.topic, params.id);
    }

    @Override
    protected Observable<QuestionViewModel> getFromNetwork(ViewModelApiRequest params) {
        return ns.getQuestion(params.id)
                .map(getQuestionResponse -> {
                    QuestionViewModel questionViewModel = new QuestionViewModel(getQuestionResponse.question);
                    // answers is taken straight from the response and may be null, hence the null
                    // checks here and in getAsMerge.
                    questionViewModel.answers = getQuestionResponse.answers;

                    questionViewModel.entry.extractImages();

                    if(questionViewModel.answers != null) {
                        for(SoapboxAnswer answer : questionViewModel.answers) {
                            // Each answer is given its parent question's id and mailbox, so it can
                            // later be handled on its own with both values set.
                            answer.questionID = questionViewModel.getItemId();
                            answer.mailbox = getQuestionResponse.question.mailbox;
                        }
                    }

                    if(params.isDetailView) {
                        //get comments for question
                        CommentsManager cm = CommentsManager.getInstance(this.context);
                        CommentsResponse response = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_QUESTION).getNamedType(),
                                params.id).blockingGet();
                        SoapboxComments comments = new SoapboxComments(response.comments);
                        comments.assureFlatten();
                        comments.filter(cm, CommentPostData.QUESTION);
                        cm.addSoapboxComments(comments, params.id, CommentPostData.QUESTION);
                    }

                    // Caching comes after the answers are stamped and the comments stored, so the
                    // cached model holds answers with questionID and mailbox set.
                    cache(questionViewModel, params);
                    return questionViewModel;
                }).toObservable();
    }

}
