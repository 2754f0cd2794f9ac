/*
 * Keeps one play state for the whole process and turns the control buttons' broadcasts into a new
 * post or a removal of the controls. showControls is the only place the controls are built, both
 * at launch and after each play tap.
 */
package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.tt.inovanex.utils.NotificationUtils;

/**
 * Answers the playback controls' buttons: play flips the play state and posts the controls again,
 * close removes them. There is no audio player: the play state is what the controls show.
 */
public class MyBroadcast extends BroadcastReceiver {

    /**
     * Prefixed with the application id so the actions belong to this app; the same strings go to
     * the controls for their buttons and are matched in onReceive.
     */
    public static final String ON_CLICK_KEY = BuildConfig.APPLICATION_ID + ".PLAY";
    public static final String ON_CLOSE_KEY = BuildConfig.APPLICATION_ID + ".CLOSE";

    /**
     * Static, so it starts paused, lasts only as long as the process, and is left as it was when
     * the controls are closed.
     */
    private static boolean isPlaying = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or unknown action matches neither branch and is ignored.
        if (ON_CLICK_KEY.equals(intent.getAction())) {
            // Flipped before the repost so the controls show the new state; the tests read the
            // reposted controls from the same id 1.
            isPlaying = !isPlaying;
            showControls(context);
        } else if (ON_CLOSE_KEY.equals(intent.getAction())) {
            NotificationUtils.cancelControlNotification(context);
        }
    }

    /**
     * Posts the playback controls with the current play state.
     */
    static void showControls(Context context) {
        NotificationUtils.showControlsNotification(context,
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo),
                context.getString(R.string.app_name), context.getString(R.string.controls_line_two),
                isPlaying, ON_CLICK_KEY, ON_CLOSE_KEY);
    }
}
