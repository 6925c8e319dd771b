/*
 * Holds the center's details as a plain bean with a public no-argument constructor and one getter
 * and setter pair per field, so anything that fills objects by property name can build it and the
 * screens can read it back. No field is checked, derived or tied to another; each setter stores
 * its value exactly as given.
 */
package com.rallenix.edu.model;

/**
 * The center's info node: name, logo, timings, contact and social links, the open course and
 * batch, the session start and the app versions. Times and the session start are epoch millis.
 */
public class CenterInfoModel {
    private String name;
    private String logo;
    private String description;
    private String address;
    /**
     * startTime and endTime are boxed Long, so they stay null until set. sessionStart,
     * stableVersion and latestVersion are primitive long and read as 0 when nothing is stored.
     */
    private Long startTime;
    private Long endTime;
    /**
     * The coordinates are boxed Double and are null when absent, so a caller must check them
     * before unboxing them into double.
     */
    private Double latitude;
    private Double longitude;
    /**
     * The social and contact links are kept as the stored text, with no format check here.
     */
    private String facebook;
    private String google;
    private String twitter;
    private String linkedin;
    private String justdial;
    private String email;
    private String website;
    private String contact;
    /**
     * openCourse and openBatch are plain text stored as given; nothing here checks that they name
     * an existing course or batch.
     */
    private String openCourse;
    private String openBatch;
    /**
     * As a primitive, sessionStart cannot tell an unset value from a real 0, which as epoch millis
     * is the start of 1970.
     */
    private long sessionStart;
    /**
     * No order is enforced between stableVersion and latestVersion; nothing here keeps
     * latestVersion at or above stableVersion.
     */
    private long stableVersion;
    private long latestVersion;
    /**
     * The three extra groups of text, image and URL each have their own setters, so any single
     * field may be null while the others in its group are set.
     */
    private String extraText1;
    private String extraImage1;
    private String extraUrl1;
    private String extraText2;
    private String extraImage2;
    private String extraUrl2;
    private String extraText3;
    private String extraImage3;
    private String extraUrl3;

    /**
     * Leaves every reference field null and every long 0. An object mapper that creates beans
     * through a no-argument constructor needs this before it calls the setters.
     */
    public CenterInfoModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The boxed value is returned as is; assigning a null result to a long throws
     * NullPointerException, and the same holds for getEndTime, getLatitude and getLongitude.
     */
    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getGoogle() {
        return google;
    }

    public void setGoogle(String google) {
        this.google = google;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getJustdial() {
        return justdial;
    }

    public void setJustdial(String justdial) {
        this.justdial = justdial;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getOpenCourse() {
        return openCourse;
    }

    public void setOpenCourse(String openCourse) {
        this.openCourse = openCourse;
    }

    public String getOpenBatch() {
        return openBatch;
    }

    public void setOpenBatch(String openBatch) {
        this.openBatch = openBatch;
    }

    /**
     * Returns 0 when no session start was stored.
     */
    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public long getStableVersion() {
        return stableVersion;
    }

    public void setStableVersion(long stableVersion) {
        this.stableVersion = stableVersion;
    }

    public long getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(long latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getExtraText1() {
        return extraText1;
    }

    public void setExtraText1(String extraText1) {
        this.extraText1 = extraText1;
    }

    public String getExtraImage1() {
        return extraImage1;
    }

    public void setExtraImage1(String extraImage1) {
        this.extraImage1 = extraImage1;
    }

    public String getExtraUrl1() {
        return extraUrl1;
    }

    public void setExtraUrl1(String extraUrl1) {
        this.extraUrl1 = extraUrl1;
    }

    public String getExtraText2() {
        return extraText2;
    }

    public void setExtraText2(String extraText2) {
        this.extraText2 = extraText2;
    }

    public String getExtraImage2() {
        return extraImage2;
    }

    public void setExtraImage2(String extraImage2) {
        this.extraImage2 = extraImage2;
    }

    public String getExtraUrl2() {
        return extraUrl2;
    }

    public void setExtraUrl2(String extraUrl2) {
        this.extraUrl2 = extraUrl2;
    }

    public String getExtraText3() {
        return extraText3;
    }

    public void setExtraText3(String extraText3) {
        this.extraText3 = extraText3;
    }

    public String getExtraImage3() {
        return extraImage3;
    }

    public void setExtraImage3(String extraImage3) {
        this.extraImage3 = extraImage3;
    }

    public String getExtraUrl3() {
        return extraUrl3;
    }

    public void setExtraUrl3(String extraUrl3) {
        this.extraUrl3 = extraUrl3;
    }
}
