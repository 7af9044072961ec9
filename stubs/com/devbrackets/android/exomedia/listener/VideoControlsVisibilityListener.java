// Stand-in for ExoMedia's VideoControlsVisibilityListener: told when the controls show and hide.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsVisibilityListener {
    void onControlsShown();

    void onControlsHidden();
}
