package com.rallenix.edu.model;

/**
 * One message between a student and the center. date is epoch millis; message is the student's
 * text and reply the center's.
 */
public class QueryModel {
    private Long date;
    private String subject;
    private String message;
    private String reply;
    private String student;

    public QueryModel() {
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }
}
