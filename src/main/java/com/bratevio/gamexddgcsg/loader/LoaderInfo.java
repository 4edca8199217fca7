/*
 * Result holder that MassLoader fills, handed to callbacks as is.
 */
package com.bratevio.gamexddgcsg.loader;

public class LoaderInfo {
    // 加载到的数据，加载失败时为null
    public byte[] buf;
}
