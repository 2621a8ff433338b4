/*
 * Mutable record with a title, message, date, link, int id and read, admin and feedback flags,
 * filled through setters and read through getters.
 */
package app.config;

public class Member {

    private String title;
    private String message;
    private String date;
    private String link;

    /**
     * The three flags default to false until their setters are called.
     */
    private boolean forAdmin;
    private boolean read;
    private boolean feedback;

    /**
     * The id defaults to 0, so an unset id can't be told apart from an id of 0.
     */
    private int id;

    public String getDate() {
        return this.date;
    }

    public int getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isRead() {
        return this.read;
    }

    public boolean isForAdmin() {
        return this.forAdmin;
    }

    /**
     * read has both a getter and a setter, so it can change after the record is filled, e.g.
     * setRead(true) makes isRead() return true.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
