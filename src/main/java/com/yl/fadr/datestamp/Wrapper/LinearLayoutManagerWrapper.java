/*
 * A LinearLayoutManager built from a context alone, adding no behaviour of its own.
 */
package com.yl.fadr.datestamp.Wrapper;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }
}
