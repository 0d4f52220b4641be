/*
 * Animator update callback that moves the floating button horizontally. Each frame the animated
 * Float is rounded into the window x and pushed with updateViewLayout. Nothing is done after the
 * service's removed flag is set.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

class OverlayXUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ScreenshotService service;

    OverlayXUpdateListener(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (service.removed) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.floatingButton.getLayoutParams();
        // The explicit Float cast needs a float-valued animator; any other value type throws
        // ClassCastException.
        params.x = Math.round(((Float) animation.getAnimatedValue()));
        service.windowManager.updateViewLayout(service.floatingButton, params);
    }
}
