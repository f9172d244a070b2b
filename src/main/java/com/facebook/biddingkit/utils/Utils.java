package com.facebook.biddingkit.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.gen.biddingConstants;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Class for various Util functions that won't fit into structure classes.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static final int CONNECTION_UNKNOWN = 0;
    private static final int CONNECTION_ETHERNET = 1;
    private static final int CONNECTION_WIFI = 2;
    private static final int CONNECTION_CELLULAR_UNKNOWN = 3;
    private static final int CONNECTION_2G = 4;
    private static final int CONNECTION_3G = 5;
    private static final int CONNECTION_4G = 6;

    @Nullable
    private static AdvertisingIdClient.Info getAdvertisingIdClientInfo(Context androidContext) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(androidContext);
        } catch (GooglePlayServicesNotAvailableException e) {
            BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", e);
        } catch (GooglePlayServicesRepairableException e) {
            BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", e);
        } catch (Exception e) {
            BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", e);
        }

        return idInfo;
    }

    /**
     * Returns whether the view port is in landscape orientation.
     */
    public static boolean isLandscape(Context context) {
        if (context == null) {
            return false;
        }

        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns whether limit ad tracking is enabled or not (LAT).
     * If the google play service ID is not available, return false.
     *
     * @param context Context object
     * @return true if LAT is enabled, false otherwise
     */
    public static boolean getLimitAdTrackingEnabled(Context context) {
        AdvertisingIdClient.Info idInfo = getAdvertisingIdClientInfo(context);
        // Missing advertising info is reported as tracking not limited.
        return idInfo != null ? idInfo.isLimitAdTrackingEnabled() : false;
    }

    /**
     * Returns the advertising client id for Android devices, if not available, return empty string.
     *
     * @return advertising id or empty string
     */
    public static String getIdfa(Context context) {
        AdvertisingIdClient.Info idInfo = getAdvertisingIdClientInfo(context);
        return idInfo != null ? idInfo.getId() : "";
    }

    /**
     * Returns the {@link WaterfallEntry} for the highest bidder and second highest bidder.
     *
     * @param waterfall the given waterfall
     * @return array of size 2, first element is highest bidder and second entry is second highest
     */
    public static WaterfallEntry[] getFirstAndSecondBidderEntries(Waterfall waterfall) {
        // Either slot may stay null when there are fewer than two bidder entries or the waterfall
        // is null.
        WaterfallEntry[] highestBidders = new WaterfallEntry[2];

        if (waterfall == null) {
            return highestBidders;
        }

        // Only bidder entries count. Ties keep the earlier entry: bids of 300, 300 and 200 give
        // the first 300 as highest and the second 300 as second.
        for (WaterfallEntry entry : waterfall.entries()) {
            if (!biddingConstants.isBidder(entry.getEntryName())) {
                continue;
            }

            if (highestBidders[0] == null) {
                highestBidders[0] = entry;
            } else if (highestBidders[0].getCPMCents() < entry.getCPMCents()) {
                highestBidders[1] = highestBidders[0];
                highestBidders[0] = entry;
            } else if (highestBidders[1] == null) {
                highestBidders[1] = entry;
            } else if (highestBidders[1].getCPMCents() < entry.getCPMCents()) {
                highestBidders[1] = entry;
            }
        }

        return highestBidders;
    }

    /**
     * Returns the name of the app given the app context.
     */
    public static String getApplicationName(Context context) {
        // Falls back to the label resource, then to the non-localized label, when the package
        // manager gives an empty label.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String name = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns the bundle name for a given app context.
     */
    public static String getBundle(Context context) {
        Intent nullIntent = new Intent();

        // This is to try and get the bundle
        // Android 12 and later require a mutability flag; FLAG_IMMUTABLE exists from API level 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nullIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        if (pendingIntent == null) {
            // Something went wrong
            return "";
        }

        // getCreatorPackage exists only from API level 17; older devices use getTargetPackage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? pendingIntent.getCreatorPackage() : pendingIntent.getTargetPackage();
    }

    /**
     * Returns the carrier name for a given app context.
     */
    public static String getCarrier(Context context) {
        // No null check, so a context without telephony service throws here.
        TelephonyManager manager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
        return manager.getNetworkOperatorName();
    }

    /**
     * Returns the connection type for a given app context.
     */
    @SuppressLint("MissingPermission")
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return CONNECTION_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return CONNECTION_ETHERNET;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = info.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return CONNECTION_2G;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return CONNECTION_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19:  // this is LTE_CA
                        return CONNECTION_4G;
                    default:
                        return CONNECTION_CELLULAR_UNKNOWN;
                }
            } else {
                return CONNECTION_UNKNOWN;
            }
        } else {
            return CONNECTION_UNKNOWN;
        }
    }
}
