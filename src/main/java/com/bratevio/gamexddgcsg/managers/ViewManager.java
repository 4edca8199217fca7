/*
 * Owns the game's single WebView. InitView builds it from the layout, turns on JavaScript and DOM
 * storage, routes every resource request through ResManager, and exposes JsInterface to the page
 * as AndroidApp before handing control back to MainActivity. The other methods forward page
 * loading, scripts and lifecycle calls to that WebView, so all of them need InitView to have run
 * first.
 */
package com.bratevio.gamexddgcsg.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratevio.gamexddgcsg.Global;
import com.bratevio.gamexddgcsg.MainActivity;
import com.bratevio.gamexddgcsg.R;

import org.json.JSONObject;

import java.util.HashMap;

public class ViewManager {

    // 提供给页面的接口，页面中名为 AndroidApp
    public static class JsInterface {
        /**
         * Page calls run on a WebView background thread, not the main thread, and exchange login
         * data through Global fields.
         */
        @JavascriptInterface
        public void saveUseInfo(String useName, String passWord) {
            Global.useName = useName;
            Global.passWord = passWord;
            // Global.main must already be set when the page calls this.
            Global.main.saveUseInfo();
        }

        @JavascriptInterface
        public String getUseInfo() {
            HashMap<String, Object> info = new HashMap<>();
            info.put("useName", Global.useName);
            info.put("passWord", Global.passWord);
            info.put("autoLogin", Global.autoLogin);
            // Returns, for example, {"useName":"a","passWord":"b","autoLogin":false}; the key
            // order may vary.
            return new JSONObject(info).toString();
        }
    }

    private static ViewManager instance;

    private WebView webView;

    public static ViewManager getInstance() {
        if (instance == null) {
            instance = new ViewManager();
        }
        return instance;
    }

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        // WebView 在 InitView 中创建
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void InitView(Activity activity) {
        activity.setContentView(R.layout.activity_main);
        webView = activity.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Called on a WebView worker thread for every request; returning null lets the
                // WebView fetch the URL itself.
                return ResManager.getResponse(url);
            }
        });
        // 页面通过 AndroidApp 保存和读取登录信息
        webView.addJavascriptInterface(new JsInterface(), "AndroidApp");

        MainActivity main = (MainActivity) activity;
        // These calls come only after webView is assigned, with InitEnd first and then
        // loadVersion.
        main.InitEnd();
        main.loadVersion();
    }

    public void LoadUrl() {
        webView.loadUrl(Global.resourceIP + "index.html");
    }

    public void evaluateJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onDestroy() {
        // After destroy the field is null, so any later call to these methods throws
        // NullPointerException until InitView runs again.
        webView.destroy();
        webView = null;
    }
}
