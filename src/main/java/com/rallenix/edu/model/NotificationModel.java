package com.rallenix.edu.model;

/**
 * One entry under the notification node, picked up by the server to notify the people behind
 * author. activity names the screen to open (for example "studentAttendance"), key the item it
 * shows, and subscribers who are reached: "App", "NonApp", "Both", or "No"/"" for none.
 */
public class NotificationModel {
    private String author, title, activity, description, key, subscribers;

    public NotificationModel() {
    }

    /**
     * An empty author leaves the entry without anyone to notify.
     */
    public NotificationModel(String author, String title, String activity, String description,
                             String key, String subscribers) {
        this.author = author;
        this.title = title;
        this.activity = activity;
        this.description = description;
        this.key = key;
        this.subscribers = subscribers;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getActivity() {
        return activity;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getSubscribers() {
        return subscribers;
    }
}
