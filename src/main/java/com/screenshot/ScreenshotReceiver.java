/*
 * Broadcast receiver that, for any intent it gets, waits 500 ms and then has the service launch a
 * screenshot through ReceiverDelayRunnable. The intent's contents are ignored, and the Handler
 * posts to the looper of the thread running onReceive.
 */
package com.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

class ScreenshotReceiver extends BroadcastReceiver {
    final ScreenshotService service;

    ScreenshotReceiver(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new Handler().postDelayed(new ReceiverDelayRunnable(this), 500);
    }
}
