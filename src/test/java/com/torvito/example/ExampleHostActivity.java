package com.torvito.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.Offerwall;

/**
 * The host app's part: it starts the SDK with its key and hands on what the SDK asks for.
 */
public class ExampleHostActivity extends AppCompatActivity {
    public static final String EXTRA_APP_KEY = "example_app_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        Offerwall.initApp(this, appKey != null ? appKey : "demo-app-key", "example-user");
        // A deep link or the screenshot task's return may start the host afresh.
        Offerwall.onNewIntent(this, getIntent());
    }

    public void openOfferwall() {
        Offerwall.show();
    }

    public void embedOfferwall() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, Offerwall.getFragmentInstance())
                .commitNow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Offerwall.onNewIntent(this, intent);
    }
}
