package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One action log entry: what was done (action), by which staff key (by), on which page, the
 * message, and via "App" or the web panel. date is epoch millis.
 */
public class LogsModel {
    private String action;
    private String by;
    private String page;
    private String msg;
    private String via;
    private Long date;

    public LogsModel() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    /**
     * Returns the date and time as text, for example "5 Mar 2021, 4:30 PM".
     */
    public String getDateTime() {
        return new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(new Date(date));
    }
}
