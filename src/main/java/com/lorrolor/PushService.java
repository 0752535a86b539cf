/*
 * Saves every new token Firebase Cloud Messaging issues under PUSH_TOKEN in the default shared
 * preferences, overwriting the previous one, so later show notification requests read the latest
 * token.
 */
package com.lorrolor;

import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the push token that the program schedule sends with each show notification request.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(getClass().getSimpleName(), "New push token");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PUSH_TOKEN", token).apply();
    }
}
