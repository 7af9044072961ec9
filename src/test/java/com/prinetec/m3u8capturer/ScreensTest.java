/*
 * Drives MainActivity through AppDriver and its navigation menu to cover bookmarks, the
 * saved-video list, TS to MP4 conversion, the player and back navigation. Each screen is reached
 * by clicking a menu item and then reading whatever fragment sits in content_frame. Files are
 * written under the driver's storage folder and registered through the test MediaProvider, which
 * fills in the size and name that the video list shows. Conversion tests run a real ffmpeg, so the
 * tool must be installed. Dialogs are read back through ShadowAlertDialog.
 */
package com.prinetec.m3u8capturer;

import static com.prinetec.m3u8capturer.AppDriver.files;
import static com.prinetec.m3u8capturer.AppDriver.idle;
import static com.prinetec.m3u8capturer.AppDriver.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 8 to 11: bookmarks, saved videos, TS to MP4, the player and moving between screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit makes a new test object, and so a new AppDriver, for each test method.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Idling after the click lets the fragment transaction run before content_frame is read.
     */
    private Fragment open(int item) {
        shadowOf(driver.activity).clickMenuItem(item);
        idle();
        return driver.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The saved link is expected to equal this static field, so it is set before the bookmark
     * click.
     */
    private void bookmark(String url) {
        MainActivity.current_page_url = url;
        shadowOf(driver.activity).clickMenuItem(R.id.bookmark);
    }

    private ListView bookmarkList() {
        ListView list = open(R.id.bookmarks).getView().findViewById(R.id.listView);
        idle();
        return list;
    }

    /**
     * Adapter items are maps keyed by TAG_TITLE and TAG_LINK.
     */
    private String row(ListView list, int position, String key) {
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    /**
     * Calls the long-click listener directly and then presses a button on the newest dialog:
     * negative keeps the row, positive deletes it.
     */
    private void longPressAndAnswer(ListView list, int position, int button) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void bookmarksAreSavedListedOpenedAndDeleted() {
        assertEquals(View.VISIBLE, bookmarkList().getEmptyView().getVisibility());
        open(R.id.browser);
        bookmark("https://example.org/a");
        bookmark("https://example.org/b");
        ListView list = bookmarkList();
        assertEquals(2, list.getAdapter().getCount());
        // The stored title is the web view's title at the moment of bookmarking.
        assertEquals(MainActivity.mWebView.getTitle(), row(list, 1, MainActivity.TAG_TITLE));
        assertEquals("https://example.org/b", row(list, 1, MainActivity.TAG_LINK));

        longPressAndAnswer(list, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        longPressAndAnswer(list, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("https://example.org/b", row(list, 0, MainActivity.TAG_LINK));

        // Clicking a row is expected to switch back to the browser and load that link.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(driver.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BrowserFragment);
        assertEquals("https://example.org/b", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void blankTitlesAreNumberedAndDeletingOneOfTwoSameTitlesKeepsListsAligned() {
        MainActivity.bookmarkSharedPreferences.edit()
                .putString("links", "[\"https://x/1\",\"https://x/2\",\"https://x/3\"]")
                .putString("title", "[\"Same\",\"Same\",\"\"]").commit();
        ListView list = bookmarkList();
        assertEquals("Bookmark 3", row(list, 2, MainActivity.TAG_TITLE));
        longPressAndAnswer(list, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"https://x/1\",\"https://x/3\"]", MainActivity.bookmarkSharedPreferences.getString("links", null));
        assertEquals("[\"Same\",\"\"]", MainActivity.bookmarkSharedPreferences.getString("title", null));
    }

    /**
     * Writes size zero bytes and inserts a row with only DATA; MediaProvider derives name, size
     * and date.
     */
    private File video(String path, int size) throws Exception {
        File file = storage(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        driver.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * A RecyclerView creates its child rows only on layout, so without measure and layout
     * getChildAt(0) would be null.
     */
    private RecyclerView videoList() {
        View screen = open(R.id.videos).getView();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void savedVideosAreListedAndOpenInAPlayer() throws Exception {
        assertEquals(View.VISIBLE, open(R.id.videos).getView().findViewById(R.id.recyc_empty_view).getVisibility());
        video("videos/first.ts", 1536);
        video("videos/second.mp4", 10);
        // This file lies outside the videos folder and is expected to be left out, hence a count
        // of 2.
        video("other/elsewhere.ts", 10);
        RecyclerView list = videoList();
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.video_name)).getText().toString();
        // The test does not fix the row order, so either file may come first.
        assertTrue(Arrays.asList("first.ts", "second.mp4").contains(name));
        String sizeDate = ((TextView) row.findViewById(R.id.video_size)).getText().toString();
        // 1536 bytes reads "1.50 KB" and 10 bytes "10.00 Bytes", followed by a two-digit,
        // two-digit, four-digit date and a time.
        assertTrue(sizeDate, sizeDate.matches("(1\\.50 KB|10\\.00 Bytes) \\| \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        row.findViewById(R.id.cv).performClick();
        Intent view = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The player gets a content URI from the fileprovider authority, not a file path.
        assertEquals("content://com.prinetec.m3u8capturer.fileprovider/external/M3u8Capturer/videos/" + name, view.getData().toString());
    }

    @Test
    public void fileSizeUsesTheLargestUnitAboveOne() {
        assertEquals("1024.00 Bytes", TsVideoAdapter.formatFileSize(1024));
        assertEquals("1.50 KB", TsVideoAdapter.formatFileSize(1536));
        assertEquals("1024.00 KB", TsVideoAdapter.formatFileSize(1024L * 1024));
        assertEquals("1.00 MB", TsVideoAdapter.formatFileSize(1024L * 1024 + 1000));
        assertEquals("2.00 GB", TsVideoAdapter.formatFileSize(2L << 30));
        assertEquals("3.00 TB", TsVideoAdapter.formatFileSize(3L << 40));
    }

    private AlertDialog chooser(View screen, int button) {
        screen.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tsIsConvertedToMp4AndMp4Opens() throws Exception {
        storage("videos").mkdirs();
        File ts = storage("videos/clip.ts");
        // Makes a real one-second MPEG-TS file; the text file next to it checks that the chooser
        // lists only .ts files.
        HlsServer.ffmpeg("-f lavfi -i testsrc=size=64x48:rate=10 -f lavfi -i sine -t 1 -c:v libx264 -c:a aac -f mpegts " + ts);
        Files.write(storage("videos/notes.txt").toPath(), new byte[1]);
        View screen = open(R.id.tsToMp4).getView();

        AlertDialog tsChooser = chooser(screen, R.id.videoSec);
        assertEquals(Arrays.asList("clip.ts"), Arrays.asList(shadowOf(tsChooser).getItems()).stream().map(String::valueOf).toList());
        shadowOf(tsChooser).clickOnItem(0);
        File[] mp4 = files("videos", ".mp4");
        assertEquals(1, mp4.length);
        // The output name is "converted", eight digits, an underscore, six digits and ".mp4", and
        // its duration must be within 0.2 s of the source.
        assertTrue(mp4[0].getName().matches("converted\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1.0, HlsServer.duration(mp4[0]), 0.2);
        // A successful conversion is expected to register the new file in MediaStore.
        try (Cursor row = driver.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{mp4[0].getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }

        AlertDialog mp4Chooser = chooser(screen, R.id.videoConverted);
        assertEquals(mp4[0].getName(), shadowOf(mp4Chooser).getItems()[0].toString());
        assertEquals(1, shadowOf(mp4Chooser).getItems().length);
        shadowOf(mp4Chooser).clickOnItem(0);
        Intent view = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/M3u8Capturer/videos/" + mp4[0].getName()));

        // 100 zero bytes are not valid TS; the check below expects this conversion to fail and
        // leave the MediaStore row count at one.
        Files.write(storage("videos/broken.ts").toPath(), new byte[100]);
        shadowOf(chooser(screen, R.id.videoSec)).clickOnItem(0);
        try (Cursor rows = driver.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals("a failed conversion adds no video", 1, rows.getCount());
        }
    }

    @Test
    public void playerPlaysFullScreenAndGivesTheBarsBackOnBack() {
        String link = "https://cdn.example.org/v.m3u8";
        shadowOf(driver.enterLink(link)).clickOnItem(0);
        idle();
        Fragment player = driver.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        VideoView videoView = player.getView().findViewById(R.id.video_view);
        assertEquals(link, shadowOf(videoView).getVideoURIString());
        // Firing the prepared callback by hand stands for the media becoming ready. Playback is
        // then expected to start, go fullscreen and hide the toolbar, coordinator layout and ad.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertTrue((driver.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertEquals(View.GONE, MainActivity.toolbar.getVisibility());
        assertEquals(View.GONE, MainActivity.mcoordinate.getVisibility());
        assertEquals(View.GONE, MainActivity.mAdView.getVisibility());

        // Back from the player should stop playback and bring all three bars back.
        driver.activity.onBackPressed();
        idle();
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.mcoordinate.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.mAdView.getVisibility());
    }

    /**
     * Bookmark and search are expected only while the browser screen is showing.
     */
    private void assertBrowserItems(boolean visible) {
        idle();
        Menu menu = MainActivity.toolbar.getMenu();
        assertEquals(visible, menu.findItem(R.id.bookmark).isVisible());
        assertEquals(visible, menu.findItem(R.id.search).isVisible());
    }

    @Test
    public void menuOpensEachScreenAndBackGoesThroughTheBrowserHistoryFirst() {
        assertTrue(open(R.id.bookmarks) instanceof BookmarkFragment);
        assertBrowserItems(false);
        assertTrue(open(R.id.videos) instanceof TsVideoFragment);
        assertBrowserItems(false);
        assertTrue(open(R.id.tsToMp4) instanceof TsToMp4Converter);
        assertBrowserItems(false);
        assertTrue(open(R.id.browser) instanceof BrowserFragment);
        assertBrowserItems(true);

        // While the web view can go back, Back walks its history and the activity stays open; only
        // when it cannot does Back finish the activity.
        shadowOf(MainActivity.mWebView).setCanGoBack(true);
        driver.activity.onBackPressed();
        assertEquals(1, shadowOf(MainActivity.mWebView).getGoBackInvocations());
        assertFalse(driver.activity.isFinishing());
        shadowOf(MainActivity.mWebView).setCanGoBack(false);
        driver.activity.onBackPressed();
        assertTrue(driver.activity.isFinishing());
    }
}
