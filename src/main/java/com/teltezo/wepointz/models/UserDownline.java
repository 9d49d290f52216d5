package com.teltezo.wepointz.models;

import java.util.Map;

/**
 * Entry under userDownlines/&lt;upline&gt;/&lt;userId&gt;: key "memberDate" (server time).
 */
public class UserDownline {
    private Map memberDate;

    public Map getMemberDate() {
        return memberDate;
    }

    public void setMemberDate(Map memberDate) {
        this.memberDate = memberDate;
    }
}
