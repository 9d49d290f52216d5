/*
 * Holds the SDK's settings in one process-wide instance and turns each request into an HTTP call
 * against the configured base URL. Each public request method builds a path and a Reader that
 * parses the body. getArray and send then add the user_id parameter, run the call on a new daemon
 * thread, and post the parsed value to the callback on the main thread. If anything throws, the
 * callback gets the caller's failure value instead. configure must run first, because
 * preferences() reads the stored application context and every URL carries mUserId.
 * sendSurveysProfile's reader writes the surveys registration flag, and
 * isIxtarelUserRegisteredForSurveys reads it back from the same preferences file.
 */
package com.ixtarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ixtarel.sdk.entities.IxtarelClaim;
import com.ixtarel.sdk.entities.IxtarelClick;
import com.ixtarel.sdk.entities.IxtarelOffer;
import com.ixtarel.sdk.entities.IxtarelPendingClaim;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;
import com.ixtarel.sdk.network.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's singleton: its settings and its calls to the offer-wall server (HTTP with JSON, run on
 * a background thread, answered on the main thread through ApiCallback). A failed call answers
 * with an empty array, or false.
 */
public class IxtarelSdk {

    /**
     * Used until configure runs and whenever configure is given null; the colours are packed ARGB
     * ints with full alpha.
     */
    private static final String DEFAULT_BASE_URL = "https://wall.example/api";
    private static final int DEFAULT_PRIMARY_COLOR = 0xFF1E88E5;
    private static final int DEFAULT_CONFIRM_BUTTON_COLOR = 0xFF43A047;

    /**
     * getInstance creates it lazily and configure changes this same instance, so every screen
     * reads the values set most recently.
     */
    private static IxtarelSdk sInstance;

    /**
     * Holds the application context rather than the caller's activity, so the singleton does not
     * keep a screen in memory; it stays null until configure runs.
     */
    private Context mContext;
    private String mBaseUrl = DEFAULT_BASE_URL;
    private String mUserId;
    private String mSubId2 = "";
    private int mPrimaryColor = DEFAULT_PRIMARY_COLOR;
    private int mConfirmButtonColor = DEFAULT_CONFIRM_BUTTON_COLOR;

    /**
     * Turns a response body into the callback's value. It runs on the background thread, and any
     * exception it throws makes send answer with the failure value instead.
     */
    private interface Reader<T> {
        T read(String body) throws Exception;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized IxtarelSdk getInstance() {
        if (sInstance == null) {
            sInstance = new IxtarelSdk();
        }
        return sInstance;
    }

    /**
     * The one call the SDK's user makes before opening a screen. A null base URL or colour takes
     * its default; a null or empty subId2 adds no subId2 to the offer links.
     */
    public void configure(Context context, String baseUrl, String userId, String subId2,
                          Integer primaryColor, Integer confirmButtonColor) {
        mContext = context.getApplicationContext();
        mBaseUrl = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        mUserId = userId;
        mSubId2 = subId2 != null ? subId2 : "";
        mPrimaryColor = primaryColor != null ? primaryColor : DEFAULT_PRIMARY_COLOR;
        mConfirmButtonColor = confirmButtonColor != null ? confirmButtonColor : DEFAULT_CONFIRM_BUTTON_COLOR;
    }

    public int getmPrimaryColor() {
        return mPrimaryColor;
    }

    public int getmConfirmButtonColor() {
        return mConfirmButtonColor;
    }

    public String getSubId2() {
        return mSubId2;
    }

    public void logScreen(String screenName) {
        IxtarelLog.d("screen " + screenName);
    }

    /**
     * Set once the server has registered the user's surveys profile (SurveysProfileActivity).
     */
    public boolean isIxtarelUserRegisteredForSurveys() {
        // The key includes the user id, so a configure call with another userId reads a different
        // flag; the result is false when nothing is stored.
        return preferences().getBoolean("registered_" + mUserId, false);
    }

    /**
     * categories is a comma-separated list of category keys, sent as one parameter.
     */
    public void getOffersByCategory(String categories, ApiCallback<IxtarelOffer[]> callback) {
        // Uri.encode also escapes the commas, so "games,apps" is sent as games%2Capps inside the
        // one parameter.
        getArray("offers?categories=" + Uri.encode(categories), IxtarelOffer.class, callback);
    }

    public void getClicks(ApiCallback<IxtarelClick[]> callback) {
        getArray("clicks", IxtarelClick.class, callback);
    }

    public void getPendingClaims(ApiCallback<IxtarelPendingClaim[]> callback) {
        getArray("pending_claims", IxtarelPendingClaim.class, callback);
    }

