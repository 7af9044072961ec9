/*
 * Builds a fresh MainActivity under Robolectric with faked storage stats and a registered media
 * provider, then reports one finished page. Tests go through its menu and dialog helpers, like a
 * user would. Started services are not run on their own here, so runNextService and service build
 * each queued service and call its onHandleIntent directly. Static helpers give the app's storage
 * folders and notification titles.
 */
package com.prinetec.m3u8capturer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** Drives MainActivity as a user would, and does the host's part: running started services, page events, free space. */
class AppDriver {

    final MainActivity activity;
    final Application app = RuntimeEnvironment.getApplication();

    AppDriver() {
        // FileProvider caches its roots in a static map; each test has a new storage folder.
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Registers 100000 total, free and available blocks on external storage, so free-space
        // checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Registers MediaProvider under the authority "media", so MediaStore queries and inserts
        // in the tests reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test starts after one page has loaded.
        pageFinished("https://example.org/page");
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted dialog, fragment and notification
        // work is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pageFinished(String url) {
        shadowOf(MainActivity.mWebView).getWebViewClient().onPageFinished(MainActivity.mWebView, url);
    }

    /** The search item's dialog with the link typed in and OK pressed; returns the dialog that follows. */
    AlertDialog enterLink(String link) {
        shadowOf(activity).clickMenuItem(R.id.search);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText(link);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        // If OK opened no new dialog, the latest dialog is still the search one, so null is
        // returned. The capture test relies on this for an empty entry.
        return next == search ? null : next;
    }

    void download(String link) {
        // Item 3 is Download, the fourth of the options that entering a link shows.
        shadowOf(enterLink(link)).clickOnItem(3);
        idle();
    }

    /** Runs the next service the app started, as the phone would, on this thread; returns its class, or null. */
    Class<?> runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The service runs first and the looper idles after it, so main-thread work it posted,
        // such as dialogs and notifications, is done before the caller checks.
        Runnable run = service(intent);
        run.run();
        idle();
        return Class.forName(intent.getComponent().getClassName());
    }

    /** The next started service, ready to run on any thread. */
    Runnable service(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        // getDeclaredMethod finds onHandleIntent only if the service class declares it itself;
        // setAccessible allows calling it when it is not public.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The service object is built now, on the calling thread; only the onHandleIntent call is
        // deferred, which lets DownloadTest run it on a second thread.
        return () -> {
            try {
                handle.invoke(service, intent);
            } catch (Exception e) {
                // Reflection throws checked exceptions, which Runnable.run cannot declare, so they
                // are wrapped.
                throw new RuntimeException(e);
            }
        };
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification lastNotification() {
        List<Notification> all = notifications();
        // Throws IndexOutOfBoundsException if no notification has been posted.
        return all.get(all.size() - 1);
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Presses the notification button with this title. */
    void press(Notification notification, String button) throws Exception {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(button)) {
                action.actionIntent.send();
                idle();
                return;
            }
        }
        // The test fails here if the notification has no action with that title.
        throw new AssertionError("no button " + button);
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), "M3u8Capturer/" + path);
    }

    static File[] files(String folder, String suffix) {
        File[] found = storage(folder).listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder does not exist. That case becomes an empty array,
        // so tests can compare counts with 0.
        return found == null ? new File[0] : found;
    }
}
