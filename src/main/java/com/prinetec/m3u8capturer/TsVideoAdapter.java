/*
 * A RecyclerView adapter over the caller's list of MediaDetail entries; it keeps that list by
 * reference. Each row shows the name, a human-readable size and the modification time, and size
 * and date are parsed from strings when the row is bound. Tapping a card builds a FileProvider URI
 * from the entry's file path and opens it in an external video player.
 */
package com.prinetec.m3u8capturer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TsVideoAdapter extends RecyclerView.Adapter<TsVideoAdapter.VideoViewHolder> {

    private  Context mContext;
    private  int video_column_index;
    private ArrayList<MediaDetail> mediaDetailArrayList;

    /**
     * Looks up the row's views once so binding only sets their contents.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView videoName;
        TextView videoSizeDate;
        ImageView thumb;

        VideoViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            videoName = itemView.findViewById(R.id.video_name);
            videoSizeDate = itemView.findViewById(R.id.video_size);
            thumb = itemView.findViewById(R.id.video_img);
        }
    }

    TsVideoAdapter(Context c, ArrayList<MediaDetail> mediaDetailArrayList){
        this.mediaDetailArrayList = mediaDetailArrayList;
        mContext = c;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View v = LayoutInflater.from(mContext).inflate(R.layout.tsvideo_list_row, viewGroup, false);

        VideoViewHolder viewHolder = new TsVideoAdapter.VideoViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, final int position) {

        holder.videoName.setText(mediaDetailArrayList.get(position).name);
        String msize = mediaDetailArrayList.get(position).size;
        // A null or empty size becomes "0" so Long.valueOf does not throw; a non-numeric string
        // would still throw NumberFormatException.
        if (msize == null) {
            msize = "";
        }
        if (msize.equals("")) {
            msize = "0";
        }

        msize = formatFileSize(Long.valueOf(msize));

        String timestamp = mediaDetailArrayList.get(position).date;

        // The stored date is in seconds, so it is scaled to milliseconds for Date; a null or
        // non-numeric value makes parseLong throw.
        long timestampMillis = Long.parseLong(timestamp)*1000;

        // Day comes before month, with a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date netDate = (new Date(timestampMillis));
        String value = sdf.format(netDate);

        holder.videoSizeDate.setText(msize+" | "+value);



        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.gc();

                // data holds the file's absolute path; the position is the one captured when this
                // row was bound.
                String filename = mediaDetailArrayList.get(position).data;
                Log.i("VideofileName", filename);

                File videoFile = new File(filename);


                // getUriForFile throws IllegalArgumentException if the path lies outside the
                // provider's configured roots.
                Uri uri = FileProvider.getUriForFile(mContext, "com.prinetec.m3u8capturer.fileprovider",videoFile);

                Intent mintent = new Intent();
                mintent.setAction(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(mintent);
                Toast.makeText(mContext, filename, Toast.LENGTH_SHORT).show();


            }
        });
    }
    /**
     * Divides by 1024 per step and uses the largest unit whose value is strictly above 1. For
     * example, 1536 gives k = 1.5 and "1.50 KB", while exactly 1024 gives k = 1.0, which fails the
     * test and yields "1024.00 Bytes".
     */
    public static String formatFileSize(long size) {

        double b = size;
        double k = size / 1024.0;
        double m = size / 1024.0 / 1024.0;
        double g = size / 1024.0 / 1024.0 / 1024.0;
        double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

        // Always two decimal places, so 0 prints as "0.00 Bytes".
        DecimalFormat dec = new DecimalFormat("0.00");

        String hrSize;
        if (t > 1) {
            hrSize = dec.format(t).concat(" TB");
        } else if (g > 1) {
            hrSize = dec.format(g).concat(" GB");
        }else if (m > 1) {
            hrSize = dec.format(m).concat(" MB");
        } else if (k > 1) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" Bytes");
        }
        return hrSize;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mediaDetailArrayList.size();
    }

}