    public void getClaims(ApiCallback<IxtarelClaim[]> callback) {
        getArray("claims", IxtarelClaim.class, callback);
    }

    public void getSurveysProviders(ApiCallback<IxtarelSurveysProvider[]> callback) {
        getArray("surveys_providers", IxtarelSurveysProvider.class, callback);
    }

    public void getSurveysByProvider(String providerKey, ApiCallback<IxtarelSurvey[]> callback) {
        getArray("surveys?provider=" + Uri.encode(providerKey), IxtarelSurvey.class, callback);
    }

    public void getSurveys(ApiCallback<IxtarelSurvey[]> callback) {
        getArray("surveys", IxtarelSurvey.class, callback);
    }

    /**
     * Claims the missing points of one click; the server keeps it as a pending claim.
     */
    public void sendMissingPointsClaim(IxtarelClick click, ApiCallback<Boolean> callback) {
        // If building the body fails, the error is only logged and the request still goes out with
        // whatever the object holds.
        JSONObject body = new JSONObject();
        try {
            body.put("click_id", click.getId());
        } catch (Exception e) {
            IxtarelLog.e("sendMissingPointsClaim");
        }
        // Any 200 answer counts as sent, whatever its body; a failed request gives false through
        // the failure argument.
        send("POST", "missing_points", body, new Reader<Boolean>() {
            @Override
            public Boolean read(String answer) {
                return true;
            }
        }, false, callback);
    }

    /**
     * Sends the surveys profile questionnaire; answers true once the server registered the user.
     */
    public void sendSurveysProfile(String gender, String birthYear, ApiCallback<Boolean> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("gender", gender).put("birth_year", birthYear);
        } catch (Exception e) {
            IxtarelLog.e("sendSurveysProfile");
        }
        // The key is computed here, before the thread starts, so it matches the user id at send
        // time even if configure runs again before the answer arrives.
        final String key = "registered_" + mUserId;
        send("POST", "surveys_profile", body, new Reader<Boolean>() {
            @Override
            public Boolean read(String answer) throws Exception {
                // optBoolean gives false when the field is missing, and that false is stored too,
                // replacing an earlier true.
                boolean registered = new JSONObject(answer).optBoolean("registered");
                preferences().edit().putBoolean(key, registered).apply();
                return registered;
            }
        }, false, callback);
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences("ixtarel_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The reader creates each element through type's public JSONObject constructor, so every
     * entity class passed here needs one. The empty array is the failure value.
     */
    private <T> void getArray(String path, final Class<T> type, ApiCallback<T[]> callback) {
        @SuppressWarnings("unchecked")
        T[] none = (T[]) Array.newInstance(type, 0);
        send("GET", path, null, new Reader<T[]>() {
            @Override
            @SuppressWarnings("unchecked")
            public T[] read(String answer) throws Exception {
                JSONArray array = new JSONArray(answer);
                // Reflection is needed because a T[] cannot be created directly under erasure. An
                // empty JSON array gives an empty result; if any element is not an object, or its
                // constructor throws, the whole call answers with the empty failure array.
                T[] items = (T[]) Array.newInstance(type, array.length());
                for (int i = 0; i < items.length; i++) {
                    items[i] = type.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i));
                }
                return items;
            }
        }, none, callback);
    }

    private <T> void send(final String method, String path, final JSONObject body, final Reader<T> reader,
                          final T failure, final ApiCallback<T> callback) {
        // Appends user_id with & when the path already has a query and with ? otherwise. For
        // example, the path "surveys?provider=p" becomes base/surveys?provider=p&user_id=u.
        final String url = mBaseUrl + "/" + path + (path.contains("?") ? "&" : "?") + "user_id=" + Uri.encode(mUserId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as failure, so an HTTP error, a parse error and a reader exception all
                // deliver the failure value.
                T answer = failure;
                try {
                    answer = reader.read(http(method, url, body));
                } catch (Exception e) {
                    IxtarelLog.e(method + " " + url + " failed: " + e);
                }
                // Copied into a final local because the posted Runnable can only capture
                // effectively final values.
                final T response = answer;
                // The callback always runs on the main looper, so callers can update views from
                // inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        });
        // Daemon, so a pending request does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static String http(String method, String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only the POST calls pass a body; GET calls pass null and write nothing.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, is thrown as an IOException,
            // so send reports failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks and decodes the whole body as UTF-8 only at
            // the end, so a multi-byte character split across two chunks stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs in finally, so the connection is released even when the status check throws.
            connection.disconnect();
        }
    }
}
