/*
 * Serves generated HLS streams from a local HlsServer in a temporary folder. It walks the chain of
 * services the app starts: the master service, then the playlist service, then the download
 * service, each run through AppDriver. Tests check the merged .ts in M3u8Capturer/videos, the
 * empty videoCache folder, the media-store row and each notification. To press Stop or Cancel
 * mid-stream, a test runs the download on a second thread and uses the server's heldPath, reached
 * and release members to pause one segment request. failing makes a path's requests fail, to
 * simulate a lost connection.
 */
package com.prinetec.m3u8capturer;

import static com.prinetec.m3u8capturer.AppDriver.files;
import static com.prinetec.m3u8capturer.AppDriver.idle;
import static com.prinetec.m3u8capturer.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Jobs 5 to 7: HLS download from a master or media playlist, encrypted streams, and the notification's controls. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HlsServer server;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server on a fresh folder and a new driver, so no files or started
        // services carry over.
        server = new HlsServer(temp.newFolder("www"));
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, including failed ones.
        server.close();
    }

    private void writeMaster(String... variants) throws Exception {
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < variants.length; i++) {
            // Variant i gets bandwidth 800000·(i+1) and resolution 64·(i+1)x48·(i+1). The first is
            // 800000 at 64x48, the second 1600000 at 128x96.
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(800000 * (i + 1)).append(",RESOLUTION=")
                    .append(64 * (i + 1)).append('x').append(48 * (i + 1)).append('\n').append(variants[i]).append('\n');
        }
        // Written at hls/master.m3u8, so the relative variant paths resolve under hls/.
        Files.writeString(new File(server.root, "hls/master.m3u8").toPath(), master);
    }

    /** The resolution dialog that downloading the master playlist opens. */
    private Dialog resolutionDialog() throws Exception {
        driver.download(server.url("/hls/master.m3u8"));
        // The resolution dialog appears only after the master service has run.
        assertSame(masterService.class, driver.runNextService());
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the first variant in the given format, up to the started download service. */
    private void chooseFirstVariant(Dialog dialog, int format) throws Exception {
        Spinner spinner = dialog.findViewById(R.id.spinner);
        // Position 1 is the first variant, because the spinner holds one entry before the variants
        // (3 items for two variants).
        spinner.setSelection(1);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // The listener is called by hand so the choice is registered before OK is pressed, without
        // waiting for the spinner to report it.
        listener.onItemSelected(spinner, null, 1, 1);
        ((RadioButton) dialog.findViewById(format)).setChecked(true);
        dialog.findViewById(R.id.buttonOK).performClick();
        // Pressing OK must queue the playlist service; running it queues the download service,
        // which the caller runs next.
        assertSame(playlistService.class, driver.runNextService());
    }

    private File mergedVideo() {
        File[] videos = files("videos", ".ts");
        assertEquals(1, videos.length);
        return videos[0];
    }

    private void assertWholeVideo(double seconds) throws Exception {
        File video = mergedVideo();
        // The merged file must last within 0.3 s of the expected length and decode with no ffmpeg
        // output. The segment cache must be empty after the merge.
        assertEquals(seconds, HlsServer.duration(video), 0.3);
        assertEquals("", HlsServer.ffmpeg("-i " + video + " -f null -"));
        assertEquals(0, files("videoCache", ".ts").length);
    }

    @Test
    public void masterPlaylistDownloadsChosenVariantMergesAndConvertsToMp4() throws Exception {
        // A 2-second stream under hls/low; hls/high is listed in the master but never generated,
        // since only the first variant is downloaded.
        server.makeHls("hls/low", 2, 0.5, null);
        writeMaster("low/index.m3u8", "high/index.m3u8");
        Dialog dialog = resolutionDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        assertEquals(3, spinner.getAdapter().getCount());
        // 800000 / 1024 = 781.25, so the label shows bandwidth in units of 1024, written here with
        // a comma as the decimal mark.
        assertTrue(spinner.getAdapter().getItem(1).toString().startsWith("64x48 (=~781,2"));
        assertTrue(spinner.getAdapter().getItem(2).toString().startsWith("128x96"));

        chooseFirstVariant(dialog, R.id.mp4);
        Notification progress = driver.lastNotification();
        // The progress notification has Stop and Cancel before any segment is fetched.
        assertEquals("Downloading video", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Stop", progress.actions[0].title.toString());
        assertEquals("Cancel", progress.actions[1].title.toString());
        assertSame(downloadService.class, driver.runNextService());

        assertWholeVideo(2);
        File video = mergedVideo();
        // Both files exist afterwards: the merged .ts stays and one mp4 is added, named converted
        // plus a date_time stamp.
        assertEquals(1, files("videos", ".mp4").length);
        assertTrue(files("videos", ".mp4")[0].getName().matches("converted\\d{8}_\\d{6}\\.mp4"));
        // The merged .ts is registered in the media store by its absolute path.
        try (Cursor row = driver.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{video.getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }
        Notification finished = driver.lastNotification();
        assertEquals("Download finished", title(finished));
        Intent open = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals("content://com.prinetec.m3u8capturer.fileprovider/external/M3u8Capturer/videos/" + video.getName(),
                open.getData().toString());
    }

    @Test
    public void mediaPlaylistLinkSkipsTheResolutionDialog() throws Exception {
        server.makeHls("hls/long", 6, 0.2, null);
        // More than 50 lines means many segments, so a long media playlist is handled.
        assertTrue(Files.readAllLines(new File(server.root, "hls/long/index.m3u8").toPath()).size() > 50);
        driver.download(server.url("/hls/long/index.m3u8"));
        assertSame(masterService.class, driver.runNextService());
        assertSame(playlistService.class, driver.runNextService());
        // No shown dialog has a spinner, so a direct media playlist never opens the resolution
        // dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(shown.findViewById(R.id.spinner));
        }
        assertSame(downloadService.class, driver.runNextService());
        assertWholeVideo(6);
    }

    @Test
    public void encryptedStreamIsDecryptedWithTheKeyGivenOnce() throws Exception {
        File key = temp.newFile("key.bin");
        Files.write(key.toPath(), "0123456789abcdef".getBytes());
        new File(server.root, "hls/enc").mkdirs();
        Files.copy(key.toPath(), new File(server.root, "hls/enc/key.bin").toPath());
        File keyInfo = temp.newFile("keyinfo");
        // The three lines are the key URI to write into the playlist, the local key file's path
        // and the IV, in the layout of ffmpeg's key info file.
        Files.writeString(keyInfo.toPath(), "key.bin\n" + key + "\n00112233445566778899aabbccddeeff\n");
        server.makeHls("hls/enc", 2, 0.5, keyInfo);
        String playlist = Files.readString(new File(server.root, "hls/enc/index.m3u8").toPath());
        // The first and last EXT-X-KEY tags are at the same index, so there is exactly one. The
        // app must apply that key to every later segment too.
        assertEquals(playlist.indexOf("#EXT-X-KEY:METHOD=AES-128"), playlist.lastIndexOf("#EXT-X-KEY"));
        writeMaster("enc/index.m3u8");

        // ts format, so no mp4 conversion follows the merge.
        chooseFirstVariant(resolutionDialog(), R.id.ts);
        assertSame(downloadService.class, driver.runNextService());

        assertWholeVideo(2);
    }

    @Test
    public void failedPlaylistDownloadsCloseTheWaitDialog() throws Exception {
        // The playlist does not exist, so the master service fails, and its wait dialog must be
        // closed.
        driver.download(server.url("/hls/none.m3u8"));
        assertSame(masterService.class, driver.runNextService());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(MainActivity.mWebView).getWebViewClient().onPageStarted(MainActivity.mWebView, "https://example.org/next", null);
        new File(server.root, "hls").mkdirs();
        writeMaster("none/index.m3u8");
        // The master exists but its variant playlist does not, so the playlist service fails too:
        // its dialog closes and no download service is queued.
        chooseFirstVariant(resolutionDialog(), R.id.ts);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(driver.app).getNextStartedService());
    }

    /** Runs the download service on its own thread, held at segment 1 until the given button is pressed. */
    private void pressDuringDownload(String button) throws Exception {
        server.makeHls("hls/low", 2, 0.5, null);
        writeMaster("low/index.m3u8");
        chooseFirstVariant(resolutionDialog(), R.id.ts);
        Notification progress = driver.lastNotification();
        // The request for segment 1 is held when it arrives, and reached is counted down, so the
        // button is pressed while that segment is in flight; release then lets it complete.
        server.heldPath = "/hls/low/seg1.ts";
        // The service is built on this thread while onHandleIntent runs on another, leaving this
        // thread free to press the button.
        Thread download = new Thread(driver.service(shadowOf(driver.app).getNextStartedService()));
        download.start();
        // Waits are bounded, so a stuck download fails the test instead of hanging it.
        assertTrue(server.reached.await(20, TimeUnit.SECONDS));
        driver.press(progress, button);
        server.release.countDown();
        download.join(60000);
        idle();
    }

    @Test
    public void stopThenContinueFinishesFromTheSavedSegment() throws Exception {
        pressDuringDownload("Stop");
        Notification stopped = driver.lastNotification();
        assertEquals("You stopped the download", title(stopped));
        assertEquals(1, stopped.actions.length);
        // After Stop, INTIALIZER holds 2 and two segment files stay cached: the held segment still
        // completes before the download stops.
        assertEquals(2, driver.app.getSharedPreferences("APP_CONSTANT", 0).getInt("INTIALIZER", -1));
        assertEquals(2, files("videoCache", ".ts").length);

        driver.press(stopped, "Continue");
        Intent resumed = shadowOf(driver.app).getNextStartedService();
        // Continue restarts the service with the saved count in the "inializer" extra, so it
        // resumes at that segment rather than from the start.
        assertEquals(2, resumed.getIntExtra("inializer", -1));
        driver.service(resumed).run();
        idle();
        assertEquals("Download finished", title(driver.lastNotification()));
        assertWholeVideo(2);
    }

    @Test
    public void cancelDeletesTheSegmentsDone() throws Exception {
        pressDuringDownload("Cancel");
        assertEquals("Cancel", title(driver.lastNotification()));
        assertEquals("All downloaded parts deleted",
                String.valueOf(driver.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Cancel removes the cached segments and leaves no merged video.
        assertEquals(0, files("videoCache", ".ts").length);
        assertEquals(0, files("videos", ".ts").length);
    }

    @Test
    public void lostConnectionOffersContinueAndCancelThenContinueFinishes() throws Exception {
        server.makeHls("hls/low", 2, 0.5, null);
        writeMaster("low/index.m3u8");
        // Requests for seg2.ts fail, so the download stops partway and shows Connection lost with
        // Continue and Cancel, with no merged video yet.
        server.failing.add("/hls/low/seg2.ts");
        chooseFirstVariant(resolutionDialog(), R.id.ts);
        assertSame(downloadService.class, driver.runNextService());
        Notification lost = driver.lastNotification();
        assertEquals("Connection lost", title(lost));
        assertEquals("Continue", lost.actions[0].title.toString());
        assertEquals("Cancel", lost.actions[1].title.toString());
        assertEquals(0, files("videos", ".ts").length);

        // Clearing failing lets the resumed download fetch every remaining segment. A new
        // notification then replaces the lost one.
        server.failing.clear();
        driver.press(lost, "Continue");
        assertSame(downloadService.class, driver.runNextService());
        assertNotSame(lost, driver.lastNotification());
        assertWholeVideo(2);
    }
}
