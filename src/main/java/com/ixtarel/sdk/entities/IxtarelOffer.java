/*
 * Builds one offer from a single JSON object of the offers array; getArray needs this JSONObject
 * constructor for that. Each text field becomes an empty string when absent and the reward becomes
 * 0, so none of these getters return null.
 */
package com.ixtarel.sdk.entities;

import org.json.JSONObject;

/**
 * One offer of the offer wall, as the server sends it.
 */
public class IxtarelOffer {

    private final String title;
    private final String description;
    private final String conversion_point;
    private final String img_url;
    private final String offer_url;
    /**
     * A double rounded half-up by the adapters' %.0f format, so 12.5 is shown as 13 and 12.4 as
     * 12.
     */
    private final double virtual_currency_value;
    private final String virtual_currency;

    public IxtarelOffer(JSONObject json) {
        title = json.optString("title");
        description = json.optString("description");
        conversion_point = json.optString("conversion_point");
        img_url = json.optString("img_url");
        offer_url = json.optString("offer_url");
        virtual_currency_value = json.optDouble("virtual_currency_value", 0);
        virtual_currency = json.optString("virtual_currency");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getConversion_point() {
        return conversion_point;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getOffer_url() {
        return offer_url;
    }

    public double getVirtual_currency_value() {
        return virtual_currency_value;
    }

    public String getVirtual_currency() {
        return virtual_currency;
    }
}
