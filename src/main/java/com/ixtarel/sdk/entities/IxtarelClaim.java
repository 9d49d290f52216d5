/*
 * Reads one credited claim from a JSON object. Missing string fields become empty strings, and a
 * missing or non-numeric value becomes 0.
 */
package com.ixtarel.sdk.entities;

import org.json.JSONObject;

/**
 * An accredited claim: points that were credited to the user.
 */
public class IxtarelClaim {

    private final String title;
    private final String date;
    /**
     * The credited amount; ClaimsAdapter formats it with %.0f, so its decimals are not shown.
     */
    private final double virtual_currency_value;
    private final String virtual_currency;

    public IxtarelClaim(JSONObject json) {
        title = json.optString("title");
        date = json.optString("date");
        virtual_currency_value = json.optDouble("virtual_currency_value", 0);
        virtual_currency = json.optString("virtual_currency");
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public double getVirtual_currency_value() {
        return virtual_currency_value;
    }

    public String getVirtual_currency() {
        return virtual_currency;
    }
}
