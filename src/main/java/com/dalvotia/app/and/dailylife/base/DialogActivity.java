package com.dalvotia.app.and.dailylife.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

/**
 * Base of the screens shown as a dialog or popup. The dialog look comes from the theme the
 * manifest gives each subclass; this class only drops the title, which must happen before the
 * subclass calls setContentView with its own layout.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
