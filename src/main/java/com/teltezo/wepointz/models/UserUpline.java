package com.teltezo.wepointz.models;

import java.util.Map;

/**
 * Entry under userUplines/&lt;userId&gt;/&lt;upline&gt;: key "memberDate" (server time).
 */
public class UserUpline {
    private Map memberDate;

    public Map getMemberDate() {
        return memberDate;
    }

    public void setMemberDate(Map memberDate) {
        this.memberDate = memberDate;
    }
}
