/*
 * Serializable record of a person's first and last name, postcode, region, city, age and zone, set
 * through void setters.
 */
package app.config;

import java.io.Serializable;

/*
    Orang
 */

public class Person implements Serializable {

    private String firstName;
    private String lastName;
    /**
     * postcode is a string, so leading zeros are kept, unlike the int postalCode in Tier.
     */
    private String postcode;
    private String region;
    private String city;

    /**
     * age and zone are ints that default to 0 and are stored without checks; getters exist only
     * for the string fields.
     */
    private int age;
    private int zone;

    public String getCity() {
        return this.city;
    }

    public String getRegion() {
        return this.region;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getPostcode() {
        return this.postcode;
    }

    public void setAge(int s) {
        this.age = s;
    }

    public void setCity(String s) {
        this.city = s;
    }

    public void setRegion(String s) {
        this.region = s;
    }

    public void setFirstName(String s) {
        this.firstName = s;
    }

    public void setLastName(String s) {
        this.lastName = s;
    }

    public void setZone(int s) {
        this.zone = s;
    }

    public void setPostcode(String s) {
        this.postcode = s;
    }

}
