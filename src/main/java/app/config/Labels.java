package app.config;

import java.io.Serializable;

public class Labels implements Serializable {

    private String title = "";
    private String subtitle = "";
    private String caption = "";

    private String note = "";
    private String hint = "";

    public String getTitle() {
        return this.title == null ? "" : this.title;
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

    public String getCaption() {
        return this.caption == null ? "" : this.caption;
    }

    public void setTitle(String title) {
        this.title  = title;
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
    public void setCaption(String s) {
        this.caption = s;
    }
}
