/*
 * Holds the resource table parsed from versionMap.txt, which ResManager uses to decide what to
 * cache and under which name.
 */
package com.bratevio.gamexddgcsg.managers;

import java.util.HashMap;

public class VersionManager {
    // 资源表：资源路径（相对Global.resourceIP） -> 版本号
    public static HashMap<String, String> versionMap;

    // 解析versionMap.txt，每行一个资源：路径,版本号
    public static void init(byte[] buf) {
        HashMap<String, String> map = new HashMap<>();
        if (buf != null) {
            // Each line must split into exactly two fields, so lines with any other number of
            // commas are dropped. A null buf leaves an empty map.
            for (String line : new String(buf).split("\n")) {
                String[] arr = line.trim().split(",");
                if (arr.length == 2) {
                    map.put(arr[0].trim(), arr[1].trim());
                }
            }
        }
        // The map is filled completely before it is assigned, so it replaces the old table in one
        // step.
        versionMap = map;
    }
}
