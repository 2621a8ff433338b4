package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.TransactionDetailAdapter;
import app.config.OrderDetail;
import app.config.Product2;
import app.config.Transaction;
import app.home.dialogs.Checkout;
import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import printing.BluetoothPrinter;
import utils.ApiClient;
import utils.ToastHelper;

public class TransactionDetailsActivity extends BaseActivity {

    int id;
    ApiClient apiClient;
    Transaction transaction;
    TransactionDetailAdapter itemAdapter;
    BluetoothPrinter printer;
    BluetoothSocket printerSocket;
    Button printButton;
    ProgressBar deviceProgressBar;
    TextInputLayout deviceLayout;

    final ActivityResultLauncher<Intent> enableBluetooth = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) printer.connect(this);
        });
    final ActivityResultLauncher<String[]> bluetoothPermissions = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        grants -> {
            if (!grants.containsValue(false)) enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        });
    final ActivityResultLauncher<Intent> shareImage = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getStringExtra("image_uri") != null) {
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(result.getData().getStringExtra("image_uri")))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share)));
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.transaction_details);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        id = getIntent().getIntExtra("id", 0);
        apiClient = new ApiClient(this);
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            showTransaction(data);
        } else {
            session.requestTransactionDetails(apiClient, id, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    showTransaction(response);
                }

                @Override
                public void onError(String message) {
                    AlertHelper.show(appContext, message, true);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printer != null) printer.disconnect();
    }

    private void showTransaction(String response) {
        JSONObject testimonial;
        try {
            JSONObject json = new JSONObject(response);
            testimonial = json.optJSONObject("testimonial");
            JSONObject details = json.getJSONObject("transaction_details");
            if (!details.getBoolean("success")) {
                AlertHelper.show(appContext, details.getString("message"), true);
                return;
            }
            transaction = Transaction.fromJson(appContext, details.getJSONObject("results"));
        } catch (JSONException e) {
            AlertHelper.show(appContext, e.getMessage(), true);
            return;
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(Transaction.buildProductTitle(transaction));
        ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());
        itemAdapter = new TransactionDetailAdapter(transaction.getItems(), session.formatCurrency(transaction.getSellingPrice()));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        recyclerView.setAdapter(itemAdapter);

        bindButton(R.id.buy, transaction.getVoucherId() != 0, v -> buyAgain());
        bindButton(R.id.complain, true, v -> startActivity(new Intent(appContext, ContactUsActivity.class).putExtra("transaction", transaction)));
        bindButton(R.id.confirm, transaction.isWaitingPayment(), v -> confirmPayment());
        bindButton(R.id.cancel, transaction.isWaitingPayment(), v -> cancelTransaction());
        bindButton(R.id.print, transaction.isSuccess(), v -> print());
        bindButton(R.id.share, transaction.isSuccess(), v -> share());
        bindButton(R.id.sellingPrice, transaction.isSuccess(), v -> editSellingPrice());
        bindButton(R.id.testimonial, testimonial != null && testimonial.optBoolean("success"), v -> writeTestimonial());
    }

    private void bindButton(int viewId, boolean shown, View.OnClickListener listener) {
        View button = findViewById(viewId);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }

    private LoadingDialog showLoading() {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        return dialog;
    }

    private Map<String, String> idParams() {
        Map<String, String> params = session.buildRequestParams();
        params.put("id", String.valueOf(id));
        return params;
    }

    private void buyAgain() {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        apiClient.request(session.getApiUrl("get"), params, new VoucherLoadCallback(this, showLoading()));
    }

    Checkout createPaymentDialog(Product2 voucher) {
        Checkout checkout = new Checkout(this);
        checkout.setVoucher(voucher);
        checkout.setDraftPhoneNumber(transaction.getPhone());
        checkout.setDraftCustomerId(transaction.getCustomerId());
        checkout.setListener(new FormFieldCallback(this));
        return checkout;
    }

    private void confirmPayment() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
            .setMessage("Konfirmasi bahwa transaksi ini sudah dibayar?")
            .setPositiveButton(R.string.confirm, null)
            .setNegativeButton(R.string.cancel, null)
            .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            apiClient.request(session.getApiUrl("confirm-transaction"), idParams(), new TimestampUpdateCallback(this, showLoading(), dialog)));
    }

    private void cancelTransaction() {
        new MaterialAlertDialogBuilder(this)
            .setMessage("Batalkan transaksi ini?")
            .setPositiveButton(R.string.yes, (d, w) ->
                apiClient.request(session.getApiUrl("cancel-transaction"), idParams(), new TransactionSaveCallback(this, showLoading())))
            .setNegativeButton(R.string.no, null)
            .show();
    }

    void updateSellingPrice(String price, String status, String source) {
        transaction.setSellingPrice(Long.parseLong(price));
        transaction.setSellingPriceStatus(status);
        itemAdapter.setPrice(session.formatCurrency(transaction.getSellingPrice()));
        Map<String, String> params = idParams();
        params.put("harga_jual", price);
        params.put("harga_jual_status", status);
        params.put("source", source);
        apiClient.request(session.getApiUrl("update-selling-price"), params,
            source.equals("print") ? answer(null, null) : new TransactionSaveCallback(this, showLoading()));
    }

    private void editSellingPrice() {
        View view = View.inflate(this, R.layout.print_share_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.selling_price);
        TextInputEditText price = view.findViewById(R.id.price);
        price.setText(String.valueOf(transaction.getSellingPrice()));
        MaterialCheckBox paid = view.findViewById(R.id.paid);
        paid.setChecked("lunas".equals(transaction.getSellingPriceStatus()));
        new MaterialAlertDialogBuilder(this)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, (d, w) -> {
                String digits = price.getText() == null ? "" : price.getText().toString().replaceAll("\\D", "");
                if (!digits.isEmpty()) updateSellingPrice(digits, paid.isChecked() ? "lunas" : "", "details");
            })
            .show();
    }

    private void writeTestimonial() {
        View view = View.inflate(this, R.layout.testimonial_dialog, null);
        TextInputEditText message = view.findViewById(R.id.message);
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.write_testimonial)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.send, (d, w) -> {
                Map<String, String> params = idParams();
                params.put("message", message.getText() == null ? "" : message.getText().toString());
                apiClient.request(session.getApiUrl("send-testimonial"), params, answer(showLoading(), answered -> {
                    findViewById(R.id.testimonial).setVisibility(View.GONE);
                    ToastHelper.make(appContext, answered, Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                }));
            })
            .show();
    }

    private ApiClient.ApiCallback answer(LoadingDialog loading, Consumer<String> done) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (loading != null) loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        ToastHelper.make(appContext, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    } else if (done != null) {
                        done.accept(json.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                if (loading != null) loading.dismiss();
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }
        };
    }

    private void share() {
        Intent intent = new Intent(appContext, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + id + ".png");
        intent.putExtra("header", session.getPrefs().getString("print_header", ""));
        intent.putExtra("footer", session.getPrefs().getString("print_footer", ""));
        intent.putExtra("harga", session.formatCurrency(transaction.getSellingPrice()));
        intent.putExtra("data", transaction.getReceipt());
        intent.putExtra("print_logo", session.getPrefs().getBoolean("print_use_logo", false));
        shareImage.launch(intent);
    }

    private void ensureBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            bluetoothPermissions.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
        } else {
            enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    private void print() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setCallback(new BluetoothPrinter.PrinterCallback() {
                @Override
                public void onConnecting() {
                    runOnUiThread(() -> {
                        printerSocket = null;
                        if (deviceProgressBar != null) deviceProgressBar.setVisibility(View.VISIBLE);
                        if (printButton != null) printButton.setEnabled(false);
                    });
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(() -> {
                        session.getPrefs().edit().putString("print_device", printer.getDevice().getAddress()).apply();
                        printerSocket = socket;
                        if (deviceProgressBar != null) deviceProgressBar.setVisibility(View.GONE);
                        if (printButton != null) printButton.setEnabled(true);
                        if (deviceLayout != null) deviceLayout.setErrorEnabled(false);
                    });
                }

                @Override
                public void onConnectFailed(BluetoothDevice device, IOException error) {
                    runOnUiThread(() -> {
                        if (deviceProgressBar != null) deviceProgressBar.setVisibility(View.GONE);
                        if (deviceLayout != null) deviceLayout.setError(getString(R.string.connecting_failed));
                    });
                }

                @Override
                public void onBluetoothNotSupported() {
                    ToastHelper.make(appContext, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }

                @Override
                public void onBluetoothPermissionRequired() {
                    ensureBluetooth();
                }

                @Override
                public void onScanPermissionRequired() {
                    ensureBluetooth();
                }

                @Override
                public void onDiscoveryPermissionRequired() {
                    ensureBluetooth();
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    showPrintDialog(printer.getPairedDevices());
                }
            });
        }
        printer.connect(this);
    }

    private void showPrintDialog(ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(this, R.layout.print_share_dialog, null);
        TextInputEditText price = view.findViewById(R.id.price);
        price.setText(String.valueOf(transaction.getSellingPrice()));
        MaterialCheckBox paid = view.findViewById(R.id.paid);
        paid.setChecked("lunas".equals(transaction.getSellingPriceStatus()));
        AutoCompleteTextView paperSize = view.findViewById(R.id.paperSize);
        TextInputEditText header = view.findViewById(R.id.header);
        TextInputEditText footer = view.findViewById(R.id.footer);
        AutoCompleteTextView deviceInput = view.findViewById(R.id.devices);
        deviceLayout = (TextInputLayout) deviceInput.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);
        if (session.getPrefs().getBoolean("print_show_form", true)) {
            ((View) paperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((View) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((View) footer.getParent().getParent()).setVisibility(View.VISIBLE);
        }
        deviceProgressBar = view.findViewById(R.id.progressBar);
        paperSize.setText(session.getPrefs().getString("print_size", "58mm"));
        paperSize.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, session.getPrintSizes()));
        header.setText(session.getPrefs().getString("print_header", ""));
        footer.setText(session.getPrefs().getString("print_footer", ""));

        String lastDevice = session.getPrefs().getString("print_device", "");
        ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            names.add(device.getName() != null ? device.getName() : device.getAddress());
            if (printerSocket == null && device.getAddress().equals(lastDevice)) {
                deviceInput.setText(names.get(names.size() - 1));
                printer.connectDevice(device);
            }
        }
        deviceLayout.setEnabled(!names.isEmpty());
        deviceInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        deviceInput.setOnItemClickListener((parent, v, position, rowId) -> printer.connectDevice(devices.get(names.indexOf(parent.getItemAtPosition(position)))));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
            .setView(view)
            .setCancelable(false)
            .setNeutralButton(R.string.search2, null)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.print, null)
            .create();
        dialog.setOnShowListener(new PrintSettingsDialogListener(this, names, deviceInput, view, dialog, devices, price, paid, paperSize, header, footer));
        dialog.show();
    }

    boolean containsDevice(List<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) return true;
        }
        return false;
    }

    void printReceiptAsync58Or80() {
        boolean narrow = session.getPrefs().getString("print_size", "58mm").equals("58mm");
        String header = session.getPrefs().getString("print_header", "");
        String footer = session.getPrefs().getString("print_footer", "");
        String price = session.formatCurrency(transaction.getSellingPrice());
        OrderDetail receipt = transaction.getReceipt();
        BluetoothSocket socket = printerSocket;
        new Thread(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(BluetoothPrinter.Commands.FORMAT_DEFAULT);
                if (!header.isEmpty()) printLine(out, narrow, header);
                printLine(out, narrow, receipt.getOrderId());
                out.write(BluetoothPrinter.Commands.FORMAT_HEADER_ON);
                printLine(out, narrow, receipt.getCustomerName());
                out.write(BluetoothPrinter.Commands.FORMAT_HEADER_OFF);
                if (!receipt.getPhone().isEmpty()) printLine(out, narrow, receipt.getPhone());
                out.write(BluetoothPrinter.Commands.FORMAT_SECTION);
                for (Object row : receipt.getItems()) {
                    String[] item = (String[]) row;
                    String value = item[1].replace("{HARGA}", price);
                    out.write((narrow ? BluetoothPrinter.formatRow58(item[0], value) : BluetoothPrinter.formatRow80(item[0], value)).getBytes());
                }
                if (!receipt.getPaymentMethod().isEmpty()) {
                    printLine(out, narrow, receipt.getAddress());
                    printLine(out, narrow, receipt.getPaymentMethod());
                }
                out.write(BluetoothPrinter.Commands.FORMAT_SECTION);
                printLine(out, narrow, receipt.getStatusLabel());
                if (!footer.isEmpty()) printLine(out, narrow, footer);
                out.write("\n\n".getBytes());
            } catch (IOException e) {
                runOnUiThread(() -> ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show());
            }
        }).start();
    }

    private static void printLine(OutputStream out, boolean narrow, String text) throws IOException {
        out.write(((narrow ? BluetoothPrinter.formatLine58(text) : BluetoothPrinter.formatLine80(text, true)) + "\n").getBytes());
    }
}
