// Stand-in for the network check of old Alipay SDK jars (com.alipay.android.phone.mrpc.core.
// NetworkUtils; no served Alipay SDK has it): asks the ConnectivityManager whether a network
// is connected.
package com.alipay.android.phone.mrpc.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
