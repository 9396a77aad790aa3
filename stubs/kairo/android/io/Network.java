/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kairo.android.ui.IApplication;

/** The network state. */
public class Network {

    /** 0 while a network is connected, -1 without one. */
    public static int getStatus() {
        Context context = IApplication.getContext();
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? 0 : -1;
    }
}
