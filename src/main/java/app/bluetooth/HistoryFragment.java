/*
 * Shows a paged list of send-money history entries from the API and, for a tapped entry, offers
 * receipt download, Bluetooth printing and image sharing. loadHistory requests one page plus the
 * account balance and appends the records to the adapter; two scroll listeners request the next
 * page while page is below pageCount and no load is running. Printing fetches the receipt, then
 * BluetoothPrinter callbacks lead through permission and adapter-enable requests to a
 * paired-device dialog. Sharing builds an OrderDetail from the receipt rows, may ask for storage
 * permission, collects fee, header and footer, then starts ShareActivity and shares the image URI
 * it returns. Both result launchers are shared, so pendingRequest must be set before each launch
 * to route the result.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;
import com.w38s.ShareActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.adapters.HistoryAdapter;
import app.config.AppStore;
import app.config.OrderDetail;
import app.config.PaymentRecord;
import app.home.dialogs.AppAlertDialogBuilder;
import dialogs.AlertHelper;

import dialogs.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import printing.BluetoothPrinter;
import utils.ToastHelper;

/**
 * Keeps the selected transfer, the printer connection and the paging counters in fields, because
 * dialogs, API callbacks and activity results reach them at different times.
 */
public class HistoryFragment extends Fragment {

    /**
     * Implemented by the host to receive the account's balance_str text after each history
     * response that succeeds.
     */
    public interface BalanceListener {
        void onBalanceChanged(String balanceText);
    }

    /**
     * Stored in pendingRequest both for the Bluetooth permission request and for the
     * enable-Bluetooth intent, so onPermissionResult and onBluetoothResult pick their Bluetooth
     * branches.
     */
    private static final int REQ_ENABLE_BT = 1001;
    /**
     * Stored in pendingRequest for the storage permission request; onPermissionResult then opens
     * the share dialog only if every permission was granted.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Kept after the first inflation so onCreateView returns the same view again, and so refresh
     * does nothing before a view exists.
     */
    private View rootView;

    /**
     * Holds REQ_ENABLE_BT, REQUEST_PERMISSIONS or 543 for the launch still outstanding; the
     * launcher callbacks read it because each launcher serves more than one kind of request.
     */
    int pendingRequest = 0;
    AppStore prefs;
    Activity activity;
    private ApiClient api;
    private SwipeRefreshLayout swipeRefresh;
    private NestedScrollView scrollView;
    ProgressBar progressBar;
    TextInputLayout deviceLayout;
    Button printButton;
    /**
     * Created once in the constructor, so the list survives view recreation along with rootView;
     * cleared only by refresh and onRefresh.
     */
    private final HistoryAdapter adapter;
    private BalanceListener balanceListener;
    /**
     * Queried by onScrollChanged for the item count and the last visible position.
     */
    private final LinearLayoutManager layoutManager;
    /**
     * Current 1-based page; raised before each next-page load and lowered again when that load
     * fails.
     */
    private int page;
    /**
     * Page total from the last response's "pages" value; no further page is requested once page
     * reaches it.
     */
    private int pageCount;
    /**
     * True while a history request is running; both scroll listeners and both refresh paths check
     * it so only one request runs at a time.
     */
    private boolean loading;
    /**
     * How close the last visible item must be to the end: with 20 items and a last visible
     * position of 19, 20 <= 19 + 1 so the next page is requested.
     */
    private int prefetchDistance;
    private int totalItemCount;
    private int lastVisible;
    /**
     * Set to the send_money results only when both success flags of the print request are true.
     */
    JSONObject printDetails;
    /**
     * Set by onItemClicked; the detail, print and share dialogs, the fee sum and the receipt all
     * read this entry.
     */
    PaymentRecord selectedTransfer;
    /**
     * Built lazily by connectPrinter with one callback and released in onDestroy.
     */
    BluetoothPrinter printer;
    /**
     * Cleared when a connection starts and set when it succeeds; showDeviceDialog compares its
     * remote address with the paired devices.
     */
    BluetoothSocket socket;
    /**
     * Fee the user entered plus the transfer's own fee, set by savePrintSettings before
     * shareReceipt uses it.
     */
    long fee;
    /**
     * Set by savePrintSettings from the dialog fields and sent to ShareActivity as extras.
     */
    String totalPrice, printHeader, printFooter;
    /**
     * Built from the receipt rows in fetchReceiptForShare; shareReceipt fills in its placeholders.
     */
    OrderDetail receipt;
    /**
     * Registered in onCreate; it launches the enable-Bluetooth intent and ShareActivity, told
     * apart by pendingRequest.
     */
    ActivityResultLauncher<Intent> enableBluetoothLauncher;
    /**
     * Registered in onCreate; it asks for the Bluetooth permissions and the storage permission,
     * told apart by pendingRequest.
     */
    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Passes a null activity; onCreateView then takes the fragment's own activity.
     */
    public HistoryFragment() {
        this(null);
    }

