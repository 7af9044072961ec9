// Stand-in for ExoMedia's VideoView (only 5.0, built on androidx, is served): the same calls on
// android.widget.VideoView, with VideoControls as its media controller.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {

    private final VideoControls videoControls;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoControls = new VideoControls(context);
        setMediaController(videoControls);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                listener.onPrepared();
            }
        });
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void showControls() {
        videoControls.show();
    }

    public void release() {
        stopPlayback();
    }
}
