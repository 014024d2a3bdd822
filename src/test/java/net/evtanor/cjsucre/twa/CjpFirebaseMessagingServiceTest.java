/*
 * Drives CjpFirebaseMessagingService under Robolectric by calling its onNewToken and
 * onMessageReceived directly, then checking the saved token, the in-app broadcast and the
 * notification that was posted. Message tests go through receive, which insists on exactly one
 * active notification, so a test that posts twice cancels all notifications in between. The tap
 * target is read from the notification's PendingIntent without firing it. The image test starts a
 * loopback HTTP server so the service downloads a real PNG, and tearDown stops that server.
 */
package net.evtanor.cjsucre.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CjpFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private CjpFirebaseMessagingService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // A fresh service for each test, built through its create step as the system would build
        // it.
        service = Robolectric.buildService(CjpFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Only the image test starts a server, so the others leave it null; stop(0) shuts it down
        // without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Posts one message as Firebase would and gives back the only notification shown. */
    private Notification receive(RemoteMessage.Builder message) {
        service.onMessageReceived(message.build());
        // A message that posts nothing, or a leftover notification from an earlier receive, fails
        // here before the notification is read.
        assertEquals(1, manager.getActiveNotifications().length);
        return manager.getActiveNotifications()[0].getNotification();
    }

    private static Intent tapIntent(Notification notification) {
        // The shadow returns the Intent the PendingIntent was built from, so its component and
        // extras can be checked without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsSavedAndBroadcastInsideTheApp() {
        // Before any token arrives the getter gives the empty string, not null.
        assertEquals("", CjpFirebaseMessagingService.getSavedToken(app));

        service.onNewToken("tok-1");

        // Reads the preferences file and key directly, so a change to where the token is stored
        // breaks this line as well as the getter check.
        assertEquals("tok-1", app.getSharedPreferences("cjp_native_prefs", Context.MODE_PRIVATE)
                .getString("fcm_token", null));
        assertEquals("tok-1", CjpFirebaseMessagingService.getSavedToken(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast, since earlier ones may already be in the list.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(CjpFirebaseMessagingService.ACTION_NEW_TOKEN, broadcast.getAction());
        // The broadcast names the app's own package, which keeps it inside the app.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("tok-1", broadcast.getStringExtra("token"));
    }

    @Test
    public void notificationPayloadGivesTextsAndOpensMainActivityWithUrl() {
        // RemoteMessage treats keys under the "gcm.n." prefix as the notification part, and
        // "gcm.n.e" set to "1" marks the message as a notification message; "url" stays plain
        // data.
        Notification n = receive(new RemoteMessage.Builder("sender")
                .addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Comunicado")
                .addData("gcm.n.body", "Reunión a las 10")
                .addData("url", "/avisos/7"));

        // Both channels exist after the first message, whichever one that message used.
        assertNotNull(manager.getNotificationChannel(CjpFirebaseMessagingService.CHANNEL_GENERAL));
        assertNotNull(manager.getNotificationChannel(CjpFirebaseMessagingService.CHANNEL_BIRTHDAYS));
        assertEquals("Comunicado", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reunión a las 10", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CjpFirebaseMessagingService.CHANNEL_GENERAL, n.getChannelId());
        assertEquals(app.getColor(R.color.cjp_accent), n.color);
        assertEquals(R.drawable.ic_stat_cjp, n.getSmallIcon().getResId());
        Intent tap = tapIntent(n);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The relative path is passed on unchanged; MainActivity resolves it against BASE_URL when
        // it opens.
        assertEquals("/avisos/7", tap.getStringExtra("url"));
    }

    @Test
    public void dataOnlyMessageFallsBackToAppNameAndDashboard() {
        // There is no title and no "url" key, so the title comes from app_name and the tap opens
        // "/dashboard" even though a click_action is present.
        Notification n = receive(new RemoteMessage.Builder("sender")
                .addData("body", "Texto")
                .addData("click_action", "FLUTTER_NOTIFICATION_CLICK"));

        assertEquals(app.getString(R.string.app_name),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Texto", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("/dashboard", tapIntent(n).getStringExtra("url"));
    }

    @Test
    public void channelComesFromPayloadOrTheBirthdayRule() {
        // Either a "type" or an "event_type" of "birthday" is enough to pick the birthday channel.
        assertEquals(CjpFirebaseMessagingService.CHANNEL_BIRTHDAYS, receive(
                new RemoteMessage.Builder("sender").addData("type", "birthday")).getChannelId());
        manager.cancelAll();
        assertEquals(CjpFirebaseMessagingService.CHANNEL_BIRTHDAYS, receive(
                new RemoteMessage.Builder("sender").addData("event_type", "birthday"))
                .getChannelId());
        manager.cancelAll();
        // A channel named in the notification payload wins over the birthday rule.
        assertEquals(CjpFirebaseMessagingService.CHANNEL_GENERAL, receive(
                new RemoteMessage.Builder("sender")
                        .addData("type", "birthday")
                        .addData("gcm.n.e", "1")
                        .addData("gcm.n.android_channel_id", "cjp_general")).getChannelId());
    }

    /** Serves a small PNG at /logo.png; every other path answers 404. */
    private String startImageServer() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
            byte[] body = found ? png.toByteArray() : new byte[0];
            // A length of -1 tells HttpServer to send no body, which is what the 404 case needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void downloadedImageGivesBigPictureAndFailedOneStillPosts() throws Exception {
        String base = startImageServer();

        Notification withImage = receive(new RemoteMessage.Builder("sender")
                .addData("title", "Foto")
                .addData("image", base + "/logo.png"));
        assertEquals(Notification.BigPictureStyle.class.getName(),
                withImage.extras.getString(Notification.EXTRA_TEMPLATE));
        manager.cancelAll();

        // The 404 makes the download fail, yet the notification is still posted, with BigTextStyle
        // and its title intact.
        Notification missing = receive(new RemoteMessage.Builder("sender")
                .addData("title", "Foto")
                .addData("gcm.n.e", "1")
                .addData("gcm.n.image", base + "/missing.png"));
        assertEquals(Notification.BigTextStyle.class.getName(),
                missing.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Foto", missing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
