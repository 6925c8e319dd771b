/*
 * Holds one exam paper's display data as plain mutable fields with getters and setters and no
 * checks. The exam adapter joins the names and the date and time strings as given for row text,
 * and reads canStart, published, upcoming and hasAnswers to choose status, color and visibility.
 */
package com.rallenix.edu.adapter;

public class ExamUiModel {
    private String examName;
    /**
     * Paper name is the only field the exam text filter searches.
     */
    private String paperName;
    private String examKey;
    private String paperKey;
    private String paperDate;
    private String paperTime;
    /**
     * The adapter reads these in priority order: canStart first, then upcoming, then hasAnswers,
     * which only colors FINISHED rows; published separately decides whether the row is shown.
     */
    private boolean canStart;
    private boolean upcoming;
    private boolean hasAnswers;
    private boolean published;
    private boolean result;

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isHasAnswers() {
        return hasAnswers;
    }

    public void setHasAnswers(boolean hasAnswers) {
        this.hasAnswers = hasAnswers;
    }

    public boolean isCanStart() {
        return canStart;
    }

    public void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public void setUpcoming(boolean upcoming) {
        this.upcoming = upcoming;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }


    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public String getExamKey() {
        return examKey;
    }

    public void setExamKey(String examKey) {
        this.examKey = examKey;
    }

    public String getPaperKey() {
        return paperKey;
    }

    public void setPaperKey(String paperKey) {
        this.paperKey = paperKey;
    }

    public String getPaperDate() {
        return paperDate;
    }

    public void setPaperDate(String paperDate) {
        this.paperDate = paperDate;
    }

    public String getPaperTime() {
        return paperTime;
    }

    public void setPaperTime(String paperTime) {
        this.paperTime = paperTime;
    }
}
