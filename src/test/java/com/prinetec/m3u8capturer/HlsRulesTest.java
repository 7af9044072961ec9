/*
 * Runs BrowserFragment's parsers and size formatter, DownloadIntent's bandwidth text and
 * NotificationReceiver under Robolectric, with no network. The file helper writes each playlist to
 * a temporary file, and the parsers read it from disk. The receive helper builds a DOWNLOAD_ACTION
 * intent with status and progress extras and reads back notification 1 from the shadow
 * notification manager. The APP_CONSTANT preferences carry state both ways: tests seed BANDWIDTH
 * and M3U8_PLAYLIST, and the app under test writes BANDWIDTH_WITH_TEXT, INTIALIZER and TEMP_SIZE
 * there for the assertions to read.
 */
package com.prinetec.m3u8capturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** The rules the download jobs rest on: playlist parsing, size texts and the receiver's status codes. */
@RunWith(RobolectricTestRunner.class)
public class HlsRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Never attached to an activity; the tests call its ParseMasterFile, ParsePlaylistFile and
     * getSize methods directly.
     */
    private final BrowserFragment browser = new BrowserFragment();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this must be the same file name the app code writes, or the
     * preference assertions below would see defaults.
     */
    private final SharedPreferences settings = app.getSharedPreferences("APP_CONSTANT", 0);

    /**
     * TemporaryFolder gives each call a new, uniquely named file and removes the folder after
     * every test, so playlists never leak between tests.
     */
    private File file(String text) throws Exception {
        File file = temp.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void masterFileGivesVariantsOrTheMediaPlaylistSentinel() throws Exception {
        // Variant URIs are expected exactly as written: the relative "low/index.m3u8" is not
        // joined to the master URL at this stage.
        ArrayList<HLS> variants = browser.ParseMasterFile("http://h/m.m3u8", file("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhttp://cdn/high/index.m3u8\n"));
        assertEquals(2, variants.size());
        assertEquals("800000", variants.get(0).getBandwidth());
        assertEquals("640x360", variants.get(0).getResolution());
        assertEquals("low/index.m3u8", variants.get(0).getPlaylist_M3U8());
        assertEquals("1600000", variants.get(1).getBandwidth());
        // A stream line without RESOLUTION leaves the resolution null, while BANDWIDTH is still
        // read from its own attribute.
        assertNull(variants.get(1).getResolution());
        assertEquals("http://cdn/high/index.m3u8", variants.get(1).getPlaylist_M3U8());

        // A media playlist has no stream lines, so parsing yields a single sentinel entry with
        // bandwidth "0", resolution "0" and an empty playlist path.
        String media = "#EXTM3U\n" + String.join("", Collections.nCopies(26, "#EXTINF:1.0,\nseg.ts\n"));
        ArrayList<HLS> sentinel = browser.ParseMasterFile("http://h/m.m3u8", file(media));
        assertEquals(1, sentinel.size());
        assertEquals("0", sentinel.get(0).getBandwidth());
        assertEquals("0", sentinel.get(0).getResolution());
        assertEquals("", sentinel.get(0).getPlaylist_M3U8());
        // A media playlist with one segment gives the same sentinel as the long one.
        ArrayList<HLS> shortMedia = browser.ParseMasterFile("http://h/m.m3u8", file("#EXTM3U\n#EXTINF:1.0,\nseg.ts\n"));
        assertEquals("0", shortMedia.get(0).getBandwidth());
    }

    @Test
    public void playlistJoinsSegmentPathsAndCarriesTheKey() throws Exception {
        ArrayList<HlsPlaylist> segments = browser.ParsePlaylistFile("http://h/v", file("#EXTM3U\n"
                + "#EXTINF:1.0,\nclear.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\",IV=0x0102\n#EXTINF:1.0,\na.ts\n#EXTINF:1.0,\n/root/b.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys/k2.key\",IV=0x0304\n#EXTINF:1.0,\nc.ts\n"));
        assertEquals(4, segments.size());
        assertEquals("http://h/v/clear.ts", segments.get(0).getUrl());
        // A segment before any key line has a null key URI.
        assertNull(segments.get(0).getUriKey());
        assertEquals("http://h/v/a.ts", segments.get(1).getUrl());
        assertEquals("http://h/v/k1.key", segments.get(1).getUriKey());
        assertEquals("0x0102", segments.get(1).getIv());
        assertEquals("http://h/v/root/b.ts", segments.get(2).getUrl());
        assertEquals("http://h/v/k1.key", segments.get(2).getUriKey());
        assertEquals("0x0102", segments.get(2).getIv());
        // An absolute key URI is kept as is, while "k1.key" above was joined to the base URL.
        assertEquals("https://keys/k2.key", segments.get(3).getUriKey());
        assertEquals("0x0304", segments.get(3).getIv());
    }

    @Test
    public void sizeTextsScaleBy1024() {
        // The argument counts as KB, with a comma decimal separator.
        assertEquals("(=~1023,0 KB)", browser.getSize(1023L));
        // 800000 / 1024 = 781.25, shown as "781,2 MB".
        assertEquals("(=~781,2 MB)", browser.getSize(800000L));
        // 5000000 / 1024 / 1024 = 4.768..., shown as "4,7": the digit is cut, not rounded.
        assertEquals("(=~4,7 GB)", browser.getSize(5000000L));
    }

    /**
     * Seeds BANDWIDTH, starts a download and returns the text the call stored under
     * BANDWIDTH_WITH_TEXT.
     */
    private String bandwidthText(String bandwidth) {
        settings.edit().putString("BANDWIDTH", bandwidth).commit();
        new DownloadIntent(app).callDownloadService("name", 1, 0, 0L);
        return settings.getString("BANDWIDTH_WITH_TEXT", null);
    }

    @Test
    public void downloadNotificationShowsTheBandwidthText() {
        // 800000 / 1024 = 781.25 becomes "781 MB", and exactly 1048576 stays "1024 MB". Only above
        // that does the text switch to GB, with one decimal and no space: 2621440 / 1048576 = 2.5
        // gives "2,5GB".
        assertEquals("781 MB", bandwidthText("800000"));
        assertEquals("1024 MB", bandwidthText("1048576"));
        assertEquals("2,5GB", bandwidthText("2621440"));
        assertEquals("2,0GB", bandwidthText("2097152"));
        // getNextStartedService pops services in start order, so this is the intent from the first
        // call, with bandwidth 800000.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(downloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("800000", service.getStringExtra("bandwidth"));
    }

    /**
     * Notification id 1 is where the receiver is expected to post, so each call reads the latest
     * notification the receiver posted under that id.
     */
    private Notification receive(int status, int progress, Intent extras) {
        extras.setAction("DOWNLOAD_ACTION");
        extras.putExtra("status", status).putExtra("progress", progress);
        new NotificationReceiver().onReceive(app, extras);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /**
     * String.valueOf turns a missing extra into "null", so a failing assertion still prints a
     * readable value.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void receiverTellsStatusAndProgressCodesApart() {
        // Status 400 with an ordinary progress value is a running download: title, percent text,
        // progress bar and two actions.
        Notification downloading = receive(400, 42, new Intent());
        assertEquals("Video downloading", text(downloading, Notification.EXTRA_TITLE));
        assertEquals("Downloaded : %42", text(downloading, Notification.EXTRA_TEXT));
        assertEquals(42, downloading.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, downloading.actions.length);

        // Progress values 1000, 1001 and 1011 under status 400 are codes, not percentages:
        // preparing, a waiting message whose dots follow prepareProgress (4 gives three, 5 gives
        // two), and conversion, which shows the message extra.
        assertEquals("Preparing video", text(receive(400, 1000, new Intent()), Notification.EXTRA_TITLE));
        assertEquals("Please wait...", text(receive(400, 1001, new Intent().putExtra("prepareProgress", 4)), Notification.EXTRA_TEXT));
        assertEquals("Please wait..", text(receive(400, 1001, new Intent().putExtra("prepareProgress", 5)), Notification.EXTRA_TEXT));
        Notification converting = receive(400, 1011, new Intent().putExtra("message", "frame=10"));
        assertEquals("Please wait-Converting to mp4", text(converting, Notification.EXTRA_TITLE));
        assertEquals("frame=10", text(converting, Notification.EXTRA_TEXT));

        // Status 404 stores the segment index i as INTIALIZER and tempSize as TEMP_SIZE so the
        // download can resume later.
        Notification lost = receive(404, 30, new Intent().putExtra("i", 3).putExtra("tempSize", 4096L));
        assertEquals("Connection lost", text(lost, Notification.EXTRA_TITLE));
        assertEquals(3, settings.getInt("INTIALIZER", -1));
        assertEquals(4096L, settings.getLong("TEMP_SIZE", -1));
        // Status 0 stores the same resume values but leaves only one action on the notification.
        Notification stopped = receive(0, 30, new Intent().putExtra("i", 5).putExtra("tempSize", 8192L));
        assertEquals("You stopped the download", text(stopped, Notification.EXTRA_TITLE));
        assertEquals(1, stopped.actions.length);
        assertEquals(5, settings.getInt("INTIALIZER", -1));
        // Status -1 reports that the downloaded parts were removed.
        assertEquals("All downloaded parts deleted", text(receive(-1, 0, new Intent()), Notification.EXTRA_TEXT));
    }

    @Test
    public void resumeAfterLossRestartsTheDownloadFromTheGivenSegment() {
        // The playlist is a JSON array of objects with url fields; status 4444 resumes only when
        // it is present.
        settings.edit().putString("M3U8_PLAYLIST", "[{\"url\":\"http://h/a.ts\"},{\"url\":\"http://h/b.ts\"}]")
                .putString("BANDWIDTH", "800000").commit();
        // Resuming shows a Stop action and starts the service again with i as "inializer" and
        // tempSize passed through.
        Notification resumed = receive(4444, 50, new Intent().putExtra("i", 1).putExtra("tempSize", 100L));
        assertEquals("Stop", resumed.actions[0].title.toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(1, service.getIntExtra("inializer", -1));
        assertEquals(100L, service.getLongExtra("tempSize", -1));

        // With M3U8_PLAYLIST removed, the same status must start no service.
        settings.edit().remove("M3U8_PLAYLIST").commit();
        receive(4444, 50, new Intent().putExtra("i", 1));
        assertNull("a cleared playlist resumes nothing", shadowOf(app).getNextStartedService());
    }
}
