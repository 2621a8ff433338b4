/*
 * Serializable product model filled mainly by fromJson from a JSON product object, with plain
 * getters and setters for its fields. fromJson requires id, code, name, image_thumbnail, price,
 * price_str, shipping, weight, min_qty, max_qty, product_id and a provider object with id and
 * name, and throws JSONException if one is missing; shipping_from, status and the button and order
 * page texts are optional. It also asks AppStore, through the context, whether the product id is a
 * favorite and stores that answer in available.
 */
package app.config;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product2 implements Serializable {
    private boolean available;
    private String code;
    private String customerInfoButton;
    private int id;
    private String imageThumbnail;
    private int maxQty;
    private int minQty;
    private String name;
    private String orderPageUrl;
    private String phoneInfoButton;
    /**
     * price is an int; priceText is taken from price_str in the JSON and is not derived from
     * price.
     */
    private int price;
    private String priceText;
    private String productId;
    private int providerId;
    private String providerName;
    private boolean sendable;
    private int shipping;
    private String shippingFrom;
    private int status;
    private int weight;

    /**
     * Empty abstract base with no members; it only supplies a common Serializable type.
     */
    public static abstract class ProductBase implements Serializable {
    }

    /**
     * Fields are written directly rather than through setters, in the order shown, so the first
     * missing required key stops parsing with a JSONException and no partial product is returned.
     */
    public static Product2 fromJson(Context context, JSONObject obj) throws JSONException {
        Product2 product = new Product2();
        product.id = obj.getInt("id");
        product.code = obj.getString("code");
        product.name = obj.getString("name");
        product.imageThumbnail = obj.getString("image_thumbnail");
        product.price = obj.getInt("price");
        product.priceText = obj.getString("price_str");
        product.shipping = obj.getInt("shipping");
        // shippingFrom stays null when the key is absent; unlike the button fields, an empty
        // string here is kept as is.
        if (obj.has("shipping_from")) {
            product.shippingFrom = obj.getString("shipping_from");
        }
        product.weight = obj.getInt("weight");
        product.minQty = obj.getInt("min_qty");
        product.maxQty = obj.getInt("max_qty");
        product.productId = obj.getString("product_id");
        JSONObject provider = obj.getJSONObject("provider");
        product.providerId = provider.getInt("id");
        product.providerName = provider.getString("name");
        // A missing status defaults to 1; a status present in the JSON, including 0, is kept.
        product.status = obj.has("status") ? obj.getInt("status") : 1;
        // has alone is not enough: an empty string is treated like a missing key and leaves the
        // field null, so callers only need a null check.
        if (obj.has("customer_info_button") && !obj.getString("customer_info_button").isEmpty()) {
            product.customerInfoButton = obj.getString("customer_info_button");
        }
        if (obj.has("phone_info_button") && !obj.getString("phone_info_button").isEmpty()) {
            product.phoneInfoButton = obj.getString("phone_info_button");
        }
        // available comes from the AppStore favorite lookup for this id, not from the JSON, so its
        // value depends on app state at parse time.
        product.available = AppStore.getInstance(context).isFavorite(product.getId());
        // sendable is false after every fromJson call; only setSendable changes it.
        product.sendable = false;
        // order_page_url follows the same empty-string rule, so getOrderPageUrl returns null both
        // when the key is absent and when it is empty.
        if (obj.has("order_page_url") && !(obj.getString("order_page_url").isEmpty())) {
            product.orderPageUrl = obj.getString("order_page_url");
        }
        return product;
    }

    public int getId() {
        return this.id;
    }

    public String getImageThumbnail() {
        return this.imageThumbnail;
    }

    public int getMaxQty() {
        return this.maxQty;
    }

    public int getMinQty() {
        return this.minQty;
    }

    public String getName() {
        return this.name;
    }

    public String getOrderPageUrl() {
        return this.orderPageUrl;
    }

    public int getPrice() {
        return this.price;
    }

    public String getPriceText() {
        return this.priceText;
    }

    public String getProductId() {
        return this.productId;
    }

    public int getProviderId() {
        return this.providerId;
    }

    public String getProviderName() {
        return this.providerName;
    }

    public int getShipping() {
        return this.shipping;
    }

    public int getStatus() {
        return this.status;
    }

    public int getWeight() {
        return this.weight;
    }

    public String getCustomerInfoButton() {
        return this.customerInfoButton;
    }

    public String getPhoneInfoButton() {
        return this.phoneInfoButton;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public ProductBase getLocationPermission() {
        return null;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCustomerInfoButton(String customerInfoButton) {
        this.customerInfoButton = customerInfoButton;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderPageUrl(String orderPageUrl) {
        this.orderPageUrl = orderPageUrl;
    }

    public void setPhoneInfoButton(String phoneInfoButton) {
        this.phoneInfoButton = phoneInfoButton;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setSendable(boolean sendable) {
        this.sendable = sendable;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public void setShippingFrom(String shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
