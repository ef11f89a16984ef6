package com.elnovik.connection;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Handles a 403 for a request that carries a server key (or is the login call) sent to the current
 * content host: it logs in again once, stores the new key and retries the request with it.
 */
public class ServerKeyRecoveryInterceptor implements Interceptor {
    private static final String TAG = ServerKeyRecoveryInterceptor.class.getCanonicalName();
    private final Context context;
    // To protect against multiple token errors
    // it's reset on locale change
    static final AtomicBoolean reportedError = new AtomicBoolean();

    public ServerKeyRecoveryInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        CommentsManager commentsManager = CommentsManager.getInstance(context);

        // The body text is kept so the retry can be rebuilt from it with the new server key.
        String requestBodyString = bodyToString(request);
        boolean recoverableRequest = isRecoverableRequest(requestBodyString, request.url().encodedPath());
        boolean requestFromOurHost = isRequestFromCurrentHost(request.url().host());

        Response response = chain.proceed(request);
        int responseCode = response.code();

        if (responseCode == 403) {
            // logging for debugging
            LogUtils.LOGI(TAG, String.format("Bad request intercepted: URL: %s \n isRecoverable %b \n" +
                            "isRequestFromCurrentHost %b \nreportedError %b",
                    request.url().toString(), recoverableRequest, requestFromOurHost, reportedError.get()));
        }

        // reportedError allows only one recovery attempt until onLocaleChanged resets it; later
        // 403s, and those of other threads at the same time, are returned unchanged.
        if (recoverableRequest
                && requestFromOurHost
                && responseCode == 403 && reportedError.compareAndSet(false, true)
                ) {// if request involved server key or requst is login request, req. from current server + is bad one
            try {
                // reportedError is set above, before logging in, so a failed or throwing login
                // still blocks further attempts.

                // try to login again for getting a new server key

                Response loginResponse;
                // For this network no login request is sent from here, and the original 403
                // response is returned.
                if ("Google".equals(CommentsManager.getNetworkName())) {
                    commentsManager.reviveGoogleLogin();
                } else {
                    // Sent through chain.proceed, so only the interceptors after this one see the
                    // login request. OkHttp makes no new request while the 403 is still open.
                    response.close();
                    loginResponse = chain.proceed(getLoginRequest(request));
                    // ok, we've server recovery info

                    if (loginResponse.isSuccessful()) {
                        String networkName = CommentsManager.getNetworkName();
                        String accessToken = CommentsManager.getAccessToken();
                        String accessSecret = CommentsManager.getAccessSecret();
                        // string() consumes the body. A missing "userName" or "serverKey" makes
                        // get() return null, and getAsString then throws into the catch below.
                        String loginResponseBodyString = loginResponse.body().string();
                        JsonObject loginResponseBodyJson = new JsonParser().parse(loginResponseBodyString).getAsJsonObject();
                        String name = loginResponseBodyJson.get("userName").getAsString();

                        String serverKey = loginResponseBodyJson.get("serverKey").getAsString();

                        commentsManager.saveNetworkFieldsOnLogin(name, serverKey, networkName, accessToken, accessSecret, false);
                        // try failed second request again
                        response = chain.proceed(getRetryRequest(request, requestBodyString, serverKey));
                    } else {
                        commentsManager.dispatchBadCredentials();
                    }
                }
            } catch (Exception loginError) {
                // Any failure here, JSON parsing included, reports bad credentials, and the 403
                // response is still returned.
                LogUtils.LOGD("Can not recover from login error");
                commentsManager.dispatchBadCredentials();
            }
        }
        return response;
    }


    private Request getLoginRequest(Request request) {
        CommentsManager commentsManager = CommentsManager.getInstance(context);
        String networkName = CommentsManager.getNetworkName();
        String accessToken = CommentsManager.getAccessToken();
        String accessSecret = CommentsManager.getAccessSecret();
        JsonObject loginJsonObject = commentsManager.getLoginJsonObject(networkName, accessToken, accessSecret);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginJsonObject.toString());
        return new Request.Builder().url(CommentsManager.URL_LOGIN).post(body).build();
    }

    /**
     * The body must parse as a JSON object. "serverKey" is added or overwritten, and the request
     * is always resent as PUT.
     */
    private Request getRetryRequest(Request request, String requestBodyString, String serverKey) {
        JsonObject jsonObject = new JsonParser().parse(requestBodyString).getAsJsonObject();
        jsonObject.addProperty("serverKey", serverKey);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        return request.newBuilder().put(requestBody).build();
    }

    /**
     * If the body of the requests have server key, it will be possible to recover the request
     */
    private static boolean isRecoverableRequest(String requestBodyString, String requestURL) {
        // An empty body is never recoverable, even for the login path. Both checks match
        // substrings anywhere in the text.
        return !TextUtils.isEmpty(requestBodyString)
                && !TextUtils.isEmpty(requestURL)
                && (requestBodyString.contains("serverKey") || requestURL.contains("login_for_comments"));
    }

    /**
     * Substring match, so a request to "b.com" counts when the content host is "a.b.com".
     */
    private static boolean isRequestFromCurrentHost(String requestHost) {
        // the request host should match or be contained in the locale based content host
        return LocaleManager.getInstance().getCurrentLocale()
                .getContentHost()
                .contains(requestHost);
    }

    /**
     * Returns an empty string when there is no body or writing it fails.
     */
    private static String bodyToString(Request request) {
        String bodyToString = "";
        if (request.body() != null) {
            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                bodyToString = buffer.readUtf8();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return bodyToString;
    }

    /**
     * Lets recovery run once more against the new locale's host.
     */
    public static void onLocaleChanged() {
        LogUtils.LOGI(TAG, "Locale changed resetting reportedError to false");
        reportedError.set(false);
    }
}
