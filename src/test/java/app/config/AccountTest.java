package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static JSONObject accountJson() throws JSONException {
        return new JSONObject("{\"id\":7,\"username\":\"budi\",\"name\":\"Budi Santoso\",\"email\":\"budi@example.com\","
                + "\"gender\":\"L\",\"phone\":\"081234567890\",\"address\":\"Jl. Merdeka 1\",\"balance\":150000,"
                + "\"balance_str\":\"Rp 150.000\",\"status\":\"active\",\"type\":\"member\",\"total_trx\":12,"
                + "\"reg_date\":\"2024-01-02\",\"data\":{\"phone_verified\":true,\"email_verified\":false,"
                + "\"ktp_verified\":false,\"otp\":\"email\",\"login_notify\":true,\"order_verify_password\":false}}");
    }

    @Test
    public void accountResultIsReadWithItsVerificationState() throws JSONException {
        Account account = Account.fromJson(accountJson());
        assertEquals("budi", account.getUsername());
        assertEquals("Rp 150.000", account.getBalanceStr());
        assertEquals(12, account.getTotalTrx());
        assertEquals("email", account.getVerification().getOtp());
        assertTrue(account.getVerification().getLoginNotify());
        assertFalse(account.getVerification().getOrderVerifyPassword());
    }
}
