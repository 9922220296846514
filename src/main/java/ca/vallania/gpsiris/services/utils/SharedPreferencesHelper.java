/*
 * Persists lists, maps and single objects as Gson JSON strings in Android SharedPreferences, using
 * a separate private preferences file for each key constant. Every setter clears that file before
 * writing and commits with apply(), so each write replaces the whole stored value. Every getter
 * rebuilds the value from the file's entries. A null context makes setters do nothing and getters
 * return null. Callers coordinate concurrent read-modify-write cycles by synchronizing on the key
 * constants.
 */
package ca.vallania.gpsiris.services.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesHelper {

    /**
     * Key constants serve both as preferences file names and, being compile-time String literals,
     * as shared lock objects for callers.
     */
    public static final String KitsLastLocations = "KitsLastLocations";
    public static final String KitsLastLocationDate = "KitsLastLocationDate";
    public static final String KitActivities = "KitActivities";
    public static final String UnitActivities = "UnitActivities";
    public static final String AppParameters = "AppParameters";
    public static final String AppStatistics = "AppStatistics";
    public static final String ApplicationStates = "ApplicationStates";
    public static final String TargetKitBeacons = "TargetKitBeacons";
    public static final String AuthenticationBeacons = "AuthenticationBeacons";
    public static final String KitBeacons = "KitBeacons";
    private Context context;
    public static final String BreadcrumbingBeacons = "BreadcrumbingBeacons";
    public static final String CrowdsourcingBeacons = "CrowdsourcingBeacons";
    public static final String Vehicles = "Vehicles";

    public SharedPreferencesHelper(Context ctx) {
        this.context = ctx;
    }

    /**
     * A new Gson is built on each call, writing dates with milliseconds. The quoted 'Z' in the
     * pattern is literal text, not a zone offset.
     */
    private Gson getGson() {
        Gson gson;

        GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        gson = gsonBuilder.create();
        return gson;
    }

    /**
     * Each map entry becomes one preferences entry, keyed by the map key with its value as JSON.
     * Null clears the file.
     */
    public <T> void setHashMapForKey(String key, HashMap<String, T> obj) {
        if (context == null) return;
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        Gson gson = getGson();

        SharedPreferences.Editor edit = prefs.edit().clear();

        if (obj != null) {

            Set<Map.Entry<String, T>> hashMapSet = obj.entrySet();
            String json;
            for (Map.Entry<String, T> entry : hashMapSet) {
                json = gson.toJson(entry.getValue());
                edit.putString(entry.getKey(), json);
            }
        }

        edit.apply();
    }

    /**
     * Reverses setHashMapForKey, decoding every stored value as cls.
     */
    public <T> HashMap<String, T> getHashMapForKey(String key, Class<T> cls) {
        HashMap<String, T> result = null;
        if (context == null) return result;
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);


        result = new HashMap<String, T>();
        Map<String, String> entries = (Map<String, String>) prefs.getAll();
        if (entries == null && entries.isEmpty()) {
            return result;
        }
        Gson gson = getGson();

        Set<Map.Entry<String, String>> set = entries.entrySet();
        Iterator<Map.Entry<String, String>> i = set.iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> me = i.next();
            T obj = gson.fromJson(me.getValue(), cls);
            result.put(me.getKey(), obj);
        }

        return result;
    }


    /**
     * Elements are stored under their positions as strings ("0", "1", ...), so their order
     * survives the round trip. Passing null or an empty list leaves the file empty, which is how
     * callers clear a list.
     */
    public <T> void setArrayListForKey(String key, ArrayList<T> obj) {
        if (context == null) return;
        int i = 0;
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        Gson gson = getGson();

        SharedPreferences.Editor edit = prefs.edit().clear();

        if (obj != null) {
            for (T ca : obj) {
                edit.putString(Integer.toString(i), gson.toJson(ca));
                i++;
            }
        }

        edit.apply();

    }

    /**
     * Returns an empty list when the file has no entries.
     */
    public <T> ArrayList<T> getArrayListForKey(String key, Class<T> cls) {
        ArrayList<T> result = null;

        if (context == null) return result;

        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        result = new ArrayList<T>();
        Map<String, String> entries = (Map<String, String>) prefs.getAll();
        if (entries == null && entries.isEmpty()) {
            return result;
        }
        Gson gson = getGson();
        String[] jsonArray = new String[entries.size()];

        // Keys are the element positions written by setArrayListForKey
        Set<Map.Entry<String, String>> set = entries.entrySet();
        for (Map.Entry<String, String> me : set) {
            jsonArray[Integer.parseInt(me.getKey())] = me.getValue();
        }

        // Example: entries {"1": b, "0": a} fill slots 0 and 1 and yield [a, b], whatever order
        // the map iterates in.
        for (int i = 0; i < jsonArray.length; i++) {
            result.add(gson.fromJson(jsonArray[i], cls));
        }

        return result;
    }

    /**
     * Stores the JSON under an entry named the same as the file. getObjectForKey reads that entry
     * and returns null when it is absent, as after a null write.
     */
    public <T> void setObjectForKey(String key, T obj) {
        if (context == null) return;

        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        Gson gson = getGson();

        SharedPreferences.Editor edit = prefs.edit().clear();

        if (obj != null) {
            edit.putString(key, gson.toJson(obj));
        }

        edit.apply();
    }

    public <T> T getObjectForKey(String key, Class<T> cls) {
        T result = null;

        if (context == null) return result;

        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        String defaultValue = null;
        String json = prefs.getString(key, defaultValue);
        if (json != null) {
            Gson gson = getGson();

            result = gson.fromJson(json, cls);
        }
        return result;
    }

    /*
    #region Save/Fetch HashMap of ArrayList de Obj
        */
    public <T> void setHashMapWithArrayForKey(String key, HashMap<String, ArrayList<T>> obj) {
        if (context == null) return;
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        Gson gson = getGson();

        SharedPreferences.Editor edit = prefs.edit().clear();

        if (obj != null) {

            Set<Map.Entry<String, ArrayList<T>>> set = obj.entrySet();
            Iterator<Map.Entry<String, ArrayList<T>>> i = set.iterator();
            while (i.hasNext()) {
                Map.Entry<String, ArrayList<T>> me = i.next();
                HashSet<String> subList = new HashSet<String>();
                for (T ca : me.getValue()) {
                    subList.add(gson.toJson(ca));
                }
                edit.putStringSet(me.getKey(), subList);
            }
        }

        edit.apply();
    }

    public <T> HashMap<String, ArrayList<T>> getHashMapWithArrayForKey(String key, Class<T> cls) {
        HashMap<String, ArrayList<T>> result = null;
        if (context == null) return result;
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);


        result = new HashMap<String, ArrayList<T>>();
        Map<String, HashSet<String>> entries = (Map<String, HashSet<String>>) prefs.getAll();
        if (entries == null && entries.isEmpty()) {
            return result;
        }
        Gson gson = getGson();

        Set<Map.Entry<String, HashSet<String>>> set = entries.entrySet();
        for (Map.Entry<String, HashSet<String>> me : set) {
            ArrayList<T> list = new ArrayList<>();
            for (String data : me.getValue()) {
                list.add(gson.fromJson(data, cls));
            }
            result.put(me.getKey(), list);
        }

        return result;
    }

    /*
        #endregion Save/Fetch HashMap of ArrayList de Obj
    */
}
