/*
 * Passes the context and orientation straight to the support library's divider and adds nothing of
 * its own.
 */
package com.evtevel.zetu.helper;

import android.content.Context;

/**
 * the support library's divider between list rows
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
