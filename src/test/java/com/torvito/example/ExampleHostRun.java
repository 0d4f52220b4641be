/*
 * Builds the example host through Robolectric with the app key from the example.key system
 * property (default "demo-app-key"), opens the offerwall, and builds the OfferwallActivity from
 * the intent the host started. It then waits until the web view has loaded a URL or the error view
 * is shown, and prints the stored notice response plus either the loaded URL with its extra
 * headers or the error label's text.
 */
package com.torvito.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.R;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.testing.SdkRule;
import com.torvito.util.PrefsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example host against the backend stand-in and prints what the SDK did; run by hand
 * (see the README), with -Dexample.key=KEY for another app key.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {
    @Rule
    public SdkRule sdk = new SdkRule();

    @Test
    public void run() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_APP_KEY, System.getProperty("example.key", "demo-app-key"));
        // setup() runs the lifecycle through resume, so onCreate has called Offerwall.initApp
        // before openOfferwall is used.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        host.openOfferwall();
        // Robolectric only records started intents, so the offerwall screen is built by hand from
        // the host's next one.
        OfferwallActivity offerwall = Robolectric.buildActivity(OfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView web = offerwall.findViewById(R.id.web);
        View error = offerwall.findViewById(R.id.error);
        // Either outcome ends the wait, and the branch below tells which one happened.
        SdkRule.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null || error.getVisibility() == View.VISIBLE);

        System.out.println("notice kept: " + new PrefsStore(host).getString("notice_response", "none"));
        if (shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("offerwall loaded: " + shadowOf(web).getLastLoadedUrl()
                    + " headers " + shadowOf(web).getLastAdditionalHttpHeaders());
        } else {
            System.out.println("offerwall shows: " + ((TextView) offerwall.findViewById(R.id.error_label)).getText());
        }
    }
}
