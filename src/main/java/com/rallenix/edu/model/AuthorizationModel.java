/*
 * Holds one user's read and write permission flags as a plain mutable bean, with one boolean per
 * feature area. Most areas have an r_ flag and a w_ flag, and each flag has its own isX/setX pair.
 * No flag depends on another and nothing is checked, so a new instance grants nothing until its
 * setters are called. Callers decide what each flag allows; this class only stores the values.
 */
package com.rallenix.edu.model;

/**
 * Has only the implicit no-argument constructor, so every flag starts as false and must be set one
 * at a time. There is no copy method, bulk setter or grant-all helper.
 */
public class AuthorizationModel {

    /**
     * Student-side feature pairs. Each r_ and w_ flag is independent, so granting write without
     * read can be represented and is not rejected here.
     */
    private boolean r_student, w_student, r_attendance, w_attendance, r_fee, w_fee, r_exam, w_exam,
            r_transport, w_transport, r_result, w_result;
    /**
     * The staff flags include w_staff_circular, which has no matching read flag, unlike the other
     * staff pairs declared on this line.
     */
    private boolean r_staff, w_staff, w_staff_circular, r_staff_attendance, w_staff_attendance;
    private boolean r_library, w_library;
    private boolean r_hostel, w_hostel;
    private boolean r_homework, w_homework;
    private boolean r_admissions, w_admissions;
    private boolean r_career, w_career;
    private boolean r_messaging, w_messaging;
    private boolean r_staff_messaging, w_staff_messaging;
    private boolean r_staff_leave, w_staff_leave;
    private boolean r_staff_feedback, w_staff_feedback;
    private boolean r_authorization, w_authorization;

    /**
     * Single-sided flags: w_blog, w_circular and w_calendar have no r_ partner, and r_logs has no
     * w_ partner. Adding the missing side means adding a field and an isX/setX pair in the same
     * naming pattern.
     */
    private boolean w_blog, w_circular, r_logs, w_calendar;

    /**
     * admin is declared next to the study-material pair but stands alone; nothing in this class
     * makes it imply or override any other flag.
     */
    private boolean admin, r_study_materials, w_study_materials;
    private boolean r_live_class, w_live_class;
    private boolean r_setup, w_setup;
    private boolean r_content, w_content;

    /**
     * Each getter returns its field exactly as stored, and each setter overwrites it with no side
     * effects. Because of this, flags can be set in any order.
     */
    public boolean isW_circular() {
        return w_circular;
    }

    public void setW_circular(boolean w_circular) {
        this.w_circular = w_circular;
    }

    /**
     * setW_study_materials is here, but the r_study_materials accessors are near the end of the
     * class, so both places must be updated when this pair changes.
     */
    public boolean isW_study_materials() {
        return w_study_materials;
    }

    public void setW_study_materials(boolean w_study_materials) {
        this.w_study_materials = w_study_materials;
    }

    public boolean isR_messaging() {
        return r_messaging;
    }

    public void setR_messaging(boolean r_messaging) {
        this.r_messaging = r_messaging;
    }

    public boolean isW_messaging() {
        return w_messaging;
    }

    public void setW_messaging(boolean w_messaging) {
        this.w_messaging = w_messaging;
    }

    public boolean isR_student() {
        return r_student;
    }

    public void setR_student(boolean r_student) {
        this.r_student = r_student;
    }

    public boolean isW_student() {
        return w_student;
    }

    public void setW_student(boolean w_student) {
        this.w_student = w_student;
    }

    public boolean isR_attendance() {
        return r_attendance;
    }

    public void setR_attendance(boolean r_attendance) {
        this.r_attendance = r_attendance;
    }

    public boolean isW_attendance() {
        return w_attendance;
    }

    public void setW_attendance(boolean w_attendance) {
        this.w_attendance = w_attendance;
    }

    public boolean isR_fee() {
        return r_fee;
    }

