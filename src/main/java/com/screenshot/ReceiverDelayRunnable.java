/*
 * Deferred task, posted by the screenshot broadcast receiver, that has the receiver's service take
 * the screenshot when it runs.
 */
package com.screenshot;

class ReceiverDelayRunnable implements Runnable {
    final ScreenshotReceiver receiver;

    ReceiverDelayRunnable(ScreenshotReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.service.launchScreenshot();
    }
}
