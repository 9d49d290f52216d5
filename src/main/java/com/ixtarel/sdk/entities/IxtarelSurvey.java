/*
 * Builds one survey from a single JSON object. Absent strings become empty and absent numbers
 * become 0.
 */
package com.ixtarel.sdk.entities;

import org.json.JSONObject;

/**
 * One survey of a provider: its reward, its length in minutes and the link that opens it.
 */
public class IxtarelSurvey {

    private final String title;
    private final String link;
    /**
     * Read with optInt, so a decimal such as 7.9 is truncated to 7 and a missing value gives 0. It
     * is shown through the ixtarel_survey_minutes string.
     */
    private final int loi;
    private final double virtual_currency_value;
    private final String virtual_currency;

    public IxtarelSurvey(JSONObject json) {
        title = json.optString("title");
        link = json.optString("link");
        loi = json.optInt("loi");
        virtual_currency_value = json.optDouble("virtual_currency_value", 0);
        virtual_currency = json.optString("virtual_currency");
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public int getLoi() {
        return loi;
    }

    public double getVirtual_currency_value() {
        return virtual_currency_value;
    }

    public String getVirtual_currency() {
        return virtual_currency;
    }
}