    /**
     * Only sets up state that needs no view; the views, prefs and API client are bound later in
     * onCreateView.
     */
    public HistoryFragment(Activity activity) {
        this.activity = activity;
        this.printDetails = null;
        this.adapter = new HistoryAdapter();
        this.layoutManager = new LinearLayoutManager(getContext());
        // Starts with loading true, so no scroll event can request a page before the first
        // loadHistory returns.
        resetPaging();
    }

    /**
     * Reformats the field as a grouped whole number on each edit: typing 15000 leaves only the
     * digits 15000, which the Indonesian locale shows as 15.000. The decimal input flag is
     * allowed, but all non-digits are dropped, so a typed comma just vanishes.
     */
    private TextWatcher createPriceWatcher(final TextInputEditText price) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is detached because the setText below would otherwise call
                // afterTextChanged again without end.
                price.removeTextChangedListener(this);
                try {
                    // Also strips the grouping dots from the last formatting, so 15.0000 becomes
                    // 150000 and is regrouped as 150.000.
                    String value = s.toString().replaceAll("[^\\d]", "");
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // An empty field, or more digits than a long can hold, throws
                    // NumberFormatException here and the text is left unchanged.
                    String formatted = formatter.format(Long.parseLong(value));
                    price.setText(formatted);
                    if (price.getText() != null) {
                        // setText moves the cursor to the start, so it is put back at the end for
                        // further typing.
                        price.setSelection(price.getText().length());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Reattached on both paths, including after a caught parse failure, so later edits
                // are formatted too.
                price.addTextChangedListener(this);
            }
        };
    }

    /**
     * On Android 12 and later, asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN if either is missing;
     * otherwise, and on older versions, goes straight to the enable-Bluetooth request.
     */
    private void ensureBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean missingConnect = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
            boolean missingScan = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;

            if (missingConnect || missingScan) {
                // Uses REQ_ENABLE_BT rather than REQUEST_PERMISSIONS so the result takes the
                // Bluetooth branch of onPermissionResult, which calls this method again once all
                // are granted.
                pendingRequest = REQ_ENABLE_BT;
                permissionLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                });
            } else {
                requestEnableBluetooth();
            }
        } else {
            requestEnableBluetooth();
        }
    }

    /**
     * Builds the printer and its callback only on the first call; every call then starts
     * printer.connect, and the callback drives the rest: permission callbacks loop back through
     * ensureBluetoothPermission, and onAdapterReady opens the device dialog.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setCallback(new BluetoothPrinter.PrinterCallback() {
                @Override
                public void onConnecting() {
                    // A stale socket is dropped so the device dialog does not treat the old
                    // connection as live while a new one is being made.
                    socket = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }

                @Override
                public void onConnected(BluetoothSocket connectedSocket) {
                    // Runs on the UI thread because it changes views; the device address is saved
                    // as print_device so the next device dialog reconnects to it on its own.
                    activity.runOnUiThread(() -> {
                        prefs.getPrefs().edit().putString("print_device", printer.getDevice().getAddress()).apply();
                        socket = connectedSocket;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (printButton != null) {
                            printButton.setEnabled(true);
                        }
                        if (deviceLayout != null) {
                            deviceLayout.setErrorEnabled(false);
                            deviceLayout.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onConnectFailed(BluetoothDevice device,
                                            IOException error) {
                    // Leaves the device field enabled with an error so the user can pick another
                    // device.
                    activity.runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (deviceLayout != null) {
                            deviceLayout.setError(getString(R.string.connecting_failed));
                            deviceLayout.setErrorEnabled(true);
                            deviceLayout.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onBluetoothNotSupported() {
                    ToastHelper.make(activity, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }

                @Override
                public void onBluetoothPermissionRequired() {
                    // All three permission callbacks go through the same check, which asks for
                    // both Bluetooth permissions at once.
                    ensureBluetoothPermission();
                }

                @Override
                public void onScanPermissionRequired() {
                    ensureBluetoothPermission();
                }

                @Override
                public void onDiscoveryPermissionRequired() {
                    ensureBluetoothPermission();
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    // Opens the chooser with the paired devices the printer reports once the
                    // adapter is ready.
                    showDeviceDialog(printer.getPairedDevices());
                }
            });
        }
        printer.connect(activity);
    }

    /**
     * Builds the print dialog from the shared print_share_dialog layout: the fee field is
     * prefilled from send_money_fee, paper size, header and footer come from prefs, and the device
     * field lists the paired devices. It also starts connecting to the saved printer, so the
     * connection may finish while the dialog is open.
     */
    private void showDeviceDialog(final ArrayList<BluetoothDevice> devices) {
        boolean showForm = prefs.getPrefs().getBoolean("print_show_form", true);
        View view = View.inflate(activity, R.layout.print_share_dialog, null);
        TextInputEditText price = view.findViewById(R.id.price);
        // Each field sits one level inside its TextInputLayout, so two getParent calls reach the
        // layout that holds hint and helper text.
        TextInputLayout priceLayout = ((TextInputLayout) price.getParent().getParent());
        priceLayout.setHint(activity.getString(R.string.fee));
        // The helper text names the transfer's own fee, which savePrintSettings adds to the fee
        // entered here.
        priceLayout.setHelperText("Biaya layanan anda akan ditambahkan biaya layanan kami sebesar " + prefs.formatCurrency(selectedTransfer.getFee()) + ".");
        priceLayout.setHelperTextEnabled(true);

        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.addTextChangedListener(createPriceWatcher(price));
        // Set after the watcher is attached, so a stored fee of 2500 shows as 2.500.
        price.setText(String.valueOf(prefs.getPrefs().getLong("send_money_fee", 0)));

        AutoCompleteTextView autoCompletePaperSize = view.findViewById(R.id.paperSize);
        TextInputEditText header = view.findViewById(R.id.header);
        TextInputEditText footer = view.findViewById(R.id.footer);
        AutoCompleteTextView autoCompleteDevices = view.findViewById(R.id.devices);

        deviceLayout = ((TextInputLayout) autoCompleteDevices.getParent().getParent());
        deviceLayout.setVisibility(View.VISIBLE);
        // Paper size, header and footer fields are shown only when print_show_form is true, which
        // is the default.
        if (showForm) {
            ((TextInputLayout) autoCompletePaperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
        }

        // Points the shared progressBar field at the dialog's bar, so the printer callbacks update
        // it; the detail dialog's close and download handlers point it back at the fragment's bar.
        progressBar = view.findViewById(R.id.progressBar);

        final String printDevice = prefs.getPrefs().getString("print_device", "");
        // Paper size falls back to 58mm when none has been saved.
        final String printSize = prefs.getPrefs().getString("print_size", "58mm");
        final String printHeader = prefs.getPrefs().getString("print_header", "");
        final String printFooter = prefs.getPrefs().getString("print_footer", "");
        autoCompletePaperSize.setText(printSize);
        autoCompletePaperSize.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, prefs.getPrintSizes()));
        header.setText(printHeader);
        footer.setText(printFooter);

        // Entry i of list names device i (name, or address when the name is null), so list
        // positions map back to devices; with two devices of the same name, indexOf finds the
        // first.
        final ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            list.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());
            // The device already connected only has its name shown; no new connection is started
            // for it.
            if (socket != null && socket.isConnected() && socket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                autoCompleteDevices.setText(list.get(i));
                continue;
            }
            // Reconnect to the last used printer
            if (devices.get(i).getAddress().equals(printDevice)) {
                autoCompleteDevices.setText(list.get(i));
                // An open socket to some other device is closed and discovery stopped before
                // connecting to the saved printer.
                if (socket != null && socket.isConnected()) {
                    printer.disconnect();
                }
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connectDevice(devices.get(i));
            }
        }

        // No paired devices means nothing to pick, so the device field is disabled.
        if (list.size() == 0) {
            deviceLayout.setEnabled(false);
        }

        autoCompleteDevices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, list));
        // On a pick, the adapter is set again with the full list, discovery stops, and the device
        // at the picked name's index is connected.
        autoCompleteDevices.setOnItemClickListener((parent, view1, position, id) -> {
            Object picked = parent.getItemAtPosition(position);
            progressBar.setVisibility(View.VISIBLE);
            autoCompleteDevices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, list));
            if (printer.getAdapter().isDiscovering()) {
                printer.getAdapter().cancelDiscovery();
            }
            printer.connectDevice(devices.get(list.indexOf(picked)));
        });

        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        // These buttons get no click handlers here; the dialog, its fields and both device lists
        // go to PrintDialogShowListener when it is shown.
        builder.withButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // Clearing deviceLayout makes the printer callbacks skip the closed dialog's field,
            // since each checks it for null.
            deviceLayout = null;
            if (printer.getAdapter().isDiscovering()) {
                printer.getAdapter().cancelDiscovery();
            }
        });
        builder.setPositiveButton(R.string.print, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrintDialogShowListener(this, list, autoCompleteDevices, view, dialog, devices, autoCompletePaperSize, header, footer, price));
        dialog.show();
    }

    /**
     * On RESULT_OK, onBluetoothResult calls printer.connect again, which goes on to the device
     * dialog.
     */
    private void requestEnableBluetooth() {
        pendingRequest = REQ_ENABLE_BT;
        enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Resets all paging counters to the first page; callers clear the adapter at the same time so
     * page 1 is not appended to old rows.
     */
    private void resetPaging() {
        page = 1;
        pageCount = 0;
        loading = true;
        prefetchDistance = 1;
        totalItemCount = 0;
        lastVisible = 0;
    }

    /**
     * Replaces placeholder values in the receipt rows, where each row is {label, value}: with
     * amount 100000 and fee 8500, {AMOUNT} becomes 100000, {FEE} 8500 and {TOTAL_AMOUNT} 108500,
     * each passed through formatCurrency. Then ShareActivity is started to render the receipt.
     */
    private void shareReceipt() {
        ArrayList<String[]> items = receipt.getItems();
        // Replace the amount placeholders with the current values
        for (int i = 0; i < receipt.getItems().size(); i++) {
            // A row whose value is not one of the three placeholders is kept as it is.
            String[] item = (String[]) receipt.getItems().get(i);
            switch (item[1]) {
                case "{AMOUNT}":
                    items.set(i, new String[]{item[0], prefs.formatCurrency(selectedTransfer.getAmount())});
                    break;
                case "{FEE}":
                    items.set(i, new String[]{item[0], prefs.formatCurrency(fee)});
                    break;
                case "{TOTAL_AMOUNT}":
                    items.set(i, new String[]{item[0], prefs.formatCurrency(selectedTransfer.getAmount() + fee)});
                    break;
                default:
                    break;
            }
        }
        receipt.setItems(items);

        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + selectedTransfer.getId() + ".png");
        // An empty header falls back to the stored user_name.
        intent.putExtra("header", printHeader.isEmpty() ? prefs.getPrefs().getString("user_name", "") : printHeader);
        intent.putExtra("footer", printFooter);
        intent.putExtra("harga", totalPrice);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", false);
        // 543 tells onBluetoothResult that this result comes from ShareActivity and may carry an
        // image_uri to share.
        pendingRequest = 543;
        enableBluetoothLauncher.launch(intent);
    }

    /**
     * Reads the share dialog: header is cut to 32 characters and footer to 160, and each is saved
     * to prefs only when non-empty; an empty field clears the value for this share but keeps the
     * saved one. The fee typed, such as 2.000, parses to 2000 and, with a transfer fee of 6500,
     * makes this.fee 8500.
     */
    private void savePrintSettings(TextInputEditText header, TextInputEditText footer, TextInputEditText price, DialogInterface dialog, int which) {
        String value;
        if (header.getText() != null && !header.getText().toString().isEmpty()) {
            if (header.getText().length() > 32) {
                value = header.getText().toString().substring(0, 32);
            } else {
                value = header.getText().toString();
            }
            printHeader = value;
            SharedPreferences.Editor editor = prefs.getPrefs().edit();
            if (!printHeader.isEmpty()) {
                editor.putString("print_header", printHeader);
            } else {
                editor.remove("print_header");
            }
            editor.apply();
        } else {
            printHeader = "";
        }
        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
            if (footer.getText().length() > 160) {
                value = footer.getText().toString().substring(0, 160);
            } else {
                value = footer.getText().toString();
            }
            printFooter = value;
            SharedPreferences.Editor editor = prefs.getPrefs().edit();
            if (!printFooter.isEmpty()) {
                editor.putString("print_footer", printFooter);
            } else {
                editor.remove("print_footer");
            }
            editor.apply();
        } else {
            printFooter = "";
        }

        if (price.getText() != null && !price.getText().toString().isEmpty()) {
            // This local shadows the field, so the stored send_money_fee keeps only the user's
            // part, without the transfer's fee.
            long fee;
            try {
                fee = Long.parseLong(price.getText().toString().replaceAll("[^\\d]", ""));
            } catch (NumberFormatException e) {
                // A value too long for a long counts as no fee.
                fee = 0;
            }
            this.fee = fee + selectedTransfer.getFee();
            prefs.getPrefs().edit().putLong("send_money_fee", fee).apply();
        } else {
            // With the fee field empty, only the transfer's own fee is charged.
            this.fee = 0L + selectedTransfer.getFee();
        }

        // The local fee is out of scope here, so this sums the amount and the field: 100000 plus
        // 8500 gives 108500.
        totalPrice = prefs.formatCurrency(selectedTransfer.getAmount() + fee);
        shareReceipt();
    }

    /**
     * Uses the print layout as a share form: the device, paper size and progress views are hidden,
     * header and footer always show, and Share goes through savePrintSettings to shareReceipt.
     */
    private void showShareDialog() {
        View view = View.inflate(activity, R.layout.print_share_dialog, null);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_share_white_24dp);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.share);

        TextInputEditText price = view.findViewById(R.id.price);
        TextInputLayout priceLayout = ((TextInputLayout) price.getParent().getParent());
        priceLayout.setHint(activity.getString(R.string.fee));
        priceLayout.setHelperText("Biaya layanan anda akan ditambahkan biaya layanan kami sebesar " + prefs.formatCurrency(selectedTransfer.getFee()) + ".");
        priceLayout.setHelperTextEnabled(true);

        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.addTextChangedListener(createPriceWatcher(price));
        price.setText(String.valueOf(prefs.getPrefs().getLong("send_money_fee", 0)));

        TextInputEditText header = view.findViewById(R.id.header);
        ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);

        TextInputEditText footer = view.findViewById(R.id.footer);
        ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);

        ((TextInputLayout) view.findViewById(R.id.devices).getParent().getParent()).setVisibility(View.GONE);
        ((TextInputLayout) view.findViewById(R.id.paperSize).getParent().getParent()).setVisibility(View.GONE);
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);

        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        // Cancel needs no action; the dialog closes on its own.
        builder.setNegativeButton(R.string.cancel, HistoryFragment::ignoreDialogClick);
        builder.setPositiveButton(R.string.share, (dialog, which) ->
                savePrintSettings(header, footer, price, dialog, which));
        builder.create().show();
    }

    /**
     * Shares the image through the system chooser; on Android 7 and later the read grant lets the
     * chosen app open the content URI.
     */
    private void shareImage(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Asks for one page of history and the account in one request. The outer success flag is
     * checked, then the send_money one; records are appended in response order, and status
     * PENDING, DONE and CANCELED become PROSES, SUKSES and GAGAL while others stay as sent. Every
     * outcome clears loading and hides the progress bar.
     */
    private void loadHistory() {
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[send_money][action]", "history");
        params.put("requests[send_money][page]", String.valueOf(page));
        // Adds the account request, whose results give the balance read below.
        params.put("requests[0]", "account");
        api.request(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (page == 1) {
                    // The full-screen loader is only for page 1; later pages show the progress bar
                    // instead.
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        JSONObject sendMoneyResponse = json.getJSONObject("send_money");
                        if (sendMoneyResponse.getBoolean("success")) {
                            JSONObject account = json.getJSONObject("account").getJSONObject("results");
                            if (balanceListener != null) {
                                balanceListener.onBalanceChanged(account.getString("balance_str"));
                            }
                            // Updated on each page, so the total pages can change between loads.
                            pageCount = json.getJSONObject("send_money").getInt("pages");
                            JSONArray results = json.getJSONObject("send_money").getJSONArray("results");
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                PaymentRecord record = new PaymentRecord();
                                record.setId(result.getInt("id"));
                                record.setAmount(result.getLong("amount"));
                                record.setAmountText(result.getString("amount_str"));
                                record.setBankCode(result.getString("bank_code"));
                                record.setBankName(result.getString("bank_name"));
                                record.setBranchCode(result.getString("branch_code"));
                                record.setBranchCity(result.getString("branch_city"));
                                record.setAccountNumber(result.getString("account_number"));
                                record.setAccountName(result.getString("account_name"));
                                record.setFee(result.getLong("fee"));
                                record.setFeeText(result.getString("fee_str"));
                                record.setReceiptUrl(result.getString("receipt"));
                                String status = result.getString("status");
                                switch (status) {
                                    case "PENDING":
                                        status = "PROSES";
                                        break;
                                    case "DONE":
                                        status = "SUKSES";
                                        break;
                                    case "CANCELED":
                                        status = "GAGAL";
                                        break;
                                }
                                record.setStatus(status);
                                record.setDate(result.getString("date"));
                                record.setShortTime(result.getString("short_time"));
                                adapter.addItem(record);
                            }
                            // An empty first page shows the info layout in place of the list.
                            if (page == 1 && results.length() == 0) {
                                rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                            }
                        } else {
                            AlertHelper.show(activity, sendMoneyResponse.getString("message"), false);
                        }
                    } else {
                        AlertHelper.show(activity, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A missing key stops parsing at that record; records already added stay in
                    // the list.
                    AlertHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                }
                // Cleared after parsing so the scroll listeners may now ask for the next page.
                loading = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String message) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // A failed later page lowers the counter again, so the next scroll asks for
                    // that page again instead of skipping it.
                    page--;
                }
                AlertHelper.show(activity, message, false);
                loading = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks for the receipt of selectedTransfer with action print, then calls connectPrinter
     * whether the request succeeds, fails or returns bad JSON; printDetails changes only when both
     * success flags are true.
     */
    private void fetchReceiptForPrint() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> details = prefs.buildRequestParams();
        details.put("requests[send_money][action]", "print");
        details.put("requests[send_money][id]", String.valueOf(selectedTransfer.getId()));
        api.request(prefs.getApiUrl("get"), details, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loadingDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(body);
                    if (responseJson.getBoolean("success") && responseJson.getJSONObject("send_money").getBoolean("success")) {
                        printDetails = responseJson.getJSONObject("send_money").getJSONObject("results");
                    }
                    connectPrinter();
                } catch (JSONException e) {
                    connectPrinter();
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                connectPrinter();
            }
        });
    }

    /**
     * Asks for the same print data but builds an OrderDetail: each body row is a [key, value]
     * pair, header becomes the customer name, footer the status label and the transfer date the
     * order id. If either success flag is false or parsing fails, only the loading dialog is
     * closed.
     */
    private void fetchReceiptForShare() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> details = prefs.buildRequestParams();
        details.put("requests[send_money][action]", "print");
        details.put("requests[send_money][id]", String.valueOf(selectedTransfer.getId()));
        api.request(prefs.getApiUrl("get"), details, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loadingDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(body);
                    if (responseJson.getBoolean("success") && responseJson.getJSONObject("send_money").getBoolean("success")) {
                        JSONObject data = responseJson.getJSONObject("send_money").getJSONObject("results");
                        ArrayList<String[]> list = new ArrayList<>();
                        JSONArray array = data.getJSONArray("body");
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray item = array.getJSONArray(i);
                            String key = item.getString(0);
                            String value = item.getString(1);
                            list.add(new String[]{key, value});
                        }
                        receipt = new OrderDetail();
                        receipt.setOrderId(selectedTransfer.getDate());
                        receipt.setCustomerName(data.getString("header"));
                        receipt.setItems(list);
                        receipt.setPaymentMethod("");
                        receipt.setStatusLabel(data.getString("footer"));
                        // Goes on to the storage check only after the receipt is built, since
                        // shareReceipt reads it.
                        requestStoragePermissionAndShare();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Compares device addresses one by one; an empty list gives false.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> list, String address) {
        for (BluetoothDevice device : list) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles both uses of enableBluetoothLauncher. For REQ_ENABLE_BT, RESULT_OK reconnects the
     * printer and anything else shows a toast. For 543, an image_uri extra is shared; any other
     * result code, or no extra, does nothing.
     */
    private void onBluetoothResult(ActivityResult result) {
        if (pendingRequest == REQ_ENABLE_BT) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                printer.connect(activity);
            } else {
                ToastHelper.make(activity, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }
        } else if (pendingRequest == 543 && result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null && result.getData().getStringExtra("image_uri") != null) {
                Uri imageUri = Uri.parse(result.getData().getStringExtra("image_uri"));
                shareImage(imageUri);
            }
        }
    }

    /**
     * For the storage request, the share dialog opens only if every grant is true; an empty map
     * also counts as granted. For the Bluetooth request, at least one grant must be true and none
     * false, and then the check runs again, now reaching the enable request; any denial ends the
     * flow.
     */
    private void onPermissionResult(Map<String, Boolean> grants) {
        if (pendingRequest == REQUEST_PERMISSIONS) {
            boolean allGranted = true;
            for (Map.Entry<String, Boolean> entry : grants.entrySet()) {
                allGranted &= entry.getValue();
            }
            if (allGranted) {
                showShareDialog();
            }
        } else if (grants.containsValue(true) && !grants.containsValue(false)) {
            ensureBluetoothPermission();
        }
    }

    /**
     * Swipe refresh reloads page 1 unless a load is running, in which case it only stops the
     * spinner; the full-screen loader stays hidden because the swipe spinner shows progress.
     */
    private void onRefresh() {
        if (!loading) {
            resetPaging();
            adapter.clear();
            rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            loadHistory();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void onDownloadClicked(DialogInterface dialog, int which) {
        // showDeviceDialog may have pointed progressBar at its own dialog, so it is pointed back
        // at the fragment's bar before the download.
        progressBar = rootView.findViewById(R.id.progressBar);
        prefs.openLink(selectedTransfer.getReceiptUrl());
    }

    /**
     * Only restores progressBar to the fragment's bar, for the same reason as the download
     * handler.
     */
    private void onCloseClicked(DialogInterface dialog, int which) {
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    /**
     * Print starts with the receipt request; the printer connects only after it returns.
     */
    private void onPrintClicked(DialogInterface dialog, int which) {
        fetchReceiptForPrint();
    }

    /**
     * The detail dialog is closed before the loading dialog of the share request opens.
     */
    private void onShareClicked(AlertDialog dialog, View view) {
        dialog.dismiss();
        fetchReceiptForShare();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }
    /**
     * Bound from the show listener so the click handler can close the dialog that was created.
     */
    private void bindShareButton(ImageButton shareButton, AlertDialog dialog,
                                 DialogInterface dialogInterface) {
        shareButton.setOnClickListener(v -> onShareClicked(dialog, v));
    }

    /**
     * Fills the sm_details view from the tapped entry, which also becomes selectedTransfer for
     * print and share. The branch row is hidden when the city is empty, Download appears only with
     * a receipt URL, and Print only when the status is SUKSES or DONE in any case.
     */
    private void onItemClicked(View view, int adapterPosition) {
        selectedTransfer = adapter.getItem(adapterPosition);
        View dialogView = View.inflate(activity, R.layout.sm_details, null);
        dialogView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
        dialogView.findViewById(R.id.footer).setVisibility(View.GONE);
        ImageButton shareButton = dialogView.findViewById(R.id.share);
        shareButton.setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.date)).setText(selectedTransfer.getDate());
        dialogView.findViewById(R.id.sDate1).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.sDate2).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.amount)).setText(selectedTransfer.getAmountText());
        ((TextView) dialogView.findViewById(R.id.bank)).setText(selectedTransfer.getBankName());

        if (selectedTransfer.getBranchCity() != null && !selectedTransfer.getBranchCity().isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.branch)).setText(selectedTransfer.getBranchCity());
        } else {
            dialogView.findViewById(R.id.divider).setVisibility(View.GONE);
            dialogView.findViewById(R.id.branchLayout).setVisibility(View.GONE);
        }
        ((TextView) dialogView.findViewById(R.id.accountNumber)).setText(selectedTransfer.getAccountNumber() + " - " + selectedTransfer.getAccountName());
        ((TextView) dialogView.findViewById(R.id.fee)).setText(selectedTransfer.getFeeText());
        dialogView.findViewById(R.id.button).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.status)).setText(selectedTransfer.getStatus());
        dialogView.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);

        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
        builder.setView(dialogView);
        if (!selectedTransfer.getReceiptUrl().isEmpty()) {
            builder.withButtonText("Download", this::onDownloadClicked);
        }
        builder.setNegativeButton(R.string.close, this::onCloseClicked);
        if (selectedTransfer.getStatus().equalsIgnoreCase("SUKSES") || selectedTransfer.getStatus().equalsIgnoreCase("DONE")) {
            builder.setPositiveButton(R.string.print, this::onPrintClicked);
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> bindShareButton(shareButton, dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Scrolls to the bottom so the progress bar is in view, then loads the page after the current
     * one.
     */
    private void loadNextPage() {
        scrollView.pageScroll(View.FOCUS_DOWN);
        page++;
        loadHistory();
    }

    /**
     * Runs only at the very bottom, where scrollY equals the content height minus the viewport
     * height: with content 2400 and viewport 1600, that is scrollY 800. It then needs another
     * page, no running load, and the end of the list in view.
     */
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Load the next page once the scroll view has reached its bottom
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
            totalItemCount = layoutManager.getItemCount();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            if (page < pageCount && !loading
                    && totalItemCount <= (lastVisible + prefetchDistance)) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                // Posted so the load starts after this scroll callback returns, with the progress
                // bar already shown.
                progressBar.post(this::loadNextPage);
            }
        }
    }

    /**
     * Public reload of page 1 that does nothing before the view exists; unlike a swipe it shows
     * the full-screen loader, which loadHistory hides again for page 1.
     */
    public void refresh() {
        if (rootView != null) {
            if (!loading) {
                resetPaging();
                adapter.clear();
                rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                loadHistory();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE is asked for only on Android 6 through 12 and only when missing;
     * other cases go straight to the share dialog.
     */
    public void requestStoragePermissionAndShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingRequest = REQUEST_PERMISSIONS;
            permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            showShareDialog();
        }
    }

    /**
     * The listener is called from loadHistory's success path with the balance text.
     */
    public void setBalanceListener(BalanceListener listener) {
        this.balanceListener = listener;
    }

    /**
     * Both launchers are registered here because AndroidX lets a fragment register only before it
     * is started.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onBluetoothResult);
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult);
    }

    /**
     * A second call returns the cached view, which already holds its list, listeners and loaded
     * pages; the first call binds prefs, the API client and both scroll listeners, then loads page
     * 1.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                              ViewGroup viewGroup,
                              Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        rootView = layoutInflater.inflate(R.layout.sm_fragment_history, viewGroup, false);
        // Falls back to the host activity when the no-argument constructor was used.
        if (this.activity == null) {
            this.activity = requireActivity();
        }
        this.prefs = AppStore.getInstance(this.activity);
        this.api = new ApiClient(this.activity);
        this.scrollView = rootView.findViewById(R.id.nestedScrollView);
        this.swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.adapter);
        this.adapter.setListener(this::onItemClicked);
        this.scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) ->
                        onScrollChanged(scrollView, scrollX, scrollY, oldScrollX, oldScrollY));

        // RecyclerView also calls onScrolled after a layout pass, so this loads more pages while
        // the list is not taller than the scroll view and onScrollChanged cannot reach a bottom.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (page < pageCount && !loading
                        && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(this::loadMore);
                }
            }

            private void loadMore() {
                HistoryFragment.this.scrollView.pageScroll(View.FOCUS_DOWN);
                HistoryFragment.this.page++;
                loadHistory();
            }
        });
        // Swipe refresh goes through onRefresh, which skips the reload while a page is loading.
        this.swipeRefresh.setOnRefreshListener(this::onRefresh);
        // The first page loads once, when the view is first made.
        loadHistory();

        return rootView;
    }

    /**
     * Closes and releases the printer, then drops it so a later connectPrinter builds a fresh one
     * with a new callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

}
