/*
 * A fragment that lists converted videos by querying MediaStore for video rows whose DATA path
 * contains the app's videos folder. It copies each row into a MediaDetail and hands the list to
 * TsVideoAdapter, or shows an empty view when nothing matches. The query runs only in
 * onCreateView, so files registered later appear only after the view is recreated. The host
 * activity must implement onBackPressedFragmentListener; onResume uses it to hide the bookmark and
 * search controls.
 */
package com.prinetec.m3u8capturer;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TsVideoFragment extends Fragment {

    private onBackPressedFragmentListener mCallBack;
    /**
     * Held only while the rows are read and closed before the list is shown.
     */
    private Cursor videocursor;
    private int video_column_index;
    int count;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tsvideos_fragment, container, false);
        init_phone_video_grid(view);

        return view;
    }




    private void init_phone_video_grid(View view) {
        System.gc();
        // Most columns are fetched by name below, but the empty-path check reads index 1, so DATA
        // must stay second in this array.
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.MINI_THUMB_MAGIC};


        // With "%" on both sides, LIKE matches the folder anywhere in the path; SQLite's LIKE also
        // ignores ASCII case.
        final String selection = MediaStore.Video.Media.DATA + " like?";
        final String[] selectionArgs = {"%M3u8Capturer/videos/%"};
        videocursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");

        ArrayList<MediaDetail> mediaDetailArrayList = new ArrayList<>();

        // A null cursor leaves the list empty, which leads to the empty view below.
        if(videocursor != null){
            count = videocursor.getCount();

            if(videocursor.moveToFirst()){
                do {
                    // Rows whose DATA string is empty are skipped.
                    int l = videocursor.getString(1).length();

                    if(l>0){
                        int mIndex = videocursor.getColumnIndexOrThrow(proj[0]);
                        String id = videocursor.getString(mIndex);
                        mIndex = videocursor.getColumnIndexOrThrow(proj[1]);
                        String data = videocursor.getString(mIndex);
                        mIndex = videocursor.getColumnIndexOrThrow(proj[2]);
                        String name = videocursor.getString(mIndex);
                        mIndex = videocursor.getColumnIndexOrThrow(proj[4]);
                        String date = videocursor.getString(mIndex);
                        mIndex = videocursor.getColumnIndexOrThrow(proj[3]);
                        String size = videocursor.getString(mIndex);
                        mIndex = videocursor.getColumnIndexOrThrow(proj[5]);
                        String imgSrc = videocursor.getString(mIndex);
                        // Arguments are passed as id, data, name, size, thumbnail value, date,
                        // which differs from the projection order, so the index lookups must stay
                        // paired with the right variables.
                        mediaDetailArrayList.add(new MediaDetail(id, data, name, size, imgSrc, date));

                    }

                }while (videocursor.moveToNext());
            }

            // Every value has been copied into strings, so the adapter never touches the closed
            // cursor.
            videocursor.close();
            Log.i("MediaArrList-size", String.valueOf(mediaDetailArrayList.size()));
        }




        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayout emptyView = view.findViewById(R.id.recyc_empty_view);

        // With no entries, no adapter or layout manager is set; only the empty view is shown.
        if (mediaDetailArrayList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            TsVideoAdapter adapter = new TsVideoAdapter(getActivity(), mediaDetailArrayList);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(mLayoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // mCallBack is assigned in onAttach, which runs before onResume, so it is set here.
        mCallBack.setVisibilityBookMark(false);
        mCallBack.setVisibilitySearch(false);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            mCallBack = (onBackPressedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onBackPressedFragmentListener");
        }
    }

}
