package com.screenshot;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.R;

/**
 * Tells, once, how a screenshot is taken in notification mode; its button ends it with RESULT_OK.
 */
public class ScreenshotTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screenshot_tutorial_title);
        setContentView(R.layout.activity_screenshot_tutorial);
        findViewById(R.id.tutorial_done).setOnClickListener(new TutorialDoneClickListener(this));
    }
}
