/*
 * Manages community entries (posts, tips, questions, answers and polls): creating, editing,
 * voting, reporting, deleting and blocking them through NetworkService, and reading feeds and
 * single entries. Per-entry state such as vote status, report flag, poll read token and voted
 * option lives in an in-memory id-keyed map that is seeded from SoapboxStore at construction and
 * written back to the store after votes and reports. Cached view models are kept in DataManager,
 * and successful changes are copied into them through updateCacheEntry so screens holding those
 * instances see the new data. Network work runs on the io scheduler, and outcomes reach registered
 * SoapboxListener objects through dispatch methods that post to a main-thread Handler. Write
 * operations check the login state first; when that fails, most store a retry Runnable that
 * executePendingRetries later posts.
 */
package com.elnovik.features.soapbox;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.elnovik.R;
import com.elnovik.connection.BaseResponse;
import com.elnovik.connection.NetworkService;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.api.CastPollVoteResponse;
import com.elnovik.features.soapbox.api.CreateEntryResponse;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.elnovik.features.soapbox.api.GetAnswerApi;
import com.elnovik.features.soapbox.api.GetPollApi;
import com.elnovik.features.soapbox.api.GetPostApi;
import com.elnovik.features.soapbox.api.GetQuestionApi;
import com.elnovik.features.soapbox.api.GetQuestionResponse;
import com.elnovik.features.soapbox.api.PollModelApiRequest;
import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.features.soapbox.api.SoapboxApiHelper;
import com.elnovik.features.soapbox.api.UserGeneratedContentResponse;
import com.elnovik.features.soapbox.api.VoteResponse;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogCompletableSubscriber;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static android.text.TextUtils.isEmpty;
import static com.elnovik.grow.AnalyticsManager.log;
import static com.elnovik.locale.LocaleManager.getInstance;
import static com.elnovik.social.CommentsManager.getBaseJsonObject;
import static com.elnovik.social.CommentsManager.getCurrentDisplayName;
import static com.elnovik.social.CommentsManager.getLoginErrorCode;
import static com.elnovik.social.CommentsManager.getNetworkName;
import static com.elnovik.social.CommentsManager.getUserName;
import static com.elnovik.social.CommentsManager.isAnonymousLinkedToSocial;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGIP;
import static com.elnovik.utilities.LogUtils.LOGW;
import static com.elnovik.utilities.SharedPreference.readString;
import static com.elnovik.utilities.SharedPreference.writeString;

public class SoapboxManager {
    public static final String                           TAG           = SoapboxManager.class.getCanonicalName();
    private final       ElnoVikApplication            context;
    private final       NetworkService                   networkService;
    private final       CommentsManager                  commentsManager;
    /**
     * Mutated only inside Runnables posted to the main handler and read by the dispatchers under
     * the same lock, so adds, removes and callbacks happen in the order they were posted.
     */
    private final       List<SoapboxListener>            listeners;
    /**
     * Keyed by entry server id. A null lookup means there is no local record yet: either the store
     * load has not finished, or the user has never voted on or reported that entry.
     */
    private final       LongSparseArray<SoapboxMetadata> metadatas;
    /**
     * Holds ids whose delete request has been sent, whatever the server answers; isDeleted and
     * canDisplayViewModel read it to hide those entries.
     */
    private             List<Long>                       deletedIds;
    /**
     * Bound to the main looper, so every listener callback and every retry runs on the UI thread,
     * in the order it was posted.
     */
    private             Handler                          handler;
    /**
     * A single slot: a later login failure replaces any retry stored earlier, so only the most
     * recent blocked operation can be retried.
     */
    private             Runnable                         retryRunnable;
    private final       SoapboxStore                     store;
    /**
     * getViewModel picks one of these four by type code; the poll and question loaders get this
     * manager, and the answer loader gets the question loader.
     */
    GetPostApi getPostApi;
    GetPollApi getPollApi;
    GetQuestionApi getQuestionApi;
    GetAnswerApi   getAnswerApi;
    /**
     * Question ids for which shouldFetchAutoAnswer must answer false, filled when an auto answer
     * was not found or was accepted or rejected.
     */
    private Set<Long> skipAutoAnswerIds;

    /**
     * Builds the in-memory state and the entry loaders synchronously, then starts an asynchronous
     * load of the persisted metadata, so lookups made right after construction can return null.
     */
    public SoapboxManager(ElnoVikApplication context,
                          NetworkService networkService,
                          SoapboxStore store) {
        this.context = context;
        this.commentsManager = CommentsManager.getInstance(this.context);
        this.networkService = networkService;
        this.metadatas = new LongSparseArray<>();
        this.listeners = new ArrayList<>();
        this.deletedIds = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        this.store = store;
        // Each loader is seeded with a view model wrapping an empty entry of its own type.
        getPostApi = new GetPostApi(context, SoapboxViewModel.create(new SoapboxPost()), networkService);
        getPollApi = new GetPollApi(context, SoapboxViewModel.create(new SoapboxPoll()), networkService,
                                    this);
        getQuestionApi = new GetQuestionApi(context, new QuestionViewModel(new SoapboxQuestion()),
                                            networkService, this);
        getAnswerApi = new GetAnswerApi(context, SoapboxViewModel.create(new SoapboxAnswer()),
                                        networkService, getQuestionApi);
        this.skipAutoAnswerIds = new HashSet<>();
        // Persisted metadata loads asynchronously on the io scheduler and is put on the main
        // thread, where votes and reports change it too. Until it arrives, metadata lookups return
        // null. Only the first emission of the store stream is taken.
        this.store.getMetadatas()
                  .subscribeOn(Schedulers.io())
                  .firstOrError()
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribeWith(new DisposableSingleObserver<List<SoapboxMetadata>>() {
                      @Override
                      public void onSuccess(@NonNull List<SoapboxMetadata> dbMetadatas) {
                          for (SoapboxMetadata metadata : dbMetadatas) {
                              // Keyed by serverId, so a later row with the same id replaces an
                              // earlier one.
                              metadatas.put(metadata.serverId, metadata);
                          }
                      }

                      @Override
                      public void onError(@NonNull Throwable e) {
                          LOGIP(TAG, "Error loading metadatas: %s", e.getMessage());
                      }
                  });
    }

    /**
     * Returns null both for entries with no record and for all entries before the store load
     * completes.
     */
    public SoapboxMetadata getMetadata(long id) {
        return metadatas.get(id);
    }

    /**
     * True only when a metadata record exists and says a poll vote was cast; with no record the
     * answer is false.
     */
    public boolean hasUserCastedVote(SoapboxEntry model) {
        SoapboxMetadata metadata = metadatas.get(model.getID());
        return metadata != null && metadata.userCastedPollVote();
    }

    /**
     * Requires a recorded vote and an exact, case-sensitive match between optionTitle and the
     * stored voted option; optionTitle must not be null.
     */
    public boolean hasUserVotedOption(SoapboxEntry model, String optionTitle) {
        SoapboxMetadata metadata = metadatas.get(model.getID());
        return hasUserCastedVote(model) && metadata != null && optionTitle.equals(metadata.votedOption);
    }

