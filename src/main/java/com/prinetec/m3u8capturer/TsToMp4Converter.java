/*
 * A fragment with two buttons that work on the app's video folder. The first button lets the user
 * pick a .ts file there and runs ffmpeg to re-encode it into an MP4 with a timestamped name in the
 * same folder. The second button lets the user pick an MP4 or MPEG file and hands it to an
 * external viewer. The ffmpeg binary is loaded in onCreateView, before either button is wired. A
 * conversion runs asynchronously: its handler shows a modal progress dialog and, on success,
 * registers the output in MediaStore. It uses the MovieName field set when the file was picked and
 * the progressDialog shared with addVideo.
 */
package com.prinetec.m3u8capturer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TsToMp4Converter extends Fragment {

    private FFmpeg ffmpeg;
    private ProgressDialog progressDialog;
    private String DownloadFolderPath;
    private String MovieName;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ts_to_mp4_converter, container, false);

        // The path ends with a slash, so a file name can be appended directly, as in
        // DownloadFolderPath + MovieName + ".mp4"; the same string is the chooser start folder and
        // the prefix tested before opening a file.
        DownloadFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/M3u8Capturer/videos/";
        ffmpeg = FFmpeg.getInstance(getActivity());
        // Loading starts here, so the binary is normally ready by the time a user taps a button; a
        // failed or unsupported load only shows the alert dialog.
        LoadBinaryFfmpeg(ffmpeg);

         Button sec = view.findViewById(R.id.videoSec);
         Button converted = view.findViewById(R.id.videoConverted);

         // One dialog instance is reused by every conversion and is also the context source for
         // addVideo.
         progressDialog = new ProgressDialog(getActivity());
         progressDialog.setTitle(null);

        sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ad is shown on every click, before the chooser opens.
                ShowAds();
                 new ChooserDialog().with(getActivity())
                        .withStartFile(DownloadFolderPath)
                        .withFilterRegex(false, false, ".*\\.(ts)")
                         .withChosenListener(new ChooserDialog.Result() {
                             @Override
                             public void onChoosePath(String path, File pathFile) {
                                 Log.i("FILE: ", path);

                                 // The pattern gives eight date digits, an underscore and six time
                                 // digits, so two picks within the same second produce the same
                                 // output name.
                                 String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                 // MovieName is a field because onSuccess reads it later to
                                 // register the output; a second pick before that callback
                                 // replaces it, so the wrong file would be registered.
                                 MovieName = "converted" + timeStamp;

                                 // This string form is only logged; ffmpeg receives the array
                                 // below, which re-encodes video with libx264, copies the audio
                                 // stream, and applies aac_adtstoasc so ADTS AAC audio fits the
                                 // MP4 container.
                                 String cmd = "-i " + path + " -c:v libx264 -c:a copy -bsf:a aac_adtstoasc " + DownloadFolderPath + MovieName + ".mp4";
                                 Log.i("cmd", cmd);
                                 // Paths are passed as single arguments so spaces in file names are not split
                                 String[] command = {"-i", path, "-c:v", "libx264", "-c:a", "copy", "-bsf:a", "aac_adtstoasc",
                                         DownloadFolderPath + MovieName + ".mp4"};
                                 if (command.length != 0) {
                                     // execute returns at once; progress, the result and the
                                     // dialog are all driven from the handler's callbacks.
                                     ExecuteCommandFfmpeg(ffmpeg, command);
                                 }



                             }
                         })
                        .build()
                        .show();


            }
        });

        converted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAds();

                new ChooserDialog().with(getActivity())
                        .withFilter(false, false, "mp4" , "mpeg")
                        .withStartFile(DownloadFolderPath)
                        .withResources(R.string.title_choose_file, R.string.title_choose, R.string.dialog_cancel)
                        .withChosenListener(new ChooserDialog.Result() {
                            @Override
                            public void onChoosePath(String path, File pathFile) {

                                // This is a substring test, so any path that contains the folder
                                // path is opened; other choices only get the toast below.
                                if(path.contains(DownloadFolderPath)){

                                    File videoFile = new File(path);

                                    // FileProvider throws IllegalArgumentException if the file
                                    // lies outside the roots configured for this authority.
                                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.prinetec.m3u8capturer.fileprovider",videoFile);
                                    Intent mintent = new Intent();
                                    // The read grant lets the receiving player open the content
                                    // URI without storage permission of its own.
                                    mintent.setAction(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    getActivity().startActivity(mintent);

                                }

                                // Shown for every choice, whether or not a viewer was launched.
                                Toast.makeText(getActivity(), "FOLDER: "+path, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .build()
                        .show();
            }
        });



        return view;
    }

        /**
         * Both a thrown FFmpegNotSupportedException and an onFailure callback lead to the same
         * dialog; success does nothing, and nothing records whether loading worked.
         */
        public void LoadBinaryFfmpeg(FFmpeg ffmpeg){
            try {
                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onFailure() {
                        showUnsupportedExceptionDialog();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFinish() {}
                });
            } catch (FFmpegNotSupportedException e) {
                showUnsupportedExceptionDialog();
            }
        }

        /**
         * If a command is already running, execute throws and the catch below does nothing, so the
         * new request is dropped without a message.
         */
        public void ExecuteCommandFfmpeg(FFmpeg ffmpeg, String[] command){
              try {
                    ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                        @Override
                        public void onStart() {
                            Log.i("ffmpeg", "onStart");
                            progressDialog.setMessage("Processing...");
                            progressDialog.show();
                            // The dialog cannot be cancelled by the user; only onFinish dismisses
                            // it.
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                        }

                        @Override
                        public void onProgress(String message) {
                            // Each callback replaces the message with ffmpeg's latest output line
                            // rather than appending it.
                            progressDialog.setMessage("Processing\n" + message);

                            Log.i("ffmpeg", "onProgress");
                        }

                        @Override
                        public void onFailure(String message) {
                            // A failure is only logged; the dialog still closes through onFinish.
                            Log.i("ffmpeg", "onFailure");
                            Log.i("ffmpeg-Hata", message);


                        }

                        @Override
                        public void onSuccess(String message) {

                            Log.i("ffmpeg", "onSuccess");
                            // Registering the file lets TsVideoFragment find it, because that list
                            // queries MediaStore, not the folder. Only a finished conversion is
                            // registered.
                            addVideo(new File(DownloadFolderPath + MovieName+".mp4"), MovieName);
                        }

                        // onFinish runs after both success and failure.
                        @Override
                        public void onFinish() {
                            Log.i("ffmpeg", "onFinish");

                            progressDialog.dismiss();
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                }
            }

    /**
     * Inserts a MediaStore row pointing at the file path in DATA, and returns the new row's URI.
     * The dialog's context is used, as the fragment may be detached when a conversion ends.
     */
    public Uri addVideo(File videoFile, String mvalue) {
        // The capacity of three matches the three values put below.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.TITLE, "M3U8 Capturer-"+mvalue);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // This absolute path is what TsVideoFragment's LIKE filter on DATA matches.
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        return progressDialog.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI , values);
    }

    /**
     * The OK listener is empty; clicking the button just closes the dialog, which cannot be
     * cancelled any other way.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();

    }
    private void ShowAds(){
        // Loads the next ad through the static instance held by MainActivity, then shows one over
        // this activity.
        MainActivity.startAppAd.loadAd();
        StartAppAd.showAd(getActivity());
    }



}
