/*
 * Displays one web page in a WebView, taking the bar title and address from intent extras built by
 * getIntent; the up button closes the screen.
 */
package com.gartaro.schoolcam.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gartaro.schoolcam.R;

public class WebViewActivity extends AppCompatActivity {

  public static final String URL = "url";
  public static final String TITLE = "title";

  /**
   * Builds the intent under the same URL and TITLE keys that onCreate reads, so callers need not
   * know the keys.
   */
  public static Intent getIntent(Context context, String title, String url) {
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra(URL, url);
    intent.putExtra(TITLE, title);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getIntent().getStringExtra(TITLE));
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    WebView webView = findViewById(R.id.webview);
    // Loads whatever address the extra holds, with no checks before loading.
    webView.loadUrl(getIntent().getStringExtra(URL));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The home button finishes this activity instead of navigating to a parent.
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
