package com.dalvotia.app.and.dailylife.show;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager of the case screen's lists. Each list is a RecyclerView that scrolls
 * itself, so the support library's own measuring is kept.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
