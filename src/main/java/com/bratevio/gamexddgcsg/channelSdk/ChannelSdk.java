/*
 * Per-channel SDK hook that the activity forwards its lifecycle callbacks to. In this channel
 * every hook is empty except onCreate, which keeps the activity so that exit can finish it later.
 * The single instance is created on the first getInstance call.
 */
package com.bratevio.gamexddgcsg.channelSdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class ChannelSdk {

    private static ChannelSdk instance;

    private Activity activity;

    /**
     * The instance is created lazily with no locking, so there is one instance only if every call
     * comes from the same thread.
     */
    public static ChannelSdk getInstance() {
        if (instance == null) {
            instance = new ChannelSdk();
        }
        return instance;
    }

    // BTAndroid 渠道没有接入第三方SDK，生命周期回调无需转发
    public void onCreate(String channel, Activity activity) {
        this.activity = activity;
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // 返回true时由MainActivity继续处理
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always true, so the caller always handles the activity result itself.
        return true;
    }

    // 退出游戏
    public void exit() {
        // Needs onCreate to have run first, because before that activity is null and this throws
        // NullPointerException.
        activity.finish();
    }
}
