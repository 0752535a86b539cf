package com.lorrolor.account;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.security.keystore.KeyGenParameterSpec;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
    private static final String URL = "https://www.appvendor.example/api/login.asp";
    private MainActivity main;

    /** The device's key store, which this JVM lacks: AES keys kept in memory by alias. */
    public static class DeviceKeyStore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", "1", "keys by alias");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public void engineLoad(InputStream stream, char[] password) { }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public int engineSize() { return KEYS.size(); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream stream, char[] password) { }
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            protected void engineInit(SecureRandom random) { }
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
            protected void engineInit(int keySize, SecureRandom random) { }

            protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }
    }

    @Before
    public void setUp() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        StandInServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the task from MainActivity and returns "result message". */
    private String login(String user, String password, String url) {
        String[] out = new String[1];
        LoginTask.LoginTaskDelegate delegate = (result, message) -> out[0] = result + " " + message;
        (user == null ? new LoginTask(main, delegate, true) : new LoginTask(main, delegate, user, password)).execute(url);
        assertTrue(waitFor(() -> out[0] != null, 20000));
        return out[0];
    }

    @Test
    public void loginStoresTheRowThatUseCurrentReadsAndLogoutDeletes() {
        assertEquals("false No Login Stored", login(null, null, URL));
        assertEquals("true ", login("listener", "s3cret", URL));
        try (SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
             Cursor c = db.rawQuery("SELECT loginId, userId, username, password, token FROM Login", null)) {
            assertTrue(c.moveToNext());
            assertEquals("1 5001 listener", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            assertFalse(c.getString(3).contains("s3cret"));
            assertEquals(32, c.getString(4).length());
            assertFalse(c.moveToNext());
        }
        assertEquals("true ", login(null, null, URL));
        new LoginTask(main, null, true).logout();
        assertEquals("false No Login Stored", login(null, null, URL));
    }

    @Test
    public void wrongPasswordEmptyFieldsEmptyUrlAndOfflineAreRefused() {
        assertEquals("false Invalid Username/Password. Please try again", login("listener", "wrong", URL));
        assertEquals("false Please enter your username", login("", "s3cret", URL));
        assertEquals("false Please enter your password", login("listener", "", URL));
        assertTrue(login("listener", "s3cret", "").endsWith("(code: 1001)"));
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false No Connection.  Please try again", login("listener", "s3cret", URL));
    }
}
