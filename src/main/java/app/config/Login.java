/*
 * Holds a from and to date pair as strings; the setters accept null, and the getters turn null
 * into an empty string.
 */
package app.config;

public class Login {

    private String fromDate = "";
    private String toDate = "";

    public String getFromDate() {
        return this.fromDate == null ? "" : this.fromDate;
    }

    public String getToDate() {
        return this.toDate == null ? "" : this.toDate;
    }

    public void setFromDate(String s) {
        this.fromDate = s;
    }

    public void setToDate(String s){
        this.toDate = s;
    }
}
