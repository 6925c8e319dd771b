package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One post: a circular, study material, event, live class or content article. files and images
 * map a key to a remote URL, video is a YouTube id, and key is the database key set by the reader.
 * A post saved without a description reads as an empty one.
 */
public class CircularModel {
    private String key;
    private String title;
    private String description = "";
    private Long date;
    private String video;
    private String url;
    private Map<String, String> files;
    private Map<String, String> images;

    public CircularModel() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
     * Returns the stored epoch millis as text, for example "5 Mar 2021", in the device's locale and
     * time zone. A post without a date throws here.
     */
    public String getDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }
}
