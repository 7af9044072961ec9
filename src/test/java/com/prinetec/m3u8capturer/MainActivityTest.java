/*
 * Builds MainActivity through its full startup and checks the first screen. That screen should be
 * the browser fragment in content_frame, an action bar, bookmark and search menu items showing, a
 * visible ad view and the web view loading the Google home page. The static MainActivity fields
 * are read only after setup() has run.
 */
package com.prinetec.m3u8capturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBrowserWithToolbarMenuAndHomePage() {
        // setup() drives create, start, resume and the first layout before any check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowserFragment);
        assertNotNull(activity.getSupportActionBar());
        Menu menu = MainActivity.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.bookmark).isVisible());
        assertTrue(menu.findItem(R.id.search).isVisible());
        assertEquals(android.view.View.VISIBLE, MainActivity.mAdView.getVisibility());
        assertEquals("https://www.google.com", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
    }
}
