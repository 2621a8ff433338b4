package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.firebase.messaging.RemoteMessage;
import com.w38s.services.W38sMessagingService;
import com.w38s.services.W38sService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS);
    }

    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsSentAsAppRegIdAndADataTokenIsRebroadcast() {
        W38sMessagingService service = Robolectric.setupService(W38sMessagingService.class);
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", AppStore.getInstance(app).buildRequestParams().get("app_reg_id"));

        service.onMessageReceived(message("token", "captcha-7"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.w38s.TOKEN_RECEIVER", broadcast.getAction());
        assertEquals("captcha-7", broadcast.getStringExtra("token"));
    }

    @Test
    public void notificationOnItsChannelOpensStartupWhichRoutesToTheTransaction() throws Exception {
        AppRun.signIn("budi", "rahasia123");
        while (shadowOf(app).getNextStartedActivity() != null) {
            // leave what Home started behind
        }
        W38sMessagingService service = Robolectric.setupService(W38sMessagingService.class);
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Transaksi sukses",
                "gcm.n.body", "Pulsa 10.000 terkirim", "gcm.n.android_channel_id", "transactions", "transaction_id", "12"));

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("transactions", shown.getChannelId());
        assertEquals("Transaksi sukses", shadowOf(shown).getContentTitle().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("transaction_details", tap.getStringExtra("action"));

        AppRun.start(tap);
        AppRun.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent routed = shadowOf(app).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals(12, routed.getIntExtra("id", 0));
    }

    @Test
    public void startupStartsTheContactCacheWhichSavesNormalisedNumbers() throws Exception {
        backend.state.getJSONObject("config").put("custom_contact_list", true);
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER));
        contacts.setResults(new Object[][]{{"1", "Ani", null, 1}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        phones.setResults(new Object[][]{{"+62 812-3456-7890"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);

        AppRun.signIn("budi", "rahasia123");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(W38sService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(W38sService.class, started).create().startCommand(0, 1);
        AppStore session = AppStore.getInstance(app);
        AppRun.waitUntil(() -> session.getPrefs().contains("contact_list"));
        JSONArray saved = new JSONArray(session.getPrefs().getString("contact_list", ""));
        assertEquals("Ani", saved.getJSONObject(0).getString("name"));
        assertEquals("081234567890", saved.getJSONObject(0).getString("phone"));
        assertTrue(saved.length() == 1);
    }
}
