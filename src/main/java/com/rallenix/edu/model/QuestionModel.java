package com.rallenix.edu.model;

import java.util.Map;

/**
 * One question of an exam paper. type is "radio", "checkbox", "textfields" or "textarea"; marks
 * are gained for a right answer and lost for a wrong one. key is the database key set by the reader.
 */
public class QuestionModel {
    private String key;
    private String question;
    private String explanation;
    private String type;
    private int marks;
    private int lost;
    private Map<String, String> images;

    public QuestionModel() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }
}
