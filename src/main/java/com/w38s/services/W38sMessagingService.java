package com.w38s.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rpulsaonline.app.R;
import com.w38s.StartupActivity;

import java.util.Map;

import app.config.AppStore;

public class W38sMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        if (message.getNotification() != null) {
            RemoteMessage.Notification notification = message.getNotification();

            if (notification.getTitle() != null) data.put("title", notification.getTitle());
            if (notification.getBody() != null) data.put("body", notification.getBody());
            if (notification.getChannelId() != null) data.put("channel_id", notification.getChannelId());
        }

        if (data.containsKey("token")) {
            Intent tokenBroadcast = new Intent();
            tokenBroadcast.setAction("com.w38s.TOKEN_RECEIVER");
            tokenBroadcast.setPackage(getPackageName());
            tokenBroadcast.putExtra("token", data.get("token"));
            sendBroadcast(tokenBroadcast);
        } else if (data.containsKey("title") && data.containsKey("body")) {
            String title = data.get("title");
            String body = data.get("body");
            String channel = data.containsKey("channel_id") ? data.get("channel_id") : null;

            if (title == null || body == null || channel == null) return;

            int notificationId = (int) System.currentTimeMillis();
            Intent intent = new Intent(this, StartupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            
            if (data.containsKey("transaction_id")) {
                intent.putExtra("action", "transaction_details");
                intent.putExtra("data", data.get("transaction_id"));
            } else if (data.containsKey("trxID")) {
                intent.putExtra("action", "transaction_details");
                intent.putExtra("data", data.get("trxID"));
            } else if (data.containsKey("deposit_id")) {
                intent.putExtra("action", "deposit_details");
                intent.putExtra("data", data.get("deposit_id"));
            } else if (data.containsKey("webview")) {
                intent.putExtra("action", "webview");
                intent.putExtra("data", data.get("webview"));
            } else if (data.containsKey("popup_webview")) {
                intent.putExtra("action", "popup_webview");
                intent.putExtra("data", data.get("popup_webview"));
            } else if (data.containsKey("popup")) {
                intent.putExtra("action", "popup");
                intent.putExtra("data", data.get("popup"));
            }

            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flag);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(R.mipmap.ic_launcher) // Notification icon
                    .setContentTitle(title) // Notification title
                    .setContentText(body) // Notification text
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(getNotificationPriority());
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                int time = (int) (System.currentTimeMillis() / 1000L);
                manager.notify(time, builder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        AppStore.getInstance(getApplicationContext()).setFcmToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create an Android Notification Channel.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel;

            if (notificationManager.getNotificationChannel("transactions") == null) {
                channel = new NotificationChannel(
                        "transactions", getString(R.string.transactions_status), NotificationManager.IMPORTANCE_HIGH
                );
                notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager.getNotificationChannel("promo") == null) {
                channel = new NotificationChannel(
                        "promo", getString(R.string.promotions), NotificationManager.IMPORTANCE_HIGH
                );
                notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager.getNotificationChannel("info") == null) {
                channel = new NotificationChannel(
                        "info", getString(R.string.information), NotificationManager.IMPORTANCE_HIGH
                );
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private int getNotificationPriority() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 4 : 1;
    }
}
