package com.elnovik.connection;

import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Network interceptor that logs every request as an equivalent curl command line, headers and
 * body included, so a call can be replayed from a shell.
 */
public class CurlLoggingInterceptor implements Interceptor {
    private static final String TAG = "CurlLogging";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        StringBuilder curl = new StringBuilder("curl");
        curl.append(" -X ").append(request.method());

        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            curl.append(" -H ").append(quote(headers.name(i) + ": " + headers.value(i)));
        }

        RequestBody body = request.body();
        if (body != null) {
            MediaType contentType = body.contentType();
            // Network interceptors see the body before OkHttp adds Content-Type as a header.
            if (contentType != null && headers.get("Content-Type") == null) {
                curl.append(" -H ").append(quote("Content-Type: " + contentType));
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            Charset charset = contentType != null ? contentType.charset(UTF8) : UTF8;
            curl.append(" --data ").append(quote(buffer.readString(charset)));
        }

        curl.append(" ").append(quote(request.url().toString()));
        LogUtils.LOGD(TAG, curl.toString());

        return chain.proceed(request);
    }

    // Single-quotes a shell argument; an embedded ' becomes '\''.
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
