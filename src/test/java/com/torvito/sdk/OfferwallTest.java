package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torvito.example.ExampleHostActivity;
import com.torvito.sdk.offerwall.OfferwallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @Test
    public void hostOpensTheOfferwallScreen() {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        host.openOfferwall();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OfferwallActivity.class.getName(), started.getComponent().getClassName());
        OfferwallActivity offerwall = Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
        assertNotNull(offerwall.<WebView>findViewById(R.id.web));
    }
}
