/*
 * Wraps a RelativeLayout around header and content FrameLayouts and a user-closed flag, exposing
 * them through getters, while a nested task clears the closing flag.
 */
package com.talronix.pepoandroid.customview;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CollapsibleLayout extends  RelativeLayout{

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    public Boolean getCloseByUser() {
        return closeByUser;
    }

    private Boolean closeByUser;

    private FrameLayout headerLayout;
    private FrameLayout contentLayout;

    Boolean closing;

    protected CollapsibleLayout() {
        super(null);
    }

    static class ClearClosingTask implements Runnable {

        /**
         * Must be set before run, which writes through it.
         */
        CollapsibleLayout layout;

        @Override
        public void run() {
            layout.closing = false;
        }
    }
}
