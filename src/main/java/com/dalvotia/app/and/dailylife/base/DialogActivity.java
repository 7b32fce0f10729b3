package com.dalvotia.app.and.dailylife.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Window;

/**
 * Base of the screens shown as a dialog or popup. The dialog look comes from the theme the
 * manifest gives each subclass; this class drops the title, which must happen before the
 * subclass calls setContentView with its own layout, and keeps the listener its caller gave.
 */
public class DialogActivity extends AppCompatActivity {

    private static final String EXTRA_LISTENER = "listener";

    /**
     * Listeners cannot travel in an Intent: they wait here under the id the Intent carries.
     */
    private static final SparseArray<Object> listeners = new SparseArray<>();
    private static int lastId = 0;

    private int mListenerId;

    protected static Intent putListener(Intent intent, Object listener) {
        if (listener != null) {
            listeners.put(++lastId, listener);
            intent.putExtra(EXTRA_LISTENER, lastId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mListenerId = getIntent().getIntExtra(EXTRA_LISTENER, 0);
    }

    /**
     * Closes the dialog and hands back its listener, once: null when there was none.
     */
    @SuppressWarnings("unchecked")
    protected <T> T finishForListener() {
        Object listener = listeners.get(mListenerId);
        listeners.remove(mListenerId);
        finish();
        return (T) listener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            listeners.remove(mListenerId);
        }
    }
}
