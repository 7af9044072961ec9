/*
 * Declares a single callback that hands the implementer one URL string.
 */
package com.prinetec.m3u8capturer;

public interface onM3u8EnteredListener {
    public void onM3u8Entered(String m3u8_url);
}
