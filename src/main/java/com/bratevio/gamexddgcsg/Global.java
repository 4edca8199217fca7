/*
 * Holds process-wide static state shared with MainActivity and other classes: server and resource
 * endpoints, page-load flags, the stored resource version, saved login fields and a reference to
 * the running activity. init resets the page flags each time the activity is created, and
 * onDestroy clears the activity reference.
 */
package com.bratevio.gamexddgcsg;

import android.os.Build;

public class Global {
    // 服务器IP
    public static String serverIP = "t1.server.example:8192";
    // 资源服务器
    public static String resourceIP = "https://cdn.game.example/bt_djsjqb/";
    // 资源路径
    public static String resourceRep = "bt_djsjqb/";
    // 登陆服务器
    public static String loginIP = "https://login.game.example/djsapp";
    // 首页
    public static String homepage = "http://www.baidu.com";
    // 是否允许自动登录
    public static boolean autoLogin = false;
    // 页面是否加载完成
    public static boolean pageLoaded = false;
    // 是否加载首页
    public static boolean loadIndex = false;
    // 版本号
    public static String nowVersion;
    // sdk信息
    public static String IAPP_ID="YOUR_IAPP_ID";
    public static String IAPP_ACID = "";
    public static String useName = "";
    public static String passWord = "";
    public static String account = "";
    public static String channel = "BTAndroid";

    public static Number wavPayFlag = 0;

    /**
     * Set in MainActivity.onCreate and cleared by onDestroy, so it is null before creation and
     * after teardown.
     */
    public static MainActivity main;

    public static void onDestroy(){
        main = null;
    }
    public static void init(){
        pageLoaded = false;
        loadIndex = false;
    }
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

}
