/*
 * Downloads an HLS stream segment by segment on the IntentService worker thread, then merges the
 * pieces with FFmpeg and can re-encode the result to MP4. onHandleIntent reads the segment list
 * from shared preferences and loops from a start index, calling downloadVideos, which takes either
 * the plain HTTP path or the Crypto path for each segment; each outcome is broadcast to
 * NotificationReceiver. The static flags SERVICE_RUN and KILL_SERVICE are polled once per segment
 * to pause or cancel the loop. After the last segment, ConcatVideos starts FFmpeg, and the handler
 * in ExecuteCommandFfmpeg deletes the cached segments, registers the file with MediaStore and may
 * chain a second conversion command.
 */
package com.prinetec.m3u8capturer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static com.prinetec.m3u8capturer.AppConstantValues.DOWNLOAD_ACTION;

/**
 * IntentService that downloads every segment of the playlist stored under "M3U8_PLAYLIST" into
 * videoCache as 0.ts, 1.ts, ..., reports each step to NotificationReceiver as a DOWNLOAD_ACTION
 * broadcast, and then merges the segments with FFmpeg.
 */
public class downloadService extends IntentService {

    public  static final String NOTIFICATION = "services";
    /**
     * Polled at the top of each loop pass; when false, and KILL_SERVICE is not set, the loop stops
     * after broadcasting status 0 and keeps the finished segments. volatile lets a write from
     * another thread be seen by the worker thread.
     */
    public static volatile boolean   SERVICE_RUN =  true;
    /**
     * Checked before SERVICE_RUN, so a cancel wins over a pause; when set, the loop deletes
     * segments 0 to i-1 and broadcasts status -1. onTaskRemoved also reads it to skip its status 0
     * broadcast.
     */
    public static volatile boolean KILL_SERVICE = false;
    /**
     * File for the segment being fetched; downloadVideos sets it to <row>.ts before either
     * download method writes to it, and the IOException branch reads its length.
     */
    private File mFileDir;
    private     ArrayList<HlsPlaylist> playlists;
    private int bandwidth;
    private int listSize;
    /**
     * First segment index to fetch, taken from the inializer extra; 0 starts a fresh run.
     */
    private int initializer;
    private String MovieName;
    private FFmpeg mffmpeg;
    private Intent mintent;
    private SharedPreferences settings;
    /**
     * Progress percentage of the last segment that succeeded, resent in the status 0 and 404
     * broadcasts.
     */
    private int currentProgress;
    /**
     * Running byte count of all plain HTTP segments, seeded from the tempSize extra so that a run
     * started mid-list continues the earlier total.
     */
    public long tempSize =0;
    /**
     * Index of the segment in progress, kept in a field so onTaskRemoved can report it.
     */
    private int currentCounter;
    /**
     * Number of FFmpeg progress callbacks seen during the merge; it drives prepareProgress.
     */
    private int concated = 0;


    public downloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        settings = getSharedPreferences("APP_CONSTANT",Context.MODE_PRIVATE);
        mintent = new Intent(this,NotificationReceiver.class);
        mffmpeg = FFmpeg.getInstance(this);
        // Loaded first so that the binary is in place when ConcatVideos runs FFmpeg at the end.
        LoadBinaryFfmpeg(mffmpeg);
        String jsonText;
        jsonText = settings.getString("M3U8_PLAYLIST", "");
        Gson gson = new Gson();
        // The preference must hold a JSON array of HlsPlaylist entries in play order; list index i
        // is also the cache file name i.ts.
        playlists = gson.fromJson(jsonText, new TypeToken<ArrayList<HlsPlaylist>>(){}.getType());
        String mbandwidth = intent.getStringExtra("bandwidth");
        initializer = intent.getIntExtra("inializer",0);
        MovieName = intent.getStringExtra("movieName");
        tempSize =  intent.getLongExtra("tempSize",0);

        // The bandwidth extra must be a decimal string, or parseInt throws; the value is only
        // logged.
        bandwidth = Integer.parseInt(mbandwidth);

