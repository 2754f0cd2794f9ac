/*
 * Launching this activity posts the playback controls through MyBroadcast, which holds their play
 * state; it sets no layout of its own.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher, and the screen that a push's tap opens: it shows the playback controls.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyBroadcast.showControls(this);
    }
}
