package com.screenshot;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.screenshot.library.ScreenshotLauncher;
import com.torvito.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the captured screen as screenshot_<fileName>.jpg, hands the path to the activity's
 * callback and closes the activity.
 */
public class ScreenshotResultHandler implements ScreenshotLauncher.Callback {
    private final ScreenshotActivity activity;

    public ScreenshotResultHandler(ScreenshotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScreenshot(Bitmap bitmap) {
        File file = activity.createScreenshotFile(activity.fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            onFailure(e);
            return;
        }

        if (ScreenshotActivity.callback != null) {
            ScreenshotActivity.callback.onFileSaved(file.getAbsolutePath());
        }
        activity.finish();
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
