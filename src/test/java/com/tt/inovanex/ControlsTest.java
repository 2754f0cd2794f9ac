/*
 * Runs the app's launcher in Robolectric, reads the posted controls (id 1) and checks their
 * channel, flags, tap target and what each view shows through Shown. tap applies a RemoteViews
 * into a real view tree and clicks a button, so the button's broadcast reaches MyBroadcast and the
 * reposted or removed controls can be read back. The tests share MyBroadcast's static play state,
 * which starts paused.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Jobs 4 to 6: the playback controls that HomeActivity shows, and their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /**
     * Checks that the manifest's launcher is HomeActivity, then runs it through create, start and
     * resume, which posts the controls.
     */
    private Notification launch() {
        assertEquals(HomeActivity.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class).setup();
        return shadowOf(manager).getNotification(1);
    }

    private Notification tap(RemoteViews views, int id) {
        // Applying the views gives real buttons whose click fires the pending intent the controls
        // attached.
        views.apply(context, new FrameLayout(context)).findViewById(id).performClick();
        // The broadcast is queued on the paused main looper; idling it runs MyBroadcast before the
        // notification is read again.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNotification(1);
    }

    /**
     * The map Shown is expected to give: the play argument is the play button's id in the
     * collapsed or expanded view, and icon is its drawable name.
     */
    private static Map<String, String> controls(String play, String icon) {
        return Map.of("notification_image", "ic_logo", "notification_line_one", "Groove FM",
                "notification_line_two", "Radio en vivo", play, icon, "notification_expanded_close", "Cerrar");
    }

    @Test
    public void theLauncherShowsTheControls() {
        // Three older channels exist before launch; the single channel left afterwards shows that
        // showing the controls removes them.
        for (String old : new String[] {"channel-groovefm.radio", "channel-groovefm.radio-new", "channel-groovefm.radio-final"}) {
            manager.createNotificationChannel(new NotificationChannel(old, old, NotificationManager.IMPORTANCE_HIGH));
        }
        Notification controls = launch();

        assertEquals("channel-groovefm.radio-ok", controls.getChannelId());
        // The controls use low importance, while pushes use their own high-importance channel.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("channel-groovefm.radio-ok").getImportance());
        assertEquals(1, manager.getNotificationChannels().size());
        assertTrue((controls.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Paused at start, so both the collapsed and the expanded view show the play icon.
        assertEquals(controls("notification_play", "botonplay"), Shown.of(controls.contentView));
        assertEquals(controls("notification_expanded_play", "botonplay"), Shown.of(controls.bigContentView));
        // Tapping the controls' body opens HomeActivity again.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(controls.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playFlipsTheIcon() {
        Notification playing = tap(launch().contentView, R.id.notification_play);
        assertEquals(controls("notification_play", "iconopausa"), Shown.of(playing.contentView));
        assertEquals(controls("notification_expanded_play", "iconopausa"), Shown.of(playing.bigContentView));

        // The expanded view's play button flips the same state, bringing it back to paused, so
        // after two taps the state is where it started.
        Notification paused = tap(playing.bigContentView, R.id.notification_expanded_play);
        assertEquals(controls("notification_play", "botonplay"), Shown.of(paused.contentView));
    }

    @Test
    public void closeRemovesTheControls() {
        // After close no notification with id 1 is left.
        assertNull(tap(launch().bigContentView, R.id.notification_expanded_close));
    }
}
