/*
 * Robolectric tests of two web screens. The about page is checked for its fixed URL, JavaScript,
 * title and a progress bar that follows the page's loading. The privacy page is reached from the
 * purchase screen's button and checked for its title and URL.
 */
package com.gartaro.schoolcam;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.gartaro.schoolcam.activities.AboutActivity;
import com.gartaro.schoolcam.activities.PurchaseActivity;
import com.gartaro.schoolcam.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about page, and a web page opened through WebViewActivity.getIntent. */
public class WebPagesTest extends AppTestCase {

    @Test
    public void j17AboutPageLoadsWithItsProgressIndicator () {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.webView);
        View progress = about.findViewById(R.id.progressBar);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://www.app-info.example/app/about/Androidv2-5/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(app.getString(R.string.about_title), about.getTitle().toString());

        // What the WebView tells its client while the page loads.
        String url = shadow.getLastLoadedUrl();
        // The WebView shadow loads nothing, so the client's start and finish callbacks are called
        // by hand to drive the progress bar.
        shadow.getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void j18PrivacyPageShowsItsTitleAndPage () {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent intent = shadowOf(purchase).getNextStartedActivity();

        // The click only records an intent, so WebViewActivity is built from it to show the page
        // it names.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Privacy policy", page.getSupportActionBar().getTitle().toString());
        assertEquals("https://example.com/privacy",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
