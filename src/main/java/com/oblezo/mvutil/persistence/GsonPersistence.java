/*
 * Stores any object as a JSON string under a key in a private shared-preferences file and reads it
 * back into a given class, using a fresh Gson instance per call.
 */
package com.oblezo.mvutil.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.oblezo.mvutil.Log;

/**
 * Class for use of the GSON library to store objects as JSON in shared preferences.
 */
public class GsonPersistence {
    private static final String TAG = "GSON";

    public static void writeObjectToPrefs (Context context, String PREFS_NAME, String KEY_NAME, Object obj) {
        Gson gson = new Gson();
        String jsonFileInfo = gson.toJson(obj);

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_NAME, jsonFileInfo);
        // commit writes synchronously, so the value is on disk when the method returns.
        editor.commit();
    }

    public static Object readObjectFromPrefs(Context context, String PREFS_NAME, String KEY_NAME, Class<? extends Object> classOf) {
        Gson gson = new Gson();
        Object obj = null;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonFileInfo = settings.getString(KEY_NAME, "");
        try {
            obj = gson.fromJson(jsonFileInfo, classOf);
        } catch (JsonSyntaxException jex) {
            // Malformed JSON is logged and swallowed, so the caller gets null instead of an
            // exception.
            Log.e(TAG, "Oops", jex);
        }
        // Callers must cast the result to the class they passed in.
        return obj;
    }

}
