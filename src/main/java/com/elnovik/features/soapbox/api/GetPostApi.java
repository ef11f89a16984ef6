/*
 * Fetches a post or tip by id, treats a response without success as an error, and returns the
 * entry wrapped in a view model. The response's previewText is copied into body before images are
 * extracted, so extraction and later body reads see that text. In detail view the post's comments
 * are also loaded and registered, and the result is cached through DataManager under the post
 * type.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxTip;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPostApi extends CacheableApi<SoapboxViewModel<SoapboxPost>, ViewModelApiRequest> {


    NetworkService ns;

    public GetPostApi(Context ctx,
                      SoapboxViewModel<SoapboxPost> initialValue,
                      NetworkService ns) {
        super(ctx, initialValue);
        this.ns = ns;
    }

    @Override
    protected void cache(SoapboxViewModel<SoapboxPost> data, ViewModelApiRequest params) {
        DataManager.getInstance().storeSoapboxViewModel(data);
    }

    @Override
    protected SoapboxViewModel<SoapboxPost> getFromCache(ViewModelApiRequest params) {
        return DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POST, params.topic, params.id);
    }

    @Override
    protected Observable<SoapboxViewModel<SoapboxPost>> getFromNetwork(ViewModelApiRequest params) {
        return ns.getPost(params.id).map(getPostResponse -> {
            // An unsuccessful response errors the stream with the server's message, and nothing is
            // cached.
            if(!getPostResponse.success)
                throw new RuntimeException(getPostResponse.error);

            // A tip is not a SoapboxPost here, so it needs its own cast; anything else is cast to
            // SoapboxPost.
            if (getPostResponse.post instanceof SoapboxTip) {
                SoapboxTip tip = (SoapboxTip) getPostResponse.post;
                tip.body = tip.previewText;
            } else {
                SoapboxPost post = (SoapboxPost) getPostResponse.post;
                post.body = post.previewText;
            }
            // This must follow the body assignment, because extractImages reads body when it is
            // non-empty and so now scans the text that previewText held.
            getPostResponse.post.extractImages();
            SoapboxViewModel<SoapboxPost> soapboxViewModel =
                    SoapboxViewModel.create(getPostResponse.post);

            if(params.isDetailView) {
                //get comments for post
                CommentsManager cm = CommentsManager.getInstance(this.context);
                // Tips and posts both request comments under the post named type and are stored
                // with the POST comment type.
                CommentsResponse response = ns.communityGetComments(SoapboxApiHelper.create(SoapboxEntry.TYPE_POST).getNamedType(),
                        params.id).blockingGet();
                SoapboxComments comments = new SoapboxComments(response.comments);
                comments.assureFlatten();
                comments.filter(cm, CommentPostData.POST);
                cm.addSoapboxComments(comments, params.id, CommentPostData.POST);
            }

            cache(soapboxViewModel, params);
            return soapboxViewModel;

        }).toObservable();
    }
}
