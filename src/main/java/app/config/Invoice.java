/*
 * Builds an Invoice from a JSON object and exposes its fields through getters and setters.
 * fromJson first copies the scalar fields through readInt, readString and readBoolean, which give
 * 0, an empty string or false when a key is absent. It then builds the optional bank account map
 * and the list of LabeledValue detail rows, and last sets a status flag from the status text. The
 * flags read from JSON are set before the status switch, which can only turn one flag on and never
 * off, so a flag that is true in the JSON stays true.
 */
package app.config;

import android.content.Context;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

import androidx.collection.ArrayMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice
 */
public class Invoice {

    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;

    private int id;
    private int amount;

    private String invoiceId;
    private String amountText;
    private String paymentId;
    private String paymentLogo;
    private String payment;
    private String status;
    private String date;
    private String expiredTime;

    /**
     * Holds the keys "account" and "name"; stays null when the JSON has no bank_account object.
     */
    private ArrayMap bankAccount;

    /**
     * List of LabeledValue rows, either copied from content_details or built from the invoice's
     * own fields; package-private, unlike the other fields.
     */
    ArrayList details;

    /**
     * The Context supplies the localized labels for the fallback detail rows. Throws JSONException
     * when a present key holds a value that can't be read as the type asked for.
     */
    public static Invoice fromJson(Context context, JSONObject obj) throws JSONException {

        Invoice data = new Invoice();



        // Date, id, payment, status and amount_str must be set here, before the fallback detail
        // rows below read them back through the getters.
        data.setId(readInt(obj, "id"));
        data.setInvoiceId(readString(obj, "invoice_id"));
        data.setAmount(readInt(obj, "amount"));
        data.setAmountText(readString(obj, "amount_str"));
        data.setPaymentId(readString(obj, "payment_id"));
        data.setPaymentLogo(readString(obj, "payment_logo"));
        data.setPayment(readString(obj, "payment"));
        data.setStatus(readString(obj, "status"));
        data.setExpiredTime(readString(obj, "expired_time"));
        data.setSuccess(readBoolean(obj, "is_success"));
        data.setInProcess(readBoolean(obj, "is_in_process"));
        data.setWaitingPayment(readBoolean(obj, "is_waiting_payment"));
        data.setRefund(readBoolean(obj, "is_refund"));
        data.setExpired(readBoolean(obj, "is_expired"));
        data.setDate(readString(obj, "date"));

        // Both account and name are required inside bank_account; getString throws JSONException
        // if either is missing.
        if (obj.has("bank_account")) {
            ArrayMap b = new ArrayMap();
            b.put("account", obj.getJSONObject("bank_account").getString("account"));
            b.put("name", obj.getJSONObject("bank_account").getString("name"));
            data.setBankAccount(b);
        }

        // Each content_details element is itself an array whose index 0 is the label and index 1
        // the value, e.g. ["Total","10000"] becomes label Total, value 10000. Items past index 1
        // are ignored, and an element with fewer than two items throws.
        if(obj.has("content_details")) {

            ArrayList a = new ArrayList();

            for (int i = 0; i < obj.getJSONArray("content_details").length(); i++) {

                JSONArray content = obj.getJSONArray("content_details").getJSONArray(i);

                a.add(new LabeledValue().setLabel(content.getString(0)).setValue(content.getString(1)));

            }

            data.setDetails(a);

        }else{

            // Without content_details, five rows are built in a fixed order: date, transaction id
            // (the numeric id, not invoice_id), payment, status and total from amount_str. Missing
            // fields show as empty strings and a missing id as 0.
            ArrayList a = new ArrayList();

            a.add(new LabeledValue().setLabel(context.getString(R.string.date)).setValue(data.getDate()));
            a.add(new LabeledValue().setLabel(context.getString(R.string.transaction_id)).setValue(String.valueOf(data.getId())));
            a.add(new LabeledValue().setLabel(context.getString(R.string.payment)).setValue(data.getPayment()));
            a.add(new LabeledValue().setLabel(context.getString(R.string.status)).setValue(data.getStatus()));
            a.add(new LabeledValue().setLabel(context.getString(R.string.total)).setValue(data.getAmountText()));

            data.setDetails(a);

        }

        // Status is matched case-insensitively, e.g. "sukses" becomes SUKSES and sets success.
        // getStatus can't be null here because readString gives an empty string instead, and that
        // empty string, like any unlisted value, matches no case and leaves the flags as read from
        // JSON.
        switch (data.getStatus().toUpperCase()) {
            case "WP":
            case "TAGIHAN":
            case "UNPAID":
                data.setWaitingPayment(true);
                break;
            case "IP":
            case "PROSES":
                data.setInProcess(true);
                break;
            case "SUKSES":
            case "OK":
                data.setSuccess(true);
                break;
            case "RF":
            case "REFUND":
                data.setRefund(true);
                break;
            case "BATAL":
            case "CL":
            case "GAGAL":
                data.setExpired(true);
                break;
        }

        return data;
    }

    /**
     * Gives false when the key is absent.
     */
    private static boolean readBoolean(JSONObject obj, String name) throws JSONException {
        return obj.has(name) && obj.getBoolean(name);
    }

    /**
     * Gives 0 when the key is absent, so a missing id and an id of 0 look the same.
     */
    private static int readInt(JSONObject obj, String name) throws JSONException {
        return obj.has(name) ? obj.getInt(name) : 0;
    }

    /**
     * Gives an empty string when the key is absent, which keeps the later status switch from
     * receiving null.
     */
    private static String readString(JSONObject obj, String name) throws JSONException {
        return obj.has(name) ? obj.getString(name) : "";
    }

    public ArrayList getDetails() {
        return this.details;
    }

    public String getAmountText() {
        return this.amountText;
    }

    public ArrayMap getBankAccount() {
        return bankAccount;
    }

    public String getDate() {
        return this.date;
    }

    public String getExpiredTime() {
        return this.expiredTime;
    }

    public int getId() {
        return this.id;
    }

    public String getInvoiceId() {
        return this.invoiceId;
    }

    public String getPayment() {
        return this.payment;
    }

    public String getPaymentId() {
        return this.paymentId;
    }

    public String getPaymentLogo() {
        return this.paymentLogo;
    }

    public String getStatus() {
        return this.status;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public boolean isInProcess() {
        return this.inProcess;
    }

    public boolean isRefund() {
        return this.refund;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public boolean isWaitingPayment() {
        return this.waitingPayment;
    }

    public void setAmount(int i) {
        this.amount = i;
    }

    public void setAmountText(String s) {
        this.amountText = s;
    }

    public void setBankAccount(ArrayMap b) {
        this.bankAccount = b;
    }

    public void setExpiredTime(String s) {
        this.expiredTime = s;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setDetails(ArrayList a) {
        this.details = a;
    }

    public void setExpired(boolean b) {
        this.expired = b;
    }

    public void setDate(String s) {
        this.date = s;
    }

    public void setInProcess(boolean b) {
        this.inProcess = b;
    }

    public void setInvoiceId(String s) {
        this.invoiceId  = s;
    }

    public void setPayment(String s) {
        this.payment = s;
    }

    public void setPaymentId(String s) {
        this.paymentId = s;
    }

    public void setPaymentLogo(String s) {
        this.paymentLogo = s;
    }

    public void setRefund(boolean b) {
        this.refund = b;
    }

    public void setStatus(String s) {
        this.status = s;
    }

    public void setSuccess(boolean b) {
        this.success = b;
    }

    public void setWaitingPayment(boolean b) {
        this.waitingPayment = b;
    }

}