    /**
     * Results already attached give false; otherwise true if the user voted or the poll has
     * expired. Example: no results, no vote, poll still open gives false; the same poll after
     * expiry gives true.
     */
    public boolean shouldFetchPollResults(SoapboxPoll model) {
        return model.pollResult == null ?
                hasUserCastedVote(model) ? true : model.isPollExpired() :
                false;
    }

    /**
     * Open polls can be queried only with the read token saved after voting; expired polls are
     * queried even without metadata, in which case a null token is sent.
     */
    public void fetchPollResultsWithCallback(final SoapboxPoll model) {
        final SoapboxMetadata metadata = metadatas.get(model.getID());

        boolean expired = model.isPollExpired();
        // Example: an open poll with no metadata stops here; an expired poll with no metadata goes
        // on with token null.
        if (!expired && (metadata == null || TextUtils.isEmpty(metadata.readToken))) {
            LOGIP(TAG, "Must have valid readToken for using get_poll_results api");
            return;
        }

        String token = null;
        if (metadata != null) {
            token = metadata.readToken;
        }
        // observeOn comes before the error mapping, so both the mapping and the observer run on
        // the main thread.
        networkService.getPollResult(model.getID(), token)
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .map(new ErrorCodeMapper<PollResultResponse>())
                      .subscribe(new DisposableSingleObserver<PollResultResponse>() {
                          @Override
                          public void onSuccess(PollResultResponse pollResultResponse) {
                              if (pollResultResponse.success) {
                                  LOGI(TAG, "dispatching onPollResultsReceived");
                                  // The poll is updated in place, then its fields are copied into
                                  // the cached view model so the feed shows the same results
                                  // before listeners are told.
                                  model.setFromResult(pollResultResponse);
                                  updateCacheEntry(SoapboxViewModel.create(model));
                                  dispatchOnPollResultReceived(model);
                              } else {
                                  // Server-reported failures reach listeners; transport errors in
                                  // onError below are only logged.
                                  dispatchOnError(pollResultResponse.errorCode);
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              LOGIP(TAG, "Couldn't get poll results: %s", e.getMessage());
                          }
                      });
    }

    /**
     * Login-gated: on failure the error is sent to listeners and the whole call is kept as a
     * retry, otherwise the poll is sent and the local entry is filled in only after the server
     * accepts it.
     */
    public void createPoll(final String title,
                           final ArrayList<String> options,
                           final long lengthInMillis,
                           final String mailbox) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            // The retry re-enters createPoll, so the login check runs again with the same
            // arguments.
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying poll creation");
                    createPoll(title, options, lengthInMillis, mailbox);
                    retryRunnable = null;
                }
            };
        } else {
            // Analytics event recorded before the request, so it is logged even if creation later
            // fails.
            log("User posted",
                EventParameter.from("mailbox", mailbox),
                EventParameter.from("Type", "Poll"),
                EventParameter.from("Options count", options.size()),
                EventParameter.from("Duration", lengthInMillis)
               );
            JsonObject jsonObject = CommentsManager.getBaseJsonObject();
            // The server takes a duration in whole seconds; 86,400,000 ms becomes 86,400, and any
            // remainder under one second is dropped.
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(lengthInMillis);
            final SoapboxApiHelper apiHelper =
                    SoapboxApiHelper.createPoll(jsonObject, title, options, seconds);
            // Runs only after a successful response; it copies the inputs and the server-assigned
            // poll id onto the new local poll.
            final Action<Pair<SoapboxPoll, CreateEntryResponse>> action =
                    new Action<Pair<SoapboxPoll, CreateEntryResponse>>() {
                        @Override
                        public void act(Pair<SoapboxPoll, CreateEntryResponse> newData) {
                            newData.first.title = title;
                            newData.first.options = options;
                            // The stored expirationDate is the duration in seconds passed in, not
                            // a timestamp computed here.
                            newData.first.expirationDate = seconds;
                            newData.first.pollID = newData.second.pollID;
                        }
                    };
            SoapboxPoll entry = new SoapboxPoll();
            postCommunityCreate(apiHelper, action, mailbox, entry);
        }
    }

    /**
     * Same login-gated pattern as createPoll, except the retry is stored before the error is
     * dispatched.
     */
    public void createTip(final String title, final String body, String mailbox) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying tip create");
                    createTip(title, body, mailbox);
                    retryRunnable = null;
                }
            };
            dispatchOnError(errorCode);
        } else {
            log("User posted",
                EventParameter.from("mailbox", mailbox),
                EventParameter.from("Type", "Tip")
               );
            // The prefix marks the post as a tip on the server; the local entry keeps the
            // unprefixed title (see the action below).
            String finalTitle = SoapboxEntry.TIP_PREFIX + title;
            JsonObject jsonObject = CommentsManager.getBaseJsonObject();
            SoapboxApiHelper apiHelper = SoapboxApiHelper.createPost(jsonObject, finalTitle, body);
            Action<Pair<SoapboxTip, CreateEntryResponse>> action =
                    new Action<Pair<SoapboxTip, CreateEntryResponse>>() {
                        @Override
                        public void act(Pair<SoapboxTip, CreateEntryResponse> newData) {
                            newData.first.title = title;
                            newData.first.previewText = body;
                            newData.first.body = body;
                            newData.first.postID = newData.second.postID;
                        }
                    };
            SoapboxTip entry = new SoapboxTip();
            postCommunityCreate(apiHelper, action, mailbox, entry);
        }
    }

    /**
     * Returns false only when the user is logged in but is not the author; otherwise the edit
     * request is sent and true is returned before the server answers.
     */
    public boolean editTip(final SoapboxTip entry, final String title, final String body) {
        if (!assertLoginAndCurrentUser(entry)) {
            return false;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        // Here the prefixed title is what gets stored on the local entry after a successful edit.
        final String finalTitle = SoapboxEntry.TIP_PREFIX + title;
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editPost(jsonObject, finalTitle, body);
        postCommunityEdit(apiHelper, new Action<SoapboxTip>() {
            @Override
            public void act(SoapboxTip newData) {
                newData.title = finalTitle;
                newData.body = body;
            }
        }, entry);
        return true;
    }

    /**
     * Login-gated creation of a plain post; on success the local entry gets the title, a preview
     * equal to the body, and the server's post id.
     */
    public void createPost(final String title, final String body, final String mailbox) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying post create");
                    createPost(title, body, mailbox);
                    retryRunnable = null;
                }
            };
        } else {
            log("User posted",
                EventParameter.from("mailbox", mailbox),
                EventParameter.from("Type", "Post")
               );
            JsonObject jsonObject = CommentsManager.getBaseJsonObject();
            SoapboxApiHelper apiHelper = SoapboxApiHelper.createPost(jsonObject, title, body);
            Action<Pair<SoapboxPost, CreateEntryResponse>> action =
                    new Action<Pair<SoapboxPost, CreateEntryResponse>>() {
                        @Override
                        public void act(Pair<SoapboxPost, CreateEntryResponse> newData) {
                            newData.first.title = title;
                            newData.first.previewText = body;
                            newData.first.postID = newData.second.postID;
                        }
                    };
            SoapboxPost entry = new SoapboxPost();
            postCommunityCreate(apiHelper, action, mailbox, entry);
        }
    }

    /**
     * Login-gated creation of a question; on success the local entry gets title, body and the
     * server's question id.
     */
    public void createQuestion(final String title,
                               final String body, final String mailbox) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying question create");
                    createQuestion(title, body, mailbox);
                    retryRunnable = null;
                }
            };
        } else {
            log("User posted",
                EventParameter.from("mailbox", mailbox),
                EventParameter.from("Type", "Question")
               );
            JsonObject jsonObject = CommentsManager.getBaseJsonObject();
            SoapboxApiHelper apiHelper = SoapboxApiHelper.createQuestion(jsonObject, title, body);
            Action<Pair<SoapboxQuestion, CreateEntryResponse>> action =
                    new Action<Pair<SoapboxQuestion, CreateEntryResponse>>() {
                        @Override
                        public void act(Pair<SoapboxQuestion, CreateEntryResponse> newData) {
                            newData.first.title = title;
                            newData.first.body = body;
                            newData.first.questionID = newData.second.questionID;
                        }
                    };
            SoapboxQuestion entry = new SoapboxQuestion();
            postCommunityCreate(apiHelper, action, mailbox, entry);
        }
    }

    /**
     * Shared create path for posts, tips, polls and questions: sends the JSON, and on success
     * builds the local entry, caches it and notifies listeners. There is no observeOn, so the
     * observer runs on an io thread; listeners still get the main thread because dispatch posts to
     * the handler.
     */
    private <T extends SoapboxEntry> void postCommunityCreate(
            final SoapboxApiHelper apiHelper,
            final Action<Pair<T, CreateEntryResponse>> action,
            final String mailbox,
            final T entry) {

        // The subsystem of the current locale selects the server partition the entry is created
        // in.
        String subsystem = getInstance().getCurrentLocale().getSubsystem();
        networkService.communityCreate(apiHelper.getJsonObject(),
                                       subsystem,
                                       apiHelper.getNamedType(),
                                       mailbox)
                      .subscribeOn(Schedulers.io())
                      .map(new ErrorCodeMapper<CreateEntryResponse>())
                      .subscribe(new DisposableSingleObserver<CreateEntryResponse>() {
                          @Override
                          public void onSuccess(CreateEntryResponse createEntryResponse) {
                              if (createEntryResponse.success) {
                                  LOGIP(TAG, "Create %s successfully", apiHelper.getNamedType());
                                  // Author and time fields are filled locally from the current
                                  // user, and the text and server id are filled by the action,
                                  // because the create response is not a full entry. The action
                                  // runs first, so images and the cache key come from them.
                                  entry.displayName = getCurrentDisplayName();
                                  entry.updateTime = System.currentTimeMillis();
                                  // Both timestamps come from the device clock at the moment the
                                  // response arrives, not from the server.
                                  entry.postTime = System.currentTimeMillis();
                                  entry.authorNetwork = getNetworkName();
                                  entry.authorNetworkID = getUserName();
                                  entry.mailbox = mailbox;
                                  action.act(Pair.create(entry, createEntryResponse));
                                  entry.extractImages();
                                  putEntryInCache(mailbox, SoapboxViewModel.create(entry));
                                  // Listeners are notified after the entry is in the cache, so
                                  // they can look it up by id.
                                  dispatchOnEntryCreated(entry);
                              } else {
                                  LOGIP(TAG, "Create %s error %s", apiHelper.getNamedType(),
                                        createEntryResponse.error);
                                  dispatchOnError(createEntryResponse.errorCode);
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              LOGIP(TAG, "Couldn't create %s: %s",
                                    apiHelper.getNamedType(), e.getMessage());
                              // Any transport or parsing failure is reported to listeners with
                              // code 1.
                              dispatchOnError(1);
                          }
                      });
    }

    /**
     * Same ownership rules as editTip; the title is sent and stored unchanged.
     */
    public boolean editPost(final SoapboxPost entry, final String title, final String body) {
        if (!assertLoginAndCurrentUser(entry)) {
            return false;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editPost(jsonObject, title, body);
        postCommunityEdit(apiHelper, new Action<SoapboxPost>() {
            @Override
            public void act(SoapboxPost newData) {
                newData.title = title;
                newData.body = body;
            }
        }, entry);
        return true;
    }

    /**
     * Same ownership rules as editTip, using the question edit request.
     */
    public boolean editQuestion(final SoapboxQuestion entry, final String title, final String body) {
        if (!assertLoginAndCurrentUser(entry)) {
            return false;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editQuestion(jsonObject, title, body);
        postCommunityEdit(apiHelper, new Action<SoapboxQuestion>() {
            @Override
            public void act(SoapboxQuestion newData) {
                newData.title = title;
                newData.body = body;
            }
        }, entry);
        return true;
    }

    /**
     * questionID is not used here; the answer's own id identifies what is edited.
     */
    public boolean editQuestionAnswer(final SoapboxAnswer entry, final String answer,
                                      final long questionID) {
        if (!assertLoginAndCurrentUser(entry)) {
            return false;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editAnswer(jsonObject, answer);
        postCommunityEdit(apiHelper, new Action<SoapboxAnswer>() {
            @Override
            public void act(SoapboxAnswer newData) {
                newData.setBody(answer);
            }
        }, entry);
        return true;
    }

    /**
     * Returns false only when login succeeds (code 0) and the entry's author is not the current
     * user. If the login check returns any non-zero code, the ownership check is skipped and true
     * is returned.
     */
    public boolean assertLoginAndCurrentUser(final SoapboxEntry entry) {
        int errorCode = getLoginErrorCode();
        boolean currentUser = errorCode == 0;
        if (currentUser && !CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            LOGW(TAG, "Called edit while without ownership of the post");
            return false;
        }
        return true;
    }

    /**
     * The action edits the given entry only after the server reports success, so a failed edit
     * leaves the local object and cache unchanged.
     */
    private <T extends SoapboxEntry> void postCommunityEdit(final SoapboxApiHelper apiHelper,
                                                            final Action<T> action,
                                                            final T entry) {
        log("User edited his post",
            EventParameter.from("mailbox", entry.mailbox),
            EventParameter.from("Type", apiHelper.getNamedType())
           );
        // The entry's server id picks the item to edit; the named type picks the endpoint.
        networkService.communityEdit(apiHelper.getJsonObject(),
                                     apiHelper.getNamedType(),
                                     entry.getID())
                      .subscribeOn(Schedulers.io())
                      .map(new ErrorCodeMapper<BaseResponse>())
                      .subscribe(new DisposableSingleObserver<BaseResponse>() {
                          @Override
                          public void onSuccess(BaseResponse baseResponse) {
                              if (baseResponse.success) {
                                  action.act(entry);
                                  entry.extractImages();
                                  updateCacheEntry(SoapboxViewModel.create(entry));
                                  dispatchOnPostEdited(entry);
                                  LOGI(TAG, "Entry edited successfully");
                              } else {
                                  dispatchOnError(baseResponse.errorCode);
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              LOGIP(TAG, "Couldn't edit %s: %s", apiHelper.getNamedType(),
                                    e.getMessage());
                              dispatchOnError(1);
                          }
                      });
    }

    /**
     * Returns false without sending when login fails (the call is kept as a retry, with no error
     * dispatched) or when the user has already voted here. Otherwise it sends the vote and returns
     * true before the server answers.
     */
    public boolean castPollVote(final SoapboxPoll pollEntry, final String option) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            // This runnable does not clear retryRunnable; executePendingRetries clears the slot
            // when it posts it.
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGIP(TAG, "Retrying castPollVote for poll %d with option %s",
                          pollEntry.getID(), option);
                    castPollVote(pollEntry, option);
                }
            };
            return false;
        }

        SoapboxMetadata metadata = metadatas.get(pollEntry.getID());
        if (metadata != null && metadata.userCastedPollVote()) {
            return false;
        }

        if (metadata == null) {
            // A fresh record with status 0 is put in the map before the request, so
            // storePollOptionVote finds and updates this same object.
            metadata = new SoapboxMetadata(pollEntry.getID(), 0);
        }
        metadatas.put(pollEntry.getID(), metadata);

        log("User voted in a poll");

        // Request body: {"voter": <base user JSON>, "vote": {"forPoll": pollId, "option":
        // option}}.
        JsonObject root = new JsonObject();
        JsonObject voter = CommentsManager.getBaseJsonObject();
        JsonObject vote = new JsonObject();
        vote.addProperty("forPoll", pollEntry.getID());
        vote.addProperty("option", option);
        root.add("voter", voter);
        root.add("vote", vote);

        networkService.castPollVote(root)
                      .subscribeOn(Schedulers.io())
                      .map(new ErrorCodeMapper<CastPollVoteResponse>())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new DisposableSingleObserver<CastPollVoteResponse>() {
                          @Override
                          public void onSuccess(CastPollVoteResponse castPollVoteResponse) {
                              // On success the server's vote counts and read token become the
                              // poll's result, the total is raised by one locally, and the cache
                              // and listeners are updated.
                              if (castPollVoteResponse.success) {
                                  storePollOptionVote(castPollVoteResponse);
                                  pollEntry.totalVotes++;
                                  PollResult pollResult = new PollResult();
                                  pollResult.votes = castPollVoteResponse.votes;
                                  pollResult.readToken = castPollVoteResponse.readToken;
                                  pollEntry.pollResult = pollResult;
                                  updateCacheEntry(SoapboxViewModel.create(pollEntry));
                                  dispatchOnPollResultReceived(pollEntry);
                              } else {
                                  // Even on a server-reported failure, any read token in the
                                  // response is kept, then listeners get the error code with the
                                  // poll as an extra argument.
                                  storePollOptionVote(castPollVoteResponse);
                                  dispatchOnError(castPollVoteResponse.errorCode, pollEntry);
                              }
                          }

                          // Acts only when the response carries a non-empty read token; it writes
                          // the token and chosen option to the metadata and persists each with a
                          // separate store call.
                          private void storePollOptionVote(CastPollVoteResponse response) {
                              if (response == null) {
                                  return;
                              }
                              if (!TextUtils.isEmpty(response.readToken)) {
                                  SoapboxMetadata metadata =
                                          SoapboxManager.this.metadatas.get(pollEntry.getID());
                                  if (metadata == null) {
                                      metadata = new SoapboxMetadata(pollEntry.getID(), 0);
                                  }
                                  metadata.readToken = response.readToken;
                                  metadata.votedOption = option;
                                  store.setReadToken(metadata)
                                       .subscribe(new LogCompletableSubscriber("readToken"));
                                  store.setVotedOption(metadata)
                                       .subscribe(new LogCompletableSubscriber("metadata"));
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              LOGIP(TAG, "Couldn't cast poll vote: %s", e.getMessage());
                              dispatchOnError(1);
                          }
                      });
        return true;
    }

    /**
     * Optimistic vote: counts and metadata change before the request and are restored if it fails.
     * Example: up 10, down 3, already downvoted, user upvotes gives down 2 and up 11 at once, then
     * the server's counts on success or 10 and 3 again on failure.
     */
    public boolean vote(final SoapboxEntry entry, final boolean upVote) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying vote");
                    vote(entry, upVote);
                }
            };
            // Unlike castPollVote, a login failure here is also sent to listeners.
            dispatchOnError(errorCode);
            return false;
        }

        // Voting on one's own entry is refused with error code 7 and nothing is sent.
        boolean currentUser = CommentsManager.isCurrentUser(entry.authorNetworkID);
        if (currentUser) {
            dispatchOnError(7);
            return false;
        }

        SoapboxMetadata metadata = metadatas.get(entry.getID());
        // Repeating the current vote direction is a no-op returning false; switching direction
        // goes on.
        if (metadata != null) {
            if (metadata.isUpVoted() && upVote) {
                return false;
            } else if (metadata.isDownVoted() && !upVote) {
                return false;
            }
        }
        final int oldUpVotes = entry.upVotes;
        final int oldDownVotes = entry.downVotes;
        // Snapshot of the pre-vote record, used by undo to put the old state back in the map.
        final SoapboxMetadata copyMetadata = new SoapboxMetadata(metadata);
        final int voteStatus;
        if (upVote) {
            voteStatus = SoapboxMetadata.STATUS_UPVOTED;
        } else {
            voteStatus = SoapboxMetadata.STATUS_DOWNVOTED;
        }
        // With no record, a new one is created with the new status; with a record, the count for
        // the opposite vote being replaced is taken back first.
        if (metadata == null) {
            metadata = new SoapboxMetadata(entry.getID(), voteStatus, entry.getType());
        } else {
            if (metadata.isUpVoted() && !upVote) {
                entry.upVotes--;
            } else if (metadata.isDownVoted() && upVote) {
                entry.downVotes--;
            }
        }
        metadatas.put(entry.getID(), metadata);
        if (upVote) {
            metadata.upVote();
            entry.upVotes++;
        } else {
            metadata.downVote();
            entry.downVotes++;
        }

        String type = entry.getNamedType();
        log(String.format("User %s a post", upVote ? "upvoted" : "downvoted"),
            EventParameter.from("Type", type)
           );

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper =
                SoapboxApiHelper.vote(entry.getType(), upVote, entry.mailbox);
        final Single<VoteResponse> single =
                networkService.communityVote(jsonObject, apiHelper.getNamedType(),
                                             apiHelper.getAction(), entry.getID(),
                                             apiHelper.getTopic());
        single.subscribeOn(Schedulers.io())
              .map(new ErrorCodeMapper<VoteResponse>())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new DisposableSingleObserver<VoteResponse>() {
                  @Override
                  public void onSuccess(VoteResponse voteResponse) {
                      if (voteResponse.success) {
                          LOGI(TAG, "Voted soapbox entry successfully");
                          // The server's totals replace the optimistic ones, so concurrent votes
                          // by others show up too.
                          entry.upVotes = voteResponse.upVotes;
                          entry.downVotes = voteResponse.downVotes;
                          // The vote status is persisted only after the server confirms it.
                          store.setStatus(entry.getID(), entry.getType(), voteStatus)
                               .subscribe(new LogCompletableSubscriber("Status"));
                          dispatchOnVoted(entry, upVote);
                      } else {
                          undo();
                          dispatchOnError(voteResponse.errorCode, entry);
                      }
                  }

                  @Override
                  public void onError(Throwable e) {
                      LOGIP(TAG, "Couldn't create post %s", e.getMessage());
                      undo();
                      dispatchOnError(1);
                  }

                  // Restores the counts captured before the optimistic change and puts the
                  // snapshot back in the map, replacing the mutated record.
                  private void undo() {
                      entry.upVotes = oldUpVotes;
                      entry.downVotes = oldDownVotes;
                      metadatas.put(entry.getID(), copyMetadata);
                  }
              });
        return true;
    }

    /**
     * Returns false for a null entry or an empty author id; otherwise the result of
     * CommentsManager.blockUser is returned.
     */
    public boolean block(final SoapboxEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.authorNetworkID)) {
            return false;
        }
        return blockUser(entry.authorNetworkID, entry.getID(), entry.getCommentType(),
                         entry.displayName);
    }

    /**
     * Returns false on login failure (kept as a retry, no dispatch) or when the current user is
     * not the author. Otherwise the request is sent and true is returned at once.
     */
    public boolean delete(final SoapboxEntry entry) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    delete(entry);
                }
            };
            return false;
        }

        if (!CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            LOGW(TAG, "Called delete while without ownership of the post");
            return false;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.delete(entry.getType());
        log("User deleted his post",
            EventParameter.from("mailbox", entry.mailbox),
            EventParameter.from("Type", apiHelper.getNamedType())
           );
        final Single<BaseResponse> single =
                networkService.communityDelete(jsonObject, apiHelper.getNamedType(), entry.getID());
        // The id is recorded before the request runs, so isDeleted hides the entry immediately and
        // keeps hiding it even if the server refuses.
        deletedIds.add(entry.getID());
        single.subscribeOn(Schedulers.io())
              .map(new ErrorCodeMapper<BaseResponse>())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new DisposableSingleObserver<BaseResponse>() {
                  @Override
                  public void onSuccess(BaseResponse baseResponse) {
                      if (baseResponse.success) {
                          dispatchOnEntryDeleted(entry);
                          LOGI(TAG, "Deleted soapbox entry");
                      } else {
                          dispatchOnError(baseResponse.errorCode);
                      }
                  }

                  @Override
                  public void onError(Throwable e) {
                      LOGIP(TAG, "Error report " + e.getMessage());
                      dispatchOnError(1);
                  }
              });
        return true;
    }

    /**
     * The report is recorded and persisted locally before the request, so the entry is hidden
     * through isReported whatever the server answers. Server-side failures are only logged;
     * transport failures dispatch code 1.
     */
    public boolean report(final SoapboxEntry entry) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    report(entry);
                }
            };
            return false;
        }

        SoapboxMetadata metadata = metadatas.get(entry.getID());
        if (metadata == null) {
            // The two-argument constructor is used here, unlike the vote paths, before report()
            // marks the record.
            metadata = new SoapboxMetadata(entry.getID(), entry.getType());
        }
        metadata.report();
        metadatas.put(entry.getID(), metadata);
        store.setStatus(metadata.serverId, metadata.type, metadata.status)
             .subscribe(new LogCompletableSubscriber("Status"));

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();

        SoapboxApiHelper apiHelper = SoapboxApiHelper.report(entry.getType());
        final Single<BaseResponse> single =
                networkService.communityReport(jsonObject, apiHelper.getNamedType(), entry.getID());
        log("User reported abuse for a post",
            EventParameter.from("Name", entry.displayName),
            EventParameter.from("By", getCurrentDisplayName())
           );
        single.subscribeOn(Schedulers.io())
              .map(new ErrorCodeMapper<BaseResponse>())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new DisposableSingleObserver<BaseResponse>() {
                  @Override
                  public void onSuccess(BaseResponse baseResponse) {
                      if (baseResponse.success) {
                          LOGI(TAG, "Reported soapbox entry");
                      } else {
                          LOGI(TAG, "Error reporting soapbox entry");
                      }
                  }

                  @Override
                  public void onError(Throwable e) {
                      LOGIP(TAG, "Error report " + e.getMessage());
                      dispatchOnError(1);
                  }
              });
        return true;
    }

    /**
     * Accepts lengths in milliseconds in the range (0, 7 days]. Example: 0 gives false,
     * 604,800,000 (7 days) gives true, 604,800,001 gives false.
     */
    public static boolean isValidPollLength(long pollLength) {
        return pollLength > 0 && pollLength <= TimeUnit.DAYS.toMillis(7);
    }

    /**
     * One click listener serves all four actions and routes by view id. The author sees delete,
     * and edit only if the entry is editable; anyone else sees report and block instead.
     */
    public void updateBottomSheetVisibilities(LinearLayout bottomSheetView, final SoapboxEntry entry,
                                              final SoapboxActionListener listener) {
        View report = bottomSheetView.findViewById(R.id.action_report);
        View edit = bottomSheetView.findViewById(R.id.action_edit);
        View delete = bottomSheetView.findViewById(R.id.action_delete);
        View block = bottomSheetView.findViewById(R.id.action_block);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.action_report) {
                    listener.onEntryReportPressed(entry);
                } else if (id == R.id.action_delete) {
                    listener.onEntryDeletePressed(entry);
                } else if (id == R.id.action_edit) {
                    listener.onEntryEditPressed(entry);
                } else if (id == R.id.action_block) {
                    listener.onEntryBlockPressed(entry);
                }
            }
        };
        report.setOnClickListener(onClickListener);
        delete.setOnClickListener(onClickListener);
        edit.setOnClickListener(onClickListener);
        block.setOnClickListener(onClickListener);

        if (CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            delete.setVisibility(View.VISIBLE);
            if (entry.isEditable()) {
                edit.setVisibility(View.VISIBLE);
            } else {
                edit.setVisibility(View.GONE);
            }
            report.setVisibility(View.GONE);
            block.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            report.setVisibility(View.VISIBLE);
            block.setVisibility(View.VISIBLE);
        }
    }

    private boolean blockUser(String authorNetworkID, long entryID, int entryType,
                              String entryDisplayName) {
        return commentsManager.blockUser(authorNetworkID, entryID, entryType, entryDisplayName);
    }

    /**
     * Composing needs either a social login or an anonymous login that is linked to a social
     * account.
     */
    public static boolean isAllowedToCompose() {
        return CommentsManager.isLoggedInToSocialNetwork() ||
               (CommentsManager.isLoggedInAnonymously() && isAnonymousLinkedToSocial());
    }

    /**
     * False when there is no metadata record, including before the store load finishes.
     */
    public boolean isReported(SoapboxEntry model) {
        SoapboxMetadata metadata = getMetadata(model.getID());
        return metadata != null && metadata.isReported();
    }

    public boolean isDeleted(SoapboxEntry model) {
        return deletedIds.contains(model.getID());
    }

    /**
     * Built lazily on the first isSupported call; these are the language codes the feature
     * accepts.
     */
    private static ArrayList<Object> supportedLanguages;

    /**
     * The checks run in order: feature disabled gives false; a single-language setup gives true;
     * then the device language must be listed when foreign device locales are supported; finally
     * the app's current language must be listed. Example: multi-language app, device "es", current
     * lang "ja" gives false.
     */
    public static boolean isSupported() {
        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("en");
            supportedLanguages.add("ru");
            supportedLanguages.add("fr");
            supportedLanguages.add("it");
            supportedLanguages.add("es");
            supportedLanguages.add("de");
        }
        if (ElnoVikApplication.isSoapboxDisabled()) {
            return false;
        }
        LocaleManager localeManager = getInstance();
        if (!localeManager.isMultiLanguage() || !localeManager.isMultiLanguage()) {
            return true;
        }
        Locale locale = Locale.getDefault();
        // When foreign device locales are not supported, the device language is not checked at
        // all.
        boolean supported =
                !localeManager.isDeviceForeignLocaleSupported() || supportedLanguages.contains(locale.getLanguage());
        if (!supported) {
            return false;
        }
        String lang = localeManager.getCurrentLocale().getLang();
        supported = supportedLanguages.contains(lang);
        if (!supported) {
            return false;
        }
        return true;
    }

    /**
     * Finds the cached view model with the same type, mailbox and id and copies the new entry
     * fields into it, so every holder of the cached instance sees the change. Nothing happens when
     * no cached model exists or the type code is none of the four handled here.
     */
    public void updateCacheEntry(SoapboxViewModel feedItem) {
        int type = feedItem.entry.getType();
        if (type == SoapboxEntry.TYPE_POLL) {
            SoapboxViewModel item =
                    DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POLL, feedItem.entry.mailbox,
                                                                  feedItem.getItemId());
            if (item != null) {
                item.entry.copy(feedItem.entry);
            }
        } else if (type == SoapboxEntry.TYPE_POST) {
            SoapboxViewModel item =
                    DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_POST, feedItem.entry.mailbox,
                                                                  feedItem.getItemId());
            if (item != null) {
                item.entry.copy(feedItem.entry);
            }
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            QuestionViewModel questionViewModel = (QuestionViewModel) DataManager.getInstance()
                                                                                 .getSoapboxViewModel(
                                                                                         SoapboxEntry.TYPE_QUESTION,
                                                                                         feedItem.entry.mailbox,
                                                                                         feedItem.getItemId());
            if (questionViewModel != null) {
                questionViewModel.entry.copy(feedItem.entry);
                // For questions the answers list is also replaced; feedItem must be a
                // QuestionViewModel here or the cast fails.
                questionViewModel.answers = ((QuestionViewModel) feedItem).answers;
            }
        }
        // Answers are updated in two places: their own cached view model and the matching child
        // inside the parent question's cached answers list.
        if (type == SoapboxEntry.TYPE_ANSWER) {
            SoapboxViewModel item =
                    DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_ANSWER,
                                                                  feedItem.entry.mailbox,
                                                                  feedItem.getItemId());
            if (item != null) {
                item.entry.copy(feedItem.entry);
            }
            if (feedItem.parentModel != null) {
                QuestionViewModel questionViewModel = (QuestionViewModel) DataManager.getInstance()
                                                                                     .getSoapboxViewModel(
                                                                                             SoapboxEntry.TYPE_QUESTION,
                                                                                             feedItem.entry.mailbox,
                                                                                             feedItem.parentModel.getItemId());
                if (questionViewModel != null) {
                    SoapboxAnswer childAnswer =
                            questionViewModel.getAnswer(feedItem.entry.getID());
                    if (childAnswer != null) {
                        childAnswer.copy(feedItem.entry);
                    }
                }
            }
        }
    }

    /**
     * Null when the poll has no metadata or no token yet; getViewModel passes the null on.
     */
    @Nullable
    private String getPollReadToken(long pollID) {
        String token = null;
        SoapboxMetadata metadata = metadatas.get(pollID);
        if (metadata != null) {
            token = metadata.readToken;
        }
        return token;
    }

    /**
     * Only subscribeOn is set, so the caller chooses the thread it observes on.
     */
    public Single<List<SoapboxEntry>> getUserGeneratedContentForUser(final JsonObject jsonObject) {
        String subSystem = getCurrentSubSystem();
        return networkService.getUserGeneratedContentForUser(jsonObject, subSystem)
                             .subscribeOn(Schedulers.io());
    }

    /**
     * A missing or empty mailbox list becomes an empty list, so subscribers never get null; only
     * the first emission is used, and it is delivered on the main thread.
     */
    public Single<List<String>> getMailBoxes() {
        String subSystem = getCurrentSubSystem();
        return networkService.getUserGeneratedContent(subSystem)
                             .subscribeOn(Schedulers.io())
                             .map(response -> {
                                 List<String> mailboxes;
                                 if (response.mailboxes == null || response.mailboxes.isEmpty()) {
                                     mailboxes = new ArrayList<>();
                                 } else {
                                     mailboxes = response.mailboxes;
                                 }
                                 return mailboxes;
                             })
                             .firstOrError()
                             .observeOn(AndroidSchedulers.mainThread());
    }

    private String getCurrentSubSystem() {
        return getInstance().getCurrentLocale()
                            .getSubsystem();
    }

    /**
     * The slot is cleared as soon as the runnable is posted; if the retried call still fails the
     * login check, it stores a new retry.
     */
    public void executePendingRetries() {
        if (retryRunnable != null) {
            handler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * The add is posted rather than done directly, so it takes effect on the main thread after any
     * dispatches already queued. Null is ignored; adding the same listener twice makes it receive
     * each callback twice.
     */
    public void addListener(final SoapboxListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (listeners) {
                        listeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * Posted like addListener, so callbacks already queued still reach the listener; only one
     * occurrence is removed.
     */
    public void removeListener(final SoapboxListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (listeners) {
                        listeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * Every dispatcher posts to the main handler and walks the list by index under the lock,
     * skipping null slots.
     */
    private void dispatchOnVoted(final SoapboxEntry entry, final boolean isUpvoted) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onEntryVoted(entry, isUpvoted);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnPollResultReceived(final SoapboxEntry pollEntry) {
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onPollResultReceived(pollEntry);
                    }
                }
            }
        });
    }

    private void dispatchOnEntryCreated(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onSoapboxEntryCreated(entry);
                    }
                }
            }
        });
    }

    private void dispatchOnAnswerAccepted(final SoapboxAnswer entry,
                                          final SoapboxQuestion question) {
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onAnswerAccepted(entry, question);
                    }
                }
            }
        });
    }

    /**
     * Logs at once but delivers later on the main thread; extra args, such as the entry in the
     * vote and poll paths, reach onError as they are.
     */
    private void dispatchOnError(final int errorCode, final Object... args) {
        LOGIP(TAG, "Dispatching error %d", errorCode);
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onError(errorCode, args);
                    }
                }
            }
        });
    }

    private void dispatchOnEntryDeleted(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onEntryDeleted(entry);
                    }
                }
            }
        });
    }

    private void dispatchOnPostEdited(SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i)
                                 .onEntryEdited(entry);
                    }
                }
            }
        });
    }

    /**
     * All callbacks have empty bodies, so a subclass overrides only the events it needs.
     */
    public static class SoapboxListener {
        public void onEntryVoted(SoapboxEntry entry, boolean upvote) {
        }

        public void onPollResultReceived(SoapboxEntry pollEntry) {
        }

        public void onSoapboxEntryCreated(SoapboxEntry response) {
        }

        public void onEntryDeleted(SoapboxEntry entry) {
        }

        public void onEntryEdited(SoapboxEntry entry) {
        }

        public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
        }

        public void onError(int errorCode, Object... args) {
        }
    }

    /**
     * On login failure the error is dispatched but no retry is stored. On success the answer is
     * built locally from the current user's details and added to the cached question so it shows
     * without a reload.
     */
    public void createQuestionAnswer(final String mailbox, final SoapboxQuestion question,
                                     final String answer) {
        int errorCode = getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            return;
        }
        log("User posted",
            EventParameter.from("mailbox", mailbox),
            EventParameter.from("Type", "Answer")
           );
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        final SoapboxApiHelper apiHelper =
                SoapboxApiHelper.createQuestionAnswer(jsonObject, answer);
        networkService.createQuestionAnswer(apiHelper.getJsonObject(),
                                            question.questionID)
                      .subscribeOn(Schedulers.io())
                      .map(new ErrorCodeMapper<CreateEntryResponse>())
                      .subscribe(new DisposableSingleObserver<CreateEntryResponse>() {
                          @Override
                          public void onSuccess(CreateEntryResponse createEntryResponse) {
                              if (createEntryResponse.success) {
                                  LOGIP(TAG, "Create %s successfully", apiHelper.getNamedType());
                                  SoapboxAnswer entry = new SoapboxAnswer();
                                  entry.displayName = getCurrentDisplayName();
                                  entry.updateTime = System.currentTimeMillis();
                                  entry.postTime = System.currentTimeMillis();
                                  entry.authorNetwork = getNetworkName();
                                  entry.authorNetworkID = getUserName();
                                  entry.questionID = question.questionID;
                                  entry.mailbox = mailbox;
                                  entry.setBody(answer);
                                  entry.answerID = createEntryResponse.answerID;
                                  // The cached question is looked up by its view-model id, while
                                  // the request used questionID.
                                  QuestionViewModel vm =
                                          (QuestionViewModel) DataManager.getInstance()
                                                                         .getSoapboxViewModel(
                                                                                 SoapboxEntry.TYPE_QUESTION,
                                                                                 mailbox,
                                                                                 question.getID());
                                  if (vm != null) {
                                      vm.addAnswer(entry);
                                      // updateCacheEntry is given the cached question view model
                                      // itself, so it copies the question onto itself and
                                      // reassigns its own answers list.
                                      updateCacheEntry(vm);
                                  }
                                  dispatchOnEntryCreated(entry);
                              } else {
                                  LOGIP(TAG, "Create %s error %s", apiHelper.getNamedType(),
                                        createEntryResponse.error);
                                  dispatchOnError(createEntryResponse.errorCode);
                              }
                          }

                          @Override
                          public void onError(Throwable e) {
                              LOGIP(TAG, "Couldn't create %s: %s",
                                    apiHelper.getNamedType(), e.getMessage());
                              dispatchOnError(1);
                          }
                      });
    }

    /**
     * Returns false without sending when the question view model is not cached or the ownership
     * check fails; otherwise returns true before the server answers.
     */
    public boolean acceptAnswer(final SoapboxAnswer answer, long questionID) {
        QuestionViewModel questionViewModel =
                (QuestionViewModel) DataManager.getInstance()
                                               .getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION,
                                                                    answer.mailbox, questionID);
        if (questionViewModel == null) {
            LOGW(TAG, "can't find QuestionViewModel");
            return false;
        }
        final SoapboxQuestion question = questionViewModel.entry;
        if (question == null || !assertLoginAndCurrentUser(question)) {
            LOGW(TAG, "acceptAnswer Called with invalid questionID");
            return false;
        }
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        networkService.acceptQuestionAnswer(jsonObject, answer.getID(),
                                            question.questionID)
                      .subscribeOn(Schedulers.io())
                      .map(new ErrorCodeMapper<>())
                      .subscribe(new DisposableSingleObserver<BaseResponse>() {
                          @Override
                          public void onSuccess(@NonNull BaseResponse response) {
                              if (response.success) {
                                  // The cache is read again on success, so the accepted answer
                                  // goes to whatever view model is cached at that moment.
                                  QuestionViewModel questionViewModel =
                                          (QuestionViewModel) DataManager.getInstance()
                                                                         .getSoapboxViewModel(
                                                                                 SoapboxEntry.TYPE_QUESTION,
                                                                                 question.mailbox,
                                                                                 questionID);
                                  if (questionViewModel != null) {
                                      questionViewModel.setAcceptedAnswer(answer);
                                  }
                                  log("User selected the best answer",
                                      EventParameter.from("mailbox", question.mailbox),
                                      EventParameter.from("Answers count", question.answers)
                                     );
                                  LOGI(TAG, "Answer accepted");
                                  dispatchOnAnswerAccepted(answer, question);
                              } else {
                                  LOGIP(TAG, "Accept answer error %s", response.error);
                                  dispatchOnError(response.errorCode);
                              }
                          }

                          @Override
                          public void onError(@NonNull Throwable e) {
                              LOGIP(TAG, "Couldn't accept answer %s: %s",
                                    e.getMessage());
                              dispatchOnError(1);
                          }
                      });

        return true;
    }

    /**
     * False when the question is not cached or has no entry.
     */
    public boolean isQuestionOwner(String mailbox, long questionID) {
        QuestionViewModel questionViewModel = (QuestionViewModel) DataManager.getInstance()
                                                                             .getSoapboxViewModel(
                                                                                     SoapboxEntry.TYPE_QUESTION,
                                                                                     mailbox,
                                                                                     questionID);
        if (questionViewModel == null || questionViewModel.entry == null) {
            return false;
        }

        return CommentsManager.isCurrentUser(questionViewModel.entry.authorNetworkID);
    }

    /**
     * The new view model is stored in DataManager before being returned, so updateCacheEntry can
     * later find it.
     */
    public SoapboxViewModel createViewModel(SoapboxEntry entry) {
        SoapboxViewModel vm = SoapboxViewModel.create(entry);
        putEntryInCache(entry.mailbox, vm);
        return vm;
    }

    private void putEntryInCache(String mailbox, SoapboxViewModel vm) {
        DataManager.getInstance()
                   .storeSoapboxViewModel(vm);
    }

    /**
     * Draft keys join the prefix, an underscore, and the two ids without a separator. Example:
     * question 12, answer 3 gives "sp_ans_draft_123".
     */
    private static final String ANSWER_DRAFT_KEY = "sp_ans_draft";

    public void saveAnswerDraft(String body, long questionID, long answerID) {
        String id = ANSWER_DRAFT_KEY + "_" + String.valueOf(questionID) + String.valueOf(answerID);
        writeString(id, body);
    }

    /**
     * Returns an empty string when no draft is saved.
     */
    public String getAnswerDraft(long questionID, long answerID) {
        String id = ANSWER_DRAFT_KEY + "_" + String.valueOf(questionID) + String.valueOf(answerID);
        return readString(id, "");
    }

    /**
     * Without refresh, a non-expired, non-empty cached feed is returned as is; otherwise the feed
     * is fetched. The endpoint depends on whether the current locale is a foreign language, and
     * the result replaces the in-memory feed for that mailbox.
     */
    public Single<List<SoapboxViewModel>> getFeed(String mailbox, boolean isRefresh) {
        String subSystem = getInstance().getCurrentLocale()
                                        .getSubsystem();
        if (!isRefresh) {
            CachedDataWrapper<List<SoapboxViewModel>> cachedDataWrapper =
                    DataManager.getInstance()
                               .getSoapboxFeedEntries(mailbox);
            if (cachedDataWrapper != null && !cachedDataWrapper.isExpired()) {
                List<SoapboxViewModel> data = cachedDataWrapper.getData();
                if (data != null && !data.isEmpty()) {
                    return Single.just(data);
                }
            }
        }
        Observable<UserGeneratedContentResponse> feedUpdateObservable;
        if (LocaleManager.getInstance()
                         .isForeignLanguage()) {
            feedUpdateObservable =
                    networkService.getUserGeneratedContent(subSystem, mailbox);
        } else {
            feedUpdateObservable =
                    networkService.getUserGeneratedContentV3(subSystem, mailbox);
        }
        return feedUpdateObservable.firstOrError()
                                   .subscribeOn(Schedulers.io())
                                   .observeOn(AndroidSchedulers.mainThread())
                                   .map(response -> {
                                       List<SoapboxViewModel> result = new ArrayList<>();

                                       // Entries with no mailbox take the requested one, so cache
                                       // lookups keyed by mailbox find them later.
                                       for (SoapboxEntry entry : response.result) {
                                           if (isEmpty(entry.mailbox)) {
                                               entry.mailbox = mailbox;
                                           }

                                           result.add(SoapboxViewModel.create(entry));
                                       }

                                       return result;
                                   })
                                   .doOnSuccess(entries -> storeOnMemory(entries, mailbox));
    }

    private void storeOnMemory(List<SoapboxViewModel> result, String mailbox) {
        DataManager.getInstance()
                   .storeSoapboxEntries(mailbox, result);
    }

    /**
     * The type codes match updateCacheEntry; a tip (6) is a post on the server. Polls also pass the
     * stored read token, which can be null. An unknown type gives an empty Observable.
     */
    public <T extends SoapboxViewModel> Observable<T> getViewModel(Class<T> feedType, int type,
                                                                   final long itemID,
                                                                   final long parentID,
                                                                   final boolean isFromDetail) {
        Observable observable;
        if (type == SoapboxEntry.TYPE_POST || type == SoapboxEntry.TYPE_TIP) {
            ViewModelApiRequest request = new ViewModelApiRequest(itemID, parentID, isFromDetail);
            observable = getPostApi.getAsMerge(request);
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            ViewModelApiRequest request = new ViewModelApiRequest(itemID, parentID, isFromDetail);
            observable = getQuestionApi.getAsMerge(request);
        } else if (type == SoapboxEntry.TYPE_ANSWER) {
            ViewModelApiRequest request = new ViewModelApiRequest(itemID, parentID, isFromDetail);
            observable = getAnswerApi.getAsMerge(request);
        } else if (type == SoapboxEntry.TYPE_POLL) {
            // The poll request carries the stored read token so the loader can ask for results the
            // user may see.
            String readToken = getPollReadToken(itemID);
            PollModelApiRequest request = new PollModelApiRequest(readToken, itemID, isFromDetail);
            observable = getPollApi.getAsMerge(request);
        } else {
            observable = Observable.empty();
        }
        return observable;
    }

    /**
     * An answer counts as automatic only when its author id exactly equals this fixed string.
     */
    public static boolean isAutoAnswer(SoapboxAnswer answer) {
        return "Elnovik_AnswerBot".equals(answer.authorNetworkID);
    }


    /**
     * Rejecting removes the answer from the cached question; accepting goes through acceptAnswer.
     * In both cases the question id joins the skip set so shouldFetchAutoAnswer then returns false
     * for it.
     */
    public void onAutoAnswerEngaged(SoapboxAnswer answer, boolean accept) {
        QuestionViewModel questionViewModel = (QuestionViewModel) DataManager.getInstance()
                                                                             .getSoapboxViewModel(
                                                                                     SoapboxEntry.TYPE_QUESTION,
                                                                                     answer.mailbox,
                                                                                     answer.questionID);
        if (!accept) {
            if (questionViewModel != null) {
                questionViewModel.removeAnswer(answer.answerID);
            }
        } else {
            acceptAnswer(answer, answer.questionID);
        }
        skipAutoAnswerIds.add(answer.questionID);
    }


    /**
     * Asks the server for a question's auto answer: the first request waits 5 seconds, and if it
     * yields no matching response a second, undelayed request is made. The filter passes only
     * responses containing an auto answer and adds the question to the skip set otherwise. The map
     * returns the first auto answer, or errors if none is found.
     */
    public Observable<SoapboxAnswer> fetchAutoAnswer(QuestionViewModel questionViewModel) {
        Observable<GetQuestionResponse> autoAnswer =
                networkService.getQuestionAutoAnswer(getBaseJsonObject(),
                                                     questionViewModel.getItemId())
                              .filter(response -> {
                                  if (response.answers != null) {
                                      for (SoapboxAnswer answer : response.answers) {
                                          if (isAutoAnswer(answer)) {
                                              // The matched answer takes the question's mailbox so
                                              // later cache lookups by mailbox work.
                                              SoapboxQuestion entry = questionViewModel.entry;
                                              answer.mailbox = entry.mailbox;
                                              LOGI(TAG, "Found auto answer");
                                              return true;
                                          }
                                      }
                                  }
                                  skipAutoAnswerIds.add(questionViewModel.getItemId());
                                  LOGI(TAG, "Auto answer not found");
                                  return false;
                              });

        // switchIfEmpty re-subscribes to the same filtered source, so the second attempt applies
        // the same filter and skip-set update.
        return autoAnswer.subscribeOn(Schedulers.io())
                         .delaySubscription(5, TimeUnit.SECONDS)
                         .switchIfEmpty(autoAnswer)
                         .map(response -> {
                             if (response.answers != null) {
                                 for (SoapboxAnswer answer : response.answers) {
                                     answer.questionID = questionViewModel.getItemId();
                                     if (isAutoAnswer(answer)) {
                                         // Finding an answer takes the question back out of the
                                         // skip set, undoing any earlier miss.
                                         skipAutoAnswerIds.remove(questionViewModel.getItemId());
                                         return answer;
                                     }
                                 }
                             }
                             throw new RuntimeException("Could not find auto answer");
                         })
                         .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * True only for the current user's own question, not in the skip set, posted no more than one
     * hour ago by DateTimeUtil.hoursSince, with no accepted answer and no auto answer among the
     * loaded answers. A null answers list counts as no answers.
     */
    public boolean shouldFetchAutoAnswer(QuestionViewModel questionViewModel) {
        if (!CommentsManager.isCurrentUser(questionViewModel.entry.authorNetworkID)) {
            return false;
        }
        if (skipAutoAnswerIds.contains(questionViewModel.getItemId())) {
            return false;
        }
        if (DateTimeUtil.hoursSince(questionViewModel.entry.postTime) > 1) {
            return false;
        }
        if (questionViewModel.entry.acceptedAnswer != null) {
            return false;
        }
        if (questionViewModel.answers == null) {
            return true;
        }
        for (SoapboxAnswer answer : questionViewModel.answers) {
            if (isAutoAnswer(answer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An entry is shown only if it was not deleted from this device, not reported locally, and its
     * author is not blocked by the current user.
     */
    public boolean canDisplayViewModel(SoapboxViewModel vm) {
        return !isDeleted(vm.entry) && !isReported(vm.entry) &&
               !CommentsManager.getInstance(context)
                               .isCommentingUserBlocked(vm.entry.authorNetworkID);
    }

}
