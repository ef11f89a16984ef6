/*
 * Fetches a user's profile and then that user's soapbox posts off the main thread, and reports the
 * result to a TaskListener. The profile JSON built by UserProfileManager is posted to the personal
 * profile URL and parsed. If no profile is parsed, or the task was cancelled, doInBackground
 * returns null and onPostExecute calls onError. Otherwise the same JSON and the current locale's
 * subsystem go to NetworkService, whose result is awaited with blockingGet. Any failure there
 * leaves the posts empty but still reports onSuccess.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.NetworkService;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a user's profile and the user's soapbox posts in the current subsystem. A profile that
 * cannot be loaded is an error; posts that cannot be loaded give an empty list.
 */
public class UserProfileAndPostsTask extends AsyncTask<Void, Void, UserProfileAndPostsTask.Response> {
    private static final String TAG = UserProfileAndPostsTask.class.getSimpleName();

    /**
     * Result holder; when doInBackground returns one, posts is a list, possibly empty, never null.
     */
    public static class Response {
        public UserProfile             userProfile;
        public ArrayList<SoapboxEntry> posts;
    }

    private final Context                 context;
    private final String                  networkName;
    private final String                  serverKey;
    private final String                  userName;
    private final TaskListener<Response>  listener;

    public UserProfileAndPostsTask(Context context, String networkName, String serverKey, String userName,
                                   TaskListener<Response> listener) {
        // Only the application context is kept, so the task does not hold the caller's Context
        // during the background work.
        this.context = context.getApplicationContext();
        this.networkName = networkName;
        this.serverKey = serverKey;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        UserProfileManager profileManager = UserProfileManager.getInstance(context);
        JsonObject user = profileManager.getUserProfileJsonObject(networkName, serverKey, userName);

        UserProfile userProfile = null;
        // A null response is treated like a failed load: userProfile stays null and the task
        // reports an error.
        okhttp3.Response httpResponse = new HTTPSConnection(context)
                .post(UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM, user.toString());
        if (httpResponse != null) {
            try {
                if (httpResponse.isSuccessful() && httpResponse.body() != null) {
                    userProfile = profileManager.parseUserProfileResponse(httpResponse.body().string());
                }
            } catch (Exception e) {
                LogUtils.LOGIP(TAG, "Could not read profile: %s", e.getMessage());
            } finally {
                // Closed in finally so the connection is released even when reading the body or
                // parsing throws.
                httpResponse.close();
            }
        }
        // Cancellation is checked only here, after the profile request. A cancel during the posts
        // call still returns a response, which AsyncTask routes to onCancelled instead of
        // onPostExecute.
        if (userProfile == null || isCancelled()) {
            return null;
        }

        Response response = new Response();
        response.userProfile = userProfile;
        response.posts = new ArrayList<>();
        try {
            NetworkService networkService = ElnoVikApplication.getApp(context).getAppComponent().provideNetworkService();
            String subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
            // blockingGet waits on this background thread, and an error from the source is
            // rethrown and caught below.
            List<SoapboxEntry> posts = networkService.getUserGeneratedContentForUser(user, subsystem).blockingGet();
            if (posts != null) {
                response.posts.addAll(posts);
            }
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not load user posts: %s", e.getMessage());
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (listener == null) {
            return;
        }
        // null stands for a missing profile or a cancel before the posts request; both reach the
        // listener as onError.
        if (response == null) {
            listener.onError();
        } else {
            listener.onSuccess(response);
        }
    }
}