    public void setR_fee(boolean r_fee) {
        this.r_fee = r_fee;
    }

    public boolean isW_fee() {
        return w_fee;
    }

    public void setW_fee(boolean w_fee) {
        this.w_fee = w_fee;
    }

    public boolean isR_exam() {
        return r_exam;
    }

    public void setR_exam(boolean r_exam) {
        this.r_exam = r_exam;
    }

    public boolean isW_exam() {
        return w_exam;
    }

    public void setW_exam(boolean w_exam) {
        this.w_exam = w_exam;
    }

    public boolean isR_transport() {
        return r_transport;
    }

    public void setR_transport(boolean r_transport) {
        this.r_transport = r_transport;
    }

    public boolean isW_transport() {
        return w_transport;
    }

    public void setW_transport(boolean w_transport) {
        this.w_transport = w_transport;
    }

    /**
     * isR_career and isW_career are far apart in the file; keep both in step when editing the
     * career pair.
     */
    public boolean isR_career() {
        return r_career;
    }

    public void setR_career(boolean r_career) {
        this.r_career = r_career;
    }

    public boolean isR_staff() {
        return r_staff;
    }

    public void setR_staff(boolean r_staff) {
        this.r_staff = r_staff;
    }

    public boolean isW_staff() {
        return w_staff;
    }

    public void setW_staff(boolean w_staff) {
        this.w_staff = w_staff;
    }

    public boolean isR_authorization() {
        return r_authorization;
    }

    public void setR_authorization(boolean r_authorization) {
        this.r_authorization = r_authorization;
    }

    public boolean isW_authorization() {
        return w_authorization;
    }

    public void setW_authorization(boolean w_authorization) {
        this.w_authorization = w_authorization;
    }

    /**
     * Write-only staff circular flag; there is no read accessor for staff circulars.
     */
    public boolean isW_staff_circular() {
        return w_staff_circular;
    }

    public void setW_staff_circular(boolean w_staff_circular) {
        this.w_staff_circular = w_staff_circular;
    }

    public boolean isR_staff_attendance() {
        return r_staff_attendance;
    }

    public void setR_staff_attendance(boolean r_staff_attendance) {
        this.r_staff_attendance = r_staff_attendance;
    }

    public boolean isW_staff_attendance() {
        return w_staff_attendance;
    }

    public void setW_staff_attendance(boolean w_staff_attendance) {
        this.w_staff_attendance = w_staff_attendance;
    }

    public boolean isR_library() {
        return r_library;
    }

    public void setR_library(boolean r_library) {
        this.r_library = r_library;
    }

    public boolean isW_library() {
        return w_library;
    }

    public void setW_library(boolean w_library) {
        this.w_library = w_library;
    }

    public boolean isR_hostel() {
        return r_hostel;
    }

    public void setR_hostel(boolean r_hostel) {
        this.r_hostel = r_hostel;
    }

    public boolean isW_hostel() {
        return w_hostel;
    }

    public void setW_hostel(boolean w_hostel) {
        this.w_hostel = w_hostel;
    }

    public boolean isW_career() {
        return w_career;
    }

    public void setW_career(boolean w_career) {
        this.w_career = w_career;
    }

    public boolean isR_admissions() {
        return r_admissions;
    }

    public void setR_admissions(boolean r_admissions) {
        this.r_admissions = r_admissions;
    }

    public boolean isW_admissions() {
        return w_admissions;
    }

    public void setW_admissions(boolean w_admissions) {
        this.w_admissions = w_admissions;
    }

    /**
     * Write-only blog flag, with no read counterpart field or accessor.
     */
    public boolean isW_blog() {
        return w_blog;
    }

    public void setW_blog(boolean w_blog) {
        this.w_blog = w_blog;
    }

    public boolean isR_homework() {
        return r_homework;
    }

    public void setR_homework(boolean r_homework) {
        this.r_homework = r_homework;
    }

