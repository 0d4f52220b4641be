/*
 * Animator update callback that moves removeView vertically. Each frame the animated Float is
 * rounded into the window y and pushed with updateViewLayout. Updates are skipped after the
 * service's removed flag is set.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.view.WindowManager;

class OverlayYUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ScreenshotService service;

    OverlayYUpdateListener(ScreenshotService service) {
        this.service = service;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (service.removed) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.removeView.getLayoutParams();
        // An animator yielding non-Float values would throw at this cast.
        params.y = Math.round(((Float) animation.getAnimatedValue()));
        service.windowManager.updateViewLayout(service.removeView, params);
    }
}
