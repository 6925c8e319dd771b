/*
 * Holds one student search hit as four text fields behind a no-argument constructor and
 * getter/setter pairs. Nothing is checked or derived, so every value reads back exactly as it was
 * set.
 */
package com.rallenix.edu.model;

/**
 * One student search result: name, center, programme text and image URL.
 */
public class SearchStudentModel {
    private String name;
    private String center;
    private String programme;
    private String image;

    /**
     * Leaves all four fields null until their setters run.
     */
    public SearchStudentModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getProgramme() {
        return programme;
    }

    public void setProgramme(String programme) {
        this.programme = programme;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
