/*
 * Runs a money transfer form. One server call loads the balance, the amount limits, the base fee
 * and the bank and branch lists, and only then are the form's listeners attached. Sending first
 * validates the inputs, then asks the server to check the destination account and polls until an
 * account name comes back. After that it shows a confirmation dialog, then a password dialog, and
 * finally sends the transfer request. A single request parameter map is built at the check step
 * and carried through confirmation, password entry and submission, with keys added, removed and
 * replaced along the way. Balance, config and transfer results reach the host through the optional
 * SendMoneyListener, and banks and branches are picked from searchable bottom sheets.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.KtpVerificationActivity;
import com.w38s.VerificationsActivity;

import dialogs.LoadingDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.adapters.ContactListAdapter;
import app.config.AppStore;
import app.config.Parcel2;
import app.home.dialogs.AppAlertDialogBuilder;
import dialogs.AlertHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class SendMoneyFragment
        extends Fragment {

    /**
     * Callbacks to the host screen. Each call site first checks that a listener has been set, so a
     * fragment without one still loads and sends but reports nothing outward.
     */
    public interface SendMoneyListener {
        /**
         * Receives the server's preformatted balance text. It is called after the initial load and
         * after every send response whose top-level success flag is true.
         */
        void onBalanceChanged(String balance);
        /**
         * Receives the id and message from the send response's results. It is called after the
         * account number field has already been cleared.
         */
        void onTransferSuccess(int remittanceId, String message);
        /**
         * Receives a JSONObject assembled from the load response, holding banks, min, max, fee,
         * amount_limit, account_limit, operational_time and tos.
         */
        void onConfigLoaded(JSONObject sendMoneyConfig);
        /**
         * Receives the account number field itself when its end icon is tapped, so the host can
         * fill or read it.
         */
        void onAccountNumberIconClick(TextInputEditText accountNumberInput);
    }

    private Activity                   activity;
    private View                       rootView;
    private AppStore                   prefs;
    private ApiClient                  requestClient;
    private LoadingDialog              progressDialog;
    private BottomSheetDialog          bottomSheetDialog;

    // ─── Send money data ─────────────────────────────────────────────────

    private JSONObject branchesJson;
    /**
     * Maps each bank code to an object that is read for its name, fee and status. It is set by
     * loadSendMoneyInfo and read by the fee display, send validation, the confirmation dialog and
     * the bank picker.
     */
    private JSONObject banksJson;
    /**
     * Bank codes for which the branch field is shown and a branch must be chosen before the check
     * request is allowed.
     */
    private List       specialBankCodes;

    /**
     * The boxed limits and base fee stay null until a successful load. The listeners that unbox
     * them are attached only after they are assigned, so no unboxing can happen earlier.
     */
    private Long  minAmount;
    private Long  maxAmount;
    /**
     * Base fee added on top of the selected bank's own fee wherever a total fee or total cost is
     * shown or checked.
     */
    private Long  fee;
    /**
     * Compared against the amount plus both fees before sending. It is refreshed from the account
     * results on load and after each send response.
     */
    private long  balance = 0;

    /**
     * Stays null until a bank is picked from the sheet. While it is null, onSendClick flags an
     * error and sends nothing. It is never cleared after a transfer.
     */
    private String selectedBankCode;
    /**
     * Required only when the selected bank is in specialBankCodes. When null, it is sent as an
     * empty string in the check request.
     */
    private String selectedBranchCode;

    // ─── UI refs ─────────────────────────────────────────────────────────

    private EditText     amountInput;
    private AutoCompleteTextView bankInput;
    private AutoCompleteTextView branchInput;
    private TextInputEditText    accountNumberInput;
    private TextView           feeText;

    // ─── Callback ────────────────────────────────────────────────────────

    private SendMoneyListener listener;

    /**
     * Leaves activity null; onCreateView then replaces it with the host activity.
     */
    public SendMoneyFragment() {
        this(null);
    }

    /**
     * A supplied activity is used as the context for requests, dialogs, toasts and intents in
     * place of the host activity.
     */
    public SendMoneyFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Can be set before or after the view exists, because every callback site reads the field at
     * the moment it fires.
     */
    public void setListener(SendMoneyListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates only once and returns the same view on later calls. The load request and the field
     * lookups therefore run only on the first creation, and the stored state survives view
     * recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.sm_fragment_send,
                container,
                false);

        // Must come before AppStore and ApiClient are built, since both take the activity as their
        // context.
        if (activity == null) activity = requireActivity();

        prefs                = AppStore.getInstance(activity);
        requestClient        = new ApiClient(activity);
        specialBankCodes     = Arrays.asList("bni", "bsm", "cimb");

        amountInput          = rootView.findViewById(R.id.amount);
        bankInput            = rootView.findViewById(R.id.bank);
        branchInput          = rootView.findViewById(R.id.branch);
        accountNumberInput   = rootView.findViewById(R.id.accountNumber);
        feeText              = rootView.findViewById(R.id.fee);

        ((TextInputLayout) accountNumberInput.getParent().getParent())
                .setEndIconOnClickListener(v -> {
                    // The end icon belongs to the TextInputLayout, which is the input's
                    // grandparent. Tapping it does nothing unless a listener is set.
                    if (listener != null) {
                        listener.onAccountNumberIconClick(accountNumberInput);
                    }
                });

        // The form listeners are not attached here. loadSendMoneyInfo attaches them once the
        // configuration has arrived, so taps on the fields or the send button before then do
        // nothing.
        loadSendMoneyInfo();

        return rootView;
    }

    // ─── API: get send money info ─────────────────────────────────────────

    private void loadSendMoneyInfo() {
        // One request carries both the account query and the send_money "get" action. The response
        // therefore holds the balance and the transfer configuration together.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]",                "account");
        params.put("requests[send_money][action]", "get");

        requestClient.request(
                prefs.getApiUrl("get"),
                params,
                new ApiClient.ApiCallback() {
                    // Two success flags are checked: the top-level one for the whole request and
                    // the send_money one for the transfer service. The progress bar is hidden only
                    // when the top-level flag is true. A top-level failure, a network error or a
                    // malformed response only raises an alert and leaves the form hidden.
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                                if (sendMoney.getBoolean("success")) {
                                    JSONObject accountResults = jsonObject
                                            .getJSONObject("account")
                                            .getJSONObject("results");
                                    JSONObject results = sendMoney.getJSONObject("results");

                                    balance    = accountResults.getInt("balance");
                                    minAmount  = results.getLong("min");
                                    maxAmount  = results.getLong("max");
                                    fee        = results.getLong("fee");
                                    banksJson  = results.getJSONObject("banks");

                                    // A branches value that is not an object becomes an empty
                                    // object. This keeps the branch picker working and lets the
                                    // null guard in setupFormListeners pass.
                                    if (results.get("branches") instanceof JSONObject) {
                                        branchesJson = results.getJSONObject("branches");
                                    } else {
                                        branchesJson = new JSONObject();
                                    }

                                    // When a listener is set, a missing amount_limit,
                                    // account_limit, operational_time or info key throws here. The
                                    // catch below shows it as an alert before the content is made
                                    // visible and before the form listeners are attached.
                                    if (listener != null) {
                                        listener.onBalanceChanged(accountResults.getString("balance_str"));

                                        JSONObject config = new JSONObject();
                                        config.put("banks",            banksJson);
                                        config.put("min",              minAmount);
                                        config.put("max",              maxAmount);
                                        config.put("fee",              fee);
                                        config.put("amount_limit",     results.getString("amount_limit"));
                                        config.put("account_limit",    results.getString("account_limit"));
                                        config.put("operational_time", results.getJSONObject("operational_time"));
                                        config.put("tos",              results.getJSONObject("info").getJSONObject("tos"));

                                        listener.onConfigLoaded(config);
                                    }

                                    ((LinearLayout) rootView.findViewById(R.id.content)).setVisibility(View.VISIBLE);

                                    ((TextView) rootView.findViewById(R.id.title))
                                            .setText(results.getJSONObject("info")
                                                    .getJSONObject("powered")
                                                    .getString("title"));

                                    // The footer becomes visible only after the powered-by image
                                    // loads. A failed load leaves both the image and the footer as
                                    // they were.
                                    Picasso.get()
                                            .load(prefs.absoluteUrl(results.getJSONObject("info")
                                                    .getJSONObject("powered")
                                                    .getString("image")))
                                            .into(new Target() {
                                                @Override
                                                public void onPrepareLoad(Drawable drawable) {}

                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    ((ImageView) rootView.findViewById(R.id.image)).setImageBitmap(bitmap);
                                                    rootView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onBitmapFailed(Exception e, Drawable drawable) {}
                                            });

                                    // Runs last, after banksJson and branchesJson are assigned,
                                    // which is what the guard inside setupFormListeners relies on.
                                    setupFormListeners();

                                } else {
                                    // When the transfer service refuses, its message slides down
                                    // into view and the form content stays hidden.
                                    TextView info = rootView.findViewById(R.id.info);
                                    info.setText(sendMoney.getString("message"));
                                    info.setVisibility(View.VISIBLE);
                                    info.startAnimation(AnimationUtils.loadAnimation(activity,
                                            R.anim.slide_down));

                                    // The message is lowercased, so these checks ignore case. Any
                                    // message containing "verifikasi" shows a link button. If it
                                    // also contains "verifikasi ktp", the button is relabelled and
                                    // opens KtpVerificationActivity; otherwise it opens
                                    // VerificationsActivity.
                                    if (sendMoney.getString("message").toLowerCase().contains("verifikasi")) {
                                        MaterialButton linkButton = rootView.findViewById(R.id.link);
                                        if (sendMoney.getString("message").toLowerCase().contains("verifikasi ktp")) {
                                            linkButton.setText(R.string.ktp_verification);
                                            linkButton.setOnClickListener(v -> openKtpVerification(v));
                                        } else {
                                            linkButton.setOnClickListener(v -> openVerifications(v));
                                        }
                                        linkButton.setVisibility(View.VISIBLE);
                                    }
                                }

                            } else {
                                // Top-level failure: the server's message is shown and the
                                // progress bar keeps spinning.
                                AlertHelper.show(activity, jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // Any missing key or wrongly typed value in the response ends here,
                            // and the exception message is shown as an alert.
                            AlertHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AlertHelper.show(activity, errorMessage, false);
                    }
                });
    }

    /**
     * Runs once per successful load. The guard stops it from wiring handlers that would read bank
     * or branch data that was never loaded.
     */
    private void setupFormListeners() {
        if (banksJson == null || branchesJson == null) return;

        amountInput.requestFocus();

        // Regroups the amount's digits on every edit; see createAmountWatcher.
        amountInput.addTextChangedListener(createAmountWatcher());

        // Tapping the bank field opens the picker only while its dropdown popup is showing. The
        // end icon below opens it every time.
        bankInput.setOnClickListener(v -> onBankDropdownClick(v));

        ((TextInputLayout) bankInput.getParent().getParent())
                .setEndIconOnClickListener(v -> onBankEndIconClick(v));

        branchInput.setOnClickListener(v -> onBranchDropdownClick(v));

        ((TextInputLayout) branchInput.getParent().getParent())
                .setEndIconOnClickListener(v -> onBranchEndIconClick(v));

        // The send button gets its handler only here, so it does nothing before the configuration
        // loads.
        rootView.findViewById(R.id.button).setOnClickListener(v -> onSendClick(v));
    }

    // ─── Amount text watcher (formats thousands separator) ───────────────

    private TextWatcher createAmountWatcher() {
        // Returns a watcher that rewrites the amount field after each change. The field therefore
        // always holds grouped digits, and onSendClick strips them back out.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Removing itself first keeps the setText below from calling this method again in
                // a loop. It is added back at the end whether or not formatting succeeded.
                amountInput.removeTextChangedListener(this);

                try {
                    // Strips every non-digit, including the grouping dots from the last pass, then
                    // regroups with the Indonesian locale's dot separator. For example, typing 5
                    // after "12.500" gives "12.5005", which is cleaned to "125005" and shown as
                    // "125.005".
                    String cleaned    = editable.toString().replaceAll("[^\\d]", "");
                    DecimalFormat fmt = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    fmt.applyPattern("#,##0.###");
                    // An emptied field cleans to "", and a digit string beyond the long range
                    // overflows. Both throw NumberFormatException, and the text is then left as
                    // typed.
                    String formatted  = fmt.format(Long.parseLong(cleaned));

                    amountInput.setText(formatted);
                    // Puts the cursor after the last character so typing continues at the end of
                    // the regrouped number.
                    amountInput.setSelection(Objects.requireNonNull(amountInput.getText()).length());

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                amountInput.addTextChangedListener(this);
            }
        };
    }

    /**
     * Called by the bank sheet's adapter. The item's code is a banksJson key and its note is the
     * bank's display name.
     */
    private void onBankSelected(int pos, Parcel2 item) {
        selectedBankCode = item.getCode();

        TextInputLayout branchLayout = (TextInputLayout) branchInput.getParent().getParent();
        // Clears any "branch required" error from an earlier send attempt, since the new bank may
        // not need a branch.
        branchLayout.setErrorEnabled(false);

        try {
            // Shows the total fee for the chosen bank: a bank fee of 2500 plus a base fee of 1000
            // shows 3500. If the code has no entry or no fee, the lookup throws and the
            // placeholder string is shown instead.
            long totalFee = banksJson.getJSONObject(item.getCode()).getLong("fee") + fee;
            feeText.setText(prefs.formatCurrency(totalFee));
        } catch (JSONException ignored) {
            feeText.setText(R.string.dot3);
        }

        // The branch field is shown only for codes in specialBankCodes. For other banks it is
        // hidden, and onSendClick does not require a branch.
        if (specialBankCodes.contains(item.getCode())) {
            branchLayout.setVisibility(View.VISIBLE);
        } else {
            branchLayout.setVisibility(View.GONE);
        }

        bankInput.setText(item.getNote());

        // Moves the cursor to the end of the bank name only when the field has focus.
        if (bankInput.isFocused()) bankInput.setSelection(item.getNote().length());

        // Closes the sheet that was opened last; each picker call stores its new sheet in this
        // field.
        if (bottomSheetDialog != null) bottomSheetDialog.dismiss();
    }

    /**
     * Called by the branch sheet's adapter. The item's code is a branchesJson key and its note is
     * that key's value.
     */
    private void onBranchSelected(int pos, Parcel2 item) {
        selectedBranchCode = item.getCode();
        branchInput.setText(item.getNote());

        if (branchInput.isFocused()) branchInput.setSelection(item.getNote().length());

        if (bottomSheetDialog != null) bottomSheetDialog.dismiss();
    }

    /**
     * The field click opens the picker only while the AutoCompleteTextView's own popup is showing.
     * Otherwise it closes any open sheet. A picker JSON error is only logged, and no sheet
     * appears.
     */
    private void onBankDropdownClick(View v) {
        if (bankInput.isPopupShowing()) {
            try {
                showBankPicker();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (bottomSheetDialog != null) bottomSheetDialog.dismiss();
        }
    }

    /**
     * The end icon always tries to open the bank picker. A JSON error while building the list is
     * logged, and no sheet is shown.
     */
    private void onBankEndIconClick(View v) {
        try {
            showBankPicker();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as the bank field: the branch picker opens only while the popup is showing;
     * otherwise the open sheet is closed.
     */
    private void onBranchDropdownClick(View v) {
        if (branchInput.isPopupShowing()) {
            try {
                showBranchPicker();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (bottomSheetDialog != null) bottomSheetDialog.dismiss();
        }
    }

    /**
     * The end icon always tries to open the branch picker. Errors are logged, and no sheet is
     * shown.
     */
    private void onBranchEndIconClick(View v) {
        try {
            showBranchPicker();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ─── Send button ─────────────────────────────────────────────────────

    private void onSendClick(View view) {
        // Every check runs instead of stopping at the first failure, so all field errors appear
        // together. Only a clean pass sends the check request. Both inputs are reduced to digits,
        // which drops the amount's grouping dots.
        String rawAmount        = Objects.requireNonNull(amountInput.getText()).toString()
                .replaceAll("[^\\d]", "");
        String rawAccountNumber = Objects.requireNonNull(accountNumberInput.getText()).toString()
                .replaceAll("[^\\d]", "");

        TextInputLayout bankLayout          = (TextInputLayout) bankInput.getParent().getParent();
        TextInputLayout branchLayout        = (TextInputLayout) branchInput.getParent().getParent();
        TextInputLayout accountNumberLayout = (TextInputLayout) accountNumberInput.getParent().getParent();

        boolean hasError = false;
        // Clears the error states from the previous attempt before checking again.
        bankLayout.setErrorEnabled(false);
        branchLayout.setErrorEnabled(false);
        accountNumberLayout.setErrorEnabled(false);

        // An empty amount shows one toast and skips the range and balance checks entirely.
        if (rawAmount.isEmpty()) {
            utils.ToastHelper.make(activity,
                            getString(R.string.error_transfer_amount),
                            Toast.LENGTH_SHORT,
                            utils.ToastHelper.STYLE_ERROR)
                    .show();
            hasError = true;

        } else {
            long amount      = Long.parseLong(rawAmount);
            long totalAmount;

            try {
                // Total cost adds the selected bank's fee and the base fee. An amount of 100000
                // with a bank fee of 2500 and a base fee of 1000 gives 103500, which must not
                // exceed the balance. If the bank lookup throws, the bare amount is used instead.
                totalAmount = amount + banksJson.getJSONObject(selectedBankCode).getLong("fee") + fee;
            } catch (JSONException e) {
                totalAmount = amount;
            }

            // The range applies to the amount alone, without fees. The balance check runs only
            // when the range passes, so at most one amount toast is shown.
            if (minAmount > amount || maxAmount < amount) {
                utils.ToastHelper.make(activity,
                                getString(R.string.err_send_money_2)
                                        .replace("{MIN}", prefs.formatCurrency(minAmount))
                                        .replace("{MAX}", prefs.formatCurrency(maxAmount)),
                                Toast.LENGTH_SHORT,
                                utils.ToastHelper.STYLE_ERROR)
                        .show();
                hasError = true;
            } else if (totalAmount > balance) {
                utils.ToastHelper.make(activity,
                                getString(R.string.err_transfer)
                                        .replace("{RP}", prefs.formatCurrency(totalAmount)),
                                Toast.LENGTH_SHORT,
                                utils.ToastHelper.STYLE_ERROR)
                        .show();
                hasError = true;
            }
        }

        if (selectedBankCode == null) {
            bankLayout.setError(getString(R.string.err_send_money_3));
            bankLayout.setErrorEnabled(true);
            hasError = true;
        }

        // A missing branch is flagged only for banks in specialBankCodes, and only once a bank has
        // been chosen.
        if (selectedBankCode != null
                && specialBankCodes.contains(selectedBankCode)
                && selectedBranchCode == null) {
            branchLayout.setError(getString(R.string.err_send_money_4));
            branchLayout.setErrorEnabled(true);
            hasError = true;
        }

        // Needs at least six digits after stripping, so separators typed into the account number
        // do not count toward the length.
        if (rawAccountNumber.length() < 6) {
            accountNumberLayout.setError(getString(R.string.err_send_money_5));
            accountNumberLayout.setErrorEnabled(true);
            hasError = true;
        }

        if (!hasError) {
            // Passes the digit-only strings. selectedBranchCode may still be null here when the
            // bank does not need a branch.
            submitTransferCheck(rawAmount, selectedBankCode, selectedBranchCode, rawAccountNumber);
        }
    }

    // ─── API: check account before transfer ──────────────────────────────

    private void submitTransferCheck(String amount,
                                     String bankCode,
                                     String branchCode,
                                     String accountNumber) {
        // Starts the map the rest of the flow reuses. Later steps add the inquiry flag and the
        // password and swap the action. The confirmation dialog reads the amount, bank, branch and
        // account number back out of this same map.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[send_money][action]",         "check");
        params.put("requests[send_money][amount]",         amount);
        params.put("requests[send_money][bank]",           bankCode);
        // The branch key is always present, so the confirmation dialog's non-null read of it never
        // fails.
        params.put("requests[send_money][branch]",         branchCode == null ? "" : branchCode);
        params.put("requests[send_money][account_number]", accountNumber);

        // The first attempt is not a retry, so the loading dialog cannot be cancelled and no
        // inquiry flag is added.
        sendAccountInquiry(params, false);
    }

    /**
     * The loading dialog is created once and shared with submitTransfer. It can be cancelled only
     * on retries: the first check cannot be dismissed, but a polling wait can be, and cancelling
     * it ends the loop because each retry requires the dialog to be showing.
     */
    private void sendAccountInquiry(Map<String, String> params, boolean isRetry) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        progressDialog.setCancelable(isRetry);
        if (!progressDialog.isShowing()) progressDialog.show();

        // Retries add get_account_inquiry=1 to the shared map. The flag stays on all later polls
        // and is removed only by submitTransfer.
        if (isRetry && !params.containsKey("requests[send_money][get_account_inquiry]")) {
            params.put("requests[send_money][get_account_inquiry]", "1");
        }

        requestClient.request(
                prefs.getApiUrl("get"),
                params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                                if (sendMoney.getBoolean("success")) {
                                    // An empty account_name means the account is not resolved yet.
                                    // Any non-empty value ends the polling, including the sentinel
                                    // values handled in showTransferConfirmation.
                                    if (!sendMoney.getJSONObject("results")
                                            .getString("account_name")
                                            .isEmpty()) {
                                        progressDialog.dismiss();
                                        showTransferConfirmation(
                                                params,
                                                sendMoney.getJSONObject("results").getString("account_name"));
                                    } else {
                                        // Account name not resolved yet: ask again after a short delay, until the wait is cancelled
                                        new Handler().postDelayed(
                                                () -> {
                                                    // isAdded also stops the polling once the fragment
                                                    // is detached from its host.
                                                    if (isAdded() && progressDialog.isShowing()) sendAccountInquiry(params, true);
                                                },
                                                2000);
                                    }
                                } else {
                                    // A refusal from the transfer service ends the check, closes
                                    // the wait and shows its message.
                                    progressDialog.dismiss();
                                    AlertHelper.show(activity,
                                            sendMoney.getString("message"),
                                            false);
                                }
                            } else {
                                progressDialog.dismiss();
                                AlertHelper.show(activity, jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // Also catches JSONException thrown by showTransferConfirmation, for
                            // example when the bank code has no entry in banksJson.
                            progressDialog.dismiss();
                            AlertHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        progressDialog.dismiss();
                        AlertHelper.show(activity, errorMessage, false);
                    }
                });
    }

    // ─── Confirmation dialog ──────────────────────────────────────────────

    private void showTransferConfirmation(Map<String, String> params, String accountName)
            throws JSONException {
        // Three sentinel account names end the flow with an alert instead of a confirmation. Any
        // other non-empty name is treated as the account holder's name.
        switch (accountName) {
            case "BLACK_LISTED":
            case "INVALID_ACCOUNT_NUMBER":
            case "SUSPECTED_ACCOUNT":
                // Shows the sentinel as words: INVALID_ACCOUNT_NUMBER becomes "INVALID ACCOUNT
                // NUMBER". The user must press send again to retry.
                AlertHelper.show(activity,
                        accountName.replaceAll("_", " "),
                        false);
                break;

            default:
                // Fills a details view entirely from the shared params map and the loaded bank and
                // branch data.
                View dialogView = View.inflate(activity, R.layout.sm_details, null);

                ((TextView) dialogView.findViewById(R.id.amount))
                        .setText(prefs.formatCurrency(
                                Long.parseLong(Objects.requireNonNull(
                                        params.get("requests[send_money][amount]")))));

                ((TextView) dialogView.findViewById(R.id.bank))
                        .setText(banksJson.getJSONObject(
                                        Objects.requireNonNull(params.get("requests[send_money][bank]")))
                                .getString("name"));

                // The branch row is shown only when a branch code was sent and the bank is in
                // specialBankCodes. Its text is branchesJson's value for that code; otherwise the
                // row and its divider are hidden.
                if (!Objects.requireNonNull(params.get("requests[send_money][branch]")).isEmpty()
                        && specialBankCodes.contains(params.get("requests[send_money][bank]"))) {
                    ((TextView) dialogView.findViewById(R.id.branch))
                            .setText(branchesJson.getString(
                                    Objects.requireNonNull(params.get("requests[send_money][branch]"))));
                } else {
                    dialogView.findViewById(R.id.divider).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.branchLayout).setVisibility(View.GONE);
                }

                ((TextView) dialogView.findViewById(R.id.accountNumber))
                        .setText(params.get("requests[send_money][account_number]")
                                + " - "
                                + accountName);

                ((TextView) dialogView.findViewById(R.id.fee))
                        .setText(prefs.formatCurrency(
                                fee + banksJson.getJSONObject(
                                                Objects.requireNonNull(params.get("requests[send_money][bank]")))
                                        .getLong("fee")));

                // Not cancellable, so only the close or confirm buttons leave the dialog. Those
                // buttons are wired in the show listener, once the dialog view exists.
                AppAlertDialogBuilder builder =
                        new AppAlertDialogBuilder(activity);
                builder.setCancelable(false);
                builder.setView(dialogView);

                AlertDialog dialog =
                        builder.create();

                dialog.setOnShowListener(di ->
                        setupConfirmButtons(dialogView, dialog, params, accountName, di));
                dialog.show();
        }
    }

    /**
     * Close simply dismisses, ending the flow with no request sent. Confirm leads on to the
     * password dialog.
     */
    private void setupConfirmButtons(View dialogView,
                                     AlertDialog dialog,
                                     Map<String, String> params,
                                     String accountName,
                                     DialogInterface di) {
        dialogView.findViewById(R.id.close)
                .setOnClickListener(v -> dialog.dismiss());

        dialogView.findViewById(R.id.button)
                .setOnClickListener(v -> onConfirmClick(dialog, params, accountName, v));
    }

    /**
     * Replaces the confirmation dialog with a non-cancellable password dialog. Both share the same
     * params and account name so the flow can step back.
     */
    private void onConfirmClick(AlertDialog dialog,
                                Map<String, String> params,
                                String accountName,
                                View view) {
        dialog.dismiss();

        // Ask for the account password before sending
        View passwordView =
                View.inflate(activity, R.layout.sm_dialog_password, null);
        TextInputEditText passwordInput = passwordView.findViewById(R.id.password);

        AppAlertDialogBuilder builder =
                new AppAlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(passwordView);

        AlertDialog passwordDialog =
                builder.create();

        passwordDialog.setOnShowListener(di ->
                setupPasswordButtons(passwordView, passwordDialog, params, accountName, passwordInput, di));
        passwordDialog.show();
    }

    /**
     * Closing the password dialog rebuilds the confirmation dialog from the same params and name
     * without asking the server again. Because the name is not a sentinel, the dialog is shown
     * again.
     */
    private void onCancelClick(AlertDialog dialog,
                               Map<String, String> params,
                               String accountName,
                               View view) {
        dialog.dismiss();
        try {
            showTransferConfirmation(params, accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty password is ignored and the dialog stays open. A non-empty one is stored in the
     * shared map before sending.
     */
    private void onPasswordSubmit(TextInputEditText passwordInput,
                                  AlertDialog dialog,
                                  Map<String, String> params,
                                  View view) {
        if (passwordInput.getText() != null
                && !passwordInput.getText().toString().isEmpty()) {
            dialog.dismiss();
            params.put("requests[send_money][password]", passwordInput.getText().toString());
            submitTransfer(params);
        }
    }

    // ─── API: submit transfer ─────────────────────────────────────────────

    private void submitTransfer(Map<String, String> params) {
        // Reuses the same loading dialog, which stays non-cancellable for the whole send.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) progressDialog.show();

        // Turns the check request into a send request: it drops the polling flag, replaces the
        // action with "send" and adds the account query so the response carries a refreshed
        // balance.
        params.remove("requests[send_money][get_account_inquiry]");
        params.remove("requests[send_money][action]");
        params.put("requests[send_money][action]", "send");
        params.put("requests[0]",                  "account");

        requestClient.request(
                prefs.getApiUrl("get"),
                params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissed before parsing, so every outcome leaves the loading dialog
                        // closed.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The balance and the host are updated whenever the top-level flag is
                            // true, even if send_money itself reports failure.
                            if (jsonObject.getBoolean("success")) {
                                JSONObject accountResults =
                                        jsonObject.getJSONObject("account").getJSONObject("results");
                                balance = accountResults.getInt("balance");

                                if (listener != null) {
                                    listener.onBalanceChanged(accountResults.getString("balance_str"));
                                }

                                JSONObject sendMoney = jsonObject.getJSONObject("send_money");
                                if (sendMoney.getBoolean("success")) {
                                    // Only the account number is cleared. The amount, bank and
                                    // branch remain filled for another transfer.
                                    accountNumberInput.setText("");
                                    if (listener != null) {
                                        listener.onTransferSuccess(
                                                sendMoney.getJSONObject("results").getInt("id"),
                                                sendMoney.getJSONObject("results").getString("message"));
                                    }
                                } else {
                                    AlertHelper.show(activity,
                                            sendMoney.getString("message"),
                                            false);
                                }
                            } else {
                                AlertHelper.show(activity, jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            AlertHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        progressDialog.dismiss();
                        AlertHelper.show(activity, errorMessage, false);
                    }
                });
    }

    // ─── Bank / Branch pickers ────────────────────────────────────────────

    private void showBankPicker() throws JSONException {
        // Builds a new bottom sheet on every call and stores it in bottomSheetDialog, replacing
        // the reference to any earlier sheet.
        View sheetView = View.inflate(activity, R.layout.contact_list_dialog, null);

        Toolbar toolbar =
                sheetView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchInput =
                sheetView.findViewById(R.id.search);
        searchInput.setHint(R.string.search_bank);

        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerView);
        ArrayList<Parcel2> items = new ArrayList<>();

        // Lists only object entries whose status is OPERATIONAL, in banksJson key order. An object
        // lacking status, name or fee throws to the caller, which logs it and shows no sheet.
        Iterator<String> keys = banksJson.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            if (banksJson.get(code) instanceof JSONObject) {
                if (banksJson.getJSONObject(code).getString("status").equals("OPERATIONAL")) {
                    Parcel2 item = new Parcel2();
                    item.setCode(code);
                    item.setNote(banksJson.getJSONObject(code).getString("name"));
                    // The provider line shows the same total fee as onBankSelected: the bank's fee
                    // plus the base fee.
                    item.setProvider(
                        "Biaya layanan "
                            + prefs.formatCurrency(
                                    banksJson.getJSONObject(code).getLong("fee")
                                    + fee));
                    // setWeight receives the icon's drawable resource for each row.
                    item.setWeight(R.drawable.ic_baseline_account_balance_24);
                    items.add(item);
                }
            }
        }

        setupBankList(searchInput, recyclerView, items);

        bottomSheetDialog =
                new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(sheetView);
        // Back and outside taps close the sheet; the toolbar arrow does the same through
        // setupBankSheet.
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(di ->
                setupBankSheet(sheetView, toolbar, di));
        bottomSheetDialog.show();
    }

    /**
     * Lists every branchesJson entry, with its key as the code and its value as the name. An empty
     * object yields a sheet with an empty list.
     */
    private void showBranchPicker() throws JSONException {
        View sheetView = View.inflate(activity, R.layout.contact_list_dialog, null);

        Toolbar toolbar =
                sheetView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchInput =
                sheetView.findViewById(R.id.search);
        searchInput.setHint(R.string.search_branch);

        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerView);
        ArrayList<Parcel2> items = new ArrayList<>();

        Iterator<String> keys = branchesJson.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            Parcel2 item = new Parcel2();
            item.setCode(code);
            item.setNote(branchesJson.getString(code));
            item.setProvider("");
            item.setWeight(R.drawable.ic_baseline_pin_drop_24);
            items.add(item);
        }

        setupBranchList(searchInput, recyclerView, items);

        bottomSheetDialog =
                new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(di ->
                setupBranchSheet(sheetView, toolbar, di));
        bottomSheetDialog.show();
    }

    private void setupBankList(EditText searchInput,
                               RecyclerView recyclerView,
                               ArrayList<Parcel2> items) {
        // Picking a row calls onBankSelected. Every change in the search field re-runs the
        // adapter's filter with the full query text.
        ContactListAdapter adapter = new ContactListAdapter(
                items,
                (pos, item) -> onBankSelected(pos, item));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void setupBranchList(EditText searchInput,
                                 RecyclerView recyclerView,
                                 ArrayList<Parcel2> items) {
        // Same wiring as the bank list, but rows report to onBranchSelected.
        ContactListAdapter adapter = new ContactListAdapter(
                items,
                (pos, item) -> onBranchSelected(pos, item));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Close returns to the confirmation dialog through onCancelClick. The button submits the
     * entered password through onPasswordSubmit.
     */
    private void setupPasswordButtons(View dialogView,
                                      AlertDialog dialog,
                                      Map<String, String> params,
                                      String accountName,
                                      TextInputEditText passwordInput,
                                      DialogInterface di) {
        dialogView.findViewById(R.id.close)
                .setOnClickListener(v -> onCancelClick(dialog, params, accountName, v));

        dialogView.findViewById(R.id.button)
                .setOnClickListener(v -> onPasswordSubmit(passwordInput, dialog, params, v));
    }

    /**
     * On show, the peek height is set to the sheet view's height so the list area opens fully
     * instead of at a partial peek. If the Material sheet container is not found, the default peek
     * is kept. The toolbar arrow dismisses the sheet.
     */
    private static void setupBankSheet(View sheetView,
                                       Toolbar toolbar,
                                       DialogInterface di) {
        FrameLayout frameLayout  = ((BottomSheetDialog) di)
                .findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            BottomSheetBehavior.from(frameLayout).setPeekHeight(sheetView.getHeight());
        }
        toolbar.setNavigationOnClickListener(v -> di.dismiss());
    }

    /**
     * Same as setupBankSheet: the peek height matches the sheet view's height, and the toolbar
     * arrow closes the branch sheet.
     */
    private static void setupBranchSheet(View sheetView,
                                         Toolbar toolbar,
                                         DialogInterface di) {
        FrameLayout frameLayout =
                ((BottomSheetDialog) di)
                        .findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            BottomSheetBehavior.from(frameLayout).setPeekHeight(sheetView.getHeight());
        }
        toolbar.setNavigationOnClickListener(v -> di.dismiss());
    }

    /**
     * Opened from the link button when the refusal message mentions "verifikasi ktp"; the verify
     * extra is set to true.
     */
    private void openKtpVerification(View v) {
        startActivity(new Intent(activity, KtpVerificationActivity.class).putExtra("verify", true));
    }

    /**
     * Opened from the link button for any other "verifikasi" message; the verify extra is set to
     * true.
     */
    private void openVerifications(View v) {
        startActivity(new Intent(activity, VerificationsActivity.class).putExtra("verify", true));
    }
}
