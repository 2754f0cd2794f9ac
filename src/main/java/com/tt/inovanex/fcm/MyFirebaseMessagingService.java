/*
 * Turns each incoming Firebase Cloud Messaging data message into a high-priority system
 * notification. onMessageReceived reads the title, message, link and image keys from the data map
 * and builds an intent that opens either the link or the home activity. On Android 8.0 and later
 * it also makes sure the notification channel exists, then prepares one notification builder. When
 * an image URL or image name is given, a Volley image request goes onto a shared static queue, and
 * its success or error callback posts the notification with a custom expanded layout built by
 * remoteView. Without an image the notification is posted at once in big-text style.
 */
package com.tt.inovanex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.BuildConfig;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Per-instance flag, reset at the start of every message and set to true when img_url is
     * non-empty.
     */
    boolean hasImgUrl = false;

    // One Volley queue, with its worker threads, for every message this process receives.
    private static RequestQueue requestQueue;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "Llego una notificacion!");
        Log.e(TAG, "From: " + remoteMessage);
        hasImgUrl = false;

        final String title = remoteMessage.getData().get("title");
        final String message = remoteMessage.getData().get("message");
        final String imgUrl = remoteMessage.getData().get("img_url");
        final String imgName = remoteMessage.getData().get("img_name");
        final String link = remoteMessage.getData().get("link");

        // Defaults to the home activity; a non-empty link replaces it with a VIEW intent for that
        // URI, so the system chooses the app that handles it.
        Intent intent = new Intent(this, HomeActivity.class);
        if (link != null && !link.equals("")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so tapping the notification
        // fires it a single time.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = null;

        // Channels exist only from API 26. Registering an id that already exists does not reset
        // settings the user has changed, so repeating this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel("channel-" + BuildConfig.APPLICATION_ID + "-pushs",
                    "Notificaciones Pushs", NotificationManager.IMPORTANCE_HIGH );
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(true);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // The channel id here must match the string used above, or the notification would go to an
        // unregistered channel on API 26 and later. The builder is final so the Volley callbacks
        // can capture it and post later.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "channel-" + BuildConfig.APPLICATION_ID + "-pushs")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setSmallIcon(R.mipmap.ic_logo)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(title)
                        .setContentText(message);

        notificationManager.cancel(1234);

        // A non-empty img_url takes precedence. img_name is used only when img_url is null or
        // empty: for example, img_url "" with img_name "a.png" fetches the fixed base address
        // followed by "a.png".
        if (imgUrl != null && !imgUrl.equals("")) {
            Log.e(TAG, "opcion 1");
            hasImgUrl = true;
            // inicializando el queue volley
            if (requestQueue == null) {
                // Created lazily with the application context, so the shared queue does not hold
                // on to this service instance.
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            Log.e(TAG, "Try to load image: " + imgUrl);
            // Max width and height of 0 ask Volley to decode the image at full size. The
            // notification is posted only when a callback runs, which happens after
            // onMessageReceived has returned.
            ImageRequest imageRequest = new ImageRequest(imgUrl,
                    new Response.Listener<Bitmap>() { // have bitmap
                        @Override
                        public void onResponse(Bitmap response) {
                            // On success the bitmap is shown, and the text goes into the view
                            // placed beside the image.
                            notificationBuilder.setCustomBigContentView(remoteView(true, title, message, response));
                            notificationManager.notify(1243, notificationBuilder.build());
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() { // don't have any bitmap
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed download still posts the notification. remoteView then
                            // hides the image and puts the text in the second message view.
                            Log.e(TAG, "opcion 1 fallo la imagen!");
                            // still send the notification
                            notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                            notificationManager.notify(1243, notificationBuilder.build());
                        }
                    });

            // add the request
            requestQueue.add(imageRequest);
        } else {
            if (!hasImgUrl && imgName != null && !imgName.equals("")) {
                Log.e(TAG, "opcion 2");
                // The name is appended to the base address as it is, with no encoding.
                String newImgUrl = "https://push-images.example/" + imgName;
                Log.e(TAG, "Try to load image: " + newImgUrl);
                ImageRequest imageRequest = new ImageRequest(newImgUrl,
                        new Response.Listener<Bitmap>() {                     // bitmap !!
                            @Override
                            public void onResponse(Bitmap response) {
                                notificationBuilder.setCustomBigContentView(remoteView(true, title, message, response));
                                notificationManager.notify(1243, notificationBuilder.build());
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {                   //without bitmap !!
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "opcion 2 fallo la imagen!");
                                notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                                notificationManager.notify(1243, notificationBuilder.build());
                            }
                        });

                // inicializing volley queue
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(getApplicationContext());
                }
                // add the request
                requestQueue.add(imageRequest);

            } else {
                Log.e(TAG, "opcion 3");
                // With no image, the standard big-text style shows the full message when expanded,
                // instead of the custom layout.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
                // The fixed id 1243 means each new push replaces any earlier one still shown,
                // rather than stacking up.
                notificationManager.notify(1243, notificationBuilder.build());
            }
        }
    }

    /**
     * Builds the expanded layout. A null title hides the title view. hasImg chooses which of two
     * text views holds the content: message when an image is shown, message2 when it is not, with
     * the other hidden. For example, the error path (false, "Hi", "Text", null) hides the image
     * and message and shows "Text" in message2. A null content leaves both message views as the
     * layout defines them.
     */
    private RemoteViews remoteView(boolean hasImg, String title, String content, Bitmap img) {
        Log.i("title", String.valueOf(title));
        Log.i("message", String.valueOf(content));
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.big_notification);

        // GONE rather than INVISIBLE, so the missing image takes no space in the layout.
        if (img != null) {           // si imagen válida ?
            remoteView.setImageViewBitmap(R.id.image, img);
            remoteView.setViewVisibility(R.id.image, View.VISIBLE);
        } else {                      // nop? remove imageView
            remoteView.setViewVisibility(R.id.image, View.GONE);
        }

        if (title != null) {
            remoteView.setTextViewText(R.id.title, title);
            remoteView.setViewVisibility(R.id.title, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.title, View.GONE);
        }

        if (content != null) {          // expandable message
            if (hasImg) {
                remoteView.setTextViewText(R.id.message, content);
                remoteView.setViewVisibility(R.id.message, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.message, View.GONE);
            }

            if (!hasImg) {
                remoteView.setTextViewText(R.id.message2, content);
                remoteView.setViewVisibility(R.id.message2, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.message2, View.GONE);
            }
        }
        return remoteView;
    }
}
