/*
 * The class takes string results through two callbacks. a forwards a message to the decorator
 * passed to the constructor. b checks a non-empty value, stores the pair that storage.b.a returns
 * as a JSON array under the key "odt", and then hands the value to the decorator. If that
 * decorator is null, both callbacks do nothing, and no event is reported either.
 */
package com.welsavel.ignite.authenticator.handlers;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.welsavel.ignite.authenticator.callbacks.b_2;
import com.welsavel.ignite.authenticator.decorator.g;
import com.welsavel.ignite.authenticator.events.c_2;
import com.welsavel.ignite.authenticator.events.d_2;
import com.welsavel.ignite.cl.aidl.IIgniteServiceAPI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;

/**
 * Handles One DT results: caches the value in encrypted storage
 * and passes it on to the decorator.
 */
public class a_2 implements com.welsavel.ignite.authenticator.listeners.internal.a_2 {

    public g a;

    public b_2 b;

    public IIgniteServiceAPI c;

    public a_2(IIgniteServiceAPI igniteService, g decorator) {
        a = decorator;
        b = new b_2(this);
        c = igniteService;
    }

    @Override
    public void a(String message) {
        g decorator = a;
        if (decorator != null) {
            decorator.d(message);
        }
    }

    @Override
    public void b(String oneDt) {
        g decorator = a;
        if (decorator != null) {
            // An empty or null value is reported both to the decorator and as a RAW_ONE_DT_ERROR
            // event, and is not stored or passed on.
            if (TextUtils.isEmpty(oneDt)) {
                decorator.d("One DT is empty");
                com.welsavel.ignite.authenticator.events.b_2.a(d_2.RAW_ONE_DT_ERROR, c_2.ONE_DT_EMPTY_ENTITY);
            } else {
                com.welsavel.ignite.encryption.storage.a_2 storage = decorator.e;
                // Below API 23, only a log line is written and nothing is stored. The hand-off at
                // the end of this branch still happens.
                if (Build.VERSION.SDK_INT < 23) {
                    com.welsavel.ignite.authenticator.logger.a_2.c("Won't cache - low Android version");
                } else {
                    try {
                        Pair pair = storage.b.a(oneDt);
                        JSONArray array = new JSONArray();
                        // The two parts of the pair are written in order as a two-element JSON
                        // array, so whatever reads "odt" back must expect first and then second.
                        array.put(pair.first).put(pair.second);
                        storage.a.edit().putString("odt", array.toString()).apply();
                    } catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException exception) {
                        com.welsavel.ignite.authenticator.events.b_2.a(d_2.ENCRYPTION_EXCEPTION,
                                com.welsavel.ignite.authenticator.utils.events.a_2.a(exception,
                                c_2.FAILED_STORE_ENCRYPTED_DATA));
                    } catch (Exception exception) {
                        // The broad catch reports any other failure under the same event type, so
                        // a storage error never stops the hand-off below.
                        com.welsavel.ignite.authenticator.events.b_2.a(d_2.ENCRYPTION_EXCEPTION,
                                com.welsavel.ignite.authenticator.utils.events.a_2.a(exception,
                                c_2.FAILED_STORE_ENCRYPTED_DATA));
                    }
                }
                // This runs whether storing succeeded, failed or was skipped. The result of
                // decorator.f.a is assigned to decorator.g and then passed to decorator.a.
                decorator.a(decorator.g = decorator.f.a(oneDt));
            }
        }
    }
}
