/*
 * Base for objects stored as one Gson JSON string in SharedPreferences. The key is the class's
 * simple name unless a key is given, and the preferences file is named after the key plus
 * "_preferences" unless a name is given. load parses the string into the runtime class and passes
 * the result, or null, to copy. save writes asynchronously with apply.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;

public abstract class PreferencesObject<T> implements Serializable {

    public abstract void copy(T data);

    private String mKey;
    private String mPrefName;


    public PreferencesObject(){
        this(null);
    }

    public PreferencesObject(String preferencesName){
        this(preferencesName, null);
    }

    @SuppressWarnings("WeakerAccess")
    public PreferencesObject(String preferencesName, String key){
        mKey = key;
        mPrefName = preferencesName;
    }

    public String getPrefName(Context context){
        return mPrefName == null ? getKeyName()+ "_preferences" : mPrefName;
    }

    public String getKeyName(){
        return mKey == null ? this.getClass().getSimpleName() : mKey;
    }

    public synchronized void load(){
        load(GlobalData.getInstance().getContext());
    }

    public synchronized void load(Context context){
        SharedPreferences preferences = context.getSharedPreferences(getPrefName(context), Context.MODE_PRIVATE);
        // An absent key reads as an empty string, the same value deleteSavedData writes, and both
        // lead to copy(null).
        String json = preferences.getString(getKeyName(), "");

        T data = null;
        if (json.length() > 0) {
            Gson gson = new Gson();
            try {
                // Parses into the subclass's runtime type, so Gson fills all its non-transient
                // fields, including the key and preferences name. A parse failure leaves data
                // null.
                data = gson.fromJson(json, (Class<T>) this.getClass());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        copy(data);
    }

    public synchronized boolean save(){
        return save(GlobalData.getInstance().getContext());
    }

    public synchronized boolean save(Context context){
        boolean result = false;
        Gson gson = new Gson();
        try {
            // Serializes the whole subclass, key and preferences name included. The result is true
            // once the write is queued, because apply commits in the background.
            String json = gson.toJson(this);
            if (json != null && json.length() > 0) {
                saveToPreference(context, json);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void deleteSavedData(Context context) {
        saveToPreference(context, "");
    }

    private void saveToPreference(Context context, String data) {
        SharedPreferences preferences = context.getSharedPreferences(getPrefName(context), Context.MODE_PRIVATE);
        preferences.edit().putString(getKeyName(), data).apply();
    }
}
