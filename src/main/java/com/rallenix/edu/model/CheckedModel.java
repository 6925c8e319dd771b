/*
 * Carries one selectable course and batch pair for a checkbox list. The keys identify the pair,
 * the names are for display, and checked holds the tick state that setChecked changes.
 */
package com.rallenix.edu.model;

/**
 * One course and batch pair shown as a checkbox row, with whether it is ticked.
 */
public class CheckedModel {
    /**
     * All four strings are null until set; nothing here ties a batch key to its course key.
     */
    private String courseKey, courseName, batchKey, batchName;
    /**
     * checked starts false, so a newly built row is unticked.
     */
    private boolean checked;

    public CheckedModel() {
    }

    public String getCourseKey() {
        return courseKey;
    }

    public void setCourseKey(String courseKey) {
        this.courseKey = courseKey;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getBatchKey() {
        return batchKey;
    }

    public void setBatchKey(String batchKey) {
        this.batchKey = batchKey;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
