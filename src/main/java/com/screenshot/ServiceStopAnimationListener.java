/*
 * Animator listener that stops ScreenshotService when the animation ends, but only if stopOnEnd is
 * true. Start, cancel and repeat events are ignored. Passing false lets the same animation play
 * without ending the service.
 */
package com.screenshot;

import android.animation.Animator;
import android.content.Intent;

class ServiceStopAnimationListener implements Animator.AnimatorListener {
    final ScreenshotService service;
    final boolean stopOnEnd;

    ServiceStopAnimationListener(ScreenshotService service, boolean stopOnEnd) {
        this.service = service;
        this.stopOnEnd = stopOnEnd;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Animator calls onAnimationEnd after a cancel too, so a cancelled animation still stops the
     * service when stopOnEnd is set.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (stopOnEnd) {
            service.stopService(new Intent(service.getApplicationContext(), ScreenshotService.class));
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
