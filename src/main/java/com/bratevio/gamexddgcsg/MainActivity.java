/*
 * Runs the game inside a fullscreen, landscape-locked activity and drives its startup and update
 * checks. onCreate prepares the channel SDK, the view manager, window flags and an orientation
 * timer; InitEnd then restores saved state, registers an unlock listener and checks for a newer
 * APK. loadVersion fetches the remote resource version, and on a mismatch loadVersionMap fetches
 * and stores the version map before loadMain shows the page. Global.loadIndex is the shared flag
 * that decides whether loadMain loads the page URL or only calls the page's onStart, and lifecycle
 * callbacks are forwarded to ChannelSdk.
 */
package com.bratevio.gamexddgcsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratevio.gamexddgcsg.channelSdk.ChannelSdk;
import com.bratevio.gamexddgcsg.loader.LoaderInfo;
import com.bratevio.gamexddgcsg.loader.MassLoader;
import com.bratevio.gamexddgcsg.loader.MassLoaderCallback;
import com.bratevio.gamexddgcsg.managers.ResManager;
import com.bratevio.gamexddgcsg.managers.VersionManager;
import com.bratevio.gamexddgcsg.managers.ViewManager;
import com.bratevio.gamexddgcsg.utils.AndroidBug5497Workaround;
import com.bratevio.gamexddgcsg.utils.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {


    public static final String TAG = "MainActivity";

    /**
     * Body of the last nowVersionS.txt response; saveVersion persists exactly this string once the
     * version map has loaded.
     */
    private String newVersion;

    /**
     * First line of apkVersion.txt; checkApkUpdate parses it as an int, so it must be a decimal
     * integer.
     */
    private String newVersionCode;

    /**
     * Second line of apkVersion.txt, opened in a viewer when the user accepts the update.
     */
    private String newVersionUrl;

    // 屏幕监听
    private ScreenListener screenListener;
    /**
     * Created along with the activity on the main thread, so the splash removal posted through it
     * runs there.
     */
    Handler handler = new Handler();

    // 是否处于暂停状态
    private boolean paused = false;

    /**
     * Runs on its own background thread and reads paused from there; onDestroy cancels it so no
     * orientation requests follow teardown.
     */
    private Timer timer;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "MainActivity >>>> 跳转进 MainActivity......");
        super.onCreate(savedInstanceState);
        // Published before anything else so code that reaches the activity through Global.main,
        // such as the splash removal and the unlock callback, finds this instance.
        Global.main = this;

        ChannelSdk.getInstance().onCreate(Global.channel, this);

        ViewManager.getInstance().onCreate(savedInstanceState, this);
        //初始化全局变量
        Global.init();
        // 去掉标题栏

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen hides the status bar and keep-screen-on stops the display sleeping during
        // play.
        Window window = getWindow();
        // 设置窗口为全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //屏幕常亮
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setHideVirtualKey();

        // The system shows the bars again after some user gestures; re-applying the flags on every
        // visibility change keeps navigation hidden.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MainActivity.this.setHideVirtualKey();
            }
        });

        // 初始化UI布局
        ViewManager.getInstance().InitView(this);

        //创建TimerTask
        createTimerLoop();
    }

    /**
     * Second startup phase: schedules the splash image's removal two seconds later, points
     * ResManager at the app's external Pictures directory, restores the saved version and login,
     * starts screen monitoring and checks the APK version.
     */
    public void InitEnd(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 移除启动背景图
                ImageView image=Global.main.findViewById(R.id.image);
                ViewGroup vg=(ViewGroup)image.getParent();
                vg.removeView(image);
            }
        },2000);

        ResManager.resPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        AndroidBug5497Workaround.assistActivity(this);

        // 读取本地版本号
        readVersion();
        //读取本地登录信息
        readUseInfo();

        Log.e("ResourceResponse2", "" + Thread.currentThread().getId());

        //初始化屏幕监听
        screenListener = new ScreenListener(this);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }
            @Override
            public void onScreenOff() {

            }
            // 解锁屏
            @Override
            public void onUserPresent() {
                // After an unlock, clearing loadIndex makes the next loadMain reload the page
                // instead of only calling onStart, and the resource version is checked again
                // first.
                Global.loadIndex = false;
                Global.autoLogin = true;
                Global.main.loadVersion();
            }
        });

        loadApkVersion();
    }

    /**
     * Compares the remote nowVersionS.txt with the stored version: for example stored "0" (first
     * run) against remote "15" goes to loadVersionMap, while equal values with a version map
     * already in memory go straight to loadMain. The map lives only in memory, so after a process
     * restart it is fetched again even when the versions match. A failed download is only logged
     * and loading stops there.
     */
    public void loadVersion(){
        Log.e(TAG,"loadVersion start");
        // 版本号
        MassLoader.load(2, Global.resourceIP + "nowVersionS.txt", new MassLoaderCallback<LoaderInfo, LoaderInfo>() {
            @Override
            public void onLoaded(LoaderInfo value) {
                if ( value.buf == null ) {
                    Log.e(TAG,Global.resourceIP + "nowVersionS.txt 加载失败");
                } else  {
                    // The whole body is kept verbatim, and saveVersion stores the same string, so
                    // an unchanged file compares equal on the next run.
                    newVersion = new String(value.buf);
                    Log.e(TAG,"loadVersion onLoaded"+ Global.nowVersion + "===" + newVersion);
                    if(newVersion.equals(Global.nowVersion) && VersionManager.versionMap != null){
                        if (VersionManager.versionMap == null) {
                            VersionManager.init(null);
                        }
                        loadMain();
                    }else{
                        loadVersionMap();
                    }
                }
            }

            @Override
            public void onProgressUpdate(LoaderInfo value) {
            }

        });
    }

    // 加载版本的资源表（用于对比，检查哪些资源需要更新）
    private void loadVersionMap(){
        // The version is persisted only after VersionManager has taken the map, so a failed map
        // download leaves the old version stored and the next run tries again; loadIndex is
        // cleared so the page is loaded fresh.
        MassLoader.load(2, Global.resourceIP + "versionMap.txt", new MassLoaderCallback<LoaderInfo, LoaderInfo>() {
            @Override
            public void onLoaded(LoaderInfo value) {
                if ( value.buf == null ) {
                    Log.e(TAG,Global.resourceIP + "versionMap.txt 加载失败");
                } else  {
                    Log.e(TAG,"loadVersionMap ok");
                    VersionManager.init(value.buf);
                    saveVersion();
                    Global.loadIndex = false;
                    loadMain();
                }
            }

            @Override
            public void onProgressUpdate(LoaderInfo value) {
            }
        });
    }

    /**
     * Posts to the UI thread so view and script calls run there whichever thread delivers the
     * loader callback.
     */
    public void loadMain(){
		Log.e(TAG, "loadMain");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Global.loadIndex) {
                    Log.d(TAG, "javascript: onStart()");
                    String script = "javascript: onStart()";
                    ViewManager.getInstance().evaluateJavascript(script);
                } else {
                    if (NetworkUtils.hasNetwork()) {
                        Log.e(TAG, "loadGameIndex.html");
                        // Set before loading so later loadMain calls resume the page with onStart
                        // rather than reloading it; without network the flag stays false and
                        // NetworkUtils.setNetwork runs instead.
                        Global.loadIndex = true;
                        ViewManager.getInstance().LoadUrl();
                    } else {
                        NetworkUtils.setNetwork();
                    }
                }
            }
        });
    }

    /**
     * Back does nothing while the splash image is still attached; afterwards the channel SDK
     * handles exit, and super is never called so the default finish does not happen.
     */
    @Override
    public void onBackPressed() {
        //父节点为null
        ImageView image=Global.main.findViewById(R.id.image);
        if(image == null || image.getParent()==null){
            ChannelSdk.getInstance().exit();
        }
    }

    /**
     * Defaults to "0" when nothing is saved, so the first remote version always differs and the
     * map is downloaded.
     */
    public void readVersion(){
        Global.nowVersion = getPreferences(MODE_PRIVATE).getString("versionNum","0");
        Log.d("MainActivity", "readVersion:" + Global.nowVersion);
    }

    /**
     * commit writes synchronously, and Global.nowVersion is updated too so later comparisons in
     * this process use the new value.
     */
    public void saveVersion(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("versionNum", newVersion);
        Global.nowVersion = newVersion;
        Log.d("MainActivity", "saveVersion:" + newVersion);
        editor.commit();
    }

    /**
     * Stored in this activity's private preferences alongside the version.
     */
    public void saveUseInfo(){
        Log.e(TAG, "saveUseInfo: " + Global.useName);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("useNameStr", Global.useName);
        editor.putString("passWordStr", Global.passWord);
        editor.commit();
    }

    public void readUseInfo(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The current Global values serve as defaults, so a missing key leaves them unchanged.
        Global.useName = preferences.getString("useNameStr",Global.useName);
        Global.passWord = preferences.getString("passWordStr",Global.passWord);
        Log.e(TAG, "readUseInfo: " + Global.useName);
    }


    /**
     * Sticky immersive mode needs KitKat; older releases only get the low-profile flag added to
     * the hide flags.
     */
    public void setHideVirtualKey()
    {
        Window window = getWindow();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // 沉浸式粘性模式（旧版本使用低调模式）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);

    }

    /**
     * Skipped once the page is loaded. The file's lines are split after removing carriage returns:
     * for "13" then a URL, newVersionCode becomes "13" and newVersionUrl the URL, and the check
     * runs only when both are set. An empty line leaves the previous field value in place.
     */
    private void loadApkVersion(){
        if (!Global.loadIndex) {
            Log.e(TAG,"loadApkVersion start");
            // 版本号
            MassLoader.load(2, Global.resourceIP + "apkVersion.txt", new MassLoaderCallback<LoaderInfo, LoaderInfo>() {
                @Override
                public void onLoaded(LoaderInfo value) {
                    if ( value.buf == null ) {
                        Log.e(TAG,Global.resourceIP + "apkVersion.txt 加载失败");
                    } else  {
                        String[] arr = new String(value.buf).replace("\r", "").split("\n");
                        if (arr[0] != null && !arr[0].equals("")) {
                            newVersionCode = arr[0];
                            System.out.println("apk版本：" + arr[0]);
                        }

                        if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                            newVersionUrl = arr[1];
                            System.out.println("apk更新网址：" + arr[1]);
                        }
                        if (newVersionCode != null && newVersionUrl != null) {
                            checkApkUpdate();
                        }
                        Log.e(TAG,"loadApkVersion onLoaded");
                    }
                }

                @Override
                public void onProgressUpdate(LoaderInfo value) {
                }

            });
        }
    }

    /**
     * Compares the installed versionCode with the remote one, for example installed 12 against
     * remote 13 shows the dialog while 13 against 13 shows nothing. The positive button only
     * closes the dialog, and the negative button opens newVersionUrl with ACTION_VIEW.
     */
    private void checkApkUpdate() {
        int _newVersionCode = Integer.parseInt(newVersionCode);
        PackageManager packageManager = this.getPackageManager();
        String packageName = this.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            int versionCode = packageInfo.versionCode;//当前版本号
            if(versionCode < _newVersionCode){
                AlertDialog.Builder builder = new AlertDialog.Builder(this); //先得到构造器
                builder.setTitle("提示"); //设置标题
                builder.setMessage("发现新版本，是否更新？"); //设置内容
                builder.setPositiveButton("暂不更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setNegativeButton("现在更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse(newVersionUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.show();
            }
        }

    }


    /**
     * The timer is cancelled after super so no further orientation requests are made, then the
     * global activity reference and the view manager are released.
     */
    @Override
    protected void onDestroy() {
        ChannelSdk.getInstance().onDestroy(this);
        super.onDestroy();
        timer.cancel();
        Global.onDestroy();
        ViewManager.getInstance().onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        ChannelSdk.getInstance().onResume(this);
        // Landscape is forced before super so the activity resumes already rotated; clearing
        // paused lets the timer enforce it again.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
        paused = false;
        ViewManager.getInstance().onResume();

        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        ChannelSdk.getInstance().onPause(this);
        super.onPause();
        paused = true;
        ViewManager.getInstance().onPause();
        Log.e(TAG, "onPause");
    }

    /**
     * Checks every 300 ms after a 300 ms delay, on the timer's thread, and re-requests landscape
     * whenever another orientation is requested while not paused.
     */
    private void createTimerLoop(){
        timer =  new Timer();
        timer.schedule(new TimerTask(){
            public void run() {
                if (!paused && MainActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //需要循环执行的代码
                    Log.e("TimerTask","getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE");
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }, 300,   300);
    }

    @Override
    protected void onStart() {
        ChannelSdk.getInstance().onStart(this);
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    public void onRestart() {
        ChannelSdk.getInstance().onRestart(this);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        ChannelSdk.getInstance().onStop(this);
        super.onStop();
        // The page is told to stop only if it was loaded; otherwise there is no onStop function to
        // call.
        if (Global.loadIndex) {
            String script = "javascript: onStop()";
            ViewManager.getInstance().evaluateJavascript(script);
        }
        Log.e(TAG, "onStop");
    }

    /**
     * super runs only when the channel SDK returns true, so the SDK decides whether the default
     * handling happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ChannelSdk.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This and the following callbacks hand the event to the channel SDK before the framework's
     * default handling.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        ChannelSdk.getInstance().onNewIntent(newIntent);
        super.onNewIntent(newIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ChannelSdk.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        ChannelSdk.getInstance().onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChannelSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
