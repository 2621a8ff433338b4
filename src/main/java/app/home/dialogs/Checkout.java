/*
 * Runs a step-by-step purchase flow for one voucher inside one reused bottom sheet, then submits
 * the order and follows the resulting transaction. advance() reads the current state and picks the
 * next missing step: coupon list, empty-address notice, quantity, customer id and phone form,
 * saved address list, or order summary. Each step either stores its input and calls
 * reopenCheckout(), which copies state into a fresh Checkout and advances it, or dismisses the
 * sheet so advance() runs again on the same instance. Buying goes submitOrder, dispatchOrder (to
 * the listener if set, otherwise submitRequest), an optional PIN prompt, then postOrder. postOrder
 * posts the order, resends it when a token broadcast arrives, and polls the transaction until it
 * settles or a per-second counter reaches its limit. CheckInfoPanel polls a separate check request
 * to show customer or billing information on the summary.
 */
package app.home.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import app.adapters.CouponAdapter;
import app.config.AppStore;
import dialogs.AlertHelper;
import keyboard.KeyboardVisibility;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;
import util.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Address;
import app.config.MenuItem2;
import app.config.Person;
import app.config.Product2;
import app.config.Query;
import app.config.ShippingInfo;

/**
 * The instance holds all checkout state in fields that the show* steps read, so setVoucher (and
 * usually the phone and customer setters) must run before advance(). A CheckoutListener, when set,
 * takes over error display, contact picking, dispatch and the final hand-off. Without one, the
 * class shows alerts itself and opens the transaction details screen.
 */
public class Checkout {
    private final Activity activity;
    /**
     * The voucher being bought. Almost every step reads it, along with the product that setVoucher
     * looks up from it, so it must be set before advance().
     */
    private Product2 voucher;
    /**
     * Starts empty rather than null, and setCustomerId maps null to empty, so the isEmpty() checks
     * in advance() and the summary can call it directly.
     */
    private String customerId = "";
    /**
     * Text to prefill into the customer id field of the phone form. It may stay null, in which
     * case the field is left as inflated.
     */
    private String draftCustomerId;
    private Drawable endIcon;
    /**
     * Starts empty, and setPhoneNumber maps null to empty, so advance() can test isEmpty() without
     * a null check.
     */
    private String phoneNumber = "";
    private String draftPhoneNumber;
    /**
     * One-shot flag. openCoupons sets it, and advance() clears it while showing the coupon sheet,
     * so the following advance() goes back to the normal steps.
     */
    private boolean showCouponOnStart;
    /**
     * One bottom sheet shared by every step. Each show* method replaces its content view and
     * listeners, and advance() calls show() on it afterwards.
     */
    BottomSheetDialog sheet;
    /**
     * Zero means no quantity has been chosen yet. The order, coupon and shipping-cost requests all
     * send 1 in that case.
     */
    private int quantity;
    private final AppStore session;
    private final SQLiteDatabase database;
    /**
     * Applied coupon, or null. It is kept on this instance across the coupon sheet, because that
     * sheet returns through onSheetDismissed rather than reopenCheckout.
     */
    private CouponAdapter.CouponItem coupon;
    /**
     * Mirrors whether a favorites row exists for this voucher. It is read when the summary is
     * built and flipped by toggleFavorite.
     */
    private boolean favorite;
    /**
     * Chosen courier from the shipping-cost list. Its id is kept in firstName, the display name in
     * lastName, the cost text in city, the estimate sentence in region and the payment total text
     * in postcode.
     */
    private Person courier;
    /**
     * Saved address picked from the shipping_address table. showShippingDialog shows which table
     * column each of its getters holds.
     */
    private ShippingInfo shippingAddress;
    /**
     * Product found from the voucher's product id. A non-null subtitle means a customer id is
     * required, and isClickable means a phone number is required.
     */
    private MenuItem2 product;
    private CheckoutListener listener;
    /**
     * Payment id sent with the order. Building the summary resets it to "balance", and the payment
     * picker overwrites it.
     */
    private String paymentMethod;
    /**
     * When true, advance() skips the customer id and phone form even if those values are empty.
     */
    private boolean skipCustomerForm;
    private Drawable image;
    private FavoriteListener favoriteListener;
    /**
     * Created once by postOrder and reused across token resends and polling. It is dismissed on
     * failures and by openTransactionDetails.
     */
    private LoadingDialog progressDialog;
    /**
     * Registered by postOrder at most once per instance while it is null. It is unregistered and
     * set back to null when the order is accepted, on a request error, or when a broadcast arrives
     * without a token.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * A JSONArray of label/value pairs, a String, or null. When set, the summary shows it directly
     * instead of starting a live check.
     */
    private Object billingDetails;
    /**
     * Seconds counter for transaction polling. postOrder sets it to 1, and pollTimer adds one each
     * second.
     */
    private int pollCount = 0;
    /**
     * Background timer that only increments pollCount. openTransactionDetails and the final
     * polling branch cancel it.
     */
    private Timer pollTimer;
    private final int maxPollCount = 10;
    /**
     * The courier or payment picker currently on screen. Its row click handlers dismiss it through
     * this field, so only the most recently shown picker can be closed this way.
     */
    private AlertDialog dialog;

    /**
     * Sets up a fresh sheet and an empty state. quantity 0 and both flags false make advance()
     * depend only on the voucher and the values set afterwards.
     */
    public Checkout(Activity activity) {
        this.sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.session = AppStore.getInstance(activity);
        this.quantity = 0;
        this.showCouponOnStart = false;
        this.skipCustomerForm = false;
        // Both the favorites check and toggle and the saved address list use this one database
        // handle.
        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        this.database = dbHelper.getReadableDatabase();
    }

    /**
     * Ends order tracking. It stops the seconds counter and hides the progress dialog. Without a
     * listener, it opens TransactionDetailsActivity with the id and any response body, then
     * finishes the host activity. With a listener, it passes the id and body to
     * onTransactionComplete. result is null when the details could not be read.
     */
    private void openTransactionDetails(int id, String result) {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (this.listener == null) {
            this.sheet.dismiss();
            Intent intent = new Intent(this.activity, TransactionDetailsActivity.class);
            intent.putExtra("id", id);
            // The "data" extra is only added when a response body exists, so the details screen
            // receives just the id after a failed or unreadable poll.
            if (result != null) {
                intent.putExtra("data", result);
            }
            this.activity.startActivity(intent);
            // Finishing the host means back navigation from the details screen does not land on
            // the checkout activity.
            this.activity.finish();
        } else {
            this.sheet.dismiss();
            this.listener.onTransactionComplete(id, result);
        }
    }

    /**
     * Restarts the flow with a fresh Checkout that carries the fields copied below, then advances
     * it so the next missing step appears. Coupon, payment choice, billing details, favorite
     * listener, end icon and skipCustomerForm are not copied, so the new instance starts with them
     * at their defaults.
     */
    private void reopenCheckout() {
        if (Checkout.this.sheet.isShowing()) {
            Checkout.this.sheet.dismiss();
        }
        Checkout checkout = new Checkout(Checkout.this.activity);
        checkout.setQuantity(Checkout.this.quantity);
        checkout.setVoucher(Checkout.this.voucher);
        checkout.setCustomerId(Checkout.this.customerId);
        checkout.setPhoneNumber(Checkout.this.phoneNumber);
        checkout.setDraftCustomerId(Checkout.this.draftCustomerId);
        checkout.setDraftPhoneNumber(Checkout.this.draftPhoneNumber);
        checkout.setImage(Checkout.this.image);
        checkout.setCourier(Checkout.this.courier);
        checkout.setShippingAddress(Checkout.this.shippingAddress);
        checkout.setListener(Checkout.this.listener);
        // Because quantity, phone, address and courier are copied, advance() on the new instance
        // moves past every step those values satisfy.
        checkout.advance();
    }

