/*
 * Mutable street address whose setters each return the same instance, so values can be set in one
 * chain, for example new Address().setCity(c).setFloor(2).setRooms(3).
 */
package app.config;

public class Address {

    private String street;
    private String country;
    private int floor;
    private int rooms;
    private String city;

    public String getCity() {
        return this.city;
    }

    public int getFloor() {
        return this.floor;
    }

    public String getStreet() {
        return this.street;
    }

    public int getRooms() {
        return this.rooms;
    }

    /**
     * Returning this instead of void is what lets setter calls be chained in a single expression.
     */
    public Address setCity(String city) {
        this.city = city;
        return this;
    }

    public Address setCountry(String s) {
        this.country = s;
        return this;
    }

    public Address setFloor(int i) {
        this.floor = i;
        return this;
    }

    public Address setStreet(String s) {
        this.street = s;
        return this;
    }

    public Address setRooms(int j) {
        this.rooms = j;
        return this;
    }
}
