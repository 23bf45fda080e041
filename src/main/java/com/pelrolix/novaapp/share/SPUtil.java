/*
 * Wraps one private SharedPreferences file as a static string store. init must run before
 * getString or put, because both use the static field that init sets.
 */
package com.pelrolix.novaapp.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which cached file each shared URL was downloaded to.
 */
public class SPUtil {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("share_files", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A key that was never stored returns null, which is how a URL with no cached file looks.
        return sp.getString(key, null);
    }

    public static void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
