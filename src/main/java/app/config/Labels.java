/*
 * Serializable set of display strings (a date range, subtitle, note and hint) whose getters never
 * return null.
 */
package app.config;

import java.io.Serializable;

public class Labels implements Serializable {

    /**
     * Fields start as empty strings, but the setters accept null, so each getter maps null back to
     * an empty string, e.g. setNote(null) followed by getNote() returns "".
     */
    private String fromDate = "";
    private String subtitle = "";
    private String toDate = "";

    private String note = "";
    private String hint = "";

    public String getFromDate() {
        return this.fromDate == null ? "" : this.fromDate;
    }

    public String getSubtitle() {
        return this.subtitle == null ? "" : this.subtitle;
    }

    public String getNote() {
        return this.note == null ? "" : this.note;
    }

    public String getHint() {
        return this.hint == null ? "" : this.hint;
    }

    public String getToDate() {
        return this.toDate == null ? "" : this.toDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate  = fromDate;
    }
    public void setSubtitle(String s) {
        this.subtitle = s;
    }
    public void setNote(String s) {
        this.note = s;
    }
    public void setHint(String s) {
        this.hint = s;
    }
    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
