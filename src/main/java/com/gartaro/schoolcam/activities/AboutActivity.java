/*
 * Shows an about page inside a web view with JavaScript enabled and a transparent background, and
 * adds an up arrow that closes the screen. It extends the base activity, so it also finishes when
 * the unauthenticated-user broadcast arrives after onResume and before onStop.
 */
package com.gartaro.schoolcam.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.views.CustomWebViewClient;

public class AboutActivity extends BaseAuthenticatedActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);

        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        this.setTitle(this.getResources().getString(R.string.about_title));

        // Get progress bar to show loading page.
        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // About page link.
        String aboutUrl = "https://www.app-info.example/app/about/Androidv2-5/";
        mWebView = findViewById(R.id.webView);

        // Transparent background.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Enable JavaScript.
        WebSettings settings = mWebView.getSettings();
        // The about page is loaded with JavaScript on, so its scripts run inside the app.
        settings.setJavaScriptEnabled(true);

        // Now to load the page.
        mWebView.setWebViewClient(new CustomWebViewClient(progressBar));
        mWebView.loadUrl(aboutUrl);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing goes
            // back to the previous screen.
            case android.R.id.home: {
                this.finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