        String strVideoFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videoCache/";
        boolean isKeyHave = false;
        listSize = playlists.size();
        Log.i("DownloadService","begin");
        long startTime = System.currentTimeMillis();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, for the length of the
        // segment loop.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyWakelockTag");
        wl.acquire();
        // i is declared outside the loop because its final value decides below whether every
        // segment finished.
        int i=initializer;
        for (; i < listSize; i++){
            currentCounter = i;
            Log.i("DownloadServiceListSize",String.valueOf(listSize));
            if (KILL_SERVICE){
                // Segment i itself has not been started yet, so only files 0 to i-1 are removed.
                for(int m=0; m<i; m++){
                    Log.i(String.valueOf(m) +" .ts","deleted");
                    File fileT = new File(strVideoFolderPath, m + ".ts");
                    fileT.delete();
                }
                Intent killIntent = new Intent(this ,NotificationReceiver .class);
                killIntent.setAction(DOWNLOAD_ACTION);
                killIntent.putExtra("status",-1);
                this . sendBroadcast (killIntent);
                Log.i("Cancel in Service","OK.");
                break;
            }

            else   if(!SERVICE_RUN) {
                Intent dropIntent = new Intent(this, NotificationReceiver.class);
                dropIntent.setAction(DOWNLOAD_ACTION);
                dropIntent.putExtra("i",i);
                dropIntent.putExtra("tempSize",tempSize);
                dropIntent.putExtra("progress",currentProgress);
                dropIntent.putExtra("status",0);
                sendBroadcast(dropIntent) ;
                Log.i("DropBreaks in Service",String.valueOf(i) + " . loop");
                break;
            }
            else{
                String urlToDownload = playlists.get(i).getUrl();
                Log.i("DownloadService",urlToDownload);
                String muriKey = playlists.get(i).getUriKey();
                // A segment with a key URI goes through Crypto; all others are fetched as plain
                // HTTP.
                if(muriKey !=null)
                    isKeyHave = true;
                else
                    isKeyHave = false;

                if(downloadVideos(i,urlToDownload,isKeyHave)){

                        // boyut is tempSize in whole KB and is only logged.
                        long boyut = convertByte(tempSize);
                        // Percentage of segments finished before this one: with listSize 8,
                        // segment i=3 gives 300/8 = 37. The final segment never gives 100; the
                        // completion broadcast after the loop uses the value 1000 instead.
                        int progress = i*100/listSize;
                        Log.i("X.ts",String.valueOf(i)+" ts");
                        Log.i("boyut in Service",String.valueOf(boyut)+" KB");
                        Log.i("bandwith in Service",String.valueOf(bandwidth)+" KB");
                        Log.i("progress in Service",String.valueOf(progress));
                        Log.i("tempsize in Service",String.valueOf(tempSize));
                        Intent segmentIntent = new Intent(this ,NotificationReceiver .class);
                        segmentIntent.setAction(DOWNLOAD_ACTION);
                        segmentIntent.putExtra("progress",progress);
                        segmentIntent.putExtra("i",i);
                        segmentIntent.putExtra("status",400);
                        sendBroadcast(segmentIntent) ;
                        currentProgress = progress;
                }
                else{
                    // A failed segment stops the run: status 404 carries index i, tempSize and the
                    // last progress, and the partial i.ts is removed so that the next attempt
                    // writes it again.
                    Intent conBreaksIntent = new Intent(this ,NotificationReceiver .class);
                    conBreaksIntent.setAction(DOWNLOAD_ACTION);
                    conBreaksIntent.putExtra("i",i);
                    conBreaksIntent.putExtra("tempSize",tempSize);
                    conBreaksIntent.putExtra("progress",currentProgress);
                    conBreaksIntent.putExtra("status",404);
                    sendBroadcast(conBreaksIntent) ;
                    Log.i("ConnBreaks in Service",String.valueOf(i) + " . loop");
                    File fileT = new File(strVideoFolderPath, i + ".ts");
                    fileT.delete();
                    Log.i(String.valueOf(i) +" .ts","deleted");
                    onDestroy();
                    break;
                }
            }
        }

