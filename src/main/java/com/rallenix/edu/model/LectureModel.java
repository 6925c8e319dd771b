package com.rallenix.edu.model;

/**
 * One row of a timetable: the time and place as text, and the subject and staff keys.
 */
public class LectureModel {
    private String time;
    private String place;
    private String subject;
    private String staff;

    public LectureModel() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }
}
