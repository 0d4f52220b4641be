/*
 * Runnable that starts ScreenshotService from the helper's activity, copying every extra from the
 * helper's extras bundle into the start intent.
 */
package com.screenshot;

import android.content.Intent;

class ServiceStarter implements Runnable {
    final ScreenshotHelper ref;

    ServiceStarter(ScreenshotHelper ref) {
        this.ref = ref;
    }

    @Override
    public void run() {
        Intent runServiceIntent = new Intent(ref.activity, ScreenshotService.class);

        runServiceIntent.putExtras(ref.extras);
        ref.activity.startService(runServiceIntent);
    }
}
