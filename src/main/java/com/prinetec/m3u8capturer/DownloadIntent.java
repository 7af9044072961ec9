/*
 * Posts an ongoing download notification with stop and cancel buttons and starts downloadService
 * with the details of one download. The constructor gets the notification manager and prepares one
 * builder on CHANNEL_ID; on Android O and later it also creates that channel without sound, lights
 * or vibration. callDownloadService reads the notification id and the saved bandwidth from the
 * APP_CONSTANT preferences, formats the bandwidth as a size text, stores that text and shows the
 * notification. It then starts the service only if a network connection is found. The builder is
 * reused across calls, so its actions are cleared before the buttons are added again.
 */
package com.prinetec.m3u8capturer;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import static com.prinetec.m3u8capturer.AppConstantValues.CANCEL_ACTION;
import static com.prinetec.m3u8capturer.AppConstantValues.CHANNEL_ID;
import static com.prinetec.m3u8capturer.AppConstantValues.DOWNLOAD_ACTION;
import static com.prinetec.m3u8capturer.AppConstantValues.PLAY_PAUSE_ACTION;

public class DownloadIntent {
    private Context mcontext;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    // Constructor
    public DownloadIntent(Context context) {
        this.mcontext = context;
        mNotifyManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is given both here and through setChannelId; below API 26 the channel is
        // ignored.
        mBuilder = new NotificationCompat.Builder(mcontext, CHANNEL_ID);
        mBuilder.setChannelId(CHANNEL_ID);
        // Inform system service, that the job is running.
        mBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "Channel Name";
            String description = "no sound";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mChannel.setDescription(description);
            // A null sound URI makes the channel silent.
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            // Calling this again with an existing id only updates name and description; sound,
            // lights and vibration keep the values from first creation.
            mNotifyManager.createNotificationChannel(mChannel);
        }

