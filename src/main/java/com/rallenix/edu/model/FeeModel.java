/*
 * Carries one fee payment: an amount, a timestamp, what the payment was for and a map of
 * particulars. getDate turns the stored timestamp into display text.
 */
package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FeeModel {
    private int amountPaid;
    /**
     * Epoch milliseconds, passed to new Date(long) in getDate; null until it is set through the
     * constructor or setDate.
     */
    private Long date;
    /**
     * Maps string keys to integer values. The map is stored and returned as given, with no check
     * that its values add up to amountPaid.
     */
    private Map<String, Integer> particulars;
    private String paymentFor;


    public FeeModel() {
    }

    public FeeModel(int amountPaid, Long date, String paymentFor, Map<String, Integer> particulars) {
        this.amountPaid = amountPaid;
        this.date = date;
        this.paymentFor = paymentFor;
        this.particulars = particulars;
    }

    public int getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(int amountPaid) {
        this.amountPaid = amountPaid;
    }

    /**
     * Requires date to be set, because it is unboxed into new Date(long). It returns formatted
     * text rather than the stored Long.
     */
    public String getDate() {

        Date dt = new Date(date);

        // Builds a new formatter on each call. The pattern gives an unpadded day, an abbreviated
        // month name and a four-digit year, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        return simpleDateFormat.format(dt);

    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Map<String, Integer> getparticulars() {
        return particulars;
    }

    public void setparticulars(Map<String, Integer> particulars) {
        this.particulars = particulars;
    }

    public String getPaymentFor() {
        return paymentFor;
    }

    public void setPaymentFor(String paymentFor) {
        this.paymentFor = paymentFor;
    }
}
