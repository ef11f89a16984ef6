package com.elnovik.connection;

import com.elnovik.locale.LocaleManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor for the Retrofit client: points each request at the current locale's
 * content host, or its static host when the request carries
 * {@link NetworkService#HOST_NAME_STATIC_NAME}. Retrofit's base URL is fixed at first injection,
 * so this is what makes a runtime locale switch reach the new hosts.
 */
public class ElnovikInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = LocaleManager.getInstance().interceptURL(request, request.url());
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
