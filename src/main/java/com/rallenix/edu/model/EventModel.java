/*
 * Holds one event as a plain bean with a public no-argument constructor and a getter and setter
 * per field, so it can be filled property by property and read back. It derives and checks
 * nothing. In particular it does not check that the end comes after the start, and it offers no
 * formatted date.
 */
package com.rallenix.edu.model;

import java.util.Map;

/**
 * One event of a batch. startDate, endDate, startTime and endTime are epoch millis; files and
 * images map a key to a remote URL.
 */
public class EventModel {
    private String title;
    private String description;
    private String place;
    /**
     * The four date and time fields are boxed Long and are null when absent; unboxing a null one
     * into long throws NullPointerException.
     */
    private Long startDate;
    private Long endDate;
    private Long startTime;
    private Long endTime;
    /**
     * video is kept as the stored text, with no check on its form.
     */
    private String video;
    /**
     * files and images are null when the event has none, so a caller must check before iterating.
     * The getters return the stored map reference itself.
     */
    private Map<String, String> files;
    private Map<String, String> images;

    /**
     * Leaves every field null, ready to be filled through the setters.
     */
    public EventModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public void setFiles(Map<String, String> files) {
        this.files = files;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }
}
