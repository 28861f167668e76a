/*
 * A GridLayoutManager built from a context and span count, adding no behaviour of its own.
 */
package com.yl.fadr.datestamp.Wrapper;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridLayoutManagerWrapper extends GridLayoutManager {

    public GridLayoutManagerWrapper(Context context, int spanCount) {
        super(context, spanCount);
    }
}
