/*
 * Answers WebView requests for files listed in VersionManager's table from a disk cache. Each
 * cached file is named by its path plus its version, so a file is downloaded once per version.
 * Anything unlisted or off the resource host is handed back to the WebView.
 */
package com.bratevio.gamexddgcsg.managers;

import android.util.Log;
import android.webkit.WebResourceResponse;

import com.bratevio.gamexddgcsg.Global;
import com.bratevio.gamexddgcsg.loader.LoaderInfo;
import com.bratevio.gamexddgcsg.loader.MassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class ResManager {
    // 资源缓存目录
    public static String resPath;

    // 资源表中的资源从缓存读取，缓存中没有该版本时重新下载并保存；返回null时由WebView自己请求
    public static WebResourceResponse getResponse(String url) {
        // versionMap is null until the table has been loaded; until then every request passes
        // through to the WebView.
        if (VersionManager.versionMap == null || !url.startsWith(Global.resourceIP)) {
            return null;
        }
        String path = url.substring(Global.resourceIP.length());
        String version = VersionManager.versionMap.get(path);
        if (version == null) {
            return null;
        }
        // The version is part of the name, so a new version misses the cache. For example, game.js
        // at version 2 becomes game.js_2 under resPath plus resourceRep.
        File file = new File(resPath, Global.resourceRep + path + "_" + version);
        try {
            if (!file.exists()) {
                // Makes two attempts and blocks the WebView's request thread until the download
                // ends.
                LoaderInfo info = MassLoader.loadSync(2, url);
                if (info.buf == null) {
                    return null;
                }
                // Creates the folders that nested paths need.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(info.buf);
                out.close();
            }
            // The MIME type is guessed from the file extension and is null when unknown.
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", new FileInputStream(file));
        } catch (IOException e) {
            Log.e("ResManager", path + " " + e);
            return null;
        }
    }
}
