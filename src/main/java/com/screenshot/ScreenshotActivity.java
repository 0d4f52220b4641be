package com.screenshot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.torvito.sdk.R;
import com.screenshot.library.ScreenshotLauncher;

import java.io.File;

public class ScreenshotActivity extends AppCompatActivity {
    /**
     * Both storage permissions are requested together with request code 2; only the write
     * permission is checked before asking.
     */
    private static String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private WindowManager windowManager;
    private Point screenSize = new Point();
    private final Handler handler = new Handler();
    String fileName;
    /**
     * Static, so the caller that starts this activity sets it beforehand; it stays set until
     * replaced.
     */
    static PathCallback callback;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            try {
                // A 200 ms pause on the main thread after consent, before the capture starts.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* Once the user has approved to record the device screen the resultCode will equal to RESULT_OK,
             * and the resultIntent will contain the data we need to complete the process. */
            ScreenshotLauncher
                    .getInstance()
                    .withScreenSize(screenSize.x, screenSize.y)
                    .start(getApplicationContext(), resultCode, data, new ScreenshotResultHandler(this), null);

        } else {
            // Any result other than RESULT_OK, including the back button, ends here with a toast
            // and closes the activity.
            Toast.makeText(this, R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the starting intent carries no "file_name" extra.
        fileName = getIntent().getStringExtra("file_name");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // If no window manager is returned, screenSize stays 0 x 0 and that size is passed on to
        // the launcher.
        if (windowManager != null)
            windowManager.getDefaultDisplay().getSize(screenSize);

        // after 500 milliseconds the projection will start
        // The projection request is posted 500 ms after creation instead of running inside
        // onCreate; onDestroy removes it if it has not run yet.
        handler.postDelayed(new ProjectionStarter(this), 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Save the callback to call back when needed
     */
    public static void setCallback(PathCallback callback) {
        ScreenshotActivity.callback = callback;
    }

    /**
     * Request to give permission to write file
     */
    public static void requestStoragePermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }

    /**
     * Create a file in the directory to save the screenshot
     */
    File createScreenshotFile(String fileName) {
        File file = new File(ScreenshotHelper.screenshotDirectory);
        // The result of mkdirs is not checked; an existing directory is fine, and a failure shows
        // up only when the file is written.
        file.mkdirs();

        String path = file.toString();
        // For fileName "abc" this gives "screenshot_abc.jpg" in the screenshot directory.
        return new File(path, "screenshot_" + fileName + ".jpg");
    }

    public interface PathCallback {
        void onFileSaved(String filePath);
    }
}
