/*
 * Ignores what each message contains; every message runs the same Runnable on the thread of the
 * looper the handler was created with.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.os.Handler;
import android.os.Message;

/**
 * Runs its blink action for each message it is sent.
 */
public class BlinkHandler extends Handler {

    private final Runnable blink;

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    @Override
    public void handleMessage(Message msg) {
        blink.run();
    }
}
