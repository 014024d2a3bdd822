/*
 * Turns incoming Firebase Cloud Messaging messages into Android notifications and keeps the
 * current registration token. onNewToken stores the token in private shared preferences and
 * broadcasts it inside the app, and getSavedToken reads it back. onMessageReceived registers the
 * two channels first. It then takes title, body, target URL, channel and optional image from the
 * notification payload or the data map. Last, it posts a notification whose tap opens MainActivity
 * with the URL as an extra.
 */
package net.evtanor.cjsucre.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Recibe FCM y muestra notificaciones con canal id estable.
 */
public class CjpFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action of the in-app broadcast sent by onNewToken; receivers find the token under the
     * "token" extra.
     */
    public static final String ACTION_NEW_TOKEN = "net.evtanor.cjsucre.twa.NEW_FCM_TOKEN";
    public static final String PREFS_NAME = "cjp_native_prefs";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    public static final String CHANNEL_GENERAL = "cjp_general";
    public static final String CHANNEL_BIRTHDAYS = "cjp_birthdays";

    /**
     * Below API 26 channels do not exist, so it returns at once, and it also returns quietly when
     * the system service is null. Runs on every message; recreating an existing channel id only
     * updates its name and description.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel general = new NotificationChannel(
                CHANNEL_GENERAL,
                "Avisos y Comunicados",
                NotificationManager.IMPORTANCE_HIGH);
        general.setDescription("Comunicados institucionales, notas de duelo y alertas del Circuito");
        general.enableVibration(true);
        nm.createNotificationChannel(general);

        NotificationChannel birthdays = new NotificationChannel(
                CHANNEL_BIRTHDAYS,
                "Cumpleaños Institucionales",
                NotificationManager.IMPORTANCE_HIGH);
        birthdays.setDescription("Homenajes y recordatorios de cumpleaños del personal");
        birthdays.enableVibration(true);
        nm.createNotificationChannel(birthdays);
    }

    /**
     * apply writes to disk asynchronously, but a later read in the same process already sees the
     * new value.
     */
    public static void saveToken(Context context, String token) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FCM_TOKEN, token)
                .apply();
    }

    /**
     * Gives an empty string, not null, when no token was ever saved.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FCM_TOKEN, "");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        saveToken(getApplicationContext(), token);

        Intent broadcast = new Intent(ACTION_NEW_TOKEN);
        // Restricting the broadcast to this package keeps the token from reaching other apps.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("token", token);
        sendBroadcast(broadcast);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // On API 26 and above a notification posted to a missing channel is not shown, so channels
        // must exist first.
        ensureChannels(getApplicationContext());

        Map<String, String> data = remoteMessage.getData();

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Title tries the notification payload, then data "title", then the app name; body uses
        // the same order but ends with an empty string.
        String title =
                notification != null && notification.getTitle() != null
                        ? notification.getTitle()
                        : data.get("title") != null ? data.get("title")
                        : getString(R.string.app_name);

        String body =
                notification != null && notification.getBody() != null
                        ? notification.getBody()
                        : data.get("body") != null ? data.get("body") : "";

        // Example: data {click_action: "FLUTTER_NOTIFICATION_CLICK"} with no "url" ends as
        // "/dashboard", the same as a missing or empty value.
        String url = data.get("url");
        if (url == null || url.isEmpty()) {
            url = data.get("click_action");
        }
        if (url == null || url.isEmpty() || "FLUTTER_NOTIFICATION_CLICK".equals(url)) {
            url = "/dashboard";
        }

        String eventType = data.get("event_type");
        // A non-empty channel id from the payload is used as is. Otherwise "birthday" in
        // event_type or type, or channel_id "cjp_birthdays", picks the birthday channel, and
        // anything else the general one. Example: data {type: "birthday"} gives cjp_birthdays.
        String channelId =
                notification != null
                                && notification.getChannelId() != null
                                && !notification.getChannelId().isEmpty()
                        ? notification.getChannelId()
                        : "birthday".equals(eventType) || "birthday".equals(data.get("type"))
                                || CHANNEL_BIRTHDAYS.equals(data.get("channel_id"))
                        ? CHANNEL_BIRTHDAYS
                        : CHANNEL_GENERAL;

        String imageUrl =
                notification != null && notification.getImageUrl() != null
                        ? notification.getImageUrl().toString()
                        : data.get("image");

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, handing it the URL
        // through onNewIntent instead of stacking a new copy.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);

        // Masking to 31 bits keeps the value non-negative. The same number serves as request code
        // and notification id, so each message gets its own extras and notification rather than
        // overwriting the last one.
        int requestCode = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_cjp)
                        .setColor(getColor(R.color.cjp_accent))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[] {0, 200, 100, 200})
                        .setContentIntent(pendingIntent);

        // A downloaded image swaps in BigPictureStyle, hides the large icon when expanded and
        // moves the body to the summary. If the download fails, the text notification is still
        // posted.
        if (imageUrl != null && imageUrl.startsWith("http")) {
            Bitmap bitmap = fetchBitmap(imageUrl);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                builder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon((Bitmap) null)
                                .setSummaryText(body));
            }
        }

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(requestCode, builder.build());
        }
    }

    /**
     * Downloads on the calling thread with 4-second connect and read timeouts. Returns null for a
     * non-200 response, undecodable data or any thrown error.
     */
    private Bitmap fetchBitmap(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            }
        } catch (Throwable ignored) {
            // imagen remota opcional; si falla, notificación igual llega
        } finally {
            // Runs on every path, including the return from inside the try.
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