    public boolean isW_homework() {
        return w_homework;
    }

    public void setW_homework(boolean w_homework) {
        this.w_homework = w_homework;
    }

    public boolean isR_staff_messaging() {
        return r_staff_messaging;
    }

    public void setR_staff_messaging(boolean r_staff_messaging) {
        this.r_staff_messaging = r_staff_messaging;
    }

    public boolean isW_staff_messaging() {
        return w_staff_messaging;
    }

    public void setW_staff_messaging(boolean w_staff_messaging) {
        this.w_staff_messaging = w_staff_messaging;
    }

    public boolean isR_staff_leave() {
        return r_staff_leave;
    }

    public void setR_staff_leave(boolean r_staff_leave) {
        this.r_staff_leave = r_staff_leave;
    }

    public boolean isW_staff_leave() {
        return w_staff_leave;
    }

    public void setW_staff_leave(boolean w_staff_leave) {
        this.w_staff_leave = w_staff_leave;
    }

    public boolean isR_staff_feedback() {
        return r_staff_feedback;
    }

    public void setR_staff_feedback(boolean r_staff_feedback) {
        this.r_staff_feedback = r_staff_feedback;
    }

    public boolean isW_staff_feedback() {
        return w_staff_feedback;
    }

    public void setW_staff_feedback(boolean w_staff_feedback) {
        this.w_staff_feedback = w_staff_feedback;
    }

    /**
     * Read-only logs flag; there is no write field or setter for logs.
     */
    public boolean isR_logs() {
        return r_logs;
    }

    public void setR_logs(boolean r_logs) {
        this.r_logs = r_logs;
    }

    /**
     * Returns only the stored admin flag. A caller that wants admin to cover the other permissions
     * has to check it separately, because the other getters ignore it.
     */
    public boolean isAdmin() {
        return admin;
    }

    /**
     * Changing admin leaves every r_ and w_ flag as it was.
     */
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isR_result() {
        return r_result;
    }

    public void setR_result(boolean r_result) {
        this.r_result = r_result;
    }

    public boolean isW_result() {
        return w_result;
    }

    public void setW_result(boolean w_result) {
        this.w_result = w_result;
    }

    public boolean isR_study_materials() {
        return r_study_materials;
    }

    public void setR_study_materials(boolean r_study_materials) {
        this.r_study_materials = r_study_materials;
    }

    /**
     * Write-only calendar flag, with no r_calendar counterpart.
     */
    public boolean isW_calendar() {
        return w_calendar;
    }

    public void setW_calendar(boolean w_calendar) {
        this.w_calendar = w_calendar;
    }

    /**
     * The setup, live class and content pairs are declared last and follow the same isX/setX
     * pattern. A bean-style mapper that strips the prefix and lower-cases the first letter
     * therefore gets back the field names, such as r_setup; renaming an accessor breaks that
     * match.
     */
    public boolean isR_setup() {
        return r_setup;
    }

    public void setR_setup(boolean r_setup) {
        this.r_setup = r_setup;
    }

    public boolean isW_setup() {
        return w_setup;
    }

    public void setW_setup(boolean w_setup) {
        this.w_setup = w_setup;
    }

    public boolean isR_live_class() {
        return r_live_class;
    }

    public void setR_live_class(boolean r_live_class) {
        this.r_live_class = r_live_class;
    }

    public boolean isW_live_class() {
        return w_live_class;
    }

    public void setW_live_class(boolean w_live_class) {
        this.w_live_class = w_live_class;
    }

    public boolean isR_content() {
        return r_content;
    }

    public void setR_content(boolean r_content) {
        this.r_content = r_content;
    }

    public boolean isW_content() {
        return w_content;
    }

    /**
     * Last setter. Like the others, it stores the argument directly; the type is primitive
     * boolean, so null cannot reach any flag.
     */
    public void setW_content(boolean w_content) {
        this.w_content = w_content;
    }
}
