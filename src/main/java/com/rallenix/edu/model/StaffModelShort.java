/*
 * Holds a staff member's short profile: seven private text fields with accessors, plus a public
 * key that is not part of the stored data. Callers fill the private fields from the stored node
 * first, then assign key themselves.
 */
package com.rallenix.edu.model;

/**
 * A staff member's short profile. key is not stored in the node; readers copy the database key
 * into it.
 */
public class StaffModelShort {
    /**
     * Public with no accessor, so only direct assignment sets it; until the reader assigns it
     * after reading the node, it stays null.
     */
    public String key;
    private String name;
    private String id;
    private String designation;
    private String gender;
    private String image;
    private String contact;
    private String email;

    /**
     * All fields start null, key included.
     */
    public StaffModelShort() {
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

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
