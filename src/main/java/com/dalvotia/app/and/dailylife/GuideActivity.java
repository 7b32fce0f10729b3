package com.dalvotia.app.and.dailylife;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.helper.PreferenceHandler;

/**
 * First-run guide, opened by SplashActivity while "config" is not true. Its start button stores
 * "config" = true, so later launches go straight home, and opens home.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceHandler.setBoolean("config", true);
                startActivity(new Intent(GuideActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_guide;
    }
}
