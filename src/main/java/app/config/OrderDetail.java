/*
 * Serializable bean holding one order's display data: order id, status label, customer name,
 * phone, address, payment and shipping methods, and a raw list of items. Every field is either a
 * string or the list, stored and returned as given with no parsing or validation, and each starts
 * as null until its setter runs.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes the items list along with the strings, so every element placed in it
 * must itself be serializable or writing the object fails.
 */
public class OrderDetail implements Serializable {
    private String address;
    private String customerName;
    private ArrayList items;
    private String orderId;
    private String paymentMethod;
    private String phone;
    private String shippingMethod;
    private String statusLabel;

    public ArrayList getItems() {
        return this.items;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getStatusLabel() {
        return this.statusLabel;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public String getShippingMethod() {
        return this.shippingMethod;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
