/*
 * Loads a set of lowercase ad hosts from an asset and answers, per URL, whether its host or any
 * parent domain is in that set. It also builds an empty response the web view can serve in place
 * of a blocked request. init must run before isAd, because the set starts empty and isAd only
 * reads it.
 */
package com.prinetec.m3u8capturer;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Blocks requests to the ad hosts listed one a line in assets/adblock_hosts.txt; a host matches
 * when it or a domain above it is listed.
 */
public class AdBlocker {

    private static final String AD_HOSTS_FILE = "adblock_hosts.txt";
    private static final Set<String> AD_HOSTS = new HashSet<>();

    public static void init(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AD_HOSTS_FILE)));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, and duplicate hosts collapse
                // into one set entry.
                if (line.length() > 0 && !line.startsWith("#")) {
                    AD_HOSTS.add(line.toLowerCase());
                }
            }
            reader.close();
        } catch (IOException e) {
            // A missing or unreadable asset keeps only what was read so far, so isAd then blocks
            // fewer hosts or none.
            e.printStackTrace();
        }
    }

    public static boolean isAd(String url) {
        String host = Uri.parse(url).getHost();
        // URLs with no host part are never treated as ads.
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        // Drops one leading label per pass: for "a.ads.example.com" it checks a.ads.example.com,
        // ads.example.com, example.com, then com, and returns false once no dot is left.
        while (true) {
            if (AD_HOSTS.contains(host)) {
                return true;
            }
            int dot = host.indexOf('.');
            if (dot < 0) {
                return false;
            }
            host = host.substring(dot + 1);
        }
    }

    public static WebResourceResponse createEmptyResource() {
        // The body has no bytes, so the first read of it returns end of stream.
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }
}
