package com.ixtarel.sdk.entities;

import org.json.JSONObject;

/**
 * A missing-points claim that the offer network has not decided yet.
 */
public class IxtarelPendingClaim {

    private final String title;
    private final String date;

    public IxtarelPendingClaim(JSONObject json) {
        title = json.optString("title");
        date = json.optString("date");
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
