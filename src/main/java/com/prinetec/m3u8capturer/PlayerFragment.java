package com.prinetec.m3u8capturer;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

/**
 * Plays the "url" argument full screen and hides the main activity's toolbar, coordinator layout
 * and ad view while it is shown.
 */
public class PlayerFragment extends Fragment {


    private VideoView videoView;

    private FullScreenListener fullScreenListener=new FullScreenListener();
    private View mview;


    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These static views on MainActivity must already exist when this fragment resumes. They
        // are shown again only in onDestroy, not in onPause.
        MainActivity.toolbar.setVisibility(View.GONE);
        MainActivity.mcoordinate.setVisibility(View.GONE);
        MainActivity.mAdView.setVisibility(View.GONE);



    }

    private void setupVideoView(View view)
    {
        videoView = view.findViewById(R.id.video_view);


        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                videoView.start();
            }
        });

    }

    /**
     * Handles moving to a "fullscreen" state for the device
     */
    private void goFullscreen()
    {
        setUiFlags(true);
    }

    /**
     * Handles moving to a "normal" state for the device
     */
    private void exitFullscreen()
    {
        setUiFlags(false);
    }

    /**
     * Initializes any flags needed and sets the on-screen ui flags
     */
    private void initUiFlags()
    {
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        // getActivity() is not null-checked here as it is in setUiFlags. It is safe only because
        // this runs from onViewCreated, while the fragment is attached.
        View decorView = getActivity().getWindow().getDecorView();
        if (decorView != null)
        {
            decorView.setSystemUiVisibility(flags);
            // The listener brings the controls back whenever the system bars reappear, for example
            // when the user swipes them in.
            decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
        }
    }

    /**
     * Builds the proper flags for the current api the app is running on
     * and applies them appropriately to the device
     *
     * @param isFullscreen `true` if the ui should be set to full screen, otherwise false
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setUiFlags(boolean isFullscreen)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActivity() != null)
        {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null)
            {
                // Passing 0 clears every flag, including the layout flags set in initUiFlags, so
                // content no longer lays out behind the bars after exiting.
                decorView.setSystemUiVisibility(isFullscreen ? getFullscreenUiFlags() : 0);
            }
        }
    }

    /**
     * Gets the fullscreen ui flags, accounting for changes past the current api version
     *
     * @return int The fullscreen ui flags
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int getFullscreenUiFlags()
    {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        return flags;
    }

    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener
    {
        @Override
        public void onSystemUiVisibilityChange(int visibility)
        {
            // Once the system bars come back, show the video controls again
            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
                videoView.showControls();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // videoView is assigned only in onViewCreated. If the view was never created, this would
        // throw.
        videoView.pause();
        // The player is released and the decor view lets go of this fragment's listener.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        videoView.release();
        exitFullscreen();
        MainActivity.toolbar.setVisibility(View.VISIBLE);
        MainActivity.mcoordinate.setVisibility(View.VISIBLE);
        MainActivity.mAdView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    public void onViewCreated(View view, @android.support.annotation.Nullable Bundle savedInstanceState) {
        mview=view;

        initUiFlags();

        // Initializes the VideoView logic
        setupVideoView(mview);

        // Listens to the video controls visibility changes
        if (videoView.getVideoControls() != null)
        {
            videoView.getVideoControls().setVisibilityListener(new ControlsVisibilityListener());
        }
        // The fragment needs a "url" string argument, because a missing argument or key fails here
        // before playback starts.
        videoView.setVideoURI(Uri.parse(getArguments().getString("url")));

    }
    private class ControlsVisibilityListener implements VideoControlsVisibilityListener
    {
        @Override
        public void onControlsShown()
        {
        }

        @Override
        public void onControlsHidden()
        {
            // Hiding the controls is what triggers full screen, and showing the bars again brings
            // the controls back, so the two states keep each other in step.
            goFullscreen();
        }
    }
}
