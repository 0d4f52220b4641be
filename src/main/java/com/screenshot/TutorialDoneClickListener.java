/*
 * Click handler for the tutorial screen. It returns RESULT_OK with an empty intent and finishes
 * the activity. ScreenshotHelper receives this as request 1003 and continues its flow.
 */
package com.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class TutorialDoneClickListener implements View.OnClickListener {
    final ScreenshotTutorialActivity tutorialActivity;

    TutorialDoneClickListener(ScreenshotTutorialActivity tutorialActivity) {
        this.tutorialActivity = tutorialActivity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        tutorialActivity.setResult(Activity.RESULT_OK, intent);
        tutorialActivity.finish();
    }
}
