/*
 * Callback for MassLoader results, with one method for the finished value and one for progress
 * values.
 */
package com.bratevio.gamexddgcsg.loader;

public interface MassLoaderCallback<T, P> {
    void onLoaded(T value);

    void onProgressUpdate(P value);
}
