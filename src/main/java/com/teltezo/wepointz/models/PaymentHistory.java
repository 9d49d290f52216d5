/*
 * Holds one payment request as a plain bean with a no-argument constructor and property-style
 * accessors, so it can be filled by property name and read by a list.
 */
package com.teltezo.wepointz.models;

/**
 * One payment request from userPayments/&lt;userId&gt; as the payment history list shows it.
 */
public class PaymentHistory {
    private String key;
    private String remarks;
    /**
     * Status and audit state are bare ints; their meaning is set by whatever writes and displays
     * them.
     */
    private int status;
    private int isAudited;
    /**
     * A double, so fractional amounts are kept; zero is also the value when the field is unset.
     */
    private double amountRequested;
    /**
     * A long count whose unit is set by the writer; 0 when unset.
     */
    private long createDate;
    /**
     * The payee fields from here on are all nullable strings; which of them are filled depends on
     * the request's mode of payment.
     */
    private String paypalEmailAddress;
    private String modeOfPayment;
    private String name;
    private String mobileNumber;

    public void setKey(String key) {
        this.key = key;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsAudited() {
        return isAudited;
    }

    public void setIsAudited(int isAudited) {
        this.isAudited = isAudited;
    }

    public double getAmountRequested() {
        return amountRequested;
    }

    public void setAmountRequested(double amountRequested) {
        this.amountRequested = amountRequested;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getPaypalEmailAddress() {
        return paypalEmailAddress;
    }

    public void setPaypalEmailAddress(String paypalEmailAddress) {
        this.paypalEmailAddress = paypalEmailAddress;
    }

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setModeOfPayment(String modeOfPayment) {
        this.modeOfPayment = modeOfPayment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
