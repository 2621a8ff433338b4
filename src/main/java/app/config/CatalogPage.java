/*
 * Plain mutable bean for one catalog page: an int id, a title and a list of items, each set and
 * read through its own getter and setter.
 */
package app.config;

import java.util.ArrayList;

public class CatalogPage {
    /**
     * Raw ArrayList, so element types are not checked and callers must cast what they read back.
     */
    private ArrayList items;
    private int id;
    private String title;

    public ArrayList getItems() {
        return this.items;
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
