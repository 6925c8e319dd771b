package com.rallenix.edu.model;

/**
 * One calendar entry: a day in epoch millis, its text, and whether it is a holiday. The accessors
 * getIsHoliday and setIsHoliday give the property name isHoliday.
 */
public class HolidayModel {
    private Long date;
    private String description;
    private boolean isHoliday;

    public HolidayModel() {
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsHoliday(boolean isHoliday) {
        this.isHoliday = isHoliday;
    }

    public boolean getIsHoliday() {
        return isHoliday;
    }
}
