/*
 * Handles the response to an identity-link request. On a successful response it reads userName and
 * serverKey from the JSON body into a social LoginIdentity for the given network, builds a second
 * LoginIdentity from the anonymous credentials that CommentsManager's static accessors hold, and
 * passes both to commentsManager.linkIdentity.
 */
package com.elnovik.social;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.model.LoginIdentity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class LinkIdentityCallback implements Callback {
    final CommentsManager commentsManager;
    final SocialNetwork network;

    LinkIdentityCallback(CommentsManager commentsManager, SocialNetwork network) {
        this.commentsManager = commentsManager;
        this.network = network;
    }

    /**
     * A network failure is dropped: no identity is linked and no caller is told.
     */
    @Override
    public void onFailure(Request request, IOException e) {
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // An error status links nothing, as a failed request does.
        if (!response.isSuccessful()) {
            // The body is closed without reading it, so its connection is released.
            response.body().close();
            return;
        }
        // string() reads the whole body into memory.
        final String bodyString = response.body().string();
        JsonObject responseBody = new JsonParser().parse(bodyString).getAsJsonObject();
        // Both keys must be present; a missing one makes get return null, and the getAsString call
        // then throws.
        String userName = responseBody.get("userName").getAsString();
        String serverKey = responseBody.get("serverKey").getAsString();

        final LoginIdentity socialIdentity = new LoginIdentity();
        socialIdentity.userName = userName;
        socialIdentity.serverKey = serverKey;
        socialIdentity.networkName = network.getNetworkName();

        LoginIdentity anonymousIdentity = new LoginIdentity();
        anonymousIdentity.displayName = CommentsManager.getAnonymousNickname();
        anonymousIdentity.userName = CommentsManager.getUserName();
        anonymousIdentity.serverKey = CommentsManager.getServerKey();
        anonymousIdentity.networkName = CommentsManager.NETWORK_ANONYMOUS;
        // The anonymous identity goes first and the social one second.
        commentsManager.linkIdentity(anonymousIdentity, socialIdentity);
    }
}
