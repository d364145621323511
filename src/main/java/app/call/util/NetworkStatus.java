/*
 * Reads the active network once, at construction, and answers both checks from that one snapshot.
 * A new instance is needed to see later changes. With no active network, both checks return false.
 */
package app.call.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

    NetworkInfo networkInfo;

    public NetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isAvailable() {
        return networkInfo != null && networkInfo.isAvailable();
    }
}
