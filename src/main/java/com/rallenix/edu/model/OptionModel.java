package com.rallenix.edu.model;

import java.util.Map;

/**
 * One option of a question. correct marks a right answer. key, questionKey and answered are set by
 * the screens: the option's and question's database keys and whether the student picked it.
 */
public class OptionModel {
    private String option;
    private boolean correct;
    private Map<String, String> images;
    private String key;
    private String questionKey;
    private boolean answered;

    public OptionModel() {
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQuestionKey() {
        return questionKey;
    }

    public void setQuestionKey(String questionKey) {
        this.questionKey = questionKey;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
