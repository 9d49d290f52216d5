package com.teltezo.wepointz.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Receives CONNECTIVITY_ACTION and tells the user when the connection is lost.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    // MainActivity hands in the signed-in user; telling of a lost connection needs no more.
    public ConnectivityReceiver(String userId) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Toast.makeText(context, "No internet connection. Please check your connection.", Toast.LENGTH_LONG).show();
        }
    }
}
