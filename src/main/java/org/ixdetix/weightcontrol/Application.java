/*
 * Keeps a static reference to the running Application and converts strings with a key: toX XORs
 * with the key and then Base64-encodes, and fromX reverses those steps.
 */
package org.ixdetix.weightcontrol;

import android.util.Base64;

public class Application extends android.app.Application {
    static final String MAIL = "me@mail.example";
    private static Application mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Application() {
        // The framework constructs the Application, so get() returns null until that has happened.
        mInstance = this;
    }

    public static Application get() {
        return mInstance;
    }

    static String fromX(String src, String key) {
        String decoded = new String(Base64.decode(src, 0));
        return x(decoded, key);
    }

    static String toX(String src, String key) {
        return new String(Base64.encode(x(src, key).getBytes(), 0));
    }

    // XORs each character of src with the key, repeating the key as needed
    static String x(String src, String key) {
        char[] src_chars = src.toCharArray();
        char[] key_chars = key.toCharArray();
        int src_chars_count = src_chars.length;
        int dest_chars_count = key_chars.length;
        char[] ret_value = new char[src_chars_count];
        for (int i = 0; i < src_chars_count; i++) {
            // The key index wraps by its length, so a non-empty src needs a non-empty key.
            ret_value[i] = (char) (src_chars[i] ^ key_chars[i % dest_chars_count]);
        }
        return new String(ret_value);
    }
}
