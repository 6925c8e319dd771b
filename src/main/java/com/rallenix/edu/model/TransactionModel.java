/*
 * Holds one fee transaction as five fields behind a no-argument constructor and getter/setter
 * pairs. Values are kept exactly as set.
 */
package com.rallenix.edu.model;

/**
 * One fee transaction. date is epoch millis and amountPaid a whole amount.
 */
public class TransactionModel {
    /**
     * An int, so a fractional payment cannot be held; an unset amount reads as 0.
     */
    private int amountPaid;
    /**
     * Boxed, so a missing date stays null; unboxing it to a long throws.
     */
    private Long date;
    /**
     * receiptNo is kept as text, so its ordering is by characters, not by number.
     */
    private String receiptNo;
    private String paymentMode;
    private String comments;

    public TransactionModel() {
    }

    public int getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(int amountPaid) {
        this.amountPaid = amountPaid;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
