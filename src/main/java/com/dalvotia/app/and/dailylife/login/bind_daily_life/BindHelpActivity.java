/*
 * Shows the bind help page in this screen's WebView, loading the bindHelp URL with the city
 * parameter from G.getUserDailyLifeID(); BindActivity opens the same URL through WebActivity.
 */
package com.dalvotia.app.and.dailylife.login.bind_daily_life;

import android.os.Bundle;
import android.webkit.WebView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;

/**
 * 绑定帮助界面.
 * 在web页中加载绑定帮助网页
 *
 */
public class BindHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.bindHelp));
        WebView webView = (WebView) findViewById(R.id.wbvWeb);

        String url = G.getFullUrl("web/bindHelp?city=" + G.getUserDailyLifeID());
        webView.loadUrl(url);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_bind_help;
    }



}
