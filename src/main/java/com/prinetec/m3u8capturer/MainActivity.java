/*
 * Sets up the toolbar, a bookmark store, the banner and an indefinite snackbar when created, then
 * swaps screens in content_frame from the options menu. The static fields are how fragments and
 * services reach the same web view, snackbar and page state, so each new instance overwrites them
 * in onCreate. Typed links and the snackbar action both go to one static listener, which a screen
 * must register through setOnM3u8EnteredListener before either handler fires, since both call it
 * unchecked. Fragments toggle the bookmark and search items through the listener-interface
 * methods, which store a flag and rebuild the menu.
 */
package com.prinetec.m3u8capturer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import im.delight.android.webview.AdvancedWebView;

/**
 * Hosts the screens in content_frame, owns the toolbar menu, the "media found" snackbar and the
 * banner, and keeps the state the fragments share as statics.
 */
public class MainActivity extends AppCompatActivity implements onBackPressedFragmentListener {

    public static final String TAG_TITLE = "title";
    public static final String TAG_LINK = "link";

    public static SharedPreferences bookmarkSharedPreferences;
    public static Toolbar toolbar;
    public static CoordinatorLayout mcoordinate;
    public static AdView mAdView;
    public static StartAppAd startAppAd;
    public static AdvancedWebView mWebView;
    /**
     * In the capture test, each intercepted request URL maps to true when it was blocked as an ad
     * and to false otherwise.
     */
    public static Map<String, Boolean> loadedUrls = new HashMap<>();
    public static Snackbar snackbar;
    /**
     * This is the address the bookmark item saves. It starts empty, so bookmarking before any page
     * loads stores "".
     */
    public static String current_page_url = "";

    private static onM3u8EnteredListener m3u8EnteredListener;
    /**
     * Both items start visible; onCreateOptionsMenu reads these flags each time the menu is
     * rebuilt.
     */
    private boolean isBookmarkVisible = true;
    private boolean isSearchVisible = true;

    public static void setOnM3u8EnteredListener(onM3u8EnteredListener listener) {
        m3u8EnteredListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bookmarkSharedPreferences = getSharedPreferences("BOOKMARKS", MODE_PRIVATE);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mcoordinate = findViewById(R.id.coordinatorLayout);
        mAdView = findViewById(R.id.adView);
        startAppAd = new StartAppAd(this);

        snackbar = Snackbar.make(mcoordinate, R.string.media_found, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.show, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends an empty link, which the listener takes to mean the captured one.
                        // In the capture test the options that open then copy the captured
                        // address.
                        m3u8EnteredListener.onM3u8Entered("");
                    }
                });

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the shown fragment, and a new browser would replace it.
        if (savedInstanceState == null) {
            showFragment(new BrowserFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace is not added to the back stack, so Back does not return to the previous screen
        // through the fragment manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.bookmark).setVisible(isBookmarkVisible);
        menu.findItem(R.id.search).setVisible(isSearchVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bookmark:
                addBookmark();
                return true;
            case R.id.search:
                showSearchDialog();
                return true;
            case R.id.browser:
                showFragment(new BrowserFragment());
                return true;
            case R.id.bookmarks:
                showFragment(new BookmarkFragment());
                return true;
            case R.id.videos:
                showFragment(new TsVideoFragment());
                return true;
            case R.id.tsToMp4:
                showFragment(new TsToMp4Converter());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addBookmark() {
        // The title falls back to "" when no web view exists yet or the page has no title, so the
        // two lists always grow together.
        String title = mWebView == null || mWebView.getTitle() == null ? "" : mWebView.getTitle();
        // Links and titles are two parallel JSON arrays matched by index, read, appended to and
        // written in one edit so the indexes stay aligned. Nothing checks for duplicates, so
        // bookmarking a page twice adds two entries.
        ArrayList<String> links = readList("links");
        ArrayList<String> titles = readList("title");
        links.add(current_page_url);
        titles.add(title);
        Gson gson = new Gson();
        bookmarkSharedPreferences.edit()
                .putString("links", gson.toJson(links))
                .putString("title", gson.toJson(titles))
                .apply();
    }

    private ArrayList<String> readList(String key) {
        String json = bookmarkSharedPreferences.getString(key, null);
        // With no saved key yet the list is empty, so the first bookmark starts both arrays.
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    private void showSearchDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.enter_link);
        new AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is trimmed, so input of only spaces arrives as "", the same
                        // value the snackbar action sends.
                        m3u8EnteredListener.onM3u8Entered(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Back steps through web history only while the browser screen is showing and has history;
        // otherwise the default handling runs.
        if (current instanceof BrowserFragment && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setVisibilityBookMark(boolean isVisible) {
        isBookmarkVisible = isVisible;
        // invalidateOptionsMenu has the menu recreated, which calls onCreateOptionsMenu again with
        // the new flag.
        invalidateOptionsMenu();
    }

    @Override
    public void setVisibilitySearch(boolean isVisible) {
        isSearchVisible = isVisible;
        invalidateOptionsMenu();
    }

    @Override
    public void minvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