        Log.i("DownloadService", "download completed in "
                + ((System.currentTimeMillis() - startTime) / 1000)
                + " sec");
        Log.i("i an listsize",""+i+"-"+listSize);
        // Every break leaves i below listSize, so the merge only runs when the loop ends normally;
        // an initializer already equal to listSize skips the loop and merges at once.
        if( i==listSize){
            Log.i("i an listsize",""+i+"-"+listSize);

            Intent mintent = new Intent(this,NotificationReceiver .class);
            mintent.setAction(DOWNLOAD_ACTION);
            // Progress value 1000 marks the end of downloading, sent before the merge starts.
            mintent.putExtra("progress",1000);
            mintent.putExtra("status",400);
            sendBroadcast(mintent);
            ConcatVideos(strVideoFolderPath,startTime);
        }
        wl.release();
    }

    /**
     * Builds an FFmpeg concat-protocol command over segments 0 to listSize-1 and starts it. With
     * listSize 3 it reads -i concat:<cache>0.ts|<cache>1.ts|<cache>2.ts -c copy
     * <videos>/<MovieName>.ts, so the streams are joined without re-encoding.
     */
    public void ConcatVideos(String strVideoFolderPath,long startTime){
        File root = Environment.getExternalStorageDirectory();
        File dir =new File (root.getAbsolutePath() + "/M3u8Capturer/videos/");
        // The output folder must exist before FFmpeg writes the merged file.
        if(!dir.exists()){
            dir.mkdirs();
        }
        String DownloadFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videos/";

        StringBuilder cmd = new StringBuilder();
        cmd.append("-i concat:");
        for (int i=0; i< listSize; i++){
            if( i==0)
                cmd.append(strVideoFolderPath + i +".ts");
            else
                cmd.append("|"+ strVideoFolderPath + i +".ts");
        }
        cmd.append(" -c copy ");
        cmd.append(DownloadFolderPath +MovieName+".ts");
        String command = cmd.toString();
        Log.i("cmd",command);
        // Splitting on spaces gives the argument array (-i, the concat list, -c, copy, the output
        // path). The array is kept in mcommand so that the response handler can tell this command
        // from the MP4 conversion.
        mcommand = command.split(" ");
        if(mcommand.length != 0) {
            ExecuteCommandFfmpeg(mffmpeg,mcommand);
            Log.i("DownloadService", "vidoes are merged "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");
        }

    }

    /**
     * Sets mFileDir to <row>.ts in the cache folder, then hands off to the encrypted or the plain
     * download and returns its success flag.
     */
    public boolean downloadVideos(int row, String urlToDownload, boolean isKeyHave) {
        File root = Environment.getExternalStorageDirectory();
        File dir =new File (root.getAbsolutePath() + "/M3u8Capturer/videoCache/");

            settings.getString("LOCATION","internal");
            mFileDir = new File(dir, row + ".ts");
            // Row 0 empties the cache folder first, so a fresh run starts without old segments; a
            // run started at a later row keeps the segments already fetched.
            if(row ==0 && dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(dir, children[i]).delete();
                }
        }


        boolean isDownloaded = true;
        // Created after the clear-out, so that the first run on a device has a folder for the
        // segment file.
        if(!dir.exists()){
            dir.mkdirs();
        }

        if(isKeyHave) {
            Log.i("downloadService","encryptedVideos");
            isDownloaded = encryptedDownloadVideos(row);
        }
        else {
            Log.i("downloadService","unEncryptedVideos");
            isDownloaded =  unEncryptedDownloadVideos(urlToDownload);
        }
        return isDownloaded;

    }

    /**
     * Streams one segment over HTTP GET into mFileDir; returns true only when the server answered
     * 200 and the whole body was copied.
     */
    public boolean unEncryptedDownloadVideos(String urlToDownload) {
        InputStream is;
        BufferedInputStream inStream;
        FileOutputStream outStream;
        boolean isDownloaded = true;

        try {
            HttpURLConnection httpURLConnection = openHttpUrlConnection(urlToDownload);
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.i("DownloadService", "URLCONNECTION_OK");
                /* Create a stream for reading the file contents*/

                Log.i("DownloadService", "download beginning: " + urlToDownload);
                is = httpURLConnection.getInputStream();
                inStream = new BufferedInputStream(is, 1024 * 5);
                outStream = new FileOutputStream(mFileDir);
                byte[] buff = new byte[5 * 1024];
                int len;
                long total = 0;

                // Copies 5 KB at a time; each chunk is also added to tempSize, so that total spans
                // all segments rather than this file alone.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                    total += len; //total = total + len
                    tempSize +=  len;
                }
                outStream.flush();
                outStream.close();
                inStream.close();
                httpURLConnection.disconnect();

                return isDownloaded;
            } else {
                httpURLConnection.disconnect();
                Log.i("DownloadService", "URLCONNECTION_NOT_OK");
                isDownloaded = false;
            }
        } catch (MalformedURLException e) {
            Log.i("Exception","MalformedURLException");
            isDownloaded = false;
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("Exception","IOException");
            isDownloaded = false;
            // The partial segment is deleted by the caller, so its bytes leave the running total.
            tempSize -= mFileDir.length();
            e.printStackTrace();
        } catch (Exception e) {
            // A URL that cannot be opened leaves the connection null, which lands here.
            Log.i("Exception","Exception");
            isDownloaded = false;
            e.printStackTrace();
        }
        return isDownloaded;
    }


    /**
     * Fetches segment i through Crypto, set up with the entry's IV and key URI, and writes it to
     * mFileDir; returns false if any of the three steps throws. tempSize is not updated on this
     * path.
     */
    public boolean encryptedDownloadVideos(int i){
        boolean isDownloaded = true;
        HlsPlaylist htPlaylist =  playlists.get(i);
        String urlToDownload = htPlaylist.getUrl();
        Crypto crypto = new Crypto();
        try {
            crypto.initCipher(htPlaylist.getIv(),htPlaylist.getUriKey());
        } catch (IOException e) {
            isDownloaded = false;
            e.printStackTrace();
        }
        Log.i("crypto","completed");
        URL segmentUrl = null;
        try {
            segmentUrl = new URL(urlToDownload);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            isDownloaded = false;

        }
        try {
            crypto.downloadInternal(segmentUrl, mFileDir.getPath()  );
        } catch (IOException e) {
            e.printStackTrace();
            isDownloaded = false;
        }
        return isDownloaded;

    }


    private void decrypt()
    {
    }


    /**
     * Whole kilobytes by integer division: 5000 bytes gives 4.
     */
    public long convertByte(long mtempSize){
        return mtempSize/1024;
    }

    /**
     * Installs the FFmpeg binary for this device; every callback is empty, so nothing is reported
     * about the load.
     */
    public void LoadBinaryFfmpeg(FFmpeg ffmpeg){
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onFailure() {}

                @Override
                public void onSuccess() {}

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            // FFmpeg not supported by this device; ignored
        }
    }

    /**
     * Starts an FFmpeg command and relays its callbacks as DOWNLOAD_ACTION broadcasts. The same
     * handler serves both the merge and the MP4 conversion and tells them apart by the command
     * array.
     */
    public void ExecuteCommandFfmpeg( FFmpeg ffmpeg,final String[] command){
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.i("ffmpeg","onStart");

            }

                @Override
                public void onProgress(String message) {
                    // Array equals compares identity, so this is true only for the mcommand array
                    // from ConcatVideos; the conversion command is a new array and takes the else
                    // branch.
                    if(command.equals(mcommand)) {
                        Log.i("concanating","onProgress");
                        mintent = new Intent(downloadService.this, NotificationReceiver.class);
                        concated++;
                        mintent.setAction(DOWNLOAD_ACTION);
                        // Counts callbacks, not segments: the fifth progress message with listSize
                        // 20 gives 5*100/20 = 25.
                        int progress = concated * 100 / listSize;
                        mintent.putExtra("prepareProgress", progress);
                        mintent.putExtra("progress", 1001);
                        mintent.putExtra("status", 400);
                        sendBroadcast(mintent);
                    }
                    else{
                         Log.i("converting-mp4","onprogress");
                        mintent = new Intent(downloadService.this ,NotificationReceiver .class);
                        mintent.setAction(DOWNLOAD_ACTION);
                        // During conversion each FFmpeg output line is passed on as message, with
                        // progress value 1011.
                        mintent.putExtra("progress",1011);
                        mintent.putExtra("status",400);
                        mintent.putExtra("message",message);
                        sendBroadcast(mintent);
                    }
                    Log.i("ffmpeg","onProgress");

                }
                @Override
                public void onFailure(String message) {
                    Log.i("ffmpeg","onFailure");
                    Log.i("ffmpeg-Hata",message);
                }

                @Override
                public void onSuccess(String message) {
                    Log.i("ffmpeg","onSuccess");

                }

                @Override
                public void onFinish() {
                    if(command.equals(mcommand)) {
                        Log.i("concanating","finished");
                        mintent = new Intent(downloadService.this ,NotificationReceiver .class);
                        Log.i("ffmpeg","onFinish");
                        String strVideoFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videoCache/";
                        // After the merge, the cached segments 0 to listSize-1 are deleted.
                        for (int i = 0; i < listSize; i++) {
                            Log.i(String.valueOf(i) + "ts", "deleted");
                            File fileT = new File(strVideoFolderPath, i + ".ts");
                            fileT.delete();

                        }
                        String DownloadFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videos/";
                        // The merged .ts file is registered with MediaStore before any conversion
                        // starts.
                        addVideo(new File(DownloadFolderPath + MovieName + ".ts"), MovieName);
                        // FORMAT defaults to ts; that value ends the job with progress 1002, and
                        // any other value starts an MP4 conversion.
                        if (settings.getString("FORMAT", "ts").equals("ts")) {
                            mintent.setAction(DOWNLOAD_ACTION);
                            mintent.putExtra("progress", 1002);
                            mintent.putExtra("status", 400);
                            sendBroadcast(mintent);
                        }
                        else {
                            Log.i("converting-finished","finished");
                            // The output name is "converted" plus a yyyyMMdd_HHmmss timestamp, so
                            // it differs from the merged file's name.
                            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss");
                            String format = s.format(new Date());
                            String mMovieName = "converted" + format;
                            StringBuilder cmd = new StringBuilder();
                            cmd.append("-i ");
                            cmd.append(DownloadFolderPath);
                            cmd.append(MovieName);
                            // Video is re-encoded with libx264, audio is copied, and aac_adtstoasc
                            // rewrites the ADTS audio headers for the MP4 container.
                            cmd.append(".ts -c:v libx264 -c:a copy -bsf:a aac_adtstoasc ");
                            cmd.append(DownloadFolderPath);
                            cmd.append(mMovieName);
                            cmd.append(".mp4");

                            String mCmd = cmd.toString();
                            Log.i("cmd", mCmd);
                            String[] m2command = mCmd.split(" ");
                            if (m2command.length != 0)
                                ExecuteCommandFfmpeg(mffmpeg, m2command);
                        }
                    }else{
                        Log.i("Sending Boradcast","OKEY");
                        mintent = new Intent(downloadService.this ,NotificationReceiver .class);
                        mintent.setAction(DOWNLOAD_ACTION);
                        mintent.putExtra("progress",1002);
                        mintent.putExtra("status",400);
                        sendBroadcast(mintent);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Another FFmpeg command is already running; ignored
        }
    }

    /**
     * Inserts a MediaStore video row with the title M3U8 Capturer-<mvalue>, the MPEG-TS MIME type
     * and the file path, and returns the new row's URI.
     */
    public Uri addVideo(File videoFile,String mvalue) {
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videos/";
        ContentValues videoValues = new ContentValues(3);
        videoValues.put(MediaStore.Video.Media.TITLE,"M3U8 Capturer"+"-"+ mvalue);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp2t");
        videoValues.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
    }

    /**
     * Opens a GET connection with a 10 s connect timeout and a 5 s read timeout. Errors are only
     * printed: the result is null if the URL cannot be parsed or opened, and non-null but
     * unconnected if connect() itself failed.
     */
    private HttpURLConnection openHttpUrlConnection(String urlString) {
        HttpURLConnection httpConnection = null;
        try {
            Log.d("urlstring in parser", urlString);
            URL url = new URL(urlString);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setReadTimeout(5 * 1000);
            httpConnection.setConnectTimeout(10 * 1000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Accept-Encoding", "identiy");
            httpConnection.connect();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpConnection;
    }
    /**
     * Argument array of the current merge command; ExecuteCommandFfmpeg compares against it by
     * identity.
     */
    String[] mcommand ;

    @Override
    public void onTaskRemoved(Intent  rootIntent)   {
        Log.i("downloadService","onTaskRemoved");
        if (!KILL_SERVICE){
        Intent dropIntent = new Intent(this ,NotificationReceiver .class);
        dropIntent.setAction(DOWNLOAD_ACTION);
        dropIntent.putExtra("i",currentCounter);
        dropIntent.putExtra("tempSize",tempSize);
        dropIntent.putExtra("progress",currentProgress);
        dropIntent.putExtra("status",0);
        sendBroadcast(dropIntent) ;
        Log.i("onTaskRmv in Service",String.valueOf(currentCounter) + " . loop");
        onDestroy();
    }
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        stopSelf();
    }
}
