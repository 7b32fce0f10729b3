package com.dalvotia.app.and.dailylife.my.show;

/**
 * onPreview gets an item index and an add flag; onPick takes no arguments.
 */
public interface OnPreviewListener {
    void onPreview(int item, boolean add);
    void onPick();
}
