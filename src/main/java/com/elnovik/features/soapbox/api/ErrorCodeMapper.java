/*
 * Turns a response's free-text error into a numeric errorCode that callers can branch on; as an
 * RxJava Function it can sit in a map step of a response stream and returns the same object.
 */
package com.elnovik.features.soapbox.api;

import android.text.TextUtils;

import com.elnovik.connection.BaseResponse;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

public class ErrorCodeMapper<T extends BaseResponse> implements Function<T,T> {
    @Override
    public T apply(@NonNull T baseResponse) throws Exception {
        // A null or empty error leaves errorCode untouched, while any non-empty one gets a code,
        // -1 when no known phrase matches; the poll check tests a prefix, the bad-words checks
        // need the exact text, and the duplicate checks match a substring.
        if(!TextUtils.isEmpty(baseResponse.error)) {
            String error = baseResponse.error;
            if(error.startsWith("Poll is still open for votes"))
                baseResponse.errorCode = 9;
            else if(error.equals("Title contains bad words") || error.equals("One of the options contains bad words")
                    || error.equals("Body contains bad words"))
                baseResponse.errorCode = 6;
            else if(error.contains("duplicate key value") || error.contains("Can't vote twice"))
                baseResponse.errorCode = 8;
            else
                baseResponse.errorCode = -1;
        }

        return baseResponse;
    }
}