        Log.i("DowloadIntentClass", "Const.Created");
    }

    /**
     * movieName, inializer and lastByte go to the service as extras, while m3u8List_Size is only
     * logged.
     */
    public void callDownloadService(String movieName, int m3u8List_Size, int inializer, long lastByte) {

        SharedPreferences myPrefs = mcontext.getSharedPreferences("APP_CONSTANT", Context.MODE_PRIVATE);

        // The same number serves as the notification id and as the request code of both
        // PendingIntents; it defaults to 1 when unset.
        int NOTIFICATION_CODE = myPrefs.getInt("NOTIFICATION_CODE", 1);

        Log.i("callDownloadService", "begin");

        // Static flags on downloadService are set before the service starts; SERVICE_RUN is
        // cleared again below if there is no network.
        downloadService.KILL_SERVICE = false;
        downloadService.SERVICE_RUN = true;

        // remove action pause/cancel
        if (mBuilder.mActions.isEmpty() == false) {
            mBuilder.mActions.clear();
        }


        //set intent action in pendingIntent and add pendingIntent to action button
        Intent intentPlayPause = new Intent(PLAY_PAUSE_ACTION);
        // With FLAG_UPDATE_CURRENT, the key=stop extra replaces the extras of an existing
        // PendingIntent for the same action.
        intentPlayPause.putExtra("key", "stop");
        Intent intentCancel = new Intent(CANCEL_ACTION);
        intentPlayPause.setAction(PLAY_PAUSE_ACTION);
        intentCancel.setAction(CANCEL_ACTION);
        // Both PendingIntents share one request code but differ in action, so they stay separate
        // broadcasts.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mcontext, NOTIFICATION_CODE, intentPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancelIntentDownLoad = PendingIntent.getBroadcast(mcontext, NOTIFICATION_CODE, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentTitle(mcontext.getResources().getString(R.string.not_content_title))
                .setContentText(mcontext.getResources().getString(R.string.not_content_text))
                .setSmallIcon(R.drawable.download);


        //add action button
        mBuilder.addAction(R.drawable.action_btn_selector1, mcontext.getResources().getString(R.string.not_stop), pendingIntent);
        mBuilder.addAction(R.drawable.cancel, mcontext.getResources().getString(R.string.not_cancel), cancelIntentDownLoad);

        // A max of 0 with indeterminate set to true shows a running bar without a percentage.
        mBuilder.setProgress(0, 0, true); //Setting Progress Bar

        mBuilder.setAutoCancel(false); //Set whether this notification should be canceled when the user clicks on it.

        // BANDWIDTH is stored as a string; Integer.valueOf throws NumberFormatException if it is
        // not an integer, and a missing key reads as 0, giving 0 MB.
        int band = Integer.valueOf(myPrefs.getString("BANDWIDTH", "0"));
        // Integer division by 1024; values above 1024 are shown in GB with one truncated decimal
        // and all others in MB, e.g. band 524,288 gives 512 MB and exactly 1,048,576 gives 1024
        // MB.
        int bandwidth = band / 1024;
        int rem_band = 0;
        String bandWidthWithText = null;
        if (bandwidth > 1024) { // if bandwith greater than 1024 => 1024mb =
            // 1GB
            rem_band = bandwidth % 1024;
            // The first decimal digit of the remainder: band 2,621,440 gives 2560, remainder 512,
            // so the text is "2,5GB".
            int decimal_GB_part = rem_band * 10 / 1024;
            bandwidth = bandwidth / 1024;
            bandWidthWithText = String.valueOf(bandwidth) + "," + String.valueOf(decimal_GB_part) + "GB";
        } else {
            bandWidthWithText = String.valueOf(bandwidth) + " MB";
        }
        Log.i("BandWidthWithText", bandWidthWithText);

        // save BANDWIDTH_WITH_TEXT
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("BANDWIDTH_WITH_TEXT", bandWidthWithText);
        // commit writes synchronously, so the text is saved before the notification is posted and
        // the service starts.
        editor.commit();

        mBuilder.setContentInfo(bandWidthWithText); //Set the large text for the notification.
        // Posting with the same id replaces any earlier notification with that id.
        mNotifyManager.notify(NOTIFICATION_CODE, mBuilder.build()); // this is main notification manager


        Log.i("Bandwidth", myPrefs.getString("BANDWIDTH", "0"));
        Intent i = new Intent(mcontext, downloadService.class);
        i.setAction(DOWNLOAD_ACTION);
        // The service receives the raw bandwidth string, not the formatted text.
        i.putExtra("bandwidth", myPrefs.getString("BANDWIDTH", "0"));
        i.putExtra("movieName", movieName);
        i.putExtra("inializer", inializer);
        i.putExtra("tempSize", lastByte);

        Log.i("D_I_List-Size", String.valueOf(m3u8List_Size)); // Size of playlist
        Log.i("D_I_Bandwidth", myPrefs.getString("BANDWIDTH", "0")); // Bandwidth
        Log.i("D_I_movieName", movieName); // movie name
        Log.i("D_I_tempSize", String.valueOf(lastByte)); // last byte


        CheckNetworkConnection networkConnection = new CheckNetworkConnection();
        // Without a connection the notification posted above is taken back, the run flag is
        // cleared and a toast is shown.
        if (networkConnection.isConnectionAvailable(mcontext)) {
            Log.i("CheckNetworkConnection", "-ConnectionAvailable");
            mcontext.startService(i);
        }else  {
            mNotifyManager.cancel(NOTIFICATION_CODE);
            downloadService.SERVICE_RUN = false;
            Toast.makeText(mcontext, mcontext.getResources().getString(R.string.checkNetworkConn), Toast.LENGTH_SHORT).show();
        }

    }

    // Checks whether the given service is currently running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Scans the running services reported by ActivityManager and matches on the full class
        // name; on newer Android, getRunningServices may list only the caller's own services.
        ActivityManager manager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
