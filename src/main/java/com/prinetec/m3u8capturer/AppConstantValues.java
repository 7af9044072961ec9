/*
 * String constants shared across classes: intent action names for download and notification
 * buttons, and the notification channel id.
 */
package com.prinetec.m3u8capturer;

public class AppConstantValues {
    // 1- Notification's Actions
    public static final String DOWNLOAD_ACTION = "DOWNLOAD_ACTION";
    public static final String CANCEL_ACTION = "CANCEL_ACTION";
    public static final String PLAY_PAUSE_ACTION = "PLAY_PAUSE_ACTION";

    public static final String CHANNEL_ID = "123456";   // For API 26

}
