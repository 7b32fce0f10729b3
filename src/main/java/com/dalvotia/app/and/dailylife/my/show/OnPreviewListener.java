package com.dalvotia.app.and.dailylife.my.show;

/**
 * onPreview gets a photo index and whether the preview offers delete; onPick takes no arguments.
 */
public interface OnPreviewListener {
    void onPreview(int index, boolean showDelete);
    void onPick();
}
