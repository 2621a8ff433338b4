package app.config;

/**
 * Produk
 */

public class Product {

    /**
     *  Merek
     */
    private String brand;
    /**
     * Nama
     */
    private String name;
    private int quantity;

    public String getBrand() {
        return this.brand;
    }

    public String getName() {
        return this.name;
    }

    public void setBrand(String s) {
        this.brand = s;
    }

    public void setQuantity(int i) {
        this.quantity = i;
    }

    public void setName(String s) {
        this.name = s;
    }
}
