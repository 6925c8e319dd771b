package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One published result. scores maps a subject key to the marks, out of maxmarks for every subject;
 * attachment maps a key to a remote file URL.
 */
public class ResultModel {
    private String title;
    private String description;
    private Long date;
    private int maxmarks;
    private Map<String, Integer> scores;
    private Map<String, String> attachment;

    public ResultModel() {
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

    public int getMaxmarks() {
        return maxmarks;
    }

    public void setMaxmarks(int maxmarks) {
        this.maxmarks = maxmarks;
    }

    public Map<String, Integer> getScores() {
        return scores;
    }

    public void setScores(Map<String, Integer> scores) {
        this.scores = scores;
    }

    public Map<String, String> getAttachment() {
        return attachment;
    }

    public void setAttachment(Map<String, String> attachment) {
        this.attachment = attachment;
    }

    /**
     * Returns the stored epoch millis as text, for example "5 Mar 2021".
     */
    public String getDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }
}
