package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.config.AppStore;
import backend.StandInServer;
import printing.BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the print dialog of a successful order, finds two printers by discovery and picks the second by its name. */
    private AlertDialog connectPrinter(TransactionDetailsActivity details) throws Exception {
        details.findViewById(R.id.print).performClick();
        AppRun.waitUntil(() -> details.printButton != null);
        AlertDialog dialog = (AlertDialog) AppRun.shownDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(other).setName("MTP-II");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02");
        details.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        details.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        details.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        details.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AutoCompleteTextView devices = dialog.findViewById(R.id.devices);
        AppRun.waitUntil(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
        assertEquals("RPP02", devices.getAdapter().getItem(1));
        assertFalse(details.printButton.isEnabled());
        AppRun.pick(devices, "RP", "RPP02");
        AppRun.waitUntil(() -> details.printButton.isEnabled());
        assertEquals("00:11:22:33:44:55", AppStore.getInstance(details).getPrefs().getString("print_device", ""));
        return dialog;
    }

    /** The bytes the receipt sent to the printer's socket, up to the blank lines that end it. */
    private static String printed(TransactionDetailsActivity details) throws Exception {
        InputStream sink = shadowOf(details.printerSocket).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppRun.waitUntil(() -> {
            try {
                while (sink.available() > 0) out.write(sink.read());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return out.toString(StandardCharsets.UTF_8).endsWith("\n\n\n");
        });
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void paidReceiptPrintsOnceAsEscPosOn80mmPaper() throws Exception {
        JSONObject order = TransactionsTest.order(backend, 1, "081234567890", "ok");
        TransactionDetailsActivity details = TransactionsTest.details(TransactionsTest.openTransactions(), order);
        AlertDialog dialog = connectPrinter(details);

        AutoCompleteTextView paper = dialog.findViewById(R.id.paperSize);
        paper.setText(paper.getAdapter().getItem(1).toString(), false);
        ((TextView) dialog.findViewById(R.id.header)).setText("TOKO BUDI");
        ((TextView) dialog.findViewById(R.id.footer)).setText("Terima kasih, datang lagi");
        ((TextView) dialog.findViewById(R.id.price)).setText("15.000");
        ((CompoundButton) dialog.findViewById(R.id.paid)).setChecked(true);
        details.printButton.performClick();

        String receipt = printed(details);
        String price = AppStore.getInstance(details).formatCurrency(15000);
        assertTrue(receipt.startsWith(new String(BluetoothPrinter.Commands.FORMAT_DEFAULT, StandardCharsets.UTF_8)));
        assertEquals(receipt, 1, count(receipt, "TOKO BUDI"));
        assertEquals(receipt, 1, count(receipt, price));
        assertTrue(receipt, Arrays.asList(receipt.split("\n")).contains(String.format("%-" + (48 - price.length()) + "s%s", "Harga", price)));
        AppRun.waitUntil(() -> order.has("harga_jual"));
        assertEquals(15000, order.getLong("harga_jual"));
        assertEquals("lunas", order.getString("harga_jual_status"));
        assertEquals("80mm", AppStore.getInstance(details).getPrefs().getString("print_size", ""));
        assertEquals("TOKO BUDI", AppStore.getInstance(details).getPrefs().getString("print_header", ""));
        assertFalse(details.isFinishing());
    }

    @Test
    public void unpaidPriceStaysLocalAndClearedTextsAreForgotten() throws Exception {
        JSONObject order = TransactionsTest.order(backend, 1, "081234567890", "ok");
        Activity transactions = TransactionsTest.openTransactions();
        AppStore.getInstance(transactions).getPrefs().edit().putString("print_header", "TOKO LAMA")
                .putString("print_footer", "Salam lama").apply();
        TransactionDetailsActivity details = TransactionsTest.details(transactions, order);
        AlertDialog dialog = connectPrinter(details);
        assertEquals("TOKO LAMA", ((TextView) dialog.findViewById(R.id.header)).getText().toString());

        ((TextView) dialog.findViewById(R.id.header)).setText("");
        ((TextView) dialog.findViewById(R.id.footer)).setText("");
        ((TextView) dialog.findViewById(R.id.price)).setText("20000");
        details.printButton.performClick();

        String receipt = printed(details);
        String price = AppStore.getInstance(details).formatCurrency(20000);
        assertTrue(receipt, Arrays.asList(receipt.split("\n")).contains(String.format("%-" + (32 - price.length()) + "s%s", "Harga", price)));
        assertFalse(receipt, receipt.contains("LAMA") || receipt.contains("lama"));
        assertFalse(AppStore.getInstance(details).getPrefs().contains("print_header"));
        assertFalse(AppStore.getInstance(details).getPrefs().contains("print_footer"));
        assertFalse(order.has("harga_jual"));

        android.widget.Button used = details.printButton;
        details.findViewById(R.id.print).performClick();
        AppRun.waitUntil(() -> details.printButton != used);
        ((TextView) AppRun.shownDialog().findViewById(R.id.price)).setText("Rp -");
        details.printButton.performClick();
        assertTrue(Arrays.asList(printed(details).split("\n")).contains(String.format("%-" + (32 - price.length()) + "s%s", "Harga", price)));
    }

    @Test
    public void shareDrawsTheReceiptWithTheLogoAndOffersThePng() throws Exception {
        JSONObject order = TransactionsTest.order(backend, 1, "081234567890", "ok");
        Activity transactions = TransactionsTest.openTransactions();
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        AppStore.getInstance(transactions).getPrefs().edit().putBoolean("print_use_logo", true)
                .putString("logo", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).apply();
        TransactionDetailsActivity details = TransactionsTest.details(transactions, order);

        ShadowContentResolver resolver = shadowOf(details.getContentResolver());
        File saved = File.createTempFile("receipt", ".png");
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), new FileOutputStream(saved));
        details.findViewById(R.id.share).performClick();
        Intent shareIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        assertEquals(40, ((BitmapDrawable) ((ImageView) share.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth());
        AppRun.waitUntil(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        String uri = shadowOf(share).getResultIntent().getStringExtra("image_uri");
        assertEquals("content://media/external/images/media/1", uri);
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        Bitmap drawn = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(share.findViewById(R.id.content).getWidth(), drawn.getWidth());

        shadowOf(details).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
