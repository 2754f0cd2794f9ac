/*
 * Posts and removes a single ongoing media-control notification whose custom collapsed and
 * expanded layouts show two text lines, a bitmap and a play/pause button. showControlsNotification
 * builds broadcast intents for the play and close buttons and an activity intent for taps on the
 * body. On API 26+ it also ensures the current channel exists and deletes three older channel ids.
 * Both public methods use the same fixed id, so each new post replaces the previous one and
 * cancelControlNotification removes it.
 */
package com.tt.inovanex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MyBroadcast;
import com.tt.inovanex.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {

    /**
     * Notification ID, valid to cancel notification
     */
    private static final int NOTIFICATION_ID = new AtomicInteger(0).incrementAndGet();

    public static void showControlsNotification(final Context context, Bitmap b,
                                                final String lineOne,
                                                final String lineTwo,
                                                final boolean isPlaying,
                                                final String onClickKey,
                                                final String onCloseKey) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both broadcasts go to MyBroadcast and differ only by action string, which is how the
        // receiver can tell a play toggle from a close.
        Intent intent = new Intent(context, MyBroadcast.class).setAction(onClickKey);
        Intent closeOptionIntent = new Intent(context, MyBroadcast.class).setAction(onCloseKey);
        // Request codes 100 and 200 keep these two PendingIntents distinct even if onClickKey and
        // onCloseKey happen to be equal.
        final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
        final PendingIntent onClosePendingIntent = PendingIntent.getBroadcast(context, 200, closeOptionIntent, 0);

        Intent homeIntent = new Intent(context, HomeActivity.class);
        // Tapping the notification body, outside the buttons, opens HomeActivity.
        PendingIntent homePendingIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);

        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-groovefm.radio-ok";
            String channelName = "Notificaciones Barra";
            int channelPriority = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelPriority);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);

            // This runs on every call; creating a channel whose id already exists does not create
            // a second channel.
            notificationManager.createNotificationChannel(notificationChannel);

            // Each deletion has its own try block, so a failure on one neither skips the remaining
            // deletions nor stops the notification from being posted.
            try {
                notificationManager.deleteNotificationChannel("channel-groovefm.radio");
            } catch (Exception ex) {
                Log.e("kestrel", "error borrando canal", ex);
            }

            try {
                notificationManager.deleteNotificationChannel("channel-groovefm.radio-new");
            } catch (Exception ex) {
                Log.e("kestrel", "error borrando canal 2", ex);
            }

            try {
                notificationManager.deleteNotificationChannel("channel-groovefm.radio-final");
            } catch (Exception ex) {
                Log.e("kestrel", "error borrando canal 3", ex);
            }
        }
        // This id must match channelId above, or on API 26+ the notification is posted to a
        // channel that was never created.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel-groovefm.radio-ok")
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(homePendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(buildRemoteView(context, b, lineOne, lineTwo, isPlaying, onClickPendingIntent, onClosePendingIntent))
                .setCustomBigContentView(buildExpandedRemoteView(context, b, lineOne, lineTwo, isPlaying, onClickPendingIntent, onClosePendingIntent))
                .setOngoing(true);

        Notification notification = notificationBuilder.build();
        // Plain assignment replaces the whole flags field instead of OR-ing into it, so after
        // build() only the ongoing flag remains set.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Posting again with the same id updates the visible notification in place, for example to
        // swap the play and pause icons.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the expanded layout. Play toggles through onClickPendingIntent and the close button
     * fires onClosePendingIntent.
     */
    private static RemoteViews buildExpandedRemoteView(final Context context, Bitmap b, String lineOne, String lineTwo,
                                                       boolean isPlaying, PendingIntent onClickPendingIntent, PendingIntent onClosePendingIntent) {
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
        expandedView.setTextViewText(R.id.notification_line_one, lineOne);
        expandedView.setTextViewText(R.id.notification_line_two, lineTwo);

        // The icon shows what a tap will do: the pause icon while playing, the play icon
        // otherwise.
        int playIcon = isPlaying ? R.drawable.iconopausa : R.drawable.botonplay;

        expandedView.setImageViewResource(R.id.notification_expanded_play, playIcon);
        expandedView.setImageViewBitmap(R.id.notification_image, b);

        expandedView.setOnClickPendingIntent(R.id.notification_expanded_play, onClickPendingIntent);
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_close, onClosePendingIntent);

        return expandedView;
    }

    /**
     * Collapsed counterpart of buildExpandedRemoteView: same text, bitmap and icon choice, but it
     * inflates R.layout.notification and binds the play intent to R.id.notification_play.
     */
    private static RemoteViews buildRemoteView(final Context context, Bitmap b, final String lineOne, final String lineTwo,
                                               boolean isPlaying, final PendingIntent onClickPendingIntent, final PendingIntent onClosePendingIntent) {

        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification);
        notificationView.setTextViewText(R.id.notification_line_one, lineOne);
        notificationView.setTextViewText(R.id.notification_line_two, lineTwo);

        // Same choice as in the expanded view: isPlaying true gives iconopausa, false gives
        // botonplay.
        int playIcon = isPlaying ? R.drawable.iconopausa : R.drawable.botonplay;

        notificationView.setImageViewResource(R.id.notification_play, playIcon);
        notificationView.setImageViewBitmap(R.id.notification_image, b);

        notificationView.setOnClickPendingIntent(R.id.notification_play, onClickPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_expanded_close, onClosePendingIntent);

        return notificationView;
    }

    /**
     * Cancels the playback controls notification.
     */
    public static void cancelControlNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the same constant used by showControlsNotification, so this removes whatever
        // that method last posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
