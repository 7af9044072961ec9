/*
 * Checks the active network through ConnectivityManager and separately shows a one-button dialog
 * with a given message. Callers choose when to show the dialog.
 */
package com.prinetec.m3u8capturer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, and shows a plain message dialog when it is not.
 */
public class CheckNetworkConnection {

    public boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network (null info) and having one that is not yet connected both give
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showAlertDialog(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only closes the dialog; nothing is reported back to the caller.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
