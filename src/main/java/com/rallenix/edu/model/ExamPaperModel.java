package com.rallenix.edu.model;

/**
 * One paper of an exam: its date and its start and end times in epoch millis, whether it can be
 * taken at any time (open), and whether its result is published.
 */
public class ExamPaperModel {
    private long date;
    private long start;
    private long end;
    private boolean open;
    private boolean published;

    public ExamPaperModel() {
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
