/*
 * Dialog button listener that, when clicked, reruns the helper's permission check and request
 * against the helper's stored activity.
 */
package com.screenshot;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ScreenshotHelper ref;

    CancelClickListener(ScreenshotHelper ref) {
        this.ref = ref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ref.checkAndRequestPermissions(ref.activity);
    }
}
