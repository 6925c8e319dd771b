/*
 * Holds one guardian as a plain bean with a public no-argument constructor and a getter and setter
 * per field, filled property by property. Every field except address is text stored as given.
 * address is typed Object so it can hold either shape of stored value without conversion here.
 */
package com.rallenix.edu.model;

/**
 * A parent or guardian inside a student profile. address is kept as stored, text or a nested
 * node, and shown through toString.
 */
public class GuardianModel {
    /**
     * relation and gender are free text; no fixed set of values is checked.
     */
    private String relation;
    private String name;
    private String gender;
    private String email;
    private String contact;
    private String occupation;
    /**
     * Stays null when no address is stored. Calling toString on a null address throws
     * NullPointerException, and a caller that needs a nested node must check its type before
     * casting.
     */
    private Object address;

    public GuardianModel() {
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    /**
     * Returns the stored object itself, whatever its runtime type is.
     */
    public Object getAddress() {
        return address;
    }

    public void setAddress(Object address) {
        this.address = address;
    }
}
