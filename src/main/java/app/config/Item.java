/*
 * Serializable holder of a quantity, label, description and list position, so instances can go
 * through Java serialization.
 */
package app.config;

import java.io.Serializable;

public class Item implements Serializable {

    /**
     * Defaults to 0 until setQuantity is called; no range check is made, so negative values are
     * kept as given.
     */
    private int quantity;
    private int position;
    private String label;
    private String description;

    public int getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
