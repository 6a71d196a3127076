/*
 * Stores app state in Android SharedPreferences through static methods. Each method takes a
 * Context, opens a private preferences file by name, and reads or writes one or more keys. Simple
 * values such as the first-launch flag, visit and rewards counts and social tokens sit under a
 * single key, mostly in a file named after that key. Visited countries keep one boolean per
 * country id. Favorite flavors and stores keep both per-id boolean flags and a set of ids spread
 * over numbered string slots, which prefPutStringSet writes and prefGetStringSet reads back.
 * Setters commit synchronously, so a getter called afterwards sees the new value.
 */
package com.bravara.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Used to interact with application preferences.
 */
public class YogurtPreferenceManager {
    /**
     * Used to store generic/default data for the app
     */
    private final static String YOGURT_FIRST_APP_LAUNCH = "BravaRaFirstAppLaunch";
    /**
     * Flag keys are this prefix followed directly by the id, so flavor 12 becomes
     * BravaraFavoriteFlavor12; they share the flavor prefs file with the numbered slots below.
     */
    private final static String YOGURT_FAV_FLAVOR = "BravaraFavoriteFlavor";
    private final static String YOGURT_FAV_FLAVOR_PREFS = "BravaraFavoriteFlavorPrefs";
    /**
     * Slot prefix for the favorite-flavor id set; slot keys append 0, 1, 2 and so on.
     */
    private final static String YOGURT_FAV_FLAVOR_ARRAY = "BravaraFavoriteFlavorArray";
    private final static String YOGURT_FAV_STORE = "BravaraFavoriteStore";
    private final static String YOGURT_FAV_STORE_PREFS = "BravaraFavoriteStorePrefs";
    private final static String YOGURT_FAV_STORE_ARRAY = "BravaraFavoriteStoreArray";
    /**
     * Names a file whose keys are bare country ids as decimal strings, the form
     * getAllCountryVisitedInfo parses back.
     */
    private final static String YOGURT_VISITED_COUNTRY_PREFS = "BravaRaVisitedCountryPrefs";
    private final static String YOGURT_VISITED_NUMBER = "BravaRaNumberOfCountriesVisited";
    private final static String YOGURT_INSTAGRAM_TOKEN = "BravaraInstagramPrefs";

    private final static String YOGURT_REWARDS_COUNT = "BravaRaRewardsCount";
    private final static String YOGURT_TWITTER_PREFS = "BravaraTwitterPrefs";
    private final static String YOGURT_TWITTER_ACCESS_TOKEN = "BravaraTwitterAccessToken";
    private final static String YOGURT_TWITTER_ACCESS_SECRET = "BravaraTwitterAccessSecret";


