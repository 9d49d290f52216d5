package com.ixtarel.sdk.entities;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A click of the user on an offer; missing points are claimed for one click.
 */
public class IxtarelClick implements Serializable {

    private final String id;
    private final String title;
    private final String date;

    public IxtarelClick(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        date = json.optString("date");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
