/*
 * Fetches one file over a URLConnection on the IntentService worker thread and saves it under
 * M3u8Capturer/master, named after the type extra. The outcome goes out as a broadcast on the
 * shared services action, tagged ServiceType 1 so that a listener can tell it apart from
 * playlistService, which tags 2.
 */
package com.prinetec.m3u8capturer;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the master playlist into M3u8Capturer/master/<type> and broadcasts RESULT_OK (or
 * RESULT_CANCELED when it fails) on NOTIFICATION with ServiceType "1".
 */
public class masterService extends IntentService {

    private File mFileDir;
    public  static final String NOTIFICATION = "services";
    public static final String RESULT = "result";
    /**
     * Starts as RESULT_CANCELED and switches to RESULT_OK only once the file has been fully
     * written.
     */
    private int result = Activity.RESULT_CANCELED;

    public masterService( ){
        super(" masterService");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onHandleIntent(Intent intent) {
        String urlToDownload = intent.getStringExtra("url");
        String type = intent.getStringExtra("type");
        Log.i("MasterService","başladı");
        URL url = null;

        try {
            url = new URL(urlToDownload);
            long startTime = System.currentTimeMillis();

            File root = Environment.getExternalStorageDirectory();
            File dir =new File (root.getAbsolutePath() + "/M3u8Capturer/master/");
            // A null type extra makes this File constructor throw, and the catch reports that as
            // RESULT_CANCELED.
            mFileDir = new File(dir, type );
            // Only the folder is created here; it must exist before FileOutputStream opens
            // mFileDir below.
            if(!dir.exists()){
                dir.mkdirs();
            }
             Log.i("Tag", "Master file download beginning: " + urlToDownload);

            URLConnection ucon = url.openConnection();
            ucon.setRequestProperty("Accept-Encoding", "identiy");
            ucon.setReadTimeout(5 * 1000);
            ucon.setConnectTimeout(10 * 1000);
            ucon.connect();
            // getContentLength returns -1 when the server sends no length; the value is only
            // logged.
            int lenghtOfFile = ucon.getContentLength();
            InputStream is = ucon.getInputStream();

            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
            FileOutputStream outStream = new FileOutputStream(mFileDir);
            byte[] buff = new byte[5 * 1024];

            int len;
            long total = 0;

            // Copies in 5 KB chunks; the logged total is the byte count before the current chunk.
            while ((len = inStream.read(buff)) != -1) {
                Log.i("Tag","Master download Total: " + String.valueOf(total));
                outStream.write(buff, 0, len);
                total += len;
                Log.i("Tag", "MasterlenghtOfFile: " + String.valueOf(lenghtOfFile));
            }

            Log.i("Tag", "Masterdownload completed in "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");
            outStream.flush();
            outStream.close();
            inStream.close();

            Intent resultIntent = new Intent(NOTIFICATION);
            result = Activity.RESULT_OK;
            resultIntent.putExtra(RESULT, result);
            resultIntent.putExtra("ServiceType","1");
            sendBroadcast(resultIntent);
        } catch (Exception e) {
            // An unreadable URL, or a network or file error, is reported as RESULT_CANCELED so the
            // listener can close its dialog.
            sendBroadcast(new Intent(NOTIFICATION).putExtra(RESULT, Activity.RESULT_CANCELED).putExtra("ServiceType","1"));
        }
    }

}
