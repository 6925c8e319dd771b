/*
 * Holds a student's short profile as private fields with accessors, plus two public fields, key
 * and center, that are not part of the stored node. A reader fills the private fields from the
 * node and then assigns key and center directly. active is the only primitive field, so it never
 * reads as null.
 */
package com.rallenix.edu.model;

/**
 * A student's short profile. key and center are not stored in the node; readers copy the
 * database key and the center code into them. A node without active reads as inactive.
 */
public class StudentShortModel {
    /**
     * Neither public field has an accessor, so both stay null until the reader assigns them after
     * the node is read.
     */
    public String key;
    public String center;
    private String name;
    private String id;
    private String roll;
    private String gender;
    private String image;
    private String contact;
    /**
     * course and batch are identifiers and courseName and batchName their display text; each is
     * stored separately, so a renamed course shows its old name until courseName is rewritten.
     */
    private String course;
    private String courseName;
    private String batch;
    private String batchName;
    /**
     * A primitive boolean starts false, so a record where setActive is never called is
     * indistinguishable from one explicitly set inactive.
     */
    private boolean active;

    /**
     * Leaves every reference field null and active false.
     */
    public StudentShortModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoll() {
        return roll;
    }

    public void setRoll(String roll) {
        this.roll = roll;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
