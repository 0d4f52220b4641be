/*
 * Animator update callback that slides the service's floating button sideways. Each frame rounds
 * the animated float to whole pixels, writes it into the button's window x and applies it through
 * the window manager. Frames are ignored once the service's removed flag is set.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

class OverlayXAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final ScreenshotService service;

    OverlayXAnimationListener(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (service.removed) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.floatingButton.getLayoutParams();
        // The cast unboxes the animated value, so the animator must produce float values.
        params.x = Math.round((float) valueAnimator.getAnimatedValue());
        service.windowManager.updateViewLayout(service.floatingButton, params);
    }
}
