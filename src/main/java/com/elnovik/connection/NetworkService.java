/*
 * Declares the Retrofit interface for the community feed, single entries, writes and follow calls.
 * Feed and follow lists come back as Observable, while single entries and writes come back as
 * Single. Path placeholders such as subsystem, namedType and id are filled from the arguments with
 * the same name, not by argument position. Most write calls send the user as a JsonObject body and
 * get back a BaseResponse or a subclass of it.
 */
package com.elnovik.connection;

import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.features.soapbox.api.CastPollVoteResponse;
import com.elnovik.features.soapbox.api.CreateEntryResponse;
import com.elnovik.features.soapbox.api.GetPostResponse;
import com.elnovik.features.soapbox.api.GetQuestionResponse;
import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.features.soapbox.api.UserGeneratedContentResponse;
import com.elnovik.features.soapbox.api.VoteResponse;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.google.gson.JsonObject;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Community and social endpoints. Paths are relative to the content host. A request carrying the
 * header {@link #HOST_NAME_STATIC_NAME} is sent to the static content host instead
 * (see LocaleManager.interceptURL, called from ElnovikInterceptor).
 */
public interface NetworkService {

    String HOST_NAME_STATIC_NAME = "X-Elnovik-Static-Host";

    // Feed and mailboxes

    @GET("api/community/{subsystem}/get_user_generated_content.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContent(@Path("subsystem") String subsystem);

    @GET("api/community/{subsystem}/get_user_generated_content.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContent(@Path("subsystem") String subsystem,
                                                                     @Query("mailbox") String mailbox);

    /**
     * Both the v3 path and the header differ from the plain overload, so this request goes to the
     * static host.
     */
    @Headers(HOST_NAME_STATIC_NAME + ": 1")
    @GET("api/community/v3/{subsystem}/get_user_generated_content.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContentV3(@Path("subsystem") String subsystem,
                                                                       @Query("mailbox") String mailbox);

    /**
     * This POST returns a bare list of entries, not a BaseResponse wrapper, so there are no
     * success or error fields to check.
     */
    @POST("api/community/{subsystem}/get_user_generated_content_for_user.json")
    Single<List<SoapboxEntry>> getUserGeneratedContentForUser(@Body JsonObject user,
                                                              @Path("subsystem") String subsystem);

    // Single entries

    @GET("api/community/post/{id}.json")
    Single<GetPostResponse> getPost(@Path("id") long id);

    @GET("api/community/question/{id}.json")
    Single<GetQuestionResponse> getQuestion(@Path("id") long id);

    /**
     * This is a POST with the user in the body, and unlike getQuestion it returns an Observable.
     */
    @POST("api/community/question/{id}/auto_answer.json")
    Observable<GetQuestionResponse> getQuestionAutoAnswer(@Body JsonObject user,
                                                          @Path("id") long questionID);

    @GET("api/community/poll/{id}/results.json")
    Single<PollResultResponse> getPollResult(@Path("id") long pollID,
                                             @Query("readToken") String readToken);

    /**
     * namedType picks the kind of entry, so namedType "post" with id 7 requests
     * api/community/post/7/comments.json.
     */
    @GET("api/community/{namedType}/{id}/comments.json")
    Single<CommentsResponse> communityGetComments(@Path("namedType") String namedType,
                                                  @Path("id") long id);

    // Writes

    @POST("api/community/{subsystem}/{namedType}/create.json")
    Single<CreateEntryResponse> communityCreate(@Body JsonObject entry,
                                                @Path("subsystem") String subsystem,
                                                @Path("namedType") String namedType,
                                                @Query("mailbox") String mailbox);

    /**
     * The edited entry goes in the body, and only the success and error fields of BaseResponse
     * come back.
     */
    @POST("api/community/{namedType}/{id}/edit.json")
    Single<BaseResponse> communityEdit(@Body JsonObject entry,
                                       @Path("namedType") String namedType,
                                       @Path("id") long id);

    /**
     * action becomes the last path segment before .json, so one method serves several vote
     * endpoints. A null topic leaves the query out.
     */
    @POST("api/community/{namedType}/{id}/{action}.json")
    Single<VoteResponse> communityVote(@Body JsonObject user,
                                       @Path("namedType") String namedType,
                                       @Path("action") String action,
                                       @Path("id") long id,
                                       @Query("topic") String topic);

    /**
     * Delete and report take the same arguments and differ only in the final path segment.
     */
    @POST("api/community/{namedType}/{id}/delete.json")
    Single<BaseResponse> communityDelete(@Body JsonObject user,
                                         @Path("namedType") String namedType,
                                         @Path("id") long id);

    @POST("api/community/{namedType}/{id}/report.json")
    Single<BaseResponse> communityReport(@Body JsonObject user,
                                         @Path("namedType") String namedType,
                                         @Path("id") long id);

    /**
     * No id appears in the path, so the poll and the chosen option must be carried in the vote
     * body.
     */
    @POST("api/community/poll/cast_vote.json")
    Single<CastPollVoteResponse> castPollVote(@Body JsonObject vote);

    @POST("api/community/question/{questionID}/create_answer.json")
    Single<CreateEntryResponse> createQuestionAnswer(@Body JsonObject answer,
                                                     @Path("questionID") long questionID);

    /**
     * The arguments list answerID before questionID, the reverse of the path. Swapping them at a
     * call site still compiles but targets the wrong entry.
     */
    @POST("api/community/question/{questionID}/answer/{answerID}/accept.json")
    Single<BaseResponse> acceptQuestionAnswer(@Body JsonObject user,
                                              @Path("answerID") long answerID,
                                              @Path("questionID") long questionID);

    // Follow

    /** userName arrives already URL-encoded (CommonUtilities.encodeParam). */
    @GET("api/social/get_following.json")
    Observable<GetFollowingFollowersResponse> getFollowing(@Query("networkName") String networkName,
                                                           @Query(value = "userName", encoded = true) String userName);

    /**
     * This follows the same encoding rule as getFollowing: with encoded=true Retrofit does not
     * encode userName again, so a raw name containing & or a space would corrupt the query.
     */
    @GET("api/social/get_followers.json")
    Observable<GetFollowingFollowersResponse> getFollowers(@Query("networkName") String networkName,
                                                           @Query(value = "userName", encoded = true) String userName);

    /**
     * This returns the raw ResponseBody, so the caller parses and closes it. The body holds both
     * users of the follow.
     */
    @POST("api/social/follow.json")
    Single<ResponseBody> followUser(@Body JsonObject fromTo);

    /**
     * Like followUser, the raw body is left to the caller.
     */
    @POST("api/social/unfollow.json")
    Single<ResponseBody> unfollowUser(@Body JsonObject fromTo);
}
