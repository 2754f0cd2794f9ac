/*
 * Builds a data-only RemoteMessage from key and value pairs, hands it to onMessageReceived and
 * waits through Start.awaitPush for notification 1243, which the tests then read: channel, small
 * icon, big text, tap target and the expanded view through Shown. The HTTP server and the https
 * proxy properties are shared by the whole JVM, so the server lives for the class and the
 * properties are cleared after their single use.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Jobs 1 to 3: a data push handed to MyFirebaseMessagingService as the library does. Images come
 * from a small HTTP server on this machine, which has only the logo. img_name's fixed https base
 * path goes through it as a proxy, which refuses the tunnel: the fetch fails at once, with no
 * lookup outside this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Static so one server on one port serves every test in the class; started before them and
     * stopped after.
     */
    private static HttpServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            // Read relative to the working directory, so the tests must run from the module's
            // directory; paths other than this one have no handler and get an error from the
            // server.
            byte[] logo = Files.readAllBytes(Path.of("src/main/res/mipmap/ic_logo.png"));
            // The length sent is the exact byte count, so the client reads the whole image.
            exchange.sendResponseHeaders(200, logo.length);
            exchange.getResponseBody().write(logo);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification push(String... keysAndValues) throws Exception {
        // Entries are taken as pairs, so an odd number of arguments throws when the last key has
        // no value.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Removing the previous notification first keeps awaitPush from returning one left by an
        // earlier push.
        manager.cancel(1243);
        service.onMessageReceived(message.build());
        // Null if nothing is posted within the wait.
        return Start.awaitPush(manager);
    }

    private Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void showsAPushMessage() throws Exception {
        // The library delivers messages as this action, so the manifest must resolve it to the
        // service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                context.getPackageManager().resolveService(event, 0).serviceInfo.name);

        Notification notification = push("title", "Hola", "message", "Nuevo programa");
        // The push channel id is built from the application id and has high importance, unlike the
        // controls' low one.
        String channel = "channel-" + BuildConfig.APPLICATION_ID + "-pushs";
        assertEquals(channel, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel).getImportance());
        assertEquals(R.mipmap.ic_logo, notification.getSmallIcon().getResId());
        // Title and message appear as a big-text style, whose extras hold them.
        assertEquals("Hola", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Nuevo programa", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), tap(notification).getComponent().getClassName());

        // A push with no data at all is still posted.
        assertNotNull(push());
    }

    @Test
    public void aLinkOpensInsteadOfHome() throws Exception {
        // A non-empty link makes the tap an ACTION_VIEW of that exact string.
        Intent view = tap(push("message", "m", "link", "https://groove.example/show"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://groove.example/show", view.getDataString());

        // An empty link counts as none, and the tap opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), tap(push("message", "m", "link", "")).getComponent().getClassName());
    }

    @Test
    public void showsThePushImageOrTheTextAlone() throws Exception {
        // Given both, img_url is the one fetched: the served logo shows as a bitmap, and img_name
        // is not used.
        Notification shown = push("title", "T", "message", "M", "img_url", url("/logo.png"), "img_name", "other.png");
        assertEquals(Map.of("image", "bitmap", "title", "T", "message", "M"), Shown.of(shown.bigContentView));

        // When the fetch fails, the image view is hidden and the message moves to the message2
        // view of the text-only layout.
        Notification failed = push("title", "T", "message", "M", "img_url", url("/missing.png"));
        assertEquals(Map.of("title", "T", "message2", "M"), Shown.of(failed.bigContentView));
    }

    @Test
    public void anImgNameAfterAnImgUrlIsFetchedFromTheBasePath() throws Exception {
        // A push with img_url comes first, so the next push checks that img_name still goes to the
        // fixed base path afterwards.
        push("message", "M", "img_url", url("/logo.png"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The properties hold for the whole JVM; clearing them in finally keeps later tests
        // unaffected even when the assertion fails.
        try {
            // A fetch refused by the proxy leaves the text-only layout, with no title because none
            // was sent.
            assertEquals(Map.of("message2", "M"), Shown.of(push("message", "M", "img_name", "a.png").bigContentView));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
