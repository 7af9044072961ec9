package com.prinetec.m3u8capturer;

/**
 * Holds one media segment: its address, and the key address and IV that decrypt it (null when the
 * segment is not encrypted).
 */
public class HlsPlaylist {

    private String url;
    private String uriKey;
    /**
     * Hex text as the playlist gives it. When this is null but a key is set, Crypto uses 16 zero
     * bytes.
     */
    private String iv;

    public void setUrl(String murl) {
        this.url = murl;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUriKey(String muriKey) {
        this.uriKey = muriKey;
    }

    public String getUriKey() {
        return this.uriKey;
    }

    public void setIv(String miv) {
        this.iv = miv;
    }

    public String getIv() {
        return this.iv;
    }

}
