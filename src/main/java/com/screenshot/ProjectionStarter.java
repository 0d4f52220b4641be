/*
 * Runnable that asks the system for screen-capture consent. On API 21 and up it gets the
 * MediaProjectionManager from the activity and starts its capture-permission intent for a result
 * with request code 1, so the user's answer arrives in that activity's onActivityResult. Below API
 * 21 it does nothing.
 */
package com.screenshot;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

class ProjectionStarter implements Runnable {
    final ScreenshotActivity activity;

    ProjectionStarter(ScreenshotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
    }
}
