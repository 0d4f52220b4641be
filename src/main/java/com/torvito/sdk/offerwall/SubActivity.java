package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;

/**
 * Hosts one offerwall page, chosen by the "page_type" extra; the extras become the page's
 * arguments.
 */
public class SubActivity extends AppCompatActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offerwall);
    if (savedInstanceState != null) {
      return;
    }

    Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
    Fragment fragment = createPage(args.getString("page_type"), args);
    if (fragment == null) {
      finish();
      return;
    }
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_placeholder, fragment)
        .commit();
  }

  private Fragment createPage(String pageType, Bundle args) {
    if (pageType == null) {
      return null;
    }
    switch (pageType) {
      case "gigs_item_page":
        args.putString(WebviewFragment.WEBVIEW_URL, args.getString("gigs_link"));
        return WebviewFragment.newInstance(args);
      case "gigs_category_page":
        return OfferwallFragment.newInstance(args);
      case "other_page":
        return WebviewFragment.newInstance(args);
      case "image_viewer_page":
        args.putString(WebviewFragment.WEBVIEW_URL, args.getString("image_url"));
        return WebviewFragment.newInstance(args);
      case "auto_redirect_page":
        return AutoRedirectWebViewFragment.newInstance(args);
      case "history_page":
        args.putString(WebviewFragment.WEBVIEW_URL, GigsApi.getHistoryUrl());
        return WebviewFragment.newInstance(args);
      case "help_page":
        args.putString(WebviewFragment.WEBVIEW_URL, GigsApi.getFaqUrl()
            + "&gig=" + (args.getBoolean("gig") ? 1 : 0)
            + "&vpn=" + (args.getBoolean("vpn") ? 1 : 0));
        return WebviewFragment.newInstance(args);
      default:
        return null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
