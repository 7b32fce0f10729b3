/*
 * Shows a titled web page in a WebView, with the title and URL read from extras that showWeb
 * packs. Links under a fixed command prefix are intercepted: the rest of the link is URL-decoded
 * into JSON, and an "openModule" method is forwarded to ModuleHelper.showModule. Any other link
 * loads in the same view.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WebActivity extends BaseActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects the "title" and "url" extras in the form showWeb stores them.
		Bundle bundle = this.getIntent().getExtras();

		((TextView) this.findViewById(R.id.txvTitle)).setText((String) bundle
				.getSerializable("title"));

		WebView webView = (WebView) findViewById(R.id.wbvWeb);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Mixed content mode requires API 21, which the TargetApi annotation covers.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links under this prefix carry a URL-encoded JSON command for the app. Only the app's
				// own pages may give one.
				String BASEURL = "http://www.baidu.com/dailylife";
				if (url.startsWith(BASEURL)) {
					// The command is consumed and ignored when there is no current page or the
					// page is outside G.HOST.
					if (view.getUrl() == null || !view.getUrl().startsWith(G.HOST)) {
						return true;
					}
					// For example, a suffix decoding to
					// {"method":"openModule","params":{"module":3,"data":"42"}} calls
					// showModule(root, 3, "42").
					String data = url.substring(BASEURL.length());

					try {
						data = URLDecoder.decode(data, "utf-8");
						JSONTokener jsonParser = new JSONTokener(data);
						if (jsonParser != null) {
							JSONObject jsonObject = (JSONObject) jsonParser
									.nextValue();
							if (jsonObject.getString("method").equals("openModule")) {
								
								JSONObject params = jsonObject.getJSONObject("params");
								ModuleHelper
										.showModule(
												findViewById(R.id.lnlRoot),
												params.getInt("module"),
												params.getString("data"));
								
							}
						}
					} catch (Exception e) {
						// Bad encoding, a non-object value or a missing key ends here; the link is
						// still consumed.
						e.printStackTrace();
					}
				} else {
					// Ordinary links stay inside this WebView rather than opening elsewhere.
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		webView.loadUrl((String) bundle.getSerializable("url"));
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_web;
	}

	public static final void showWeb(Context context, String title, String url) {
		G.dLog("Web", url);
		Bundle bundle = new Bundle();
		bundle.putSerializable("title", title);
		bundle.putSerializable("url", url);

		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Uses G.main as the launching context.
	 */
	public static final void showWeb(String title, String url) {
		showWeb(G.main, title, url);
	}

}
