package com.rallevo.callyzerbiz.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity receiver, registered by the screens for "android.net.conn.CONNECTIVITY_CHANGE": it
 * tells its listener whether the device is connected now.
 */
public class FcmTokenReceiver extends BroadcastReceiver {

    public interface OnConnectionChangeListener {
        void onConnectionChanged(boolean isConnected);
    }

    private OnConnectionChangeListener listener;

    public void setListener(OnConnectionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConnectionChanged(isConnected(context));
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