    /**
     * Turns the shipping_costs results into Person rows and lists them in an AlertDialog. Tapping
     * one stores it as the courier and calls reopenCheckout. With both address and courier set, a
     * shipping voucher then reaches the order summary.
     */
    private void showCourierDialog(JSONArray results) {
        String estimation = this.activity.getResources().getString(R.string._estimation_);
        ArrayList<Person> couriers = new ArrayList<>();
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Person person = new Person();
                // The Person setters hold courier fields: id in firstName, name in lastName,
                // numeric cost in age, cost text in city, estimate in region, numeric payment
                // amount in zone and its text in postcode. submitOrder and showOrderDetails read
                // them back by the same mapping.
                person.setFirstName(result.getString("id"));
                person.setLastName(result.getString("name"));

                person.setAge(result.getInt("cost"));
                person.setCity(result.getString("cost_str"));

                // Each courier's etd value replaces {EST} in the localized estimation text, and
                // that whole sentence is what the list shows.
                person.setRegion(estimation.replace("{EST}", result.getString("etd")));

                person.setZone(result.getInt("payment_amount"));
                person.setPostcode(result.getString("payment_amount_str"));

                couriers.add(person);
            }
        } catch (JSONException ignored) {
        }
        // A JSONException stops parsing at the bad entry. The couriers read before it are still
        // listed, and an empty list still opens the dialog.
        View content = View.inflate(this.activity, R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(R.layout.order_courier_list, parent, false);
                return new CourierViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                CourierViewHolder viewHolder = (CourierViewHolder) holder;
                bindCourier(viewHolder, position);
            }

            @Override
            public int getItemCount() {
                return couriers.size();
            }

            // Dismisses the picker before restarting, because reopenCheckout builds a new instance
            // that does not know about this dialog.
            private void onCourierSelected(ArrayList<Person> data, int position, View view) {
                dialog.dismiss();
                courier = data.get(position);
                reopenCheckout();
            }

            public void bindCourier(CourierViewHolder holder, int position) {
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(couriers.get(position).getLastName());
                holder.estimation.setText(couriers.get(position).getRegion());
                holder.cost.setText(couriers.get(position).getCity());
                holder.itemView.setOnClickListener(v -> onCourierSelected(couriers, position, v));
            }
        });
        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(this.activity);
        builder.setCancelable(true);
        builder.setView(content);
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Lists every payment method. Disabled ones are greyed out, show the icon and get no click
     * listener. Choosing an enabled one sets paymentMethod to its id and writes its name into
     * apply, the summary's payment label, without rebuilding the summary.
     */
    private void showPaymentDialog(ArrayList<Query> queries, TextView apply) {
        View content = View.inflate(this.activity, R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                PaymentViewHolder viewHolder = (PaymentViewHolder) holder;
                bindPayment(viewHolder, position);
            }

            private void onPaymentSelected(ArrayList<Query> data, int position, TextView apply, View view) {
                dialog.dismiss();
                paymentMethod = data.get(position).getId();
                apply.setText(data.get(position).getName());
            }

            @Override
            public int getItemCount() {
                return queries.size();
            }

            @Override
            public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(R.layout.order_payment_list, parent, false);
                return new PaymentViewHolder(view);
            }

            public void bindPayment(PaymentViewHolder holder, int position) {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(queries.get(position).getName());
                // The click listener is only attached in the enabled branch, and setEnabled(false)
                // also blocks clicks on rows that a recycled holder may still carry a listener
                // for.
                if (!queries.get(position).isEnabled()) {
                    holder.name.setTextColor(Checkout.this.activity.getResources().getColor(R.color.gray));
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.name.setTextColor(Checkout.this.activity.getResources().getColor(R.color.black));
                    holder.icon.setVisibility(View.GONE);
                    holder.itemView.setEnabled(true);
                    holder.itemView.setOnClickListener(v -> onPaymentSelected(queries, position, apply, v));
                }
            }
        });
        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(this.activity);
        builder.setCancelable(true);
        builder.setView(content);
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Collects the order fields from the current state into the session's base parameters, then
     * hands them to dispatchOrder. notification is the message number typed in the summary, or an
     * empty string when that option is unchecked.
     */
    private void submitOrder(int id, String notification) {
        Map<String, String> params = this.session.buildRequestParams();
        // An id of 0 falls back to the current voucher. confirmBuy passes the voucher id in both
        // of its branches.
        params.put("voucher_id", String.valueOf(id == 0 ? this.voucher.getId() : id));
        params.put("id_plgn", (this.customerId != null && !this.customerId.isEmpty()) ? this.customerId : "");
        params.put("phone", this.phoneNumber != null ? this.phoneNumber : "");
        // For example, quantity 0 (never chosen) is sent as "1", and quantity 3 as "3".
        params.put("quantity", this.quantity == 0 ? "1" : String.valueOf(this.quantity));
        params.put("sms_notification", notification);
        if (this.coupon != null) {
            params.put("coupon_code", this.coupon.getCode());
            params.put("coupon_ref_id", this.coupon.getExtra());
        }
        // For shipping orders, the address's phone, stored as trackingNumber, replaces the phone
        // key. The province id comes from fee, the city id from days, the postal code from note
        // and the street address from etaText.
        if (this.shippingAddress != null) {
            params.put("phone", this.shippingAddress.getTrackingNumber());
            params.put("shipping[name]", this.shippingAddress.getCourier());
            params.put("shipping[phone]", this.shippingAddress.getTrackingNumber());
            params.put("shipping[province_id]", String.valueOf(this.shippingAddress.getFee()));
            params.put("shipping[city_id]", String.valueOf(this.shippingAddress.getDays()));
            params.put("shipping[postal_code]", this.shippingAddress.getNote());
            params.put("shipping[address]", this.shippingAddress.getEtaText());
        }
        // Only the courier's id, kept in firstName, is sent. The cost and estimate are only
        // displayed.
        if (this.courier != null) {
            params.put("shipping[courier_id]", this.courier.getFirstName());
        }
        params.put("payment", this.paymentMethod != null ? this.paymentMethod : "");
        dispatchOrder(params);
    }

    /**
     * A listener receives the Checkout and the parameters and can continue through the public
     * submitRequest. Without a listener, the request goes straight on. The token receiver in
     * postOrder also re-enters here with the token added.
     */
    private void dispatchOrder(Map<String, String> params) {
        if (this.listener != null) {
            this.listener.onDispatch(this, params);
        } else {
            submitRequest(params);
        }
    }

    /**
     * Sends the order and starts tracking it. It adds stored location values, falls back to the
     * saved user phone, shows the shared progress dialog, and registers the token receiver once.
     * It then posts to the "order" URL. An accepted order dismisses the sheet, starts the seconds
     * counter and polls the transaction with the returned id.
     */
    private void postOrder(final Map<String, String> params) {
        // Missing location preferences are sent as empty strings, and a missing location_updated
        // as "0".
        params.put("longitude", this.session.getPrefs().getString("longitude", ""));
        params.put("latitude", this.session.getPrefs().getString("latitude", ""));
        long locUpdated = this.session.getPrefs().getLong("location_updated", 0L);
        params.put("location_updated", String.valueOf(locUpdated));
        // An empty phone, as submitOrder sends when no number was entered, is replaced by the
        // stored user phone. A missing phone key is left as it is.
        if (params.get("phone") != null && params.get("phone").isEmpty()) {
            params.put("phone", this.session.getPrefs().getString("user_phone", ""));
        }

        // Reusing one dialog keeps a single spinner on screen when the token receiver sends the
        // order again.
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog.LoadingDialogBuilder(this.activity)
                .setMessage(this.activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        }
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }

        // When a broadcast carries a "token" extra, the same params map gets the token and goes
        // back through dispatchOrder, so the order is sent again with it. A broadcast without a
        // token unregisters the receiver and hides the spinner. RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        if (tokenReceiver == null) {
            this.tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (i.getStringExtra("token") != null) {
                        params.put("token", i.getStringExtra("token"));
                        dispatchOrder(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            ContextCompat.registerReceiver(activity, tokenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // The client is kept final because pollTransaction reuses it for every follow-up request.
        final ApiClient client = new ApiClient(activity);
        client.request(session.getApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // "success" is the outcome of the request and "status" the outcome of the
                    // order. Both must be true before the receiver is removed and polling starts.
                    // Otherwise the server's message is shown and the spinner hidden.
                    if (json.getBoolean("success")) {
                        if (json.getBoolean("status")) {
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            // Remembers the number used for this product: the customer id when one
                            // was sent, otherwise the phone.
                            session.addLastNumber(product.getId(), params.get("id_plgn").isEmpty() ? params.get("phone") : params.get("id_plgn"));
                            sheet.dismiss();

                            // Counts seconds since the order was placed, used to limit polling
                            pollCount = 1;
                            pollTimer = new Timer();
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollCount += 1;
                                }
                            }, 0, 1000);

                            // The progress dialog stays visible while polling.
                            // openTransactionDetails or a follow-up step hides it.
                            pollTransaction(client, json.getJSONObject("results").getInt("id"));
                        } else {
                            progressDialog.dismiss();
                            showError(json.getString("message"));
                        }
                    } else {
                        progressDialog.dismiss();
                        showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showError(e.getMessage());
                }
            }

            // A request failure also unregisters the receiver, so the next postOrder call
            // registers a new one.
            @Override
            public void onError(String message) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                progressDialog.dismiss();
                showError(message);
            }
        });
    }

    private void setCourier(Person courier) {
        this.courier = courier;
    }

    /**
     * Routes errors to the listener when one is set, so a host that supplies a listener controls
     * how messages appear. Otherwise it uses an alert.
     */
    private void showError(String message) {
        if (this.listener == null) {
            AlertHelper.show(this.activity, message, false);
        } else {
            this.listener.showError(message);
        }
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private void setShippingAddress(ShippingInfo shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Requests shipping costs for the chosen address and the current quantity through the "get"
     * endpoint. On success it opens the courier picker. It needs shippingAddress to be set, which
     * onAddressSelected does just before calling it.
     */
    private void fetchShippingCosts() {
        final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(this.activity)
            .setMessage(this.activity.getString(R.string.processing))
            .setCancelable(false)
            .build();
        progressDialog.show();

        Map<String, String> params = session.buildRequestParams();
        // Parameters are nested under requests[shipping_costs], and the answer comes back under
        // the "shipping_costs" key of the response.
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(this.voucher.getId()));

        // The province id is read from fee, the city id from days and the postal code from note,
        // matching how showShippingDialog fills ShippingInfo.
        params.put("requests[shipping_costs][province_id]", String.valueOf(this.shippingAddress.getFee()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(this.shippingAddress.getDays()));
        params.put("requests[shipping_costs][postal_code]", this.shippingAddress.getNote());
        params.put("requests[shipping_costs][quantity]", this.quantity == 0 ? "1" : String.valueOf(this.quantity));

        ApiClient client = new ApiClient(this.activity);
        client.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    // Both the outer response and the nested shipping_costs block must report
                    // success. Otherwise the matching message is shown, and the user stays with
                    // the sheet closed.
                    if (json.getBoolean("success")) {
                        JSONObject results = json.getJSONObject("shipping_costs");
                        if (results.getBoolean("success")) {
                            showCourierDialog(results.getJSONArray("results"));
                        } else {
                            showError(results.getString("message"));
                        }
                    } else {
                        showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                showError(message);
            }
        });
    }

    /**
     * Builds the coupon sheet. The network request is deferred to onCouponShown so it starts once
     * the sheet is on screen. Closing the sheet in any way (back arrow, picking a coupon, Apply)
     * runs onSheetDismissed, which calls advance() on this same instance with the coupon kept.
     */
    private void showCouponDialog() {
        View content = View.inflate(this.activity, R.layout.order_coupon_dialog, null);
        Toolbar toolbar = content.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }
        EditText codeEditText = content.findViewById(R.id.code);
        // An applied coupon's code is prefilled, so pressing Apply unchanged keeps it, and
        // clearing the field removes it.
        if (this.coupon != null) {
            codeEditText.setText(this.coupon.getCode());
        }
        MaterialButton applyButton = content.findViewById(R.id.button);
        TextView emptyTextView = content.findViewById(R.id.title);
        LinearLayout progressLayout = content.findViewById(R.id.progressLayout);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        CouponAdapter adapter = new CouponAdapter();
        recyclerView.setAdapter(adapter);
        // The shared sheet may have been made non-cancelable elsewhere, so the coupon step turns
        // cancelation back on explicitly.
        this.sheet.setCancelable(true);
        this.sheet.setContentView(content);
        this.sheet.setOnDismissListener(di -> onSheetDismissed(di));
        this.sheet.setOnShowListener(di -> onCouponShown(content, toolbar, adapter, applyButton, codeEditText, progressLayout, emptyTextView, di));
    }

    /**
     * Shown when a shipping voucher has no saved addresses. The close button dismisses the sheet,
     * and the main button opens ShippingAddressActivity in add mode.
     */
    private void showEmptyAddressDialog() {
        View content = View.inflate(this.activity, R.layout.order_shipping_dialog, null);
        content.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        content.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        content.findViewById(R.id.close).setOnClickListener(v -> closeShippingSheet(v));
        content.findViewById(R.id.button).setOnClickListener(v -> addShippingAddress(v));
        this.sheet.setContentView(content);
        this.sheet.setOnShowListener(di -> expandShippingSheet(content, di));
    }

    /**
     * Removes itself first, so later dismissals of the shared sheet, such as the one in
     * openCoupons or reopenCheckout, do not run advance() a second time.
     */
    private void onSheetDismissed(DialogInterface di) {
        this.sheet.setOnDismissListener(null);
        advance();
    }

    /**
     * Opens a new Checkout for the product the inquiry returned. It carries the phone, the
     * customer id and the listener, plus billing details taken from the results. advance() then
     * shows that product's summary with the details filled in.
     */
    private void openPpobTransaction(JSONObject results, Product2 voucher) throws JSONException {
        Checkout checkout = new Checkout(this.activity);
        checkout.setVoucher(voucher);
        boolean isList = results.has("billing_details");
        // With a "billing_details" key, a non-empty array is passed and an empty one becomes null.
        // Otherwise the "sn" string is passed, and an empty sn becomes null. For example,
        // billing_details of [] gives null, so the new summary starts a live check instead.
        checkout.setBillingDetails(isList ? (results.getJSONArray("billing_details").length() > 0 ? results.getJSONArray("billing_details") : null) : (results.getString("sn").isEmpty() ? null : results.getString("sn")));

        checkout.setPhoneNumber(this.phoneNumber);
        if (this.customerId != null) {
            checkout.setCustomerId(this.customerId);
        }
        if (this.listener != null) {
            checkout.setListener(this.listener);
        }
        checkout.advance();
    }

    /**
     * Asks for the transaction's details and decides what to do next. Inquiry or check products
     * may open a follow-up checkout or a choice dialog. If still processing, it asks again as soon
     * as the previous answer arrives. Everything else goes to openTransactionDetails. Failures
     * also end there with a null body.
     */
    private void pollTransaction(final ApiClient client, final int transactionId) {
        this.session.requestTransactionDetails(client, transactionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // A count of zero means the seconds counter was never started, so the details open
                // straight away without parsing.
                if (pollCount == 0) {
                    openTransactionDetails(transactionId, null);
                    return;
                }
                try {
                    JSONObject transDetails = new JSONObject(body).getJSONObject("transaction_details");
                    if (transDetails.getBoolean("success")) {
                        JSONObject results = transDetails.getJSONObject("results");
                        // Only inquiry or check transactions get the follow-up handling below. Any
                        // other successful transaction opens its details with the body.
                        if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) ||
                            (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"))) {
                            // A returned ppob_product starts a new checkout for that product. This
                            // keeps pollTimer running and the current sheet untouched, apart from
                            // hiding the spinner.
                            if (results.has("ppob_product")) {
                                progressDialog.dismiss();
                                openPpobTransaction(results, Product2.fromJson(activity, results.getJSONObject("ppob_product")));
                            } else {
                                // A non-empty product_choices.items list opens
                                // ProductChoicesDialog for this transaction id instead of the
                                // details screen.
                                if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    progressDialog.dismiss();
                                    new ProductChoicesDialog(activity, results.getInt("id"), results.getJSONObject("product_choices")).show();
                                } else {
                                    // Keep polling while the transaction is still processing, up to the limit
                                    if (!results.getBoolean("is_in_process") || pollCount >= maxPollCount) {
                                        // With a counter that starts at 1 and maxPollCount 10,
                                        // polling ends after about nine seconds of in-process
                                        // answers even if the transaction is still running.
                                        if (pollTimer != null) {
                                            pollTimer.cancel();
                                            pollTimer.purge();
                                            pollTimer = null;
                                        }
                                        openTransactionDetails(transactionId, body);
                                    } else {
                                        pollTransaction(client, transactionId);
                                    }
                                }
                            }
                        } else {
                            openTransactionDetails(transactionId, body);
                        }
                    } else {
                        // A response whose transaction_details block reports failure still opens
                        // the details, passing the body as received.
                        openTransactionDetails(transactionId, body);
                    }
                } catch (JSONException e) {
                    // Unparseable bodies and request errors both open the details with only the
                    // id.
                    openTransactionDetails(transactionId, null);
                }
            }

            @Override
            public void onError(String message) {
                openTransactionDetails(transactionId, null);
            }
        });
    }

    private void closeCouponSheet(View view) {
        sheet.dismiss();
    }

    /**
     * Builds the order summary sheet. It shows the favorite toggle, image, product and voucher
     * names, the HTML description, either the shipping block or the customer id and phone rows
     * with an optional live check panel, the price, the payment picker and the coupon link. The
     * buy button is wired to confirmBuy. The sheet is shown by advance() afterwards.
     */
    private void showOrderDetails() {
        View content = View.inflate(this.activity, R.layout.order_details_dialog, null);
        ((TextView) content.findViewById(R.id.title)).setText(R.string.order_details);
        content.findViewById(R.id.dialogCloseButton).setOnClickListener(v -> closeDetailsSheet(v));
        // The favorite button is only shown and wired when a FavoriteListener is set, because
        // toggleFavorite reports every change to it.
        if (this.favoriteListener != null) {
            ImageButton button = content.findViewById(R.id.buttonFavorite);
            // Any row with this voucher id counts as a favorite. The count is only compared with
            // zero.
            this.favorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + this.voucher.getId(), null) != 0;
            if (this.favorite) {
                button.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_favorite_primary_24dp));
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> toggleFavorite(button, v));
        }
        // Without an image set, the image view is hidden rather than left empty.
        ImageView imageView = content.findViewById(R.id.imageView);
        if (this.image != null) {
            imageView.setImageDrawable(image);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView productNameTextView = content.findViewById(R.id.productName);
        TextView providerNameTextView = content.findViewById(R.id.providerName);
        TextView voucherNameTextView = content.findViewById(R.id.voucher);
        TextView priceTextView = content.findViewById(R.id.price);
        TextView customerIdTextView = content.findViewById(R.id.customerId);
        TextView phoneNumberTextView = content.findViewById(R.id.phoneNumber);

        productNameTextView.setText(this.product.getTitle());
        ((TextView) content.findViewById(R.id.labelProviderName)).setText(this.product.getDescription());
        providerNameTextView.setText(this.voucher.getProviderName());
        ((TextView) content.findViewById(R.id.labelVoucher)).setText(this.product.getTag());
        voucherNameTextView.setText(this.voucher.getName());
        // The description block stays hidden unless the session has a non-empty description for
        // this product and voucher. Links tapped inside it close the sheet and go through
        // session.openLink instead of loading in the WebView.
        String description = session.getVoucherDescription(this.voucher.getProductId(), this.voucher.getId());
        if (description != null && !description.isEmpty()) {
            WebView webView = content.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    session.openLink(url);
                    return true;
                }
            });
            session.loadHtml(this.activity, webView, description);
            content.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // With a shipping address, the courier is read without a null check. It is expected to be
        // set together with the address, as the courier picker does before reopenCheckout. The
        // payment amount shown is the courier's payment total text, not the voucher price.
        if (this.shippingAddress != null) {
            ((TextView) content.findViewById(R.id.shippingReceiver)).setText(this.shippingAddress.getCourier());
            ((TextView) content.findViewById(R.id.shippingPhone)).setText(this.shippingAddress.getTrackingNumber());
            // Combines street (etaText), city (service), province (address) and postal code
            // (note), the same pieces the address list shows.
            String address = this.shippingAddress.getEtaText() + " " + this.shippingAddress.getService() + " - " + this.shippingAddress.getAddress() + " " + this.shippingAddress.getNote();
            ((TextView) content.findViewById(R.id.shippingAddress)).setText(address);

            ((TextView) content.findViewById(R.id.courierName)).setText(this.courier.getLastName());
            ((TextView) content.findViewById(R.id.courierCost)).setText(this.courier.getCity());
            ((TextView) content.findViewById(R.id.etd)).setText(this.courier.getRegion().substring(5));
            ((TextView) content.findViewById(R.id.paymentAmount)).setText(this.courier.getPostcode());
        } else {
            // Orders without shipping hide the shipment block and show the voucher's own price
            // text as the amount.
            content.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) content.findViewById(R.id.paymentAmount)).setText(this.voucher.getPriceText());
        }

        CheckInfoPanel panel = null;
        // Customer id and phone rows, and the check panel, only apply when the voucher has no
        // shipping. For shipping vouchers both rows are hidden.
        if (this.voucher.getShipping() == 0) {
            Address item = this.session.getChecker(this.voucher.getProviderId(), this.voucher.getId());
            // Billing details passed in from a previous inquiry are shown directly, and no check
            // request is made.
            if (this.billingDetails != null) {
                panel = new CheckInfoPanel(this.activity, content, item);
                panel.showResult(this.billingDetails);
            } else if (item != null) {
                panel = new CheckInfoPanel(this.activity, content, item);
                panel.start(this.customerId, this.phoneNumber);
            } else {
                item = new Address();
                item.setFloor(this.voucher.getProviderId());
                item.setRooms(this.voucher.getId());
                item.setCountry("");
                item.setStreet("customer_id");
            }
            // A product subtitle labels the customer id row. Without one, the whole row is hidden.
            if (this.product.getSubtitle() != null) {
                customerIdTextView.setText(this.customerId);
                ((TextView) content.findViewById(R.id.labelCustomerId)).setText(this.product.getSubtitle());
                // The customer id button is tried before the phone button, and only one panel is
                // created per summary.
                if (panel == null && this.voucher.getCustomerInfoButton() != null) {
                    item.setCountry(this.voucher.getCustomerInfoButton());
                    panel = new CheckInfoPanel(this.activity, content, item);
                    panel.start(this.customerId, this.phoneNumber);
                }
            } else {
                ((LinearLayout) customerIdTextView.getParent().getParent()).setVisibility(View.GONE);
            }
            // Products that take a phone number show it. Otherwise the phone row is hidden.
            if (this.product.isClickable()) {
                phoneNumberTextView.setText(this.phoneNumber);
                if (panel == null && this.voucher.getPhoneInfoButton() != null) {
                    item.setCountry(this.voucher.getPhoneInfoButton());
                    panel = new CheckInfoPanel(this.activity, content, item);
                    panel.start(this.customerId, this.phoneNumber);
                }
            } else {
                ((LinearLayout) phoneNumberTextView.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerIdTextView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneNumberTextView.getParent().getParent()).setVisibility(View.GONE);
        }
        // For example, a price of 10000 with quantity 3 shows the formatted 10000, " x 3 = ", and
        // the formatted 30000. A quantity of 0 or 1 shows the voucher's own price text.
        priceTextView.setText(this.quantity > 1 ? (session.formatCurrency(this.voucher.getPrice()) + " x " + this.quantity + " = " + session.formatCurrency(this.voucher.getPrice() * this.quantity)) : this.voucher.getPriceText());

        // With no payment methods configured, the order is paid from "balance" and the payment
        // label is hidden.
        ArrayList<Query> payments = this.session.getPayments();
        if (payments.isEmpty()) {
            this.paymentMethod = "balance";
            content.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            // Maps payment ids to names and names back to ids
            Map<String, String> paymentMaps = new HashMap<>();
            ArrayList<String> enabledPayments = new ArrayList<>();
            for (int i = 0; i < payments.size(); i++) {
                Query query = payments.get(i);
                paymentMaps.put(query.getId(), query.getName());
                paymentMaps.put(query.getName(), query.getId());
                if (query.isEnabled()) {
                    enabledPayments.add(query.getName());
                }
            }
            // "balance" is preselected every time the summary is built. The label shows its name,
            // looked up in the two-way map by its id.
            this.paymentMethod = "balance";
            TextView paymentNameTextView = content.findViewById(R.id.selectedPaymentName);
            paymentNameTextView.setText(paymentMaps.get("balance"));
            // The picker opens unless the only enabled payment is the balance itself. For example,
            // with just Balance enabled, the label is hidden and nothing can be chosen. With
            // Balance and one other enabled, tapping opens showPaymentDialog with the full list,
            // disabled entries included.
            if (enabledPayments.size() != 1 || !enabledPayments.get(0).equals(paymentMaps.get("balance"))) {
                content.findViewById(R.id.selectedPaymentLayout).setOnClickListener(v -> openPaymentList(payments, paymentNameTextView, v));
            } else {
                content.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            }
        }

        // Shows the applied coupon code, or the "use coupon" text when none is applied. Tapping it
        // goes through openCoupons.
        TextView couponText = content.findViewById(R.id.coupon);
        couponText.setText(this.coupon != null ? this.coupon.getCode() : this.activity.getString(R.string.use_coupon));
        couponText.setOnClickListener(v -> openCoupons(v));

        MaterialCheckBox checkBox = content.findViewById(R.id.checkbox);
        TextInputEditText waEditText = content.findViewById(R.id.notification);
        TextInputLayout waLayout = ((TextInputLayout) waEditText.getParent().getParent());
        MaterialButton buyButton = content.findViewById(R.id.buttonBuy);
        // Because && binds tighter than ||, any shipping voucher enables the button. Otherwise it
        // needs a phone when the product takes one, and a customer id when the product has a
        // subtitle.
        buyButton.setEnabled((!this.phoneNumber.isEmpty() || !this.product.isClickable()) && (this.product.getSubtitle() == null || !this.customerId.isEmpty()) || this.voucher.getShipping() != 0);
        // The button label depends on the product id prefix first, then on the voucher name prefix
        // (case-insensitive), checked in this order. Otherwise it keeps the layout's text.
        if (this.voucher.getProductId().startsWith("rental") || this.voucher.getProductId().startsWith("sewa")) {
            buyButton.setText(R.string.rent_now);
        } else if (this.voucher.getProductId().startsWith("donasi")) {
            buyButton.setText(R.string.donation_now);
        } else if (this.voucher.getName().toLowerCase().startsWith("cek")) {
            buyButton.setText(R.string.cek_now);
        } else if (this.voucher.getName().toLowerCase().startsWith("bayar")) {
            buyButton.setText(R.string.pay_now);
        }
        buyButton.setOnClickListener(v -> confirmBuy(checkBox, waEditText, waLayout, v));
        // Any status other than 1 overrides both the label and the enabled state, whatever the
        // checks above decided.
        if (this.voucher.getStatus() != 1) {
            buyButton.setText(this.activity.getString(R.string.not_available));
            buyButton.setEnabled(false);
        }

        this.sheet.setContentView(content);
        this.sheet.setOnShowListener(di -> expandDetailsSheet(content, di));
    }

    /**
     * Sets the one-shot flag, then closes and reuses the same sheet. advance() then shows the
     * coupon list with the current order fields.
     */
    private void openCoupons(View view) {
        this.showCouponOnStart = true;
        this.sheet.dismiss();
        advance();
    }

    /**
     * Picking a coupon from the list replaces any typed code. Dismissing triggers
     * onSheetDismissed, which returns to the summary.
     */
    private void selectCoupon(CouponAdapter adapter, int index) {
        coupon = adapter.getItem(index);
        sheet.dismiss();
    }

    /**
     * Builds the form for the customer id and phone number. Field visibility follows the product:
     * a subtitle shows the customer id field with that hint, and isClickable shows the phone
     * field. Drafts are prefilled, contact pickers are attached when a listener exists, and Done
     * or the next button validates the input and restarts the flow.
     */
    private void showPhoneDialog() {
        View content = View.inflate(this.activity, R.layout.order_phone_number_dialog, null);
        TextInputEditText customerInputEditText = content.findViewById(R.id.customerId);
        TextInputLayout customerInputLayout = ((TextInputLayout) customerInputEditText.getParent().getParent());
        // The customer id field gets focus first when it is shown. The phone field only takes
        // focus if the customer id field did not.
        if (this.product.getSubtitle() != null) {
            customerInputLayout.setHint(this.product.getSubtitle());
            customerInputLayout.setVisibility(View.VISIBLE);
            if (endIcon != null) {
                customerInputLayout.setEndIconDrawable(endIcon);
            }
            customerInputLayout.setEndIconTintList(ContextCompat.getColorStateList(activity, R.color.colorPrimary));
            customerInputEditText.requestFocus();
        }
        TextInputEditText phoneInputEditText = content.findViewById(R.id.phoneNumber);
        TextInputLayout phoneInputLayout = ((TextInputLayout) phoneInputEditText.getParent().getParent());
        // When only the customer id is asked for, its keyboard action becomes Done, so pressing it
        // runs validation through the customer field's own editor action.
        if (!this.product.isClickable()) {
            phoneInputLayout.setVisibility(View.GONE);
            if (this.product.getSubtitle() != null) {
                customerInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            if (!customerInputEditText.isFocused()) {
                phoneInputEditText.requestFocus();
            }
        }
        // Contact picking relies on the listener, so the end-icon click handlers are only set when
        // one exists.
        if (this.listener != null) {
            customerInputLayout.setEndIconOnClickListener(v -> pickCustomerContact(customerInputEditText, v));
            phoneInputLayout.setEndIconOnClickListener(v -> pickPhoneContact(phoneInputEditText, v));
        }
        // The cursor is placed after the prefilled text, so typing continues at the end.
        if (this.draftCustomerId != null) {
            customerInputEditText.setText(this.draftCustomerId);
            customerInputEditText.setSelection(this.draftCustomerId.length());
        }
        if (this.draftPhoneNumber != null) {
            phoneInputEditText.setText(this.draftPhoneNumber);
            phoneInputEditText.setSelection(this.draftPhoneNumber.length());
        }
        // Only the phone field handles the keyboard's Done action. onPhoneEditorAction runs the
        // same checks as the next button.
        phoneInputEditText.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(customerInputEditText, phoneInputEditText, customerInputLayout, phoneInputLayout, v, actionId, event));
        FloatingActionButton actionButton = content.findViewById(R.id.next);
        actionButton.setColorFilter(Color.WHITE);
        // The next button is hidden while the keyboard is open and shown again when it closes.
        KeyboardVisibility.setEventListener(this.activity, isOpen -> setFabVisibility(actionButton, isOpen));
        actionButton.setOnClickListener(v -> validateCustomerForm(customerInputEditText, phoneInputEditText, customerInputLayout, phoneInputLayout, v));
        this.sheet.setContentView(content);
        this.sheet.setOnShowListener(di -> expandPhoneSheet(content, di));
    }

    /**
     * Applies the typed code. A non-empty code that differs from the current coupon creates a new
     * coupon with empty extra, name and description. An empty field clears the coupon. An
     * unchanged code keeps the existing coupon and its extra. The dismiss then returns to the
     * summary through onSheetDismissed.
     */
    private void applyCoupon(EditText codeEditText, View view) {
        String code = codeEditText.getText().toString();
        if (!code.isEmpty() && (this.coupon == null || !this.coupon.getCode().equals(code))) {
            this.coupon = new CouponAdapter.CouponItem().setCode(codeEditText.getText().toString()).setExtra("").setName("").setDescription("").setSelected(true);
        } else if (code.isEmpty()) {
            this.coupon = null;
        }
        sheet.dismiss();
    }

    /**
     * Asks for the PIN, then sends the parameters again with "pin" added. submitRequest then goes
     * straight to postOrder. Canceling only closes the PIN dialog and sends nothing.
     */
    private void requestPin(final Map<String, String> params) {
        PinDialog dialog = new PinDialog(this.activity);
        dialog.setListener(new PinDialog.PinListener() {
            @Override
            public void onConfirm(PinDialog dlg, String pin) {
                dlg.dismiss();
                params.put("pin", pin);
                submitRequest(params);
            }

            @Override
            public void onCancel(PinDialog dlg) {
                dlg.dismiss();
            }
        }).show();
    }

    /**
     * Once the coupon sheet is visible, sets its peek height to the content's height and wires the
     * back arrow, list selection and Apply button. It then requests coupons for the current order
     * fields, and CouponCheckCallback receives the answer together with the sheet, progress, empty
     * text and adapter.
     */
    private void onCouponShown(View content, Toolbar toolbar, CouponAdapter adapter, MaterialButton buttonApply, EditText codeEditText, LinearLayout progressLayout, TextView emptyTextView, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }

        toolbar.setNavigationOnClickListener(v -> closeCouponSheet(v));
        adapter.setListener(index -> selectCoupon(adapter, index));
        buttonApply.setOnClickListener(v -> applyCoupon(codeEditText, v));

        // The coupon request mirrors the order fields, including quantity 0 sent as "1", the
        // courier id and the chosen payment id, so the server can match coupons to this exact
        // order.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[coupon][product]", String.valueOf(this.voucher.getProductId()));
        params.put("requests[coupon][provider_id]", String.valueOf(this.voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(this.voucher.getId()));
        params.put("requests[coupon][phone_number]", this.phoneNumber != null ? this.phoneNumber : "");
        params.put("requests[coupon][customer_id]", (this.customerId != null && !this.customerId.isEmpty()) ? this.customerId : "");
        params.put("requests[coupon][quantity]", this.quantity == 0 ? "1" : String.valueOf(this.quantity));
        params.put("requests[coupon][courier]", this.courier != null ? this.courier.getFirstName() : "");
        params.put("requests[coupon][payment]", this.paymentMethod != null ? this.paymentMethod : "");

        ApiClient client = new ApiClient(this.activity);
        client.request(session.getApiUrl("get"), params, new CouponCheckCallback(this, sheet, progressLayout, emptyTextView, adapter));
    }

    /**
     * Builds the quantity form, prefilled with the voucher's minimum. Done or the next button
     * accepts a value between the minimum and maximum, inclusive, and restarts the flow.
     */
    private void showQuantityDialog() {
        View content = View.inflate(this.activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantityInputEditText = content.findViewById(R.id.quantity);
        quantityInputEditText.setText(String.valueOf(this.voucher.getMinQty()));
        quantityInputEditText.setSelection(1);
        TextInputLayout quantityInputLayout = ((TextInputLayout) quantityInputEditText.getParent().getParent());
        // The helper text has {MIN} and {MAX} replaced once here. For example, min 1 and max 5
        // give the range 1 to 5, and the same text is used as the error message.
        final String errorMsg = this.activity.getString(R.string.quantity_helper).replace("{MIN}", String.valueOf(this.voucher.getMinQty())).replace("{MAX}", String.valueOf(this.voucher.getMaxQty()));
        quantityInputEditText.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorAction(quantityInputEditText, quantityInputLayout, errorMsg, v, actionId, event));
        FloatingActionButton actionButton = content.findViewById(R.id.next);
        actionButton.setColorFilter(Color.WHITE);
        KeyboardVisibility.setEventListener(this.activity, isOpen -> setNextFabVisibility(actionButton, isOpen));
        actionButton.setOnClickListener(v -> validateQuantity(quantityInputEditText, quantityInputLayout, errorMsg, v));
        this.sheet.setContentView(content);
        this.sheet.setOnShowListener(di -> expandQuantitySheet(content, di));
    }

    private void closeShippingSheet(View view) {
        sheet.dismiss();
    }

    /**
     * Lists saved addresses from the local shipping_address table, highest id first. Tapping one
     * stores it, closes the sheet and fetches shipping costs, which leads on to the courier
     * picker. The add button opens ShippingAddressActivity in add mode.
     */
    private void showShippingDialog() {
        View content = View.inflate(this.activity, R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        final ArrayList<ShippingInfo> addresses = new ArrayList<>();
        // moveToFirst is not checked, because the loop runs exactly getCount times, so an empty
        // table gives an empty list.
        Cursor c = this.database.rawQuery("select * from shipping_address order by id desc", null);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            ShippingInfo si = new ShippingInfo();
            // ShippingInfo setters hold table columns: id in quantity, name in courier, phone in
            // trackingNumber, province_id in fee, province in address, city_id in days, city in
            // service, postal_code in note and address in etaText.
            si.setQuantity(c.getInt(c.getColumnIndex("id")));
            si.setCourier(c.getString(c.getColumnIndex("name")));
            si.setTrackingNumber(c.getString(c.getColumnIndex("phone")));
            si.setFee(c.getInt(c.getColumnIndex("province_id")));
            si.setAddress(c.getString(c.getColumnIndex("province")));
            si.setDays(c.getInt(c.getColumnIndex("city_id")));
            si.setService(c.getString(c.getColumnIndex("city")));
            si.setNote(c.getString(c.getColumnIndex("postal_code")));
            si.setEtaText(c.getString(c.getColumnIndex("address")));
            addresses.add(si);
            c.moveToNext();
        }
        c.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View view = layoutInflater.inflate(R.layout.shipping_address_list, parent, false);
                return new AddressViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AddressViewHolder viewHolder = (AddressViewHolder) holder;
                bindAddress(viewHolder, position);
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }

            // The address is stored before the sheet closes, because fetchShippingCosts reads it
            // immediately.
            private void onAddressSelected(ShippingInfo data, View view) {
                shippingAddress = data;
                sheet.dismiss();
                fetchShippingCosts();
            }

            // Shows the receiver name, the phone and the address, built from street, city,
            // province and postal code.
            public void bindAddress(AddressViewHolder holder, int position) {
                final ShippingInfo info = addresses.get(position);
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.receiverName.setText(info.getCourier());
                holder.phoneText.setText(info.getTrackingNumber());
                String address = info.getEtaText() + ", " + info.getService() + ", " + info.getAddress() + " " + info.getNote();
                holder.addressText.setText(address);
                holder.itemView.setOnClickListener(v -> onAddressSelected(info, v));
            }
        });
        content.findViewById(R.id.close).setOnClickListener(v -> closeAddressSheet(v));
        content.findViewById(R.id.button).setOnClickListener(v -> addShippingAddressFromSheet(v));
        this.sheet.setContentView(content);
        this.sheet.setOnShowListener(di -> expandShippingListSheet(content, di));
    }

    /**
     * Closes the sheet and opens ShippingAddressActivity with "add" set to true.
     */
    private void addShippingAddress(View view) {
        this.sheet.dismiss();
        Intent intent = new Intent(this.activity, ShippingAddressActivity.class).putExtra("add", true);
        this.activity.startActivity(intent);
    }

    /**
     * Makes the sheet open to its full content height by setting the peek height once the sheet is
     * shown.
     */
    private static void expandShippingSheet(View content, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }
    }

    private void closeDetailsSheet(View view) {
        sheet.dismiss();
    }

    /**
     * Flips the favorite state. It deletes the favorites rows for this voucher id or inserts one
     * with product, provider and voucher ids, updates the icon and shows a toast. It is only wired
     * when a FavoriteListener exists, which it calls afterwards.
     */
    private void toggleFavorite(ImageButton button, View view) {
        if (this.favorite) {
            this.favorite = false;
            this.database.delete("favorites", "voucher_id=" + this.voucher.getId(), null);
            button.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_favorite_border_black_24dp));
            ToastHelper.make(this.activity, this.activity.getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        } else {
            this.favorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", this.voucher.getProductId());
            values.put("provider_id", this.voucher.getProviderId());
            values.put("voucher_id", this.voucher.getId());
            this.database.insert("favorites", null, values);
            button.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_favorite_primary_24dp));
            ToastHelper.make(this.activity, this.activity.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        }
        // The listener receives the voucher id and the new state after the database has changed.
        this.favoriteListener.onFavoriteChanged(this.voucher.getId(), this.favorite);
    }

    /**
     * Entry point for sending prepared order parameters, public so a listener's onDispatch can
     * continue the flow. When the session reports isReserved and no PIN has been added yet, the
     * PIN dialog comes first. Otherwise the order is posted.
     */
    public void submitRequest(Map<String, String> params) {
        if (this.session.isReserved() && !params.containsKey("pin")) {
            requestPin(params);
        } else {
            postOrder(params);
        }
    }

    private void openPaymentList(ArrayList<Query> payments, TextView apply, View view) {
        showPaymentDialog(payments, apply);
    }

    /**
     * Accepts a JSONArray of label/value pairs, a String, or null. CheckInfoPanel.showResult
     * handles the first two kinds, and null makes the summary run a live check instead.
     */
    public void setBillingDetails(Object details) {
        this.billingDetails = details;
    }

    /**
     * Null becomes an empty string, keeping the non-null rule that advance() and the summary
     * depend on.
     */
    public void setCustomerId(String id) {
        this.customerId = (id == null) ? "" : id;
    }

    public void setDraftCustomerId(String id) {
        this.draftCustomerId = id;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    /**
     * Set before advance() to let the flow reach the summary with an empty phone or customer id.
     */
    public void setSkipCustomerForm(boolean skipCustomerForm) {
        this.skipCustomerForm = skipCustomerForm;
    }

    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    /**
     * With the notification box checked, the typed number must be at least 8 characters long
     * before the order is submitted. For example, a 7-character entry only shows the error.
     * Unchecked, the order is submitted with an empty notification value.
     */
    private void confirmBuy(MaterialCheckBox checkBox, TextInputEditText waEditText, TextInputLayout waLayout, View view) {
        if (checkBox.isChecked()) {
            if (waEditText.getText() != null && waEditText.getText().toString().length() >= 8) {
                submitOrder(this.voucher.getId(), waEditText.getText().toString());
            } else {
                waLayout.setError(this.activity.getString(R.string.error_wa));
                waLayout.setErrorEnabled(true);
            }
        } else {
            submitOrder(this.voucher.getId(), "");
        }
    }

    /**
     * Gives the summary sheet its full content height as its peek height once it is shown.
     */
    private static void expandDetailsSheet(View content, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }
    }

    /**
     * Hides the next button while the soft keyboard is open.
     */
    private static void setFabVisibility(FloatingActionButton actionButton, boolean isOpen) {
        actionButton.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the form in order. A required customer id must be non-empty, then a required phone.
     * The first failing field gets the error. On success, the phone is stored only if the product
     * takes one, the customer id is stored, and the flow restarts in a new instance that carries
     * both.
     */
    private void validateCustomerForm(TextInputEditText customerInputEditText, TextInputEditText phoneInputEditText, TextInputLayout customerInputLayout, TextInputLayout phoneInputLayout, View view) {
        Editable customerId = customerInputEditText.getText();
        Editable phoneNumber = phoneInputEditText.getText();
        if (this.product.getSubtitle() != null && (customerId == null || customerId.length() == 0)) {
            customerInputLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", this.product.getSubtitle()));
        } else if (this.product.isClickable() && (phoneNumber == null || phoneNumber.length() == 0)) {
            phoneInputLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneInputLayout.setErrorEnabled(true);
        } else {
            if (this.product.isClickable()) {
                this.phoneNumber = phoneNumber != null ? phoneNumber.toString() : "";
            }
            if (customerId != null) {
                this.customerId = customerId.toString();
            }
            reopenCheckout();
        }
    }

    /**
     * Besides setting the peek height, it forces the soft keyboard visible and resizes the window,
     * so the form stays above the keyboard.
     */
    private static void expandPhoneSheet(View content, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (sheet.getWindow() != null) {
            sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }
    }

    /**
     * Called only when a listener exists, because the click handler is attached only in that case.
     */
    private void pickCustomerContact(TextInputEditText customerInputEditText, View v) {
        this.listener.pickCustomerContact(customerInputEditText);
    }

    private void pickPhoneContact(TextInputEditText phoneInputEditText, View v) {
        this.listener.pickPhoneContact(phoneInputEditText);
    }

    /**
     * Runs the same checks and storage as validateCustomerForm when Done is pressed. Other actions
     * are ignored. It returns false in every case.
     */
    private boolean onPhoneEditorAction(TextInputEditText customerInputEditText, TextInputEditText phoneInputEditText, TextInputLayout customerInputLayout, TextInputLayout phoneInputLayout, TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Editable customerId = customerInputEditText.getText();
            Editable phoneNumber = phoneInputEditText.getText();
            if (this.product.getSubtitle() != null && (customerId == null || customerId.length() == 0)) {
                customerInputLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", this.product.getSubtitle()));
            } else if (this.product.isClickable() && (phoneNumber == null || phoneNumber.length() == 0)) {
                phoneInputLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneInputLayout.setErrorEnabled(true);
            } else {
                if (this.product.isClickable()) {
                    this.phoneNumber = phoneNumber != null ? phoneNumber.toString() : "";
                }
                if (customerId != null) {
                    this.customerId = customerId.toString();
                }
                reopenCheckout();
            }
        }
        return handled;
    }

    /**
     * Accepts Done with a value inside the voucher's range, as validateQuantity does. It returns
     * false in every case.
     */
    private boolean onQuantityEditorAction(TextInputEditText quantityInputEditText, TextInputLayout quantityInputLayout, String errorMsg, TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Editable value = quantityInputEditText.getText();
            // For example, with min 1 and max 5, "3" sets quantity to 3 and restarts the flow,
            // while "7" or an empty field shows the range message.
            if (value != null && value.length() != 0 && Integer.parseInt(value.toString()) >= this.voucher.getMinQty() && Integer.parseInt(value.toString()) <= this.voucher.getMaxQty()) {
                this.quantity = Integer.parseInt(value.toString());
                reopenCheckout();
            } else {
                quantityInputLayout.setError(errorMsg);
                quantityInputLayout.setErrorEnabled(true);
            }
        }
        return handled;
    }

    public void setDraftPhoneNumber(String id) {
        this.draftPhoneNumber = id;
    }

    /**
     * Same keyboard rule as setFabVisibility, used by the quantity form.
     */
    private static void setNextFabVisibility(FloatingActionButton actionButton, boolean isOpen) {
        actionButton.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores the entered quantity and restarts the flow when it lies between the voucher's minimum
     * and maximum, inclusive. Otherwise it shows the range message.
     */
    private void validateQuantity(TextInputEditText quantityInputEditText, TextInputLayout quantityInputLayout, String errorMsg, View v) {
        Editable value = quantityInputEditText.getText();
        if (value != null && value.length() != 0 && Integer.parseInt(value.toString()) >= this.voucher.getMinQty() && Integer.parseInt(value.toString()) <= this.voucher.getMaxQty()) {
            this.quantity = Integer.parseInt(value.toString());
            reopenCheckout();
        } else {
            quantityInputLayout.setError(errorMsg);
            quantityInputLayout.setErrorEnabled(true);
        }
    }

    /**
     * Like expandPhoneSheet, it keeps the keyboard visible and resizes the window for the quantity
     * field.
     */
    private static void expandQuantitySheet(View content, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (sheet.getWindow() != null) {
            sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }
    }

    private void closeAddressSheet(View view) {
        sheet.dismiss();
    }

    /**
     * Closes the address list and opens ShippingAddressActivity with "add" set to true.
     */
    private void addShippingAddressFromSheet(View view) {
        sheet.dismiss();
        Intent intent = new Intent(this.activity, ShippingAddressActivity.class).putExtra("add", true);
        this.activity.startActivity(intent);
    }

    /**
     * Sets the address list sheet's peek height to its content height once shown.
     */
    private static void expandShippingListSheet(View content, DialogInterface di) {
        BottomSheetDialog sheet = (BottomSheetDialog) di;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(content.getHeight());
        }
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setListener(CheckoutListener listener) {
        this.listener = listener;
    }

    /**
     * Strips non-digits and rewrites a leading "628" as "08" for inputs of three or more
     * characters. For example, "+62 812-345" becomes "62812345" and then "0812345". Shorter inputs
     * are kept unchanged, so "12" stays "12". Null becomes an empty string.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() >= 3) {
            phoneNumber = phoneNumber.replaceAll("[\\D]", "");
            // Convert the international "628" prefix to the local "08" form
            if (phoneNumber.startsWith("628")) {
                phoneNumber = "08" + phoneNumber.substring(3);
            }
        } else if (phoneNumber == null) {
            phoneNumber = "";
        }
        this.phoneNumber = phoneNumber;
    }

    /**
     * Also looks up the product for the voucher's product id, because the steps read both. The
     * voucher itself must not be null here.
     */
    public void setVoucher(Product2 voucher) {
        this.voucher = voucher;
        this.product = this.session.getProductById(voucher.getProductId());
    }

    /**
     * Lets a host close the sheet, for example while a listener is handling dispatch. The null and
     * visibility checks make it a no-op when nothing is showing.
     */
    public void hideSheet() {
        if (this.sheet != null && this.sheet.isShowing()) {
            this.sheet.dismiss();
        }
    }

    /**
     * Chooses and shows the next step from the current state. It is called at the start, after
     * each restart by reopenCheckout, and after the coupon sheet closes.
     */
    public void advance() {
        // A voucher with its own order page skips the whole sheet flow. The page opens with
        // voucher_id, phone and customer_id appended, using "&" when the URL already has a "?" and
        // "?" otherwise.
        if (this.voucher.getOrderPageUrl() != null && !this.voucher.getOrderPageUrl().isEmpty()) {
            this.session.openLink(this.voucher.getOrderPageUrl() + (this.voucher.getOrderPageUrl().contains("?") ? "&" : "?") + "voucher_id=" + this.voucher.getId() + "&phone=" + (this.phoneNumber != null ? this.phoneNumber : "") + "&customer_id=" + (this.customerId != null ? this.customerId : ""));
        } else {
            // Show the next missing step of the checkout flow
            if (this.showCouponOnStart) {
                this.showCouponOnStart = false;
                showCouponDialog();
            } else if (this.voucher.getShipping() != 0 && DatabaseUtils.queryNumEntries(this.database, "shipping_address") == 0) {
                showEmptyAddressDialog();
            } else if ((this.voucher.getMinQty() <= this.quantity && this.quantity <= this.voucher.getMaxQty()) || this.voucher.getMaxQty() <= 1) {
                // The form appears when a required phone or customer id is still empty. It is
                // skipped for shipping vouchers and when skipCustomerForm is set.
                if (((this.phoneNumber.isEmpty() && this.product.isClickable()) || (this.product.getSubtitle() != null && this.customerId.isEmpty())) && this.voucher.getShipping() == 0 && !this.skipCustomerForm) {
                    showPhoneDialog();
                } else if (this.voucher.getShipping() != 0 && this.shippingAddress == null) {
                    showShippingDialog();
                } else {
                    showOrderDetails();
                }
            } else {
                showQuantityDialog();
            }
            // Every step above only prepares the sheet's content and listeners, and this call
            // shows it.
            this.sheet.show();
        }
    }

    /**
     * Receives the voucher id and the new favorite state after toggleFavorite has changed the
     * database.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int id, boolean favorite);
    }

    /**
     * Callbacks that move control to the host. showError replaces the alert, the pick methods fill
     * the given field from a contact, onDispatch receives the order parameters before posting, and
     * onTransactionComplete receives the transaction id and details body (null when unreadable).
     */
    public interface CheckoutListener {
        void showError(String message);
        void pickCustomerContact(TextInputEditText inputEditText);
        void pickPhoneContact(TextInputEditText inputEditText);
        void onDispatch(Checkout checkout, Map<String, String> params);
        void onTransactionComplete(int id, String data);
    }

    /**
     * Holds one courier row: the divider, plus the name, estimate and cost texts.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;

        CourierViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.name = itemView.findViewById(R.id.name);
            this.estimation = itemView.findViewById(R.id.estimation);
            this.cost = itemView.findViewById(R.id.cost);
        }
    }

    /**
     * Holds one payment row: the divider, the name and the icon shown for disabled methods.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final ImageView icon;

        PaymentViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.name = itemView.findViewById(R.id.name);
            this.icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holds one saved address row: the divider, the receiver name, the phone and the combined
     * address text.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView receiverName;
        private final TextView phoneText;
        private final TextView addressText;

        AddressViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.receiverName = itemView.findViewById(R.id.shippingReceiver);
            this.phoneText = itemView.findViewById(R.id.shippingPhone);
            this.addressText = itemView.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Shows a check result in the summary's checkInfo area. Either it renders given billing
     * details right away with showResult, or start() begins a check request that repeats until a
     * result arrives or the time runs out. The Address item's street is the request key, city the
     * check id, floor the provider id and rooms the voucher id.
     */
    static class CheckInfoPanel {
        /**
         * Ticks pollCount once per second from start() until cancelPoll, bounding how long empty
         * results are retried.
         */
        private Timer pollTimer;
        private int pollCount = 0;
        private final int maxPollCount = 10;
        Activity activity;
        LinearLayout infoView, resultLayout;
        LinearLayout infoLayout;
        TextView infoText;
        Address item;
        String customerId;
        String phoneNumber;
        ProgressBar progressBar;

        /**
         * Only looks up the views. No request is made until start() is called.
         */
        CheckInfoPanel(Activity activity, View content, Address item) {
            this.activity = activity;
            this.item = item;
            infoLayout = content.findViewById(R.id.checkInfo);
            resultLayout = content.findViewById(R.id.checkInfoResult);
            infoText = content.findViewById(R.id.checkInfoText);
            infoView = content.findViewById(R.id.checkInfoView);
            progressBar = content.findViewById(R.id.checkInfoProgressBar);
        }

        /**
         * Null ids become empty strings, the seconds counter restarts at 1 with a fresh timer, and
         * the first request goes out immediately.
         */
        void start(String customerId, String phoneNumber) {
            this.customerId = customerId == null ? "" : customerId;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
            pollCount = 1;
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0, 1000);
            requestCheckInfo();
        }

        /**
         * Shows the spinner, hides any old result, and sends a "check" action nested under the
         * item's street key to the "get" endpoint. The answer is read from the same key in the
         * response.
         */
        private void requestCheckInfo() {
            resultLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            AppStore session = AppStore.getInstance(activity);
            Map<String, String> params = session.buildRequestParams();
            params.put("requests[" + this.item.getStreet() + "][action]", "check");
            params.put("requests[" + this.item.getStreet() + "][id]", this.item.getCity());
            params.put("requests[" + this.item.getStreet() + "][provider_id]", String.valueOf(this.item.getFloor()));
            params.put("requests[" + this.item.getStreet() + "][voucher_id]", String.valueOf(this.item.getRooms()));
            params.put("requests[" + this.item.getStreet() + "][customer_id]", this.customerId != null ? this.customerId : "");
            params.put("requests[" + this.item.getStreet() + "][phone_number]", this.phoneNumber != null ? this.phoneNumber : "");
            ApiClient client = new ApiClient(activity);
            client.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String body) {
                    // A count of zero means start() never set up polling, so the panel is hidden
                    // and nothing is parsed.
                    if (pollCount == 0) {
                        infoLayout.setVisibility(View.GONE);
                        cancelPoll();
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(body);
                        if (json.getBoolean("success")) {
                            if (json.has(item.getStreet())) {
                                JSONObject results = json.getJSONObject(item.getStreet());
                                if (results.getBoolean("success")) {
                                    // An array under "results" is shown as label/value rows.
                                    // Otherwise a non-empty "result" string is shown as HTML.
                                    if ((results.has("results") && results.get("results") instanceof JSONArray)) {
                                        showResult(results.getJSONArray("results"));
                                    } else {
                                        if (!results.getString("result").isEmpty()) {
                                            showResult(results.getString("result"));
                                        } else {
                                            // No result yet: retry until the server's timeout (in seconds) passes
                                            int timeout = results.has("timeout") ? results.getInt("timeout") : maxPollCount;
                                            // Retries as soon as each empty answer arrives,
                                            // without a delay. The timer only bounds the total
                                            // time. For example, with timeout 10 the requests
                                            // repeat until the counter reaches 10, and then the
                                            // panel is hidden.
                                            if (pollCount < timeout) {
                                                requestCheckInfo();
                                                return;
                                            }
                                            infoLayout.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    infoLayout.setVisibility(View.GONE);
                                }
                            } else {
                                infoLayout.setVisibility(View.GONE);
                            }
                        } else {
                            infoLayout.setVisibility(View.GONE);
                        }
                        // Every final outcome, whether a result, a failure, a missing key or
                        // timing out, stops the seconds timer.
                        cancelPoll();
                    } catch (JSONException e) {
                        infoLayout.setVisibility(View.GONE);
                        cancelPoll();
                    }
                }

                @Override
                public void onError(String message) {
                    infoLayout.setVisibility(View.GONE);
                    cancelPoll();
                }
            });
        }

        /**
         * Shows a non-empty JSONArray as one row per entry, using elements 0 and 1 of each inner
         * array as label and value. A non-empty String is shown as HTML text. Anything else,
         * including a malformed row, hides the whole check area.
         */
        void showResult(Object response) {
            progressBar.setVisibility(View.GONE);
            if ((response instanceof JSONArray) && ((JSONArray) response).length() > 0) {
                infoText.setVisibility(View.GONE);
                infoView.removeAllViews();
                try {
                    for (int j = 0; j < ((JSONArray) response).length(); j++) {
                        // Each entry must itself be an array of at least two strings. A bad entry
                        // jumps to the catch, and the area is then hidden.
                        JSONArray billingDetail = ((JSONArray) response).getJSONArray(j);
                        View view = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                        ((TextView) view.findViewById(R.id.text)).setText(billingDetail.getString(0));
                        ((TextView) view.findViewById(R.id.text2)).setText(billingDetail.getString(1));
                        infoView.addView(view);
                    }
                    infoView.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.VISIBLE);
                    return;
                } catch (JSONException ignored) {
                }
            } else if ((response instanceof String) && !((String) response).isEmpty()) {
                // Newer platforms get the legacy HTML mode flag, and older ones the
                // single-argument form.
                infoView.setVisibility(View.GONE);
                infoText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml((String) response, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml((String) response));
                infoText.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                return;
            }
            infoLayout.setVisibility(View.GONE);
        }

        /**
         * Safe to call more than once, because the timer is set to null after it is cancelled.
         */
        private void cancelPoll() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }
    }
}
