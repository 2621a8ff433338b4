/*
 * Serializable bean describing shipping: courier, service, tracking number, destination address,
 * note, an ETA text, and integer days, fee and quantity. It only stores what the setters give it,
 * so strings start null and numbers zero until set.
 */
package app.config;

import java.io.Serializable;

public class ShippingInfo implements Serializable {
    private String address;
    private int days;
    /**
     * fee is an int, unlike the long amounts in PaymentRecord, and is stored with no range check.
     */
    private int fee;
    private String note;
    /**
     * quantity accepts zero or negative values; no check is made here.
     */
    private int quantity;
    private String service;
    /**
     * etaText is free text held apart from days; neither is computed from the other.
     */
    private String etaText;
    private String trackingNumber;
    private String courier;

    public String getEtaText() {
        return this.etaText;
    }

    public String getService() {
        return this.service;
    }

    public int getDays() {
        return this.days;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public String getCourier() {
        return this.courier;
    }

    public String getTrackingNumber() {
        return this.trackingNumber;
    }

    public String getNote() {
        return this.note;
    }

    public String getAddress() {
        return this.address;
    }

    public int getFee() {
        return this.fee;
    }

    public void setEtaText(String etaText) {
        this.etaText = etaText;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setCourier(String courier) {
        this.courier = courier;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }
}
