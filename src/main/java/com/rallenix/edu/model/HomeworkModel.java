package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One homework post. lastDate is the submission deadline in epoch millis, and submittable says
 * whether students may answer it. A post saved without a description reads as an empty one.
 */
public class HomeworkModel {
    private String title;
    private String description = "";
    private Long date;
    private boolean submittable;
    private Long lastDate;
    private String video;
    private Map<String, String> files;
    private Map<String, String> images;

    public HomeworkModel() {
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

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean isSubmittable() {
        return submittable;
    }

    public void setSubmittable(boolean submittable) {
        this.submittable = submittable;
    }

    public Long getLastDate() {
        return lastDate;
    }

    public void setLastDate(Long lastDate) {
        this.lastDate = lastDate;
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

    /**
     * Returns the stored epoch millis as text, for example "5 Mar 2021", like CircularModel.
     */
    public String getDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }
}
