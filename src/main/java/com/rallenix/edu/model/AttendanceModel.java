package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One attendance record of a student or staff member: the day in epoch millis, present or not,
 * and the absence reason.
 */
public class AttendanceModel {
    private long date;
    private Boolean status;
    private String description;

    public AttendanceModel() {
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * The stored date as text in the device's locale and time zone, for example "5 Mar 2021".
     */
    public String getFormattedDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
