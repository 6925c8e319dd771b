package com.rallenix.edu.model;

/**
 * One fee stage: its name and its due date in epoch millis.
 */
public class FeeStageModel {
    private String name;
    private Long dueDate;

    public FeeStageModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }
}
