/*
 * Used as the app's entry point: it finds the launcher from the manifest's launch intent rather
 * than naming a class, builds a push intent holding only the properties that are set, and sends it
 * through the service's own intent handling, not onMessageReceived as PushTest does. With no
 * property set, no push is sent and nothing is awaited. awaitPush is shared with PushTest.
 */
package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here (README: the start command; not a test). It launches
 * the launcher activity from the manifest, delivers a push made of the -D properties title,
 * message, link, img_url and img_name (if any is given) to the service as Google Play services
 * does, and prints each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String[] FIELDS = {"title", "message", "link", "img_url", "img_name"};

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked because Class.forName gives a Class of unknown type; the launch
        // intent is passed so the activity receives it as on a device.
        Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String field : FIELDS) {
            if (System.getProperty(field) != null) {
                push.putExtra(field, System.getProperty(field));
            }
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // getExtras is null when no putExtra ran, that is when no property was given.
        if (push.getExtras() != null) {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().handleIntent(push);
            // The result is not checked: after a timeout the loop below prints whatever is posted.
            awaitPush(manager);
        }
        // Prints every active notification, the controls and the push alike, with the views Shown
        // reads from each.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + " on channel " + notification.getChannelId()
                    + ": title " + notification.extras.get(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.get(Notification.EXTRA_TEXT));
            if (notification.contentView != null) {
                System.out.println("  view: " + Shown.of(notification.contentView));
            }
            if (notification.bigContentView != null) {
                System.out.println("  expanded view: " + Shown.of(notification.bigContentView));
            }
        }
    }

    /**
     * Volley delivers on the main looper, which Robolectric pauses: idles it until notification
     * 1243 is posted, for 30 seconds at most.
     */
    static Notification awaitPush(NotificationManager manager) throws InterruptedException {
        // Each round idles the main looper to run Volley's queued delivery, then sleeps 20 ms so
        // the network thread can progress; after 30 seconds it gives up and returns null.
        long deadline = System.currentTimeMillis() + 30_000;
        while (shadowOf(manager).getNotification(1243) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(manager).getNotification(1243);
    }
}
