package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One student's answer to a homework: a comment and the submitted images.
 */
public class HomeworkSubmissionModel {
    private String comment;
    private Long date;
    private Map<String, String> images;

    public HomeworkSubmissionModel() {
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    /**
     * Returns the stored epoch millis as text, for example "5 Mar 2021".
     */
    public String getDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }
}
