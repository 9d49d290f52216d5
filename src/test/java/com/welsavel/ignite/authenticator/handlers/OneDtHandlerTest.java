/*
 * Drives the handler built by handler() through a normal value, an empty value and a key of the
 * wrong length. Each test then checks what landed in the shared "ignite" preferences, in the
 * listener's two lists and in Robolectric's captured log. setUp wipes the preferences and the log
 * before every test, and JUnit builds a fresh instance per test method, so the lists start empty
 * and no test sees another's results.
 */
package com.welsavel.ignite.authenticator.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.welsavel.ignite.authenticator.decorator.g;
import com.welsavel.ignite.encryption.storage.a_2;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneDtHandlerTest {

    /**
     * messages gathers every string the listener receives through d, and values every string it
     * receives through a, in arrival order, so the tests can assert both content and order.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ignite", Context.MODE_PRIVATE);
        // commit writes synchronously, so an "odt" left by an earlier test is gone before this
        // test reads or checks for it.
        preferences.edit().clear().commit();
        ShadowLog.clear();
    }

    private com.welsavel.ignite.authenticator.handlers.a_2 handler(byte[] key) {
        a_2 storage = new a_2(preferences, new a_2.b(new SecretKeySpec(key, "AES")));
        // The "token:" prefix lets the tests tell a forwarded value from the raw input:
        // "secret-one-dt" must arrive in values as "token:secret-one-dt".
        g decorator = new g(storage, oneDt -> "token:" + oneDt, new g.b() {
            @Override
            public void d(String message) {
                messages.add(message);
            }

            @Override
            public void a(String value) {
                values.add(value);
            }
        });
        return new com.welsavel.ignite.authenticator.handlers.a_2(null, decorator);
    }

    /**
     * Substring match over every captured log message; it stops at the first hit and gives false
     * when nothing was logged.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void oneDtIsStoredEncryptedAndForwarded() throws Exception {
        // 16 bytes is a valid AES-128 key length, unlike the 5 bytes used in the failure test.
        handler(new byte[16]).b("secret-one-dt");

        JSONArray odt = new JSONArray(preferences.getString("odt", null));
        // The stored value must be a JSON array of exactly two Base64 strings.
        assertEquals(2, odt.length());
        byte[] cipherText = Base64.decode(odt.getString(0), Base64.NO_WRAP);
        // Only the second entry's length, 12 bytes, is checked; the first entry is only required
        // to differ from the plain text.
        assertEquals(12, Base64.decode(odt.getString(1), Base64.NO_WRAP).length);
        assertNotEquals("secret-one-dt", new String(cipherText, "UTF-8"));
        assertEquals(List.of("token:secret-one-dt"), values);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void emptyOneDtIsReportedAndNotForwarded() {
        com.welsavel.ignite.authenticator.handlers.a_2 handler = handler(new byte[16]);
        handler.b("");
        handler.a("service message");

        // Order counts: the empty-input message comes before the one passed through a.
        assertEquals(List.of("One DT is empty", "service message"), messages);
        assertTrue(values.isEmpty());
        assertFalse(preferences.contains("odt"));
        assertTrue(logged("RAW_ONE_DT_ERROR: ONE_DT_EMPTY_ENTITY"));
    }

    @Test
    public void encryptionFailureIsRecordedAndValueStillForwarded() {
        // A 5-byte key is no AES key: the encryptor throws InvalidKeyException.
        handler(new byte[5]).b("secret-one-dt");

        // A failed encryption must leave no "odt" behind, yet the value is still forwarded below.
        assertFalse(preferences.contains("odt"));
        assertTrue(logged("ENCRYPTION_EXCEPTION: FAILED_STORE_ENCRYPTED_DATA"));
        assertEquals(List.of("token:secret-one-dt"), values);
    }
}
