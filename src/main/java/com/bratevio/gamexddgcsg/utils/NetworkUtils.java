/*
 * Network helpers that work through Global.main. One checks whether the active network is
 * connected; the other shows a dialog whose button opens the system wireless settings. Both need
 * Global.main to be set first.
 */
package com.bratevio.gamexddgcsg.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.bratevio.gamexddgcsg.Global;

public class NetworkUtils {

    // 是否有可用网络
    public static boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) Global.main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, for example in airplane mode, counts as no network.
        return info != null && info.isConnected();
    }

    // 提示网络不可用，跳转到系统的无线网络设置
    public static void setNetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Global.main);
        builder.setTitle("提示");
        builder.setMessage("网络不可用，请设置网络");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Global.main.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        // The dialog has only the positive button; dismissing it in any other way does nothing
        // further.
        builder.show();
    }
}