    /**
     * File name and key are the same string; commit writes synchronously and its success result is
     * not checked.
     */
    public static void setIsFirstAppLaunch(Context ct, boolean firstLaunch) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FIRST_APP_LAUNCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(YOGURT_FIRST_APP_LAUNCH, firstLaunch);
        editor.commit();
    }

    /**
     * Returns true if this is the first launch; defaults to true until it has been set
     */
    public static boolean getIsFirstAppLaunch(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FIRST_APP_LAUNCH, Context.MODE_PRIVATE);
        return sp.getBoolean(YOGURT_FIRST_APP_LAUNCH, true);
    }

    public static void setIsCountryVisited(Context ct, int id, boolean isVisited) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_VISITED_COUNTRY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The id is stored as its decimal string, so 44 becomes key "44" and parses back with
        // Integer.valueOf.
        editor.putBoolean(String.valueOf(id), isVisited);
        editor.commit();
    }

    public static boolean getIsCountryVisited(Context ct, int id) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_VISITED_COUNTRY_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(String.valueOf(id), false);
    }

    /**
     * Kept apart from the per-country flags; nothing here derives it from them, so each changes
     * only through its own setter.
     */
    public static void setVisitCount(Context ct, int count) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_VISITED_NUMBER, Context.MODE_PRIVATE);
        sp.edit().putInt(YOGURT_VISITED_NUMBER, count).commit();
    }

    public static int getVisitCount(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_VISITED_NUMBER, Context.MODE_PRIVATE);
        return sp.getInt(YOGURT_VISITED_NUMBER, 0);
    }

    public static Map<Integer, Boolean> getAllCountryVisitedInfo(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_VISITED_COUNTRY_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> allItems = sp.getAll();
        Map<Integer, Boolean> result = new HashMap<>();

        // Every key in the file is read as an integer and every value as a Boolean; a non-numeric
        // key would make Integer.valueOf throw NumberFormatException. Countries never set are
        // absent from the result, whereas getIsCountryVisited reports false for them.
        for(String s: allItems.keySet()) {
            result.put(Integer.valueOf(s), (Boolean) allItems.get(s));
        }
        return result;
    }

    public static void setRewardsCount(Context ct, int count) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_REWARDS_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(YOGURT_REWARDS_COUNT, count);
        editor.commit();
    }

    public static int getRewardsCount(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_REWARDS_COUNT, Context.MODE_PRIVATE);
        return sp.getInt(YOGURT_REWARDS_COUNT, 0);
    }

    /**
     * Sets only the per-id flag; the id set read by getAllFavoriteFlavors is kept separately by
     * addFlavorToArray and removeFavoriteFlavorFromArray.
     */
    public static void setIsFavoriteFlavor(Context ct, int flavorID, boolean isFavorite) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_FLAVOR_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(YOGURT_FAV_FLAVOR+flavorID, isFavorite);
        editor.commit();
    }

    public static boolean getIsFavoriteFlavor(Context ct, int flavorID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_FLAVOR_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(YOGURT_FAV_FLAVOR+flavorID, false);
    }

    public static void addFlavorToArray(Context ct, int flavorID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_FLAVOR_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The cast holds because prefGetStringSet builds a HashSet; adding an id already present
        // leaves the size unchanged and the same slots are rewritten.
        HashSet<String> favFlavors = (HashSet<String>) getAllFavoriteFlavors(ct);
        favFlavors.add(String.valueOf(flavorID));

        // The helper commits the slot writes itself, so the commit that follows has nothing
        // further to write.
        prefPutStringSet(editor, YOGURT_FAV_FLAVOR_ARRAY, favFlavors);
        editor.commit();
    }

    public static void removeFavoriteFlavorFromArray(Context ct, int flavorID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_FLAVOR_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        HashSet<String> favFlavors = (HashSet<String>) getAllFavoriteFlavors(ct);
        // With ids {3, 7} in slots Array0 and Array1 (slot order follows HashSet iteration),
        // removing 7 leaves {3}, rewrites Array0, then removes Array1; if the id was absent, the
        // size stays 2 and the removal targets Array2.
        favFlavors.remove(String.valueOf(flavorID));

        prefPutStringSet(editor, YOGURT_FAV_FLAVOR_ARRAY, favFlavors);
        // drop the now unused last slot so the removed entry is not read back
        editor.remove(YOGURT_FAV_FLAVOR_ARRAY + favFlavors.size());
        // Needed because prefPutStringSet has already committed the puts; this second commit is
        // what writes the slot removal.
        editor.commit();
    }

    public static Set<String> getAllFavoriteFlavors(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_FLAVOR_PREFS, Context.MODE_PRIVATE);
        return prefGetStringSet(sp, YOGURT_FAV_FLAVOR_ARRAY);
    }


    public static void setIsFavoriteStore(Context ct, int storeID, boolean isFavorite) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_STORE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(YOGURT_FAV_STORE+storeID, isFavorite);
        editor.commit();
    }

    public static boolean getIsFavoriteStore(Context ct, int storeID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_STORE_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(YOGURT_FAV_STORE+storeID, false);
    }

    /**
     * Same slot scheme as addFlavorToArray, in the store prefs file under the store array prefix.
     */
    public static void addStoreToArray(Context ct, int storeID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_STORE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        HashSet<String> favStores = (HashSet<String>) getAllFavoriteStores(ct);
        favStores.add(String.valueOf(storeID));

        prefPutStringSet(editor, YOGURT_FAV_STORE_ARRAY, favStores);
        editor.commit();
    }

    /**
     * Mirrors removeFavoriteFlavorFromArray: it rewrites slots 0 to n-1 from the reduced set and
     * then drops slot n, so going from 4 stores to 3 drops Array3.
     */
    public static void removeFavoriteStoreFromArray(Context ct, int storeID) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_STORE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        HashSet<String> favStores = (HashSet<String>) getAllFavoriteStores(ct);
        favStores.remove(String.valueOf(storeID));

        prefPutStringSet(editor, YOGURT_FAV_STORE_ARRAY, favStores);
        // drop the now unused last slot so the removed entry is not read back
        editor.remove(YOGURT_FAV_STORE_ARRAY + favStores.size());
        editor.commit();
    }

    public static Set<String> getAllFavoriteStores(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_FAV_STORE_PREFS, Context.MODE_PRIVATE);
        return prefGetStringSet(sp, YOGURT_FAV_STORE_ARRAY);
    }

    public static String getInstagramToken(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_INSTAGRAM_TOKEN, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token has been stored.
        return sp.getString(YOGURT_INSTAGRAM_TOKEN, "");
    }

    public static void setInstagramToken(Context ct, String token) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_INSTAGRAM_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(YOGURT_INSTAGRAM_TOKEN, token);
        editor.commit();
    }

    /**
     * Stores a set into shared prefs given a pref String
     */
    private static void prefPutStringSet(SharedPreferences.Editor ed, String pref, HashSet<String> data) {
        // Slots are numbered from 0 in iteration order, so n ids fill pref0 to pref(n-1); any
        // slots at n or beyond from an earlier, larger set are left as they were.
        int x = 0;
        for(Iterator<String> it = data.iterator(); it.hasNext();) {
            ed.putString(pref+x, it.next());
            x++;
        }
        // Commits on its own, so the writes land before the caller's own commit.
        ed.commit();
    }

    /**
     * Returns a set of string given a pref string
     */
    private static HashSet<String> prefGetStringSet(SharedPreferences sp, String pref) {
        HashSet<String> set = new HashSet<>();
        // Collects the value of every key that contains pref anywhere, not only as a prefix, so
        // any numbered slot left in the file is returned and duplicate values collapse in the set.
        HashMap<String, String> map = (HashMap<String, String>) sp.getAll();

        for(Map.Entry<String,String> entry : map.entrySet()) {
            // Non-matching entries, such as the Boolean favorite flags in the same file, are
            // skipped by this key test before their value is used.
            if(entry.getKey().contains(pref)) {
                set.add(entry.getValue());
            }
        }

        return set;
    }


    /** TWITTER STORAGE/RETRIEVAL */
    public static void storeUserTwitterAccountCredentials(Context ct, String twitterUserToken, String twitterUserSecret) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_TWITTER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(YOGURT_TWITTER_ACCESS_TOKEN, twitterUserToken);
        editor.putString(YOGURT_TWITTER_ACCESS_SECRET, twitterUserSecret);
        editor.commit();
    }

    public static void clearUserTwitterAccountCredentials(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_TWITTER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes blank strings rather than removing the keys, so the getters return "" either way
        // and hasTwitterAccountCredentials reports false.
        editor.putString(YOGURT_TWITTER_ACCESS_TOKEN, "");
        editor.putString(YOGURT_TWITTER_ACCESS_SECRET, "");
        editor.commit();
    }

    public static boolean hasTwitterAccountCredentials(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_TWITTER_PREFS, Context.MODE_PRIVATE);
        // True only when both token and secret are non-empty; a missing key reads as "" through
        // the default.
        return (!"".equals(sp.getString(YOGURT_TWITTER_ACCESS_TOKEN, "")) && !"".equals(sp.getString(YOGURT_TWITTER_ACCESS_SECRET, "")));
    }

    public static String getTwitterUserToken(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_TWITTER_PREFS, Context.MODE_PRIVATE);
        return sp.getString(YOGURT_TWITTER_ACCESS_TOKEN, "");
    }

    public static String getTwitterUserSecret(Context ct) {
        SharedPreferences sp = ct.getSharedPreferences(YOGURT_TWITTER_PREFS, Context.MODE_PRIVATE);
        return sp.getString(YOGURT_TWITTER_ACCESS_SECRET, "");
    }



}
