package com.rallenix.edu.model;

import java.util.HashMap;

/**
 * One fee stage as a row of the fee screens: its amounts, its text and whether it is fully paid.
 * It is built on the device and never stored. balance, discount and fine are whole amounts.
 */
public class FeeViewModel {
    private String feeType, stageKey, stageName, userID, amount, description, receiptNo, receiptUrl;
    private String particularsNameString, particularsAmountString, transactionKey;
    private int balance, discount, fine;
    private boolean complete;
    private HashMap<String, ?> particularsMap;

    public FeeViewModel() {
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getStageKey() {
        return stageKey;
    }

    public void setStageKey(String stageKey) {
        this.stageKey = stageKey;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public String getParticularsNameString() {
        return particularsNameString;
    }

    public void setParticularsNameString(String particularsNameString) {
        this.particularsNameString = particularsNameString;
    }

    public String getParticularsAmountString() {
        return particularsAmountString;
    }

    public void setParticularsAmountString(String particularsAmountString) {
        this.particularsAmountString = particularsAmountString;
    }

    /**
     * Nothing sets this; it is only logged.
     */
    public String getTransactionKey() {
        return transactionKey;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getFine() {
        return fine;
    }

    public void setFine(int fine) {
        this.fine = fine;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Maps a particular's name to its amount. FeeActivity fills it with Object values and
     * StaffAccountingActivity with Integer values, so the value type is whatever the caller reads
     * it as; the values are whole amounts either way. The returned map is the stored one, not a
     * copy.
     */
    @SuppressWarnings("unchecked")
    public <V> HashMap<String, V> getParticularsMap() {
        return (HashMap<String, V>) particularsMap;
    }

    public void setParticularsMap(HashMap<String, ?> particularsMap) {
        this.particularsMap = particularsMap;
    }
}
