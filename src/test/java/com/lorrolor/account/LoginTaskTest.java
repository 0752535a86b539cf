/*
 * Tests LoginTask against the login address served by StandInServer, always starting it from a
 * fresh MainActivity. The login helper starts the task either with a username and password or with
 * the constructor that checks the stored login, then turns the delegate's result and message into
 * one string. The tests read the app's Login table directly to check what a successful login
 * stores and what logout removes.
 */
package com.lorrolor.account;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
    private static final String URL = "https://www.appvendor.example/api/login.asp";
    private MainActivity main;

    @Before
    public void setUp() {
        StandInServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the task from MainActivity and returns "result message". */
    private String login(String user, String password, String url) {
        String[] out = new String[1];
        // The delegate joins the boolean result and the message with a space, so a success with an
        // empty message reads "true ".
        LoginTask.LoginTaskDelegate delegate = (result, message) -> out[0] = result + " " + message;
        (user == null ? new LoginTask(main, delegate, true) : new LoginTask(main, delegate, user, password)).execute(url);
        assertTrue(waitFor(() -> out[0] != null, 20000));
        return out[0];
    }

    @Test
    public void loginStoresTheRowThatUseCurrentReadsAndLogoutDeletes() {
        // Before any login there is no row, so the stored-login check fails.
        assertEquals("false No Login Stored", login(null, null, URL));
        assertEquals("true ", login("listener", "s3cret", URL));
        // Opens the same database the app uses, named by R.string.dbName, to look at the stored
        // row.
        try (SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
             Cursor c = db.rawQuery("SELECT loginId, userId, username, password, token FROM Login", null)) {
            assertTrue(c.moveToNext());
            assertEquals("1 5001 listener", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            // The password is not kept as typed; it is stored as two base64-style parts joined by
            // a colon.
            assertFalse(c.getString(3).contains("s3cret"));
            assertTrue(c.getString(3).matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
            assertEquals(32, c.getString(4).length());
            // A single login leaves exactly one row.
            assertFalse(c.moveToNext());
        }
        assertEquals("true ", login(null, null, URL));
        // Logout needs no delegate; it removes the stored row, so the next check fails again.
        new LoginTask(main, null, true).logout();
        assertEquals("false No Login Stored", login(null, null, URL));
    }

    @Test
    public void wrongPasswordEmptyFieldsEmptyUrlAndOfflineAreRefused() {
        assertEquals("false Invalid Username/Password. Please try again", login("listener", "wrong", URL));
        assertEquals("false Please enter your username", login("", "s3cret", URL));
        assertEquals("false Please enter your password", login("listener", "", URL));
        // An empty URL ends in an error whose message carries this code.
        assertTrue(login("listener", "s3cret", "").endsWith("(code: 1001)"));
        // With no active network the task refuses before sending anything, using its no-connection
        // message.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false No Connection.  Please try again", login("listener", "s3cret", URL));
    }
}
