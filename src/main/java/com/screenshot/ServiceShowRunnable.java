/*
 * Runnable that sets the service's dragging flag and makes its removeView visible before calling
 * showRemoveView, so both are in place when that method runs.
 */
package com.screenshot;

import android.view.View;

class ServiceShowRunnable implements Runnable {
    final ScreenshotService service;

    ServiceShowRunnable(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.isDragging = true;
        service.removeView.setVisibility(View.VISIBLE);
        service.showRemoveView();
    }
}
