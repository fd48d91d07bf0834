/*
 * Reads a SharedPreferences string and returns null when the key is missing or the value is empty
 * or whitespace-only. getNonBlank exposes that private check.
 */
package app.prefs;

import android.content.SharedPreferences;

import kotlin.text.StringsKt;

public abstract class PreferenceReader {
    private static final String readNonBlank(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        return (value == null || StringsKt.isBlank(value)) ? null : value;
    }

    public static final String getNonBlank(SharedPreferences prefs, String key) {
        return readNonBlank(prefs, key);
    }
}
