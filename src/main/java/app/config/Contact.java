/*
 * Mutable contact record of name, email, address, URL and phone strings, filled through void
 * setters and read back through getters.
 */
package app.config;

/*
    Kontak
 */
public class Contact {

    private String name;
    private String email;
    /**
     * The address is one free-text string here, unlike the structured Address class in this
     * package.
     */
    private String address;
    private String url;
    private String phone;

    /**
     * Plain int that stays 0 until setCount is called.
     */
    private int count;

    public String getEmail() {
        return this.email;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setEmail(String s) {
        this.email = s;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setAddress(String s) {
        this.address = s;
    }

    public void setUrl(String s) {
        this.url = s;
    }

    public void setCount(int s) {
        this.count = s;
    }

    public void setPhone(String s) {
        this.phone = s;
    }

}
