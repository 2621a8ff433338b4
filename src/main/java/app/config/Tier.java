/*
 * Record with an int id, a label and an int postalCode; postalCode can be set but no getter here
 * returns it.
 */
package app.config;

// City
public class Tier {

    private int id;
    private String label;
    private int postalCode;

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setId(int r) {
        this.id = r;
    }

    public void setLabel(String s) {
        this.label = s;
    }

    public void setPostalCode(int r) {
        this.postalCode = r;
    }

}
