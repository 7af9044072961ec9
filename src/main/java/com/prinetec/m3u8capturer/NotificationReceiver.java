/*
 * Handles broadcasts from this app's own notification buttons and from the download code, and
 * redraws a single download notification to match. Play/pause intents either restart the download
 * through DownloadIntent, using the position saved in the "APP_CONSTANT" preferences, or stop it
 * by lowering downloadService.SERVICE_RUN. Cancel raises downloadService.KILL_SERVICE and wipes
 * those preferences. DOWNLOAD_ACTION intents carry a numeric "status" and "progress" that pick the
 * notification's look, and some statuses also save "i" and "tempSize" so a later resume starts
 * from there. Every notification uses the id stored under "NOTIFICATION_CODE", and every button's
 * PendingIntent points back at this receiver.
 */
package com.prinetec.m3u8capturer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import static com.prinetec.m3u8capturer.AppConstantValues.CANCEL_ACTION;
import static com.prinetec.m3u8capturer.AppConstantValues.CHANNEL_ID;
import static com.prinetec.m3u8capturer.AppConstantValues.DOWNLOAD_ACTION;
import static com.prinetec.m3u8capturer.AppConstantValues.PLAY_PAUSE_ACTION;

/**
 * Holds no fields, so nothing survives between broadcasts; each call starts from a fresh builder
 * and every branch has to set the whole look of the notification, buttons included.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * A receiver started by the system from the manifest needs a public no-argument constructor,
     * so this stays even though it does nothing.
     */
    public NotificationReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("onReceiver", "yep!");
        // All state this receiver reads or writes lives in this preferences file: VIDEONAME,
        // M3U8_PLAYLIST, INTIALIZER, TEMP_SIZE, BANDWIDTH_WITH_TEXT and NOTIFICATION_CODE.
        SharedPreferences settings = context.getSharedPreferences("APP_CONSTANT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        NotificationManager mNotifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification on CHANNEL_ID only appears once that channel
        // exists; in this file only the progress-1002 branch creates it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // The same number is both the notification id and the PendingIntent request code, so every
        // notify replaces the one notification. Play and cancel intents still stay distinct
        // PendingIntents, because they carry different actions. If the key is missing, for example
        // after a clear, it falls back to 1.
        int NOTIFICATION_CODE = settings.getInt("NOTIFICATION_CODE", 1);
        String action = intent.getAction();
        if (PLAY_PAUSE_ACTION.equals(action)) {
            // Only the exact value "play" takes the resume path; "stop" or any other value takes
            // the pause path below.
            String state = intent.getStringExtra("key");
            if (state.equals("play")) {
                Log.i("play", "clicked");
                CheckNetworkConnection connection = new CheckNetworkConnection();
                // Brings MainActivity forward before the network check, so it opens even when the
                // resume then fails for lack of a connection.
                foregroundActivity(context);
                if (connection.isConnectionAvailable(context)) {
                    // Swaps in Stop and Cancel buttons. The Stop intent carries "stop", so the
                    // next tap on it takes the pause path.
                    mBuilder.setOngoing(true);
                    mBuilder.mActions.clear();
                    Intent playService = new Intent(context, NotificationReceiver.class);
                    playService.putExtra("key", "stop");
                    playService.setAction(PLAY_PAUSE_ACTION);
                    PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(R.drawable.action_btn_selector1, context.getResources().getString(R.string.not_stop), pendingIntentPlay);
                    Intent cancelService = new Intent(context, NotificationReceiver.class);
                    cancelService.setAction(CANCEL_ACTION);
                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, cancelService, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(R.drawable.cancel, context.getResources().getString(R.string.not_cancel), pendingIntentCancel);

                    ArrayList<HlsPlaylist> playlists = null;
                    String name = settings.getString("VIDEONAME", "videoName");

                    String jsonText = settings.getString("M3U8_PLAYLIST", "");
                    Gson gson = new Gson();
                    // An empty string means no playlist was stored; playlists then stays null and
                    // nothing starts, although the activity was still opened.
                    if (!jsonText.equals("")) {
                        playlists = gson.fromJson(jsonText, new TypeToken<ArrayList<HlsPlaylist>>() {
                        }.getType());
                    }
                    // Both default to 0, so a download with no recorded drop restarts from its
                    // beginning. Values saved by the 404, 4444 or 0 statuses make it resume from
                    // there instead.
                    int inializer = settings.getInt("INTIALIZER", 0);
                    long tempSize = settings.getLong("TEMP_SIZE", 0);
                    if (playlists != null) {
                        // The static run flag is raised before the service is called, the mirror
                        // of the pause path, which lowers it.
                        downloadService.SERVICE_RUN = true;
                        DownloadIntent downloadIntent = new DownloadIntent(context);
                        // Passes the file name, the number of playlist entries, the saved
                        // "INTIALIZER" value and the saved size.
                        downloadIntent.callDownloadService(name, playlists.size(), inializer, tempSize);
                        mBuilder.setContentTitle(context.getResources().getString(R.string.not_content_text))
                                .setSmallIcon(R.drawable.download);
                        // An indeterminate bar is shown until the first status-400 progress
                        // broadcast replaces it.
                        mBuilder.setProgress(0, 0, true);
                        mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
                        Toast.makeText(context, context.getResources().getString(R.string.not_downloading), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String ms = context.getResources().getString(R.string.checkNetworkConn);
                    Toast.makeText(context, ms, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Pausing only lowers the flag. The position is stored later, when a
                // DOWNLOAD_ACTION with status 404, 4444 or 0 arrives.
                downloadService.SERVICE_RUN = false;
                mBuilder.mActions.clear();
                Intent playService = new Intent(context, NotificationReceiver.class);
                // The Continue button carries "play", so tapping it comes back into the resume
                // path above.
                playService.putExtra("key", "play");
                playService.setAction(PLAY_PAUSE_ACTION);
                PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.action_btn_selector, context.getResources().getString(R.string.not_continue), pendingIntentPlay);
                Intent cancelService = new Intent(context, NotificationReceiver.class);
                cancelService.setAction(CANCEL_ACTION);
                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, cancelService, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.cancel, context.getResources().getString(R.string.not_cancel), pendingIntentCancel);

                mBuilder.setContentTitle(context.getResources().getString(R.string.not_stopping));
                mBuilder.setContentText("")
                        .setSmallIcon(R.drawable.download);
                mBuilder.setProgress(0, 0, true);
                mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
                Toast.makeText(context, context.getResources().getString(R.string.not_stopped), Toast.LENGTH_SHORT).show();
            }
        } else if (CANCEL_ACTION.equals(action)) {
            // Raises the kill flag and clears the buttons so nothing more can be tapped on this
            // notification.
            downloadService.KILL_SERVICE = true;
            mBuilder.mActions.clear();
            mBuilder.setContentTitle(context.getResources().getString(R.string.not_cancelling));
            mBuilder.setContentText("")
                    .setSmallIcon(R.drawable.download);
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
            // commit() writes synchronously and removes every key, including the playlist,
            // VIDEONAME and NOTIFICATION_CODE. A later play tap then finds no playlist and starts
            // nothing.
            settings.edit().clear().commit();
            // Removes the notification right after the "cancelling" version was posted, so that
            // version is visible only briefly.
            mNotifyManager.cancel(NOTIFICATION_CODE);
            Toast.makeText(context, context.getResources().getString(R.string.not_cancelled), Toast.LENGTH_SHORT).show();
        } else if (DOWNLOAD_ACTION.equals(action)) {
            // Bundle.getInt returns 0 for an absent key, so a broadcast without "status" lands in
            // the status-0 (user-stopped) branch.
            Bundle bundle = intent.getExtras();
            mBuilder.setOngoing(true);
            // Status 400 reports progress. The values 1000, 1001, 1011 and 1002 pick special
            // screens, and any other value is drawn as a percentage of 100.
            if (bundle.getInt("status") == 400) {
                int progress = bundle.getInt("progress");
                if (progress == 1000) {
                    mBuilder.mActions.clear();
                    mBuilder.setContentTitle(context.getResources().getString(R.string.not_videoPreparing))
                            .setSmallIcon(R.drawable.download);
                    mBuilder.setContentText(context.getResources().getString(R.string.not_wait))
                            .setProgress(0, 0, false);
                    // Not ongoing, so the user can swipe this screen away, and it has no buttons.
                    mBuilder.setOngoing(false);
                } else if (progress == 1001) {
                    int prepareProgress = bundle.getInt("prepareProgress");
                    mBuilder.mActions.clear();
                    mBuilder.setContentTitle(context.getResources().getString(R.string.not_videoPreparing))
                            .setSmallIcon(R.drawable.download);
                    String point1 = "..";
                    // Animates the trailing dots as prepareProgress advances: 4 gives "...", 5
                    // gives "..".
                    if (prepareProgress % 2 == 0) {
                        point1 = "...";
                    }
                    mBuilder.setContentText(context.getResources().getString(R.string.not_wait) + point1)
                            .setSmallIcon(R.drawable.download).setProgress(0, 0, false);
                    mBuilder.setOngoing(false);
                } else if (progress == 1011) {
                    String message = bundle.getString("message");
                    mBuilder.mActions.clear();
                    // The suffix is appended as a literal, untranslated string; the text line
                    // shows whatever "message" the sender supplied.
                    mBuilder.setContentTitle(context.getResources().getString(R.string.not_wait) + "-Converting to mp4")
                            .setSmallIcon(R.drawable.download);
                    mBuilder.setContentText(message)
                            .setSmallIcon(R.drawable.download).setProgress(0, 0, false);
                    mBuilder.setOngoing(false);
                } else if (progress == 1002) {
                    // Starts over with a new builder, so the setOngoing(true) from the top of this
                    // branch no longer applies.
                    mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
                    mBuilder.setChannelId(CHANNEL_ID);
                    // On O and later this registers the channel with sound, lights and vibration
                    // off. Creating a channel whose id already exists does not change those
                    // settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel Name",
                                NotificationManager.IMPORTANCE_DEFAULT);

                        channel.canShowBadge();
                        channel.setShowBadge(true);
                        channel.setDescription("no sound");
                        channel.setSound(null, null);
                        channel.enableLights(false);
                        channel.setLightColor(Color.BLUE);


                        channel.enableVibration(false);


                        mNotifyManager.createNotificationChannel(channel);

                    }

                    // This notification's vibrate pattern {0,100,100,100,100,100} means no delay,
                    // then three 100 ms pulses separated by 100 ms pauses, plus the default sound.
                    // On O and later the channel's own settings decide sound and vibration
                    // instead.
                    Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Content Title")
                            .setContentText("Content Text")
                            .build();

                    // Posted under the same id, so the finished notification posted at the end of
                    // this status branch replaces it.
                    mNotifyManager.notify(NOTIFICATION_CODE, notification);
                    Intent mintent = new Intent();

                    Log.i("progress", "1002");

                    // The file name comes from VIDEONAME, so it must be read here, before the
                    // clear further down wipes it. For example, VIDEONAME "clip" gives
                    // M3u8Capturer/videos/clip.ts under external storage.
                    String DownloadFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "M3u8Capturer/videos";
                    File videoFile = new File(DownloadFolderPath + File.separator + settings.getString("VIDEONAME", "videoName") + ".ts");

                    // The authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.prinetec.m3u8capturer.fileprovider", videoFile);

                    // The read-permission flag lets the chosen video player open the content URI
                    // without storage access of its own.
                    mintent.setAction(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "video/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code,
                    // so the tap opens this video's URI and not a stale one.
                    PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_CODE, mintent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // Tapping the finished notification both opens the video and dismisses it.
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentTitle(context.getResources().getString(R.string.not_finished))
                            .setSmallIcon(R.drawable.download);
                    mBuilder.setContentText(context.getResources().getString(R.string.not_completed))
                            .setContentIntent(pIntent)
                            .setProgress(0, 100, false);
                    mBuilder.setOngoing(false);

                    // Clears every stored key once the file path has been read, so no resume data
                    // remains for this finished download.
                    settings.edit().clear().commit();
                    Toast.makeText(context, context.getResources().getString(R.string.savedfileas), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other progress value is a percentage. Stop and Cancel are re-added
                    // because the fresh builder has no buttons.
                    mBuilder.mActions.clear();
                    Intent playService = new Intent(context, NotificationReceiver.class);
                    playService.putExtra("key", "stop");


                    Intent cancelService = new Intent(context, NotificationReceiver.class);

                    playService.setAction(PLAY_PAUSE_ACTION);
                    cancelService.setAction(CANCEL_ACTION);

                    PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, cancelService, PendingIntent.FLAG_UPDATE_CURRENT);


                    mBuilder.addAction(R.drawable.action_btn_selector1, context.getResources().getString(R.string.not_stop), pendingIntentPlay);
                    mBuilder.addAction(R.drawable.cancel, context.getResources().getString(R.string.not_cancel), pendingIntentCancel);


                    Log.i("progress in Receiver", String.valueOf(progress));

                    mBuilder.setContentTitle(context.getResources().getString(R.string.not_video_downloading));
                    // For example, progress 42 shows the downloaded text followed by " : %42", and
                    // the bar filled 42 of 100.
                    mBuilder.setContentText(context.getResources().getString(R.string.not_downloaded) + " : %" + progress)
                            .setSmallIcon(R.drawable.download);

                    // The speed text comes from preferences, with "bandwidthText" shown when that
                    // key is missing.
                    mBuilder.setContentInfo(settings.getString("BANDWIDTH_WITH_TEXT", "bandwidthText"));
                    mBuilder.setProgress(100, progress, false);
                }

                // One notify covers every status-400 case. In the 1002 case it posts the finished
                // notification over the alert posted earlier.
                mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
            } else if (bundle.getInt("status") == 404) {
                // Status 404 shows an internet-problem screen and saves the position so that
                // Continue can resume from it.
                int progress = bundle.getInt("progress");
                int i = bundle.getInt("i");
                long tempSize = bundle.getLong("tempSize");

                Log.i("drop in receiver", String.valueOf(i));
                Log.i("drop tmpsize inreceiver", String.valueOf(tempSize));

                // commit() writes synchronously, so a play tap that follows reads these values
                // back through "INTIALIZER" and "TEMP_SIZE".
                editor.putInt("INTIALIZER", i);
                editor.putLong("TEMP_SIZE", tempSize);
                editor.commit();


                mBuilder.mActions.clear();
                Intent playService = new Intent(context, NotificationReceiver.class);
                playService.putExtra("key", "play");
                playService.setAction(PLAY_PAUSE_ACTION);

                PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                // The Continue button carries "play", routing the tap through the resume path with
                // the values just saved.
                mBuilder.addAction(R.drawable.action_btn_selector, context.getResources().getString(R.string.not_continue), pendingIntentPlay);

                Intent cancelService = new Intent(context, NotificationReceiver.class);
                cancelService.setAction(CANCEL_ACTION);

                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, cancelService, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.cancel, context.getResources().getString(R.string.not_cancel), pendingIntentCancel);

                mBuilder.setContentTitle(context.getResources().getString(R.string.not_internetIssue))
                        .setSmallIcon(R.drawable.download);
                mBuilder.setContentText(context.getResources().getString(R.string.not_stoppedDownloaded) + " : %" + progress);

                mBuilder.setContentInfo(settings.getString("BANDWIDTH_WITH_TEXT", "bandwidthText"));
                mBuilder.setProgress(100, progress, false);
                mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
            } else if (bundle.getInt("status") == 4444) {
                // Status 4444 saves the position and, if a network is available, restarts the
                // download at once without waiting for a tap.
                int i = bundle.getInt("i");
                long tempSize = bundle.getLong("tempSize");
                int mprogress = bundle.getInt("progress");

                Log.i("drop in receiver", String.valueOf(i));
                Log.i("drop tmpsize inreceiver", String.valueOf(tempSize));

                editor.putInt("INTIALIZER", i);
                editor.putLong("TEMP_SIZE", tempSize);
                editor.commit();


                CheckNetworkConnection connection = new CheckNetworkConnection();
                if (connection.isConnectionAvailable(context)) {


                    mBuilder.setOngoing(true);
                    mBuilder.mActions.clear();
                    Intent playService = new Intent(context, NotificationReceiver.class);
                    playService.putExtra("key", "stop");
                    playService.setAction(PLAY_PAUSE_ACTION);
                    PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(R.drawable.action_btn_selector1, context.getResources().getString(R.string.not_stop), pendingIntentPlay);
                    Intent cancelService = new Intent(context, NotificationReceiver.class);
                    cancelService.setAction(CANCEL_ACTION);
                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, cancelService, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(R.drawable.cancel, context.getResources().getString(R.string.not_cancel), pendingIntentCancel);


                    String name = settings.getString("VIDEONAME", "videoName");
                    ArrayList<HlsPlaylist> playlists;
                    String jsonText = settings.getString("M3U8_PLAYLIST", "");
                    Gson gson = new Gson();
                    // An empty or cleared stored playlist parses to null; then, as in the play
                    // path, nothing resumes.
                    playlists = gson.fromJson(jsonText, new TypeToken<ArrayList<HlsPlaylist>>() {
                    }.getType());

                    if (playlists != null) {
                        Log.i("AppDropReceiver", "List-size " + String.valueOf(playlists.size()));

                        // The value was just committed, so this reads back i. The default of i
                        // only matters if the write had not landed.
                        int inializer = settings.getInt("INTIALIZER", i);
                        DownloadIntent downloadIntent = new DownloadIntent(context);
                        // tempSize here comes straight from the bundle, not from preferences.
                        downloadIntent.callDownloadService(name, playlists.size(), inializer, tempSize);
                        mBuilder.setContentTitle(context.getResources().getString(R.string.not_content_text))
                                .setSmallIcon(R.drawable.download);
                        // An indeterminate bar animates and does not draw mprogress as a fill.
                        mBuilder.setProgress(100, mprogress, true);
                        mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());
                        Toast.makeText(context, context.getResources().getString(R.string.not_downloading), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // When offline only a toast appears; the notification keeps its earlier look.
                    String ms = context.getResources().getString(R.string.checkNetworkConn);
                    Toast.makeText(context, ms, Toast.LENGTH_SHORT).show();
                }
            } else if (bundle.getInt("status") == 0) {
                // Status 0 shows the user-stopped screen and saves the position. Unlike 404, only
                // Continue is offered, with no Cancel button.
                int i = bundle.getInt("i");
                long tempSize = bundle.getLong("tempSize");
                int mprogress = bundle.getInt("progress");

                Log.i("drop in receiver", String.valueOf(i));
                Log.i("drop tmpsize inreceiver", String.valueOf(tempSize));

                editor.putInt("INTIALIZER", i);
                editor.putLong("TEMP_SIZE", tempSize);
                editor.commit();


                mBuilder.mActions.clear();
                Intent playService = new Intent(context, NotificationReceiver.class);
                playService.putExtra("key", "play");
                playService.setAction(PLAY_PAUSE_ACTION);

                PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, NOTIFICATION_CODE, playService, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.action_btn_selector, context.getResources().getString(R.string.not_continue), pendingIntentPlay);


                mBuilder.setContentTitle(context.getResources().getString(R.string.not_youStopped))
                        .setSmallIcon(R.drawable.download);
                // The percentage here comes from the bundle's "progress"; a missing value reads as
                // 0.
                mBuilder.setContentText(context.getResources().getString(R.string.not_stoppedDownloaded) + " : %" + mprogress);

                mBuilder.setContentInfo(settings.getString("BANDWIDTH_WITH_TEXT", "bandwidthText"));
                mBuilder.setProgress(100, mprogress, false);
                mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());

            } else if (bundle.getInt("status") == -1) {
                // Status -1 shows that everything was deleted: no buttons, no bar, and dismissible
                // because ongoing is off.
                Log.i("drop in receiver", "ok");
                mBuilder.mActions.clear();
                mBuilder.setContentTitle(context.getResources().getString(R.string.not_cancel))
                        .setSmallIcon(R.drawable.download);
                mBuilder.setContentText(context.getResources().getString(R.string.not_allDeleted));
                mBuilder.setProgress(0, 0, false);
                mBuilder.setOngoing(false);
                mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build());

            }

        }
    }

    /**
     * Reports whether a service with exactly this class name appears among the running services.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the returned list from being cut short. From Android O,
        // getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens MainActivity from a receiver context, which is not an activity, so
     * FLAG_ACTIVITY_NEW_TASK is required. SINGLE_TOP reuses an instance already at the top instead
     * of stacking a second one.
     */
    private void foregroundActivity(Context context) {
        Intent mintent = new Intent(context, MainActivity.class);
        mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mintent);
    }

}
