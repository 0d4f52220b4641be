/*
 * Hosts OfferwallFragment under a fixed tag, passing the launch extras as its arguments and
 * letting it handle the back button first. The window is marked secure, keeping its contents out
 * of screenshots and non-secure displays.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.R;

public class OfferwallActivity extends AppCompatActivity {

  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // On API 21 through 25 the override configuration is dropped before reaching the superclass.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
      return;
    }
    super.applyOverrideConfiguration(overrideConfiguration);
  }

  @Override
  public void onBackPressed() {
    // The fragment returns true when it consumed the press; only otherwise does the default back
    // behaviour run.
    boolean isHandled = false;
    if (getSupportFragmentManager() != null) {
      Fragment fragment =
          getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
      if (fragment != null && fragment instanceof OfferwallFragment) {
        isHandled = ((OfferwallFragment) fragment).onBackPressed();
      }
    }

    if (!isHandled) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offerwall);
    Intent intent = getIntent();
    Bundle data = new Bundle();
    // putAll copies all launch extras into the fragment arguments. This line assumes the launching
    // intent carries extras. A restored activity keeps its restored fragment.
    data.putAll(intent.getExtras());
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_placeholder, OfferwallFragment.newInstance(data),
              "offerwall_fragment_tag")
              .commit();
    }
    Window window = getWindow();
    if (window != null) {
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent calls return this intent, but the fragment already shown keeps its original
    // arguments.
    setIntent(intent);
  }
}
