/*
 * Builds the OAuth 1.0 pieces: a timestamp in seconds, a random nonce, an HMAC-SHA1 signature and
 * the header string. sign turns a method, a URL and a parameter map into a base string and signs
 * it. prepareOAuthHeader lays out the header pairs. Both go through encode, the percent-encoding
 * the OAuth spec requires.
 */
package com.s1.lib.request;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** OAuth 1.0 signing (HMAC-SHA1) and the Authorization header. */
public class OAuthUtils {
    private static final SecureRandom sRandom = new SecureRandom();

    public static String generateTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String generateNonce() {
        // Random 64 bits followed by the nanosecond clock, both in hex, so two nonces made within
        // the same second are unlikely to repeat.
        return Long.toHexString(sRandom.nextLong()) + Long.toHexString(System.nanoTime());
    }

    /** Base64 HMAC-SHA1 of METHOD&url&sorted-params, keyed with consumerSecret&tokenSecret. */
    public static String sign(String method, String url, HashMap<String, String> params,
            String consumerSecret, String tokenSecret) throws Exception {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        // Sorts by encoded key, then by encoded value. Splitting at the first "=" is sound because
        // encode turns any "=" inside a key into %3D.
        Collections.sort(pairs, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int ia = a.indexOf('='), ib = b.indexOf('=');
                int c = a.substring(0, ia).compareTo(b.substring(0, ib));
                return c != 0 ? c : a.substring(ia + 1).compareTo(b.substring(ib + 1));
            }
        });
        StringBuilder joined = new StringBuilder();
        for (String p : pairs) joined.append(joined.length() == 0 ? "" : "&").append(p);
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(joined.toString());
        // A null token secret encodes to an empty string, so the key becomes "consumerSecret&", as
        // for a request without a token.
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** kv holds key, value, key, value ...; gives OAuth k="v", ... with the values encoded. */
    public static String prepareOAuthHeader(String[] kv) {
        StringBuilder sb = new StringBuilder("OAuth ");
        // A trailing key that has no value is dropped. Keys are written as given; only the values
        // are encoded.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ", ").append(kv[i]).append("=\"").append(encode(kv[i + 1])).append('"');
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // Turns URLEncoder's form encoding into RFC 3986 encoding: a space becomes %20 instead
            // of +, * becomes %2A, and ~ stays as it is. A null becomes an empty string.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
