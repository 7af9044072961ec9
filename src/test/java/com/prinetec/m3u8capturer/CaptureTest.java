/*
 * Drives the browser's web view client directly, and the search dialog through AppDriver. The
 * checks are that ad requests get an empty response, that a playlist request raises the "media
 * found" snackbar and that each link option acts on the link. Option clicks go by index in the
 * order Play, Play in external player, Copy link, Download, which
 * linkEnteredByHandOpensTheFourOptions pins down.
 */
package com.prinetec.m3u8capturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** Jobs 2 to 4: capturing links while browsing, entering one by hand, and the four link options. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private static final String LINK = "https://cdn.example.org/live/stream.m3u8";

    /**
     * A minimal request where only the URL matters: never the main frame, never a redirect, no
     * gesture and null headers, so the client sees a plain sub-resource GET.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void pageRequestsAreCheckedForAdsAndLinks() throws Exception {
        AppDriver driver = new AppDriver();
        WebView webView = MainActivity.mWebView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://example.org/", null);
        // false means the web view loads the tapped address itself.
        assertFalse("a tapped link loads", client.shouldOverrideUrlLoading(webView, request("https://example.org/video")));

        String ad = "https://stats.g.doubleclick.net/pixel.gif";
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, request(ad));
        assertNotNull(blocked);
        // The blocked response has an empty body, so its first read returns -1.
        assertEquals(-1, blocked.getData().read());
        // Each intercepted URL is recorded, true for the blocked ad and false for the script,
        // which gets null and loads normally.
        assertTrue(MainActivity.loadedUrls.get(ad));
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/app.js")));
        assertFalse(MainActivity.loadedUrls.get("https://example.org/app.js"));
        assertFalse(MainActivity.snackbar.isShown());

        // The snackbar is checked only after a later ordinary request, so that request must not
        // hide it.
        client.shouldInterceptRequest(webView, request(LINK));
        client.shouldInterceptRequest(webView, request("https://example.org/next.js"));
        assertTrue(MainActivity.snackbar.isShown());
        // Taps the snackbar action, then item 2, Copy link, of the options dialog it opens, so the
        // captured address reaches the clipboard.
        MainActivity.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppDriver.idle();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(LINK, clipboardText(driver));

        // Starting another page hides the snackbar. After that, an empty entry opens no options
        // dialog.
        client.onPageStarted(webView, "https://example.org/other", null);
        AppDriver.idle();
        assertFalse(MainActivity.snackbar.isShown());
        assertNull("nothing captured, nothing entered: no options", driver.enterLink(""));
    }

    private static String clipboardText(AppDriver driver) {
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; throws if nothing was ever copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void linkEnteredByHandOpensTheFourOptions() {
        AlertDialog options = new AppDriver().enterLink(LINK);
        assertEquals(Arrays.asList("Play", "Play in external player", "Copy link", "Download"),
                Arrays.asList(shadowOf(options).getItems()).stream().map(String::valueOf).toList());
    }

    @Test
    public void linkOptionsPlayHerePlayOutsideAndCopy() {
        AppDriver driver = new AppDriver();
        // Item 0 plays in the app. The player fragment gets the link as its "url" argument, and
        // its VideoView is given the same address.
        shadowOf(driver.enterLink(LINK)).clickOnItem(0);
        AppDriver.idle();
        PlayerFragment player = (PlayerFragment) driver.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(LINK, player.getArguments().getString("url"));
        VideoView videoView = player.getView().findViewById(R.id.video_view);
        assertEquals(LINK, shadowOf(videoView).getVideoURIString());

        // Back is pressed before the next entry, so the search item is used again after leaving
        // the player.
        driver.activity.onBackPressed();
        AppDriver.idle();
        shadowOf(driver.enterLink(LINK)).clickOnItem(2);
        assertEquals(LINK, clipboardText(driver));

        shadowOf(driver.enterLink(LINK)).clickOnItem(1);
        Intent external = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertEquals(LINK, external.getData().toString());
    }
}
