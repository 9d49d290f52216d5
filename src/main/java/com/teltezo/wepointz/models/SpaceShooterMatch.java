package com.teltezo.wepointz.models;

import java.util.Map;

/**
 * A match node under spaceShooterMatch2/&lt;userId&gt;: keys "createDate" (server time) and "opponent".
 */
public class SpaceShooterMatch {
    private Map createDate;
    private String opponent;

    public Map getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Map createDate) {
        this.createDate = createDate;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setOpponent(String opponent) {
        this.opponent = opponent;
    }
}
