/*
 * Holds a staff member's full profile as six text fields behind a no-argument constructor and
 * getter/setter pairs. Values are kept as given, with no checks and no derived fields.
 */
package com.rallenix.edu.model;

/**
 * A staff member's full profile as shown on the staff dashboard.
 */
public class StaffModel {
    private String name;
    /**
     * id is an ordinary profile field set through setId; unlike the short staff model there is no
     * separate key field here.
     */
    private String id;
    private String email;
    private String contact;
    private String designation;
    private String image;

    /**
     * Every field stays null until set, so readers of a partly filled profile must expect nulls.
     */
    public StaffModel() {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
