/*
 * Builds request descriptors for feed entry operations; each carries the API name for an entry
 * type and, depending on the factory, a JSON body, a vote action and a topic. create, delete and
 * report produce the same bare descriptor, vote adds an up or down action and an optional topic,
 * and the create and edit builders attach a JSON body with the author credentials. Instances come
 * only from the static factories, which set the fields once; there are no setters.
 */
package com.elnovik.features.soapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;

import java.util.ArrayList;

@SuppressWarnings({"SameParameterValue", "deprecation"})
public class SoapboxApiHelper {

    public static final String NAMED_TYPE_POLL = "poll";
    public static final String NAMED_TYPE_POST = "post";
    public static final String NAMED_TYPE_QUESTION = "question";
    public static final String NAMED_TYPE_ANSWER = "answer";


    private static final String ACTION_UP_VOTE = "up_vote";
    private static final String ACTION_DOWN_VOTE = "down_vote";

    private int type;
    private JsonObject jsonObject;
    private String namedType;
    private String topic;
    private String action;

    private SoapboxApiHelper(int type) {
        this.type = type;
    }


    // Null for helpers from create, delete, report and vote; only the create and edit builders set
    // it.
    public JsonObject getJsonObject() {
        return jsonObject;
    }

    @NonNull
    public String getNamedType() {
        return namedType;
    }

    // Null on every helper except those made by vote.
    @Nullable
    public String getAction() {
        return action;
    }

    // create, delete and report differ only in name: all three return a descriptor holding just
    // the named type, so the call it is passed to decides the operation.
    public static SoapboxApiHelper create(int type) {
        return createWithoutAction(type);
    }

    public static SoapboxApiHelper delete(int type) {
        return createWithoutAction(type);
    }

    public static SoapboxApiHelper report(int type) {
        return createWithoutAction(type);
    }

    // Sets namedType from the entry type and leaves jsonObject, topic and action null.
    @NonNull
    public static SoapboxApiHelper createWithoutAction(int type) {
        SoapboxApiHelper soapboxApiHelper = new SoapboxApiHelper(type);
        soapboxApiHelper.namedType = namedTypeOf(type);
        return soapboxApiHelper;
    }

    public static SoapboxApiHelper vote(int type, boolean upVote, @Nullable String topic) {
        SoapboxApiHelper soapboxApiHelper = new SoapboxApiHelper(type);
        // The topic is kept as given, even when null; getTopic decides whether it is exposed.
        soapboxApiHelper.topic = topic;
        soapboxApiHelper.namedType = namedTypeOf(type);
        // For example, vote(SoapboxEntry.TYPE_QUESTION, false, t) yields the named type question
        // and the action down_vote.
        soapboxApiHelper.action = upVote ? ACTION_UP_VOTE : ACTION_DOWN_VOTE;

        return soapboxApiHelper;
    }

    // maps entry types (0 poll, 2 question, 4 answer) to their api names; anything else is a post
    private static String namedTypeOf(int type) {
        switch (type) {
            case SoapboxEntry.TYPE_POLL:
                return NAMED_TYPE_POLL;
            default:
            case SoapboxEntry.TYPE_POST:
                return NAMED_TYPE_POST;
            case SoapboxEntry.TYPE_QUESTION:
                return NAMED_TYPE_QUESTION;
            case SoapboxEntry.TYPE_ANSWER:
                return NAMED_TYPE_ANSWER;
        }
    }

    // Produces {"poll": {"title", "expirationDate", "options": [...]}, "author": credentials};
    // options keep list order, an empty list gives an empty array, and expirationInSeconds goes
    // into expirationDate unchanged.
    public static SoapboxApiHelper createPoll(JsonObject userCredentials, String title, ArrayList<String> options, long expirationInSeconds) {
        SoapboxApiHelper soapboxApiHelper = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_POLL);
        soapboxApiHelper.jsonObject = new JsonObject();

        JsonObject pollObj = new JsonObject();
        JsonArray optionsArray = new JsonArray();
        for(String option : options) {
            optionsArray.add(option);
        }
        pollObj.addProperty("title", title);
        pollObj.addProperty("expirationDate", expirationInSeconds);
        pollObj.add("options", optionsArray);
        soapboxApiHelper.jsonObject.add("poll", pollObj);

        // The credentials object is added by reference, not copied.
        soapboxApiHelper.jsonObject.add("author", userCredentials);

        return soapboxApiHelper;
    }

    // Same shape as createQuestion but under the post key: {"post": {"title", "body"}, "author":
    // credentials}.
    public static SoapboxApiHelper createPost(JsonObject userCredentials, String title, String body) {
        SoapboxApiHelper soapboxApiHelper = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_POST);
        soapboxApiHelper.jsonObject = new JsonObject();

        JsonObject postObj = new JsonObject();
        postObj.addProperty("title", title);
        postObj.addProperty("body", body);
        soapboxApiHelper.jsonObject.add("post", postObj);

        soapboxApiHelper.jsonObject.add("author", userCredentials);

        return soapboxApiHelper;
    }

    public static SoapboxApiHelper createQuestion(JsonObject userCredentials, String title, String body) {
        SoapboxApiHelper soapboxApiHelper = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_QUESTION);
        soapboxApiHelper.jsonObject = new JsonObject();

        soapboxApiHelper.jsonObject.add("author", userCredentials);
        JsonObject questionObj = new JsonObject();
        questionObj.addProperty("title", title);
        questionObj.addProperty("body", body);
        soapboxApiHelper.jsonObject.add("question", questionObj);

        return soapboxApiHelper;
    }

    // Unlike the other builders, the answer body is flat, {"answer": body, "author": credentials},
    // with no wrapping object.
    public static SoapboxApiHelper createQuestionAnswer(JsonObject userCredentials, String body) {
        SoapboxApiHelper soapboxApiHelper = SoapboxApiHelper.createWithoutAction(SoapboxEntry.TYPE_ANSWER);
        JsonObject answerJo = new JsonObject();
        answerJo.addProperty("answer", body);
        answerJo.add("author", userCredentials);
        soapboxApiHelper.jsonObject = answerJo;

        return soapboxApiHelper;
    }

    // Edit bodies are identical to create bodies; whether an entry is created or updated depends
    // on the call the descriptor is passed to.
    public static SoapboxApiHelper editQuestion(JsonObject userCredentials, String title, String body) {
        return SoapboxApiHelper.createQuestion(userCredentials, title, body);
    }

    public static SoapboxApiHelper editPost(JsonObject userCredentials, String title, String body) {
        return SoapboxApiHelper.createPost(userCredentials,title,body);
    }

    public static SoapboxApiHelper editAnswer(JsonObject userCredentials, String body) {
        return SoapboxApiHelper.createQuestionAnswer(userCredentials,body);
    }

    // Returns null whenever ElnoVikApplication.supportTopics is off, whatever topic vote()
    // stored.
    public String getTopic() {
        return ElnoVikApplication.supportTopics ? topic : null;
    }
}
