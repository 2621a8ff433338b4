/*
 * Product record with a name, content text and int id, set through void setters; only name and
 * content have getters.
 */
package app.config;

/**
 * Produk
 */

public class Product {

    /**
     *  Isi
     */
    private String content;
    /**
     * Nama
     */
    private String name;
    private int id;

    public String getContent() {
        return this.content;
    }

    public String getName() {
        return this.name;
    }

    public void setContent(String s) {
        this.content = s;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setName(String s) {
        this.name = s;
    }
}
