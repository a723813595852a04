/*
 * Stores four values under fixed keys in the default SharedPreferences: app, dbName,
 * runningDbSchema and runningDbSubVersion. Getters return an empty string, or 0 for the
 * sub-version, when a key was never written. Setters use commit, which writes synchronously on the
 * calling thread.
 */
package technology.grandma.rabbit.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Read and write all frequently used application-level preferences
 *
 */

public class AppPrefs {

    /**
     * Each call fetches the preferences again, and this class holds no state of its own.
     */
    public static String getApp(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("app", "");
    }

    public static void setApp(Context context, String app) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("app", app).commit();
    }

    public static String getDbName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("dbName", "");
    }

    public static void setDbName(Context context, String dbName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("dbName", dbName).commit();
    }

    public static String getRunningDbSchema(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("runningDbSchema", "");
    }

    /**
     * The value passed as version is stored under runningDbSchema as a string, separate from the
     * integer sub-version.
     */
    public static void setRunningDbSchema(Context context, String version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("runningDbSchema", version).commit();
    }

    public static int getRunningDbSubVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("runningDbSubVersion", 0);
    }

    public static void setRunningDbSubVersion(Context context, int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("runningDbSubVersion", version).commit();
    }

}
