/*
 * Keeps the activity's content view as tall as the visible window area. A global layout listener
 * on the first child of android.R.id.content measures the visible frame on every layout pass. It
 * resizes the child only when that height has changed.
 */
package com.bratevio.gamexddgcsg.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// 全屏时软键盘会遮住页面：可见区域高度变化时，把内容视图的高度设为可见区域的高度
public class AndroidBug5497Workaround {

    private final View child;

    private int usableHeight;

    public static void assistActivity(Activity activity) {
        // The instance is kept alive by its listener, so no reference needs to be kept.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChild();
            }
        });
    }

    private void resizeChild() {
        Rect frame = new Rect();
        child.getWindowVisibleDisplayFrame(frame);
        int height = frame.height();
        // Comparing with the last height stops requestLayout from starting endless layout passes.
        // For example, when the frame shrinks from 1080 to 600, the child is set to 600 once.
        if (height != usableHeight) {
            usableHeight = height;
            child.getLayoutParams().height = height;
            child.requestLayout();
        }
    }
}
