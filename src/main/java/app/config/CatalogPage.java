package app.config;

import java.util.ArrayList;

public class CatalogPage {
    private ArrayList items;
    private int page;
    private String title;

    public ArrayList getItems() {
        return this.items;
    }

    public int getPage() {
        return this.page;
    }

    public String getTitle() {
        return this.title;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
