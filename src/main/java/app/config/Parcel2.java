/*
 * Parcel record with a code, note, provider, tracking number, weight and a delivered flag, built
 * through setters that return this so they can be chained.
 */
package app.config;

/**
 * Paket
 */
public class Parcel2 {

    private String code;
    private String note;
    private String provider;
    /**
     * Tracking Number
     */
    private String trackingNumber;
    /**
     * Berat
     */
    private int weight;
    /**
     * No method in this class sets delivered, so it keeps its default of false.
     */
    private boolean delivered;

    public String getCode() {
        return this.code;
    }

    public String getNote() {
        return this.note;
    }

    public String getProvider() {
        return this.provider;
    }

    public int getWeight() {
        return weight;
    }

    public String getTrackingNumber() {
        return this.trackingNumber;
    }

    public boolean isDelivered() {
        return this.delivered;
    }

    public Parcel2 setCode(String s) {
        this.code = s;
        return this;
    }

    public Parcel2 setNote(String s) {
        this.note = s;
        return this;
    }

    public Parcel2 setProvider(String s) {
        this.provider = s;
        return this;
    }

    /**
     * Weight is an int with no unit or range check; negative values are stored as given.
     */
    public Parcel2 setWeight(int w) {
        this.weight = w;
        return this;
    }

    public Parcel2 setTrackingNumber(String s) {
        this.trackingNumber = s;
        return this;
    }

}
