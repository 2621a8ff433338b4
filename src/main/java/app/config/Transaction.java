/*
 * Turns one transaction JSON object from the server into a Transaction, together with its receipt
 * and its detail rows. fromJson reads the nested payment, product, provider and voucher objects
 * and falls back to empty strings, zeros and false for optional keys. It uses the AppStore
 * singleton to look up product info, resolve URLs and store a voucher description. Once the scalar
 * fields are set, it builds the receipt either from the server's "receipt" object or from those
 * fields. It then builds the item rows from "content_details", or else from buildWeightRows when
 * shipping data was parsed, or from buildDefaultRows. The fallback builders read fields that
 * fromJson has already set, so they must run after those fields.
 */
package app.config;

import android.content.Context;

import com.rpulsaonline.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {

	/**
	 * A label and link pair; "help_button" supplies it as an object with text and url keys,
	 * "button" as an array whose index 0 is the text and index 1 the url.
	 */
	public static class ActionButton implements Serializable {
		public String text;
		public String url;
	}

	/**
	 * Joins provider, voucher and product names without repeating one that is already contained,
	 * comparing case-insensitively. Example: provider "Acme", voucher "10K", product "Data": "10k"
	 * lacks "acme" so the title becomes "Acme 10K", which lacks "data", giving "Data Acme 10K".
	 * With voucher "ACME 10K" the provider is not added. An empty product name is contained in any
	 * string, so nothing is prefixed.
	 */
	public static String buildProductTitle(Transaction transaction) {
		String title;
		if (!transaction.getVoucherName().toLowerCase().contains(transaction.getProviderName().toLowerCase())) {
			title = transaction.getProviderName() + " " + transaction.getVoucherName();
		} else {
			title = transaction.getVoucherName();
		}
		if (!title.toLowerCase().contains(transaction.getProductName().toLowerCase())) {
			title = transaction.getProductName() + " " + title;
		}
		return title;
	}

	/**
	 * Returns "" only when the key is absent; a present key still goes through getString and can
	 * throw.
	 */
	private static String getStringOrEmpty(JSONObject obj, String key) throws JSONException {
		return obj.has(key) ? obj.getString(key) : "";
	}

	private static int getIntOrZero(JSONObject obj, String key) throws JSONException {
		return obj.has(key) ? obj.getInt(key) : 0;
	}

	/**
	 * Short-circuits so getBoolean runs only for a present key; absent means false, while a
	 * present value that is not a boolean still throws.
	 */
	private static boolean getBooleanOrFalse(JSONObject obj, String key) throws JSONException {
		return obj.has(key) && obj.getBoolean(key);
	}

	/**
	 * Returns a map with "copy" set to true only when the resolved host equals the literal shown
	 * and the value matches the transaction id, phone or customer id; otherwise the map is empty.
	 * Example: id 1234 and value "1234" on that host give {copy=true}.
	 */
	private static HashMap buildCopyFlags(AppStore appStore, Transaction transaction, String value) {
		HashMap extras = new HashMap();
		if (appStore.resolveHost().equals("partner.example") &&
			(value.equals(String.valueOf(transaction.getTransactionId())) ||
			 value.equals(transaction.getPhone()) ||
			 value.equals(transaction.getCustomerId()))) {
			extras.put("copy", true);
		}
		return extras;
	}

	/**
	 * Builds the fallback detail rows for non-shipping transactions in a fixed order: date, id,
	 * title, optional customer id, phone, payment, status, at most one of serial number or status
	 * info, then price.
	 */
	private static ArrayList buildDefaultRows(Context context, Transaction transaction) {
		ArrayList items = new ArrayList();
		items.add(new LabeledValue().setLabel(context.getString(R.string.date)).setValue(transaction.getDate()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.transaction_id)).setValue(String.valueOf(transaction.getTransactionId())));
		String productStr = buildProductTitle(transaction);
		items.add(new LabeledValue().setLabel(context.getString(R.string.product)).setValue(productStr));
		// The customer id row is labelled with the looked-up product's subtitle, so it needs both
		// that product and a non-empty id.
		if ((transaction.getPriceBreakdown() != null) && !transaction.getCustomerId().isEmpty()) {
			items.add(new LabeledValue().setLabel(transaction.getPriceBreakdown().getSubtitle()).setValue(transaction.getCustomerId()));
		}
		items.add(new LabeledValue().setLabel(context.getString(R.string.phone_number)).setValue(transaction.getPhone()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.payment)).setValue(transaction.getPaymentName()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.status)).setValue(transaction.getStatus()));
		// A successful transaction with a serial number shows it; a non-successful one shows
		// statusInfo instead, which may still be null when none of status_info, gg or error was
		// sent.
		if (transaction.isSuccess() && !transaction.getSerialNumber().isEmpty()) {
			items.add(new LabeledValue().setLabel(context.getString(R.string.sn_ref)).setValue(transaction.getSerialNumber()));
		} else if (!transaction.isSuccess() && (transaction.getStatusInfo() != null) && !transaction.getStatusInfo().isEmpty()) {
			items.add(new LabeledValue().setLabel(context.getString(R.string.status_info)).setValue(transaction.getStatusInfo()));
		}
		// The price row carries the fixed token "{HARGA}" rather than a value computed here.
		items.add(new LabeledValue().setLabel(context.getString(R.string.price)).setValue("{HARGA}"));
		return items;
	}

	/**
	 * Rows for transactions with parsed shipping data; the product row shows only the voucher
	 * name, not the combined title.
	 */
	private static ArrayList buildWeightRows(Context context, Transaction transaction) {
		ArrayList items = new ArrayList();
		items.add(new LabeledValue().setLabel(context.getString(R.string.date)).setValue(transaction.getDate()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.transaction_id)).setValue(String.valueOf(transaction.getTransactionId())));
		items.add(new LabeledValue().setLabel(context.getString(R.string.product)).setValue(transaction.getVoucherName()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.weight)).setValue(transaction.getWeight()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.price)).setValue(transaction.getOriginalAmount()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.quantity)).setValue(String.valueOf(transaction.getQuantity())));
		items.add(new LabeledValue().setLabel(context.getString(R.string.payment)).setValue(transaction.getPaymentName()));
		items.add(new LabeledValue().setLabel(context.getString(R.string.total_amount)).setValue(transaction.getPriceStr()));
		return items;
	}

	/**
	 * Requires "payment", "product", "provider" and "voucher" objects, because getJSONObject
	 * throws when any is missing; most other keys are optional. The order matters: the receipt and
	 * item rows read fields such as serialNumber, origin and priceBreakdown, so they are built
	 * last.
	 */
	public static Transaction fromJson(Context context, JSONObject data) throws JSONException {
		AppStore appStore = AppStore.getInstance(context);
		Transaction transaction = new Transaction();
		long price = 0;
		// Stays 0 unless both "price" and "income" are present, and feeds the fallback selling
		// price.
		long income = 0;
		ActionButton helpButton;
		ActionButton button;
		if (data.has("help_button")) {
			helpButton = new ActionButton();
			helpButton.text = data.getJSONObject("help_button").getString("text");
			helpButton.url = data.getJSONObject("help_button").getString("url");
			transaction.setHelpButton(helpButton);
		}
		if (data.has("button")) {
			button = new ActionButton();
			button.text = data.getJSONArray("button").getString(0);
			button.url = data.getJSONArray("button").getString(1);
			transaction.setButton(button);
		}
		JSONObject paymentObj = data.getJSONObject("payment");
		transaction.setPaymentId(getStringOrEmpty(paymentObj, "id"));
		transaction.setPaymentLogo(getStringOrEmpty(paymentObj, "logo"));
		transaction.setPaymentName(getStringOrEmpty(paymentObj, "name"));
		JSONObject productObj = data.getJSONObject("product");
		transaction.setProductId(getStringOrEmpty(productObj, "id"));
		transaction.setProductName(getStringOrEmpty(productObj, "name"));
		JSONObject providerObj = data.getJSONObject("provider");
		transaction.setProviderId(getIntOrZero(providerObj, "id"));
		transaction.setProviderName(getStringOrEmpty(providerObj, "name"));
		JSONObject voucherObj = data.getJSONObject("voucher");
		transaction.setVoucherId(getIntOrZero(voucherObj, "id"));
		transaction.setVoucherName(getStringOrEmpty(voucherObj, "name"));
		transaction.setVoucherCode(getStringOrEmpty(voucherObj, "code"));
		// With both keys the numeric price is used directly; otherwise every non-digit is stripped
		// from price_str, so "Rp 12.500" becomes 12500. A price_str with no digits leaves an empty
		// string, and parseLong throws NumberFormatException.
		if (data.has("price") && data.has("income")) {
			price = data.getLong("price");
			transaction.setPrice(price);
			income = data.getLong("income");
		} else {
			price = data.has("price_str") ? Long.parseLong(data.getString("price_str").replaceAll("\\D", "")) : 0;
			transaction.setPrice(price);
		}
		// The product lookup can return null; every later use of priceBreakdown checks for null
		// first.
		transaction.setPriceBreakdown(appStore.getProductById(transaction.getProductId()));
		transaction.setTransactionId(getIntOrZero(data, "id"));
		transaction.setCompleted(false);
		transaction.setPdfUrl(getStringOrEmpty(data, "pdf_url"));
		// Falls back to income plus price. Example: price 10000, income 500 and no harga_jual give
		// 10500; when price came from price_str, income is 0 and the selling price equals the
		// price.
		transaction.setSellingPrice(data.has("harga_jual") ? data.getLong("harga_jual") : (income + transaction.getPrice()));
		// sellingPriceMessage ends up as a String (harga_jual_helper or "" when harga_jual_message
		// is absent, or the message itself), or as a list of LabeledValue with one row per key of
		// a message object; any other JSON type leaves it null.
		if (!data.has("harga_jual_message")) {
			transaction.setSellingPriceMessage(getStringOrEmpty(data, "harga_jual_helper"));
		} else if (data.get("harga_jual_message") instanceof String) {
			transaction.setSellingPriceMessage(data.getString("harga_jual_message"));
		} else if (data.get("harga_jual_message") instanceof JSONObject) {
			ArrayList items = new ArrayList();
			JSONObject jsonObj = data.getJSONObject("harga_jual_message");
			for (Iterator<String> keys = jsonObj.keys(); keys.hasNext(); ) {
				String key = keys.next();
				LabeledValue lv = new LabeledValue();
				lv.setLabel(key);
				lv.setValue(jsonObj.getString(key));
				items.add(lv);
			}
			transaction.setSellingPriceMessage(items);
		}
		transaction.setSellingPriceStatus(getStringOrEmpty(data, "harga_jual_status"));
		transaction.setHelpUrl(getStringOrEmpty(data, "help_url"));
		// A missing or empty "image" falls back to "/assets/<product id>.png" resolved by
		// AppStore, e.g. product id "abc" gives resolveUrl("/assets/abc.png"). This reads product
		// "id" strictly, so it throws if that key is absent, even though productId above defaulted
		// to "".
		transaction.setImageUrl(data.has("image") && !data.getString("image").isEmpty() ? data.getString("image") : appStore.resolveUrl("/assets/" + productObj.getString("id") + ".png"));
		transaction.setWeight(getStringOrEmpty(data, "weight"));
		transaction.setCustomerId(getStringOrEmpty(data, "customer_id"));
		transaction.setPhone(getStringOrEmpty(data, "phone"));
		transaction.setQuantity(getIntOrZero(data, "quantity"));
		transaction.setWeight(getStringOrEmpty(data, "weight"));
		transaction.setOriginalAmount(getStringOrEmpty(data, "original_amount"));
		transaction.setPriceStr(getStringOrEmpty(data, "price_str"));
		transaction.setDate(getStringOrEmpty(data, "date"));
		transaction.setStatus(getStringOrEmpty(data, "status"));
		transaction.setSerialNumber(getStringOrEmpty(data, "sn"));
		transaction.setBillingDetails(data.has("billing_details") ? data.getJSONArray("billing_details") : null);
		// First present key wins: status_info, then gg, then error; with none, statusInfo stays
		// null.
		if (data.has("status_info")) {
			transaction.setStatusInfo(data.getString("status_info"));
		} else if (data.has("gg")) {
			transaction.setStatusInfo(data.getString("gg"));
		} else if (data.has("error")) {
			transaction.setStatusInfo(data.getString("error"));
		}
		transaction.setExpiredTime(getStringOrEmpty(data, "expired_time"));
		transaction.setSuccess(getBooleanOrFalse(data, "is_success"));
		transaction.setInProcess(getBooleanOrFalse(data, "is_in_process"));
		transaction.setWaitingPayment(getBooleanOrFalse(data, "is_waiting_payment"));
		transaction.setRefund(getBooleanOrFalse(data, "is_refund"));
		transaction.setExpired(getBooleanOrFalse(data, "is_expired"));
		// Both "account" and "name" must exist inside bank_account, or parsing throws.
		if (data.has("bank_account")) {
			HashMap bankAccount = new HashMap();
			bankAccount.put("account", data.getJSONObject("bank_account").getString("account"));
			bankAccount.put("name", data.getJSONObject("bank_account").getString("name"));
			transaction.setBankAccount(bankAccount);
		}
		// Shipping is parsed only when it is an object, and every nested key below is then
		// required. The origin's province_id, province, city_id and city go into ShippingInfo's
		// fee, address, days and service slots. The recipient additionally stores name in courier,
		// phone in trackingNumber, postal_code in note and address in etaText. A non-null origin
		// is what later code tests to treat the transaction as a shipped one.
		if (data.has("shipping") && (data.get("shipping") instanceof JSONObject)) {
			ShippingInfo recipient;
			JSONObject shippingObj = data.getJSONObject("shipping");
			JSONObject fromObj = shippingObj.getJSONObject("from");
			recipient = new ShippingInfo();
			recipient.setFee(fromObj.getInt("province_id"));
			recipient.setAddress(fromObj.getString("province"));
			recipient.setDays(fromObj.getInt("city_id"));
			recipient.setService(fromObj.getString("city"));
			transaction.setOrigin(recipient);
			JSONObject toObj = shippingObj.getJSONObject("to");
			recipient = new ShippingInfo();
			recipient.setCourier(toObj.getString("name"));
			recipient.setTrackingNumber(toObj.getString("phone"));
			recipient.setFee(toObj.getInt("province_id"));
			recipient.setAddress(toObj.getString("province"));
			recipient.setDays(toObj.getInt("city_id"));
			recipient.setService(toObj.getString("city"));
			recipient.setNote(toObj.getString("postal_code"));
			recipient.setEtaText(toObj.getString("address"));
			transaction.setRecipient(recipient);
			JSONObject courierObj = shippingObj.getJSONObject("courier");
			// The courier's id, name, cost and etd are kept in Person's firstName, lastName, city
			// and region.
			Person person = new Person();
			person.setFirstName(courierObj.getString("id"));
			person.setLastName(courierObj.getString("name"));
			person.setCity(courierObj.getString("cost"));
			person.setRegion(courierObj.getString("etd"));
			transaction.setCourier(person);
			transaction.setAwbNumber(shippingObj.getString("awb_number"));
			transaction.setDeliveryStatus(shippingObj.getString("delivery_status"));
		}
		// The id-to-description pair is saved into AppStore before Product2 parses the same
		// object.
		if (data.has("ppob_product")) {
			JSONObject ppobObj = data.getJSONObject("ppob_product");
			Map descMap = new HashMap();
			descMap.put(String.valueOf(ppobObj.getInt("id")), ppobObj.getString("description"));
			appStore.saveVouchersDescription(descMap);
			transaction.setPpobProduct(Product2.fromJson(context, ppobObj));
		}
		// The server's receipt is used as given: each body entry must be a two-element array and
		// becomes a String pair. date, title, subtitle and footer are required.
		if (data.has("receipt")) {
			JSONObject receiptObj = data.getJSONObject("receipt");
			ArrayList bodyRows = new ArrayList();
			JSONArray bodyArr = receiptObj.getJSONArray("body");
			for (int i = 0; i < bodyArr.length(); i++) {
				JSONArray row = bodyArr.getJSONArray(i);
				bodyRows.add(new String[]{row.getString(0), row.getString(1)});
			}
			OrderDetail orderDetail = new OrderDetail();
			orderDetail.setOrderId(receiptObj.getString("date"));
			orderDetail.setCustomerName(receiptObj.getString("title"));
			orderDetail.setPhone(receiptObj.getString("subtitle"));
			orderDetail.setItems(bodyRows);
			// An "sn" array with at least two entries supplies the label and value; otherwise
			// token_pln products get the token label, all others the serial number label, and the
			// value is the transaction's serial number.
			if (receiptObj.has("sn") && (receiptObj.get("sn") instanceof JSONArray) && (receiptObj.getJSONArray("sn").length() >= 2)) {
				orderDetail.setAddress(receiptObj.getJSONArray("sn").getString(0));
				orderDetail.setPaymentMethod(receiptObj.getJSONArray("sn").getString(1));
			} else {
				orderDetail.setAddress(transaction.getProductId().equals("token_pln") ? context.getString(R.string._token_) : context.getString(R.string._serial_number_));
				orderDetail.setPaymentMethod(transaction.getSerialNumber());
			}
			orderDetail.setShippingMethod("normal");
			orderDetail.setStatusLabel(receiptObj.getString("footer"));
			transaction.setReceipt(orderDetail);
		} else {
			// No server receipt, so one is assembled from parsed fields; shipped transactions get
			// address, weight and courier rows, others get customer id, phone and price rows.
			ArrayList rows = new ArrayList<>();
			rows.add(new String[]{context.getString(R.string.id), String.valueOf(transaction.getTransactionId())});
			rows.add(new String[]{context.getString(R.string.product), String.valueOf(transaction.getVoucherName())});
			if (transaction.getOrigin() != null) {
				rows.add(new String[]{context.getString(R.string.price), transaction.getOriginalAmount()});
				rows.add(new String[]{context.getString(R.string.recipient), transaction.getRecipient().getCourier()});
				rows.add(new String[]{context.getString(R.string.phone_number), transaction.getRecipient().getTrackingNumber()});
				// Joins province, city, province_id and postal code, e.g. "P", "C", 9 and "40111"
				// give "P C - 9 40111".
				String phone = (transaction.getRecipient().getAddress() + " "
						+ transaction.getRecipient().getService() + " - "
						+ transaction.getRecipient().getFee() + " " + transaction.getRecipient().getNote());
				rows.add(new String[]{"Alamat", phone});
				rows.add(new String[]{context.getString(R.string.weight), transaction.getWeight()});
				rows.add(new String[]{context.getString(R.string.quantity), String.valueOf(transaction.getQuantity())});
				rows.add(new String[]{context.getString(R.string.delivery_service), transaction.getCourier().getLastName()});
				rows.add(new String[]{context.getString(R.string.shipping_amount), transaction.getCourier().getCity()});
				rows.add(new String[]{"Total Pembayaran", "{HARGA}"});
			} else {
				// Unlike buildDefaultRows, this row also requires the subtitle to be non-null.
				if ((transaction.getPriceBreakdown() != null) && !transaction.getCustomerId().isEmpty() && (transaction.getPriceBreakdown().getSubtitle() != null)) {
					rows.add(new String[]{transaction.getPriceBreakdown().getSubtitle(), String.valueOf(transaction.getCustomerId())});
				}
				rows.add(new String[]{context.getString(R.string.phone_number), transaction.getPhone()});
				rows.add(new String[]{context.getString(R.string.price), "{HARGA}"});
			}
			OrderDetail orderDetail = new OrderDetail();
			orderDetail.setOrderId(transaction.getDate());
			orderDetail.setCustomerName(context.getString(R.string.print_header));
			orderDetail.setPhone("");
			orderDetail.setItems(rows);
			if (transaction.getOrigin() == null) {
				// The token label is chosen only for token_pln when the transaction is not
				// successful or has no serial number; a successful token_pln with serial "123"
				// gets the serial number label.
				orderDetail.setAddress((transaction.isSuccess() && !transaction.getSerialNumber().isEmpty()) || !transaction.getProductId().equals("token_pln") ? context.getString(R.string._serial_number_) : context.getString(R.string._token_));
				orderDetail.setPaymentMethod(transaction.getSerialNumber());
			} else {
				orderDetail.setAddress("");
				orderDetail.setPaymentMethod("");
			}
			orderDetail.setShippingMethod("normal");
			orderDetail.setStatusLabel(context.getString(R.string.print_footer));
			transaction.setReceipt(orderDetail);
		}
		// An empty "content_details" array is treated like a missing one and falls through to the
		// builders below. Each row is [label, value] or [label, value, extras object].
		if (data.has("content_details") && (data.getJSONArray("content_details").length() > 0)) {
			ArrayList items = new ArrayList<>();
			JSONArray details = data.getJSONArray("content_details");
			for (int i = 0; i < details.length(); i++) {
				JSONArray row = details.getJSONArray(i);
				String value = row.getString(1);
				LabeledValue lv = new LabeledValue().setLabel(row.getString(0)).setValue(value);
				// Server-supplied extras take precedence; without them, copy flags are computed
				// from the trimmed value, so " 1234 " still matches id 1234.
				if (row.length() > 2) {
					lv.loadExtras(row.getJSONObject(2));
				} else {
					lv.setExtras(buildCopyFlags(appStore, transaction, value.trim()));
				}
				items.add(lv);
			}
			transaction.setItems(items);
		} else if (transaction.getOrigin() != null) {
			transaction.setItems(buildWeightRows(context, transaction));
		} else {
			transaction.setItems(buildDefaultRows(context, transaction));
		}
		return transaction;
	}

	/**
	 * Detail rows shown for the transaction, each a LabeledValue.
	 */
	private ArrayList items;
	private ActionButton button;
	private ActionButton helpButton;
	private HashMap bankAccount;
	private Person courier;
	/**
	 * Holds the billing array as its JSON text; the getter parses a fresh JSONArray from it on
	 * each call, so edits to a returned array are not kept.
	 */
	private String billingDetails;
	/**
	 * Product info looked up by product id; null when the lookup finds nothing.
	 */
	private MenuItem2 priceBreakdown;
	private OrderDetail receipt;
	private Product2 ppobProduct;
	private ShippingInfo origin;
	private ShippingInfo recipient;
	private String customerId;
	private String date;
	private String expiredTime;
	private long price = 0;
	private long sellingPrice = 0;
	private String priceStr;
	private String originalAmount;
	private String deliveryStatus;
	private int providerId;
	private int quantity;
	private String awbNumber;
	private String paymentId;
	private String paymentName;
	private String paymentLogo;
	private String productId;
	private String productName;
	private String pdfUrl;
	private String helpUrl;
	private String imageUrl;
	private String phone;
	private String providerName;
	private String serialNumber;
	private String status;
	private String statusInfo;
	private String voucherName;
	private String voucherCode;
	private String weight;
	private boolean completed;
	private boolean inProcess;
	private boolean expired;
	private boolean cancelled;
	private boolean success;
	private boolean refund;
	private boolean waitingPayment;
	private int voucherId;
	private int transactionId;
	/**
	 * A String, a list of LabeledValue, or null, depending on the shape of harga_jual_message in
	 * fromJson.
	 */
	private Object sellingPriceMessage;
	private String sellingPriceStatus;

	public Product2 getPpobProduct() {
		return ppobProduct;
	}

	public void setPriceStr(String priceStr) {
		this.priceStr = priceStr;
	}

	public String getPriceStr() {
		return this.priceStr;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return this.productName;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return this.productId;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public long getPrice() {
		return this.price;
	}

	public void setProviderId(int providerId) {
		this.providerId = providerId;
	}

	public String getProviderName() {
		return this.providerName;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public OrderDetail getReceipt() {
		return receipt;
	}

	public void setReceipt(OrderDetail receipt) {
		this.receipt = receipt;
	}

	public long getSellingPrice() {
		return this.sellingPrice;
	}

	public void setRefund(boolean refund) {
		this.refund = refund;
	}

	public Object getSellingPriceMessage() {
		return sellingPriceMessage;
	}

	public void setSellingPrice(long sellingPrice) {
		this.sellingPrice = sellingPrice;
	}

	public void setSellingPriceMessage(Object sellingPriceMessage) {
		this.sellingPriceMessage = sellingPriceMessage;
	}

	public String getSellingPriceStatus() {
		return sellingPriceStatus;
	}

	public void setSellingPriceStatus(String sellingPriceStatus) {
		this.sellingPriceStatus = sellingPriceStatus;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public ShippingInfo getOrigin() {
		return origin;
	}

	public void setOrigin(ShippingInfo origin) {
		this.origin = origin;
	}

	public ShippingInfo getRecipient() {
		return recipient;
	}

	public void setRecipient(ShippingInfo recipient) {
		this.recipient = recipient;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusInfo() {
		return this.statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	public String getVoucherName() {
		return this.voucherName;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getVoucherCode() {
		return this.voucherCode;
	}

	public void setVoucherName(String voucherName) {
		this.voucherName = voucherName;
	}

	public int getVoucherId() {
		return this.voucherId;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}

	public String getWeight() {
		return this.weight;
	}

	public void setVoucherId(int voucherId) {
		this.voucherId = voucherId;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void setWaitingPayment(boolean waitingPayment) {
		this.waitingPayment = waitingPayment;
	}

	public boolean isExpired() {
		return this.expired;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public boolean isInProcess() {
		return this.inProcess;
	}

	public boolean isCompleted() {
		return this.completed;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public boolean isWaitingPayment() {
		return this.waitingPayment;
	}

	public void setAwbNumber(String awbNumber) {
		this.awbNumber = awbNumber;
	}

	public String getAwbNumber() {
		return this.awbNumber;
	}

	public void setBankAccount(HashMap bankAccount) {
		this.bankAccount = bankAccount;
	}

	public HashMap getBankAccount() {
		return this.bankAccount;
	}

	public void setBillingDetails(JSONArray billingDetails) {
		// Null stays null; otherwise only the serialized text is kept.
		this.billingDetails = billingDetails != null ? billingDetails.toString() : null;
	}

	public JSONArray getBillingDetails() throws JSONException {
		// Throws JSONException only if the stored text cannot be parsed back as an array.
		return this.billingDetails != null ? new JSONArray(this.billingDetails) : null;
	}

	public void setPriceBreakdown(MenuItem2 priceBreakdown) {
		this.priceBreakdown = priceBreakdown;
	}

	public MenuItem2 getPriceBreakdown() {
		return this.priceBreakdown;
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}

	public void setCourier(Person courier) {
		this.courier = courier;
	}

	public ArrayList getItems() {
		return this.items;
	}

	public void setButton(ActionButton button) {
		this.button = button;
	}

	public Person getCourier() {
		return this.courier;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public ActionButton getButton() {
		return this.button;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCustomerId() {
		return this.customerId;
	}

	public void setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public String getDate() {
		return this.date;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}

	public String getDeliveryStatus() {
		return this.deliveryStatus;
	}

	public void setHelpButton(ActionButton button) {
		this.helpButton = button;
	}

	public String getExpiredTime() {
		return this.expiredTime;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public ActionButton getHelpButton() {
		return this.helpButton;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public int getTransactionId() {
		return this.transactionId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setInProcess(boolean inProcess) {
		this.inProcess = inProcess;
	}

	public void setOriginalAmount(String originalAmount) {
		this.originalAmount = originalAmount;
	}

	public String getOriginalAmount() {
		return this.originalAmount;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public String getPaymentName() {
		return this.paymentName;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentId() {
		return this.paymentId;
	}

	public void setPaymentLogo(String paymentLogo) {
		this.paymentLogo = paymentLogo;
	}

	public String getPaymentLogo() {
		return this.paymentLogo;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getPdfUrl() {
		return this.pdfUrl;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPpobProduct(Product2 ppobProduct) {
		this.ppobProduct = ppobProduct;
	}
}
