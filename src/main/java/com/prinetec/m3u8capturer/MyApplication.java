/*
 * Application subclass that only initializes AdBlocker with itself when the app process starts.
 */
package com.prinetec.m3u8capturer;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Init AdBlocker
        AdBlocker.init(this);
    }
}
