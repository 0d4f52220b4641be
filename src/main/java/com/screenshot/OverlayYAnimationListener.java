/*
 * Animator update callback that slides the service's removeView vertically. Each frame rounds the
 * animated float into the window y and applies it through the window manager. Updates stop once
 * the service's removed flag is set.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

class OverlayYAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final ScreenshotService service;

    OverlayYAnimationListener(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (service.removed) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
        // The unboxing cast requires the animator to be built from float values.
        params.y = Math.round((float) valueAnimator.getAnimatedValue());
        service.windowManager.updateViewLayout(service.removeView, params);
    }
}
