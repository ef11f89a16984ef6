/*
 * Percent-encodes a string with Uri.encode and additionally escapes dots as %2E. It decodes a
 * Uri's text as UTF-8, falling back to the undecoded text when a malformed escape throws.
 */
package com.elnovik.utilities;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlEncoder {

    public static String encode(String url) {
        return Uri.encode(url).replace("+", "%20").replace(".", "%2E");
    }

    public static String decode(Uri uri) {
        String url = uri.toString();

        try {
            url = URLDecoder.decode(uri.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return url;
    }

}
