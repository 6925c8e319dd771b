/*
 * Holds a student's full profile: text fields, two boxed dates, two untyped address values and two
 * nested guardian records, each behind a getter/setter pair. A public key field sits outside the
 * stored data and is assigned by the reader after the node is filled. The same shape serves both
 * an admission enquiry and the saved profile, so fields an enquiry leaves out simply stay null. No
 * method checks or derives a value.
 */
package com.rallenix.edu.model;

/**
 * A student's full profile, also used for an admission enquiry, which is written back as the
 * profile. key is not stored in the node; readers copy the database key into it. dob and doa
 * (date of admission) are epoch millis; the addresses are kept as stored and shown through toString.
 */
public class StudentModel {
    /**
     * Public and accessor-free, so it is set only by direct assignment and stays null until the
     * reader copies the key in.
     */
    public String key;
    private String name;
    private String id;
    private String roll;
    private String gender;
    private String image;
    private String contact;
    private String email;
    /**
     * Boxed Long so an absent date stays null rather than 0; unboxing a null dob or doa into a
     * long throws a NullPointerException.
     */
    private Long dob;
    private Long doa;
    private String bloodGroup;
    private String aadhaar;
    private String religion;
    private String caste;
    /**
     * Typed Object so any stored shape fits, whether text or a nested map; callers must check the
     * runtime type before treating it as either.
     */
    private Object permanentAddress;
    private Object currentAddress;
    private String term;
    private String house;
    /**
     * Each parent is its own nested GuardianModel, so father and mother are filled as separate
     * sub-objects and may be null when the node lacks them.
     */
    private GuardianModel father;
    private GuardianModel mother;
    /**
     * course and batch hold identifiers, while courseName and batchName hold display text; the two
     * are set independently and nothing keeps them in step.
     */
    private String course;
    private String courseName;
    private String batch;
    private String batchName;

    /**
     * Every reference field starts null, including key, the dates and both guardians.
     */
    public StudentModel() {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getDob() {
        return dob;
    }

    public void setDob(Long dob) {
        this.dob = dob;
    }

    public Long getDoa() {
        return doa;
    }

    public void setDoa(Long doa) {
        this.doa = doa;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getAadhaar() {
        return aadhaar;
    }

    public void setAadhaar(String aadhaar) {
        this.aadhaar = aadhaar;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getCaste() {
        return caste;
    }

    public void setCaste(String caste) {
        this.caste = caste;
    }

    /**
     * Returns whatever value was set, unconverted, so the caller decides how to read it.
     */
    public Object getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(Object permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public Object getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(Object currentAddress) {
        this.currentAddress = currentAddress;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public GuardianModel getFather() {
        return father;
    }

    public void setFather(GuardianModel father) {
        this.father = father;
    }

    public GuardianModel getMother() {
        return mother;
    }

    public void setMother(GuardianModel mother) {
        this.mother = mother;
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
}
