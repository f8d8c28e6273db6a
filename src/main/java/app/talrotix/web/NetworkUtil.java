/*
 * Reports whether the active network is Wi-Fi or cellular. Each transport is checked in two ways,
 * through NetworkCapabilities of the active network and through the older NetworkInfo type, and
 * either source counts as a match. Every step is wrapped so that errors are logged and the
 * affected flag stays false instead of propagating.
 */
package app.talrotix.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

public abstract class NetworkUtil {
    public static boolean isWifiOrCellularConnected(final Context context) {
        boolean isWifi = false;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // A null capabilities object, as when there is no active network, counts as no Wi-Fi.
            final boolean hasTransportWifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

            boolean isActiveWifi = false;

            // The inner try keeps a NetworkInfo failure from discarding the capabilities result
            // already computed.
            try {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isActiveWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } catch (final Throwable t) {
                AppLog.logError(t);
            }

            // Single | on booleans gives the same result as || here, since both sides are already
            // evaluated.
            isWifi = hasTransportWifi | isActiveWifi;

            AppLog.log(Log.DEBUG, null, "isWifeNetwork hasTransportWifi: %b, isActiveWifi: %b", hasTransportWifi, isActiveWifi);
        } catch (final Throwable t) {
            AppLog.logError(t);
        }

        AppLog.log(Log.DEBUG, null, "isWifi:" + isWifi);

        boolean isCellular = false;
        // Repeats the Wi-Fi check for cellular, with its own lookups, so a failure in one check
        // does not affect the other.
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            final boolean hasTransportCellular = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

            boolean isActiveCellular = false;

            try {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isActiveCellular = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            } catch (final Throwable t) {
                AppLog.logError(t);
            }

            isCellular = hasTransportCellular | isActiveCellular;

            AppLog.log(Log.DEBUG, null, "isCellularNetwork hasTransportCellular: %b, isActiveCellular: %b", hasTransportCellular, isActiveCellular);
        } catch (final Throwable t) {
            AppLog.logError(t);
        }

        AppLog.log(Log.DEBUG, null, "isCellular:" + isCellular);
        // True for Wi-Fi or cellular only; an active network with another transport alone, such as
        // ethernet, returns false.
        return isWifi | isCellular;
    }
}
