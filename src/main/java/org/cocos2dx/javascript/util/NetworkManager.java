/*
 * Holds one shared Context, set through init on a lazily created instance, and uses it to open
 * this app's store page and to query connectivity through ConnectivityManager. Every static helper
 * reads that Context via getInstance(), so init must run before any of them. isNet combines the
 * Wi-Fi and mobile checks and turns any exception from them into false.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetworkManager {
    //定义唯一实例
    private static NetworkManager instance;
    private Context contextActive = null;
    /**
     * Lazy creation with no locking; the instance, and so its Context, is shared by every caller.
     */
    public static NetworkManager getInstance() {
        if(instance == null){
            instance = new NetworkManager();
        }
        return  instance;
    }
    public void init(Context activity) {
        contextActive = activity;
    }

    /**
     * Tries the market: scheme first, which only resolves when a store app can handle it, then the
     * web details URL; if neither resolves to an activity, nothing is started.
     */
    public static void gotoPlayStore() {// google play store
        Intent launch = new Intent(Intent.ACTION_VIEW);
        launch.setData(Uri.parse("market://details?id=" + NetworkManager.getInstance().contextActive.getPackageName()));
        if(launch.resolveActivity(NetworkManager.getInstance().contextActive.getPackageManager()) != null) {
            NetworkManager.getInstance().contextActive.startActivity(launch);
        }else{
            launch.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + NetworkManager.getInstance().contextActive.getPackageName()));
            if(launch.resolveActivity(NetworkManager.getInstance().contextActive.getPackageManager()) != null) {
                NetworkManager.getInstance().contextActive.startActivity(launch);
            }
        }

    }
    public static boolean isMobileEnable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) NetworkManager.getInstance().contextActive.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null when the device has no mobile network type, and this line
        // then throws; isNet turns that into false.
        return networkinfo.isConnectedOrConnecting();
    }
    public static boolean isNet(){
        boolean connected = false;
        try {
            // Wi-Fi is checked first, so when it reports true the mobile check is skipped by
            // short-circuit evaluation.
            if(!isWiFiEnable() && !isMobileEnable())
            {
                connected = false;
            }else{
                connected = true;
            }
        }catch (Exception e){
            connected = false;
        }

        return connected;
    }
    public static boolean isWiFiEnable() {
        ConnectivityManager connManager = (ConnectivityManager) NetworkManager.getInstance().contextActive.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is inspected: true only when its type is Wi-Fi, and false when
        // there is no active network.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if(networkInfo == null)
        {
            System.out.println("isWiFiEnable null:");
            return false;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public Context getMainActive() {
        return contextActive;
    }
}
