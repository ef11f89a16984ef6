/*
 * Supplies the avatar image stream for a comment's author to Glide. loadData picks a source by the
 * comment's network. Facebook takes its URL straight from the social object. Twitter and Google
 * make a blocking OkHttp request and read the image URL from the JSON reply. Other comments get
 * the bundled empty-avatar resource. A non-empty URL is then opened as a stream and kept in input,
 * which cleanup and cancel close. getId gives Glide the author network ID as the key.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.TwitterSocial;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommentAvatarFetcher implements DataFetcher<InputStream> {
    private final Context context;
    InputStream input;
    private Comment comment;
    private final OkHttpClient client;

    private SocialNetwork socialNetwork;

    CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client) {
        this.comment = comment;
        this.client = client;
        this.context = context.getApplicationContext();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // Reset so that a stream from an earlier load is never returned; url stays empty whenever
        // a lookup yields nothing.
        input = null;
        String url = "";
        if (comment.isFacebook()) {
            socialNetwork = SocialManager.getInstance().getFacebookSocial();
            url = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
        } else if (comment.isTwitter() && SocialManager.getInstance().isTwitterLoggedIn()) {
            TwitterSocial twitterSocial = SocialManager.getInstance().getTwitterSocial();
            Request request = new Request.Builder()
                    .get()
                    .url(twitterSocial.getAvatarURL(comment.getAuthorNetworkID()))
                    .addHeader("Authorization", twitterSocial.getAuthHeaderValue(comment.getAuthorNetworkID()))
                    .build();
            // Blocking call on Glide's loader thread; unlike the Google branch, a failure here
            // throws out of loadData.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                if (!TextUtils.isEmpty(responseBody)) {
                    url = new JsonParser().parse(responseBody).getAsJsonObject().get("profile_image_url_https").getAsString();
                    if (ImageLoader.canDisplayLargeImages()) {
                        // Dropping "_normal" asks for the full-size image, e.g.
                        // ".../photo_normal.jpg" becomes ".../photo.jpg".
                        url = url.replace("_normal", "");
                    }
                }
            }
        }
        else if (comment.isGoogle()) {
            socialNetwork = SocialManager.getInstance().getGoogleSocial();
            // This first URL points to a JSON document; it is replaced below by the image URL
            // found inside it.
            url = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    if (!TextUtils.isEmpty(responseBody)) {
                        url = new JsonParser().parse(responseBody).getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString();
                        if (ImageLoader.canDisplayLargeImages()) {
                            HttpUrl httpUrl = HttpUrl.parse(url);
                            // setQueryParameter replaces any existing sz value, e.g.
                            // "...photo.jpg?sz=50" becomes "...photo.jpg?sz=150".
                            url = httpUrl.newBuilder().setQueryParameter("sz","150").toString();
                        }
                    }
                } else {
                    // The API endpoint is no avatar.
                    url = "";
                    // The error body is read only so it can be logged with the HTTP code.
                    String responseBody = response.body().string();

                    HashMap<String, String> errorParams = new HashMap<>();
                    errorParams.put("httpCode", String.valueOf(response.code()));
                    errorParams.put("responseBody", responseBody);
                    FlurryAgent.logEvent("GooglePlusApiError", errorParams);

                }
            } catch (Exception e) {
                // Any request or parsing failure is logged and leaves the avatar empty instead of
                // failing the load.
                url = "";
                HashMap<String, String> errorParams = new HashMap<>();
                errorParams.put("exceptionClassName", e.getClass().getCanonicalName());
                errorParams.put("exceptionMessage", e.getMessage());
                FlurryAgent.logEvent("GooglePlusApiError", errorParams);
            }
        }
        else
        {
            // Fallback for comments from none of the three networks; url is still empty, so this
            // resource stream is what gets returned.
            input = context.getResources().openRawResource(R.drawable.emptyavatar);
        }
        if (!TextUtils.isEmpty(url)) {
            // The image itself is fetched through java.net.URL rather than the OkHttp client.
            input = new URL(url).openStream();
        }
        return input;
    }

    @Override
    public void cleanup() {
        // Closes the stream handed out by loadData; the field is cleared so a second cleanup does
        // nothing.
        if (input != null)
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        input = null;
    }

    @Override
    public String getId() {
        // String.valueOf turns a null ID into "null" instead of throwing.
        return String.valueOf(comment.getAuthorNetworkID());
    }

    @Override
    public void cancel() {
        // Closes any stream already opened; unlike cleanup, it leaves the field set.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
