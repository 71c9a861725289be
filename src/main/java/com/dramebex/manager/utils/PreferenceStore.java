/*
 * Keeps login and status values in the app's default SharedPreferences, one private key per value.
 * Every setter writes through an editor and commit(), which saves synchronously before returning,
 * so a saved value is readable right after. Every getter returns null when its key was never
 * written, except the known time, which falls back to 0.
 */
package com.dramebex.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * A helper class to store persistent information
 */
public class PreferenceStore {

    /**
     * These key strings identify the stored values on the device; changing one makes values saved
     * under the old key unreadable.
     */
    private static final String TOKEN_KEY = "token_id";
    private static final String USER_NAME_KEY = "user_name_key";
    private static final String CAMP_NAME_KEY = "camp_name_key";
    private static final String LAST_DOWNLOAD_KEY = "last_download_key";
    private static final String CURRENT_KNOWN_TIME = "current_time_key";
    private static final String TIME_ERRORS = "time_error_key";

    /**
     * commit() blocks on the disk write and returns whether it succeeded; that result is ignored
     * here.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(TOKEN_KEY, token);
        editor.commit();
    }

    /**
     * A non-null token is what SyncService treats as a logged-in user.
     */
    public static String getToken(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString(TOKEN_KEY, null);
    }

    public static void saveUserName(Context context, String userName) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(USER_NAME_KEY, userName);
        editor.commit();
    }

    public static void saveCampName(Context context, String campName) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(CAMP_NAME_KEY, campName);
        editor.commit();
    }

    public static String getUserName(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString(USER_NAME_KEY, null);
    }

    public static String getCampName(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString(CAMP_NAME_KEY, null);
    }


    /**
     * The date is kept as the caller's string; no format is checked.
     */
    public static void saveLastDownloadDate(Context context, String lastDownloadDate) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putString(LAST_DOWNLOAD_KEY, lastDownloadDate);
        editor.commit();
    }

    public static String getLastDownloadDate(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString(LAST_DOWNLOAD_KEY, null);
    }

    /**
     * The boxed value is unboxed for putLong, so passing null throws NullPointerException.
     */
    public static void setCurrentKnownTime(Context context, Long currentKnownTime) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putLong(CURRENT_KNOWN_TIME, currentKnownTime);
        editor.commit();
    }

    /**
     * Returns 0 when no time has been stored, which CurrentKnownTime passes on unchanged.
     */
    public static Long getCurrentKnownTime(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getLong(CURRENT_KNOWN_TIME, 0L);
    }

    /**
     * Returns null until setTimeErrors has stored a set.
     */
    public static Set<String> getTimeErrors(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getStringSet(TIME_ERRORS, null);
    }

    /**
     * Passing null to putStringSet removes the stored set, so getTimeErrors returns null again.
     */
    public static void setTimeErrors(Context context, Set<String> timeErrors) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putStringSet(TIME_ERRORS, timeErrors);
        editor.commit();
    }

}
