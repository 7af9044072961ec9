// Stand-in for ExoMedia's VideoControls, built on android.widget.MediaController: it tells its
// visibility listener when the controls show and hide.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.widget.MediaController;

import com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener;

public class VideoControls extends MediaController {

    private VideoControlsVisibilityListener visibilityListener;

    public VideoControls(Context context) {
        super(context);
    }

    public void setVisibilityListener(VideoControlsVisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        if (visibilityListener != null) {
            visibilityListener.onControlsShown();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (visibilityListener != null) {
            visibilityListener.onControlsHidden();
        }
    }
}
