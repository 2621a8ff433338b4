package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import app.config.AppStore;
import app.config.OrderDetail;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {
    private StandInServer backend;
    private Activity sm;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Signs in and opens the screen behind Home's drawer entry of that title, as a user does. */
    static Activity fromDrawer(String title) throws Exception {
        Menu drawer = ((NavigationView) DepositTest.home().findViewById(R.id.nav_view)).getMenu();
        MenuItem[] item = new MenuItem[1];
        AppRun.waitUntil(() -> {
            for (int i = 0; i < drawer.size(); i++) if (title.contentEquals(drawer.getItem(i).getTitle())) item[0] = drawer.getItem(i);
            return item[0] != null;
        });
        ((MenuBuilder) drawer).performItemAction(item[0], 0);
        return AppRun.next();
    }

    private Activity open() throws Exception {
        sm = fromDrawer("Kirim Uang");
        assertEquals(SMActivity.class, sm.getClass());
        assertFalse(sm.isFinishing());
        while (shadowOf(sm).getNextStartedActivityForResult() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sm;
    }

    private View tab(int position) throws InterruptedException {
        ((TabLayout) sm.findViewById(R.id.tabs)).getTabAt(position).select();
        AppRun.waitUntil(() -> {
            Fragment page = ((FragmentActivity) sm).getSupportFragmentManager().findFragmentByTag("f" + position);
            return page != null && page.getView() != null;
        });
        return ((FragmentActivity) sm).getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Fills the send form, the bank picked from its sheet, and sends it to the check. */
    private View send(String amount, String bank, String accountNumber) throws InterruptedException {
        View form = tab(0);
        AppRun.waitUntil(() -> form.findViewById(R.id.content).isShown());
        ((TextView) form.findViewById(R.id.amount)).setText(amount);
        ((View) form.findViewById(R.id.bank).getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        DepositTest.tap(dialogWith(R.id.search).getWindow().getDecorView(), bank);
        ((TextView) form.findViewById(R.id.accountNumber)).setText(accountNumber);
        form.findViewById(R.id.button).performClick();
        return form;
    }

    private static Dialog dialogWith(int id) throws InterruptedException {
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(id) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.shownDialog();
    }

    private void record(int id, long amount) throws Exception {
        backend.list("send_money_history").put(new JSONObject().put("id", id).put("username", "budi").put("amount", amount)
                .put("amount_str", StandInServer.money(amount)).put("bank_code", "bri").put("bank_name", "Bank BRI")
                .put("branch_code", "").put("branch_city", "").put("account_number", String.format("55500011%02d", id)).put("account_name", "RINA")
                .put("fee", 3500).put("fee_str", "Rp 3.500").put("receipt", "").put("status", "DONE")
                .put("date", "2024-02-03 09:15:00").put("short_time", "09:15"));
    }

    @Test
    public void sendingMoneyChecksTheAccountConfirmsWithThePasswordAndShowsItInTheHistory() throws Exception {
        open();
        View form = send("100000", "Bank BCA", "1234567890");
        assertEquals("Rp2.500", ((TextView) form.findViewById(R.id.fee)).getText().toString().replace('\u00a0', ' ').replace(" ", ""));

        Dialog details = dialogWith(R.id.accountNumber);
        assertEquals("1234567890 - SITI AMINAH", ((TextView) details.findViewById(R.id.accountNumber)).getText().toString());
        details.findViewById(R.id.button).performClick();
        Dialog password = dialogWith(R.id.password);
        ((TextView) password.findViewById(R.id.password)).setText("rahasia123");
        password.findViewById(R.id.button).performClick();

        AppRun.waitUntil(() -> ((TabLayout) sm.findViewById(R.id.tabs)).getSelectedTabPosition() == 1);
        assertEquals(47500, backend.findAccount("budi").getLong("balance"));
        View history = tab(1);
        AppRun.waitUntil(() -> AppRun.texts(history).contains("1234567890 - SITI AMINAH"));
        assertEquals("Rp 47.500", ((SMActivity) sm).menuItem.getTitle().toString());
        assertEquals("debit", backend.list("mutations").getJSONObject(0).getString("type"));
    }

    @Test
    public void aRefusedCheckShowsTheServersMessageAndSendsNothing() throws Exception {
        open();
        send("100000", "Bank BCA", "1111111111");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("INVALID ACCOUNT NUMBER"));
        assertEquals(0, backend.list("send_money_history").length());
        assertEquals(150000, backend.findAccount("budi").getLong("balance"));
    }

    @Test
    public void sendMoneyRefusedToTheAccountShowsTheServersReasonWithTheVerificationLink() throws Exception {
        backend.findAccount("budi").put("status", "pending");
        open();
        View form = tab(0);
        AppRun.waitUntil(() -> form.findViewById(R.id.info).isShown());
        assertTrue(((TextView) form.findViewById(R.id.info)).getText().toString().startsWith("Akun berstatus pending belum dapat"));
        assertFalse(form.findViewById(R.id.content).isShown());
        form.findViewById(R.id.link).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerificationsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Shares the receipt of the history row with that fee typed and returns the total handed to ShareActivity. */
    private String share(View history, String row, String fee) throws InterruptedException {
        DepositTest.tap(history, row);
        Dialog details = dialogWith(R.id.share);
        assertEquals("Cetak", ((AlertDialog) details).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        details.findViewById(R.id.share).performClick();
        Dialog share = dialogWith(R.id.price);
        ((TextView) share.findViewById(R.id.price)).setText(fee);
        ((AlertDialog) share).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] started = new Intent[1];
        AppRun.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(sm).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(ShareActivity.class.getName())) started[0] = next.intent;
            return started[0] != null;
        });
        Intent intent = started[0];
        List<String[]> rows = ((OrderDetail) intent.getSerializableExtra("data")).getItems();
        String total = rows.stream().filter(r -> r[0].equals("Total")).findFirst().get()[1];
        assertEquals(total, intent.getStringExtra("harga"));
        return total.replace('\u00a0', ' ').replace(" ", "");
    }

    @Test
    public void theHistoryPagesAndSharingAReceiptHandsShareActivityTheRowsAndPriceWithTheFee() throws Exception {
        for (int id = 1; id <= 12; id++) record(id, id == 1 ? 200000 : 10000);
        open();
        sm = Robolectric.buildActivity(SMActivity.class, sm.getIntent()).setup().recreate().get();
        View form = tab(0);
        AppRun.waitUntil(() -> form.findViewById(R.id.content).isShown());
        View history = tab(1);
        AppRun.waitUntil(() -> ((RecyclerView) history.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 10);
        DepositTest.tap(history, "5550001112 - RINA");
        ((AlertDialog) dialogWith(R.id.share)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DepositTest.scrollToEnd(history.findViewById(R.id.nestedScrollView));
        assertEquals("Rp203.500", share(history, "5550001101 - RINA", "."));
        assertEquals("Rp204.500", share(history, "5550001101 - RINA", "1000"));
    }

    /** The next request the screen started for a result with that action, skipping those started before. */
    private ShadowActivity.IntentForResult startedForResult(String action) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppRun.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(sm).getNextStartedActivityForResult();
            if (next != null && action.equals(next.intent.getAction())) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** Answers the permission request the screen made, as the system's permission dialog does. */
    private void answer(String[] asked, int result) throws InterruptedException {
        Intent request = startedForResult("android.content.pm.action.REQUEST_PERMISSIONS").intent;
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        shadowOf(sm).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void printingAsksForBluetoothOnceAndADenialIsNotAskedAgain() throws Exception {
        record(1, 200000);
        open();
        View history = tab(1);
        DepositTest.tap(history, "5550001101 - RINA");
        ((AlertDialog) dialogWith(R.id.share)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        answer(asked, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult again = shadowOf(sm).getNextStartedActivityForResult();
        assertEquals(null, again == null ? null : again.intent.getExtras().toString());

        DepositTest.tap(history, "5550001101 - RINA");
        ((AlertDialog) dialogWith(R.id.share)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(asked, PackageManager.PERMISSION_GRANTED);
        Intent enable = startedForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE).intent;

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(sm).receiveResult(enable, Activity.RESULT_OK, new Intent());
        AlertDialog print = (AlertDialog) dialogWith(R.id.devices);
        print.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        sm.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        sm.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        sm.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        sm.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AutoCompleteTextView devices = print.findViewById(R.id.devices);
        AppRun.waitUntil(() -> devices.getAdapter().getCount() == 2);
        AppRun.pick(devices, "00", "00:11:22:33:44:55");
        AppRun.waitUntil(() -> print.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("00:11:22:33:44:55", AppStore.getInstance(sm).getPrefs().getString("print_device", ""));
        ((TextView) print.findViewById(R.id.price)).setText(".");
        print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Robolectric hands every connect to a device the one socket
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppRun.waitUntil(() -> {
            try {
                while (sink.available() > 0) out.write(sink.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return out.toString(StandardCharsets.UTF_8).contains("-----");
        });
        String fee = AppStore.getInstance(sm).formatCurrency(3500);
        assertTrue(out.toString(StandardCharsets.UTF_8), out.toString(StandardCharsets.UTF_8).contains(String.format("%-" + (32 - fee.length()) + "s%s", "Biaya", fee)));
    }

    @Test
    public void theInfoTabShowsTheTermsAndTheBanksWithTheirFees() throws Exception {
        open();
        View info = tab(2);
        AppRun.waitUntil(() -> AppRun.texts(info).contains("Ketentuan Kirim Uang"));
        String text = ((TextView) info.findViewById(R.id.info)).getText().toString().replace('\u00a0', ' ');
        assertTrue(text, text.contains("Bank BRI: Rp 3.500 (OPERATIONAL)") || text.contains("Bank BRI: Rp3.500 (OPERATIONAL)"));
    }

    /** Converts from the screen behind Home's drawer entry and waits for the answer it shows. */
    private static void convert(String phone, String amount, String answer) throws Exception {
        Activity convert = fromDrawer("Konversi Pulsa");
        ((TextView) convert.findViewById(R.id.phone)).setText(phone);
        ((TextView) convert.findViewById(R.id.amount)).setText(amount);
        convert.findViewById(R.id.button).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains(answer));
    }

    @Test
    public void convertingPulsaRecordsTheRequestAndAnswersTheBalanceToBeCredited() throws Exception {
        convert("081234567890", "50000", "Konversi pulsa Rp 50.000 dari 081234567890 diterima. Saldo Rp 40.000 (80%) akan ditambahkan setelah pulsa kami terima.");
        JSONObject request = backend.list("convert_pulsa_history").getJSONObject(0);
        assertEquals("budi", request.getString("username"));
        assertEquals(40000, request.getLong("credit"));
    }

    @Test
    public void convertRefusesAnAmountUnderTheMinimumAndRecordsNothing() throws Exception {
        convert("081234567890", "5000", "Jumlah pulsa minimal Rp 10.000.");
        assertEquals(0, backend.list("convert_pulsa_history").length());
    }
}
