/*
 * Stateless static helpers that the screens call directly: analytics event logging, whitespace
 * cleanup for stream titles, a connectivity check that defers to Connectivity, an e-mail intent, a
 * manifest meta-data lookup and string preference reads. On bad input each one returns a neutral
 * value or logs, rather than throwing, so callers need no checks of their own.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static helpers shared by the screens: analytics, connectivity, e-mail, manifest keys and
 * preferences.
 */
public class CommonFunctions {

    private static final String TAG = "CommonFunctions";

    /**
     * Not instantiable; every member is static.
     */
    private CommonFunctions() {
    }

    /**
     * Logs the event with the screen name as its parameter. Analytics failures are only logged.
     */
    public static void FirebaseLogEvent(Context context, String screen, String event) {
        // Nothing is logged without a context or an event name; a null screen is still passed
        // through as the parameter.
        if (context == null || event == null || event.isEmpty()) {
            return;
        }
        try {
            // For example, event "play-station 1" is logged as "play_station_1", with the screen
            // name under the SCREEN_NAME parameter.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
            // Event names take only letters, digits and underscores.
            FirebaseAnalytics.getInstance(context).logEvent(event.replaceAll("[^A-Za-z0-9_]", "_"), bundle);
        } catch (Exception e) {
            // Every Exception is caught here, so an analytics failure does not reach the caller.
            Log.w(TAG, "Could not log event " + event, e);
        }
    }

    /**
     * Collapses every run of whitespace into one space and trims the ends. Null gives "".
     */
    public static String removeExtraSpaces(String s) {
        if (s == null) {
            return "";
        }
        // For example, "\tNow  playing:\nSong " becomes "Now playing: Song".
        return s.replaceAll("\\s+", " ").trim();
    }

    public static boolean HasInternetConnection(Context context) {
        return Connectivity.isNetworkOnline(context);
    }

    /**
     * Opens the e-mail app directly (no chooser) with the address, subject and body filled in.
     */
    public static void sendEmail(Activity activity, String to, String subject, String body) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI limits the matching apps to e-mail handlers; a null
        // address gives a bare mailto:.
        intent.setData(Uri.parse("mailto:" + (to == null ? "" : to)));
        // The address also goes in EXTRA_EMAIL, for apps that read it from there instead of from
        // the URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to == null ? "" : to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No e-mail app found", e);
            Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a value from the application's meta-data in the manifest; null when absent.
     */
    public static String getAPIKey(Activity activity, String name) {
        if (activity == null || name == null) {
            return null;
        }
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            // Meta-data values can be numbers or booleans as well as strings, so the value is read
            // as an Object and turned into text with toString.
            Object value = ai.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read meta-data " + name, e);
            return null;
        }
    }

    /**
     * A string from the default shared preferences, "" when not stored.
     */
    public static String getPreferenceValue(Activity activity, String key) {
        if (activity == null || key == null) {
            return "";
        }
        try {
            // A key stored with a non-string type makes getString throw ClassCastException, which
            // is caught below.
            String value = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
            return value == null ? "" : value;
        } catch (ClassCastException e) {
            Log.w(TAG, "Preference " + key + " is not a string", e);
            return "";
        }
    }
}
