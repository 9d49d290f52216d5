package com.ixtarel.sdk.entities;

import org.json.JSONObject;

/**
 * A surveys provider; its type ("sdk", "web" or "both") tells where its surveys are shown.
 */
public class IxtarelSurveysProvider {

    private final String key;
    private final String type;

    public IxtarelSurveysProvider(JSONObject json) {
        key = json.optString("key");
        type = json.optString("type");
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }
}
