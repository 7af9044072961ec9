/*
 * Mutable holder for three strings (bandwidth, resolution and playlist), each with a getter and
 * setter that store and return the value unchanged, with no parsing or checks.
 */
package com.prinetec.m3u8capturer;

public class HLS {

    private String bandwidth;
    private String resolution;
    private String playlist_M3U8;

    public void setBandwidth(String mbandwidth) {
        this.bandwidth = mbandwidth;
    }

    public String getBandwidth() {
        return this.bandwidth;
    }

    public void setResolution(String mresolution) {
        this.resolution = mresolution;
    }

    public String getResolution() {
        return this.resolution;
    }
    public void setPlaylist_M3U8(String mplaylist_M3U8) {
        this.playlist_M3U8 = mplaylist_M3U8;
    }

    public String getPlaylist_M3U8() {
        return this.playlist_M3U8;
    }

}
