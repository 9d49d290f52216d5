// Stand-in for Google Play Integrity's StandardIntegrityManager (the served client needs the
// device's Play Store behind it, absent here): prepares a token provider for a cloud project, and
// the provider issues a token bound to the request hash. The token is the URL-safe Base64 of a
// JSON verdict {"requestDetails":{"requestPackageName","requestHash","timestampMillis"},
// "cloudProjectNumber"}; it is not signed.
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class StandardIntegrityManager {
    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // The task is already complete and never fails; Play's prepare step is asynchronous and
        // can fail, for example without a usable Play Store.
        return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static class PrepareIntegrityTokenRequest {
        private final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;

        StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            try {
                JSONObject requestDetails = new JSONObject()
                        .put("requestPackageName", packageName)
                        .put("requestHash", request.requestHash)
                        .put("timestampMillis", System.currentTimeMillis());
                JSONObject verdict = new JSONObject()
                        .put("requestDetails", requestDetails)
                        .put("cloudProjectNumber", cloudProjectNumber);
                // The token is only encoded, so anyone can read it; Play's token is encrypted and
                // signed and is decoded through Google's server API.
                String token = Base64.encodeToString(verdict.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                return Tasks.forResult(new StandardIntegrityToken(token));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
    }

    public static class StandardIntegrityTokenRequest {
        private final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
