/*
 * Dialog click listener that, whichever button is pressed, calls checkAndRequestPermissions again
 * with the helper's activity as argument.
 */
package com.screenshot;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final ScreenshotHelper ref;

    DialogClickListener(ScreenshotHelper ref) {
        this.ref = ref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ref.checkAndRequestPermissions(ref.activity);
    }
}
