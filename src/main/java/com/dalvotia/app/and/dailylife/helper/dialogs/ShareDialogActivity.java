package com.dalvotia.app.and.dailylife.helper.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;

/**
 * Picks where to share: WeChat Moments or a WeChat chat, reported as
 * WechatHelper.SCENE_TIMELINE or SCENE_SESSION. Cancelling reports nothing.
 */
public class ShareDialogActivity extends DialogActivity implements View.OnClickListener {

	public interface IOnSelectTargetListener {
		void onSelect(int targetScene);
	}

	/**
	 * @param parent the view the share starts from; when null, G.main starts the dialog
	 */
	public static void showDialog(View parent, IOnSelectTargetListener listener) {
		DialogHelper.start(parent != null ? parent.getContext() : G.main, ShareDialogActivity.class,
				putListener(new Intent(), listener));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);

		findViewById(R.id.btnTimeline).setOnClickListener(this);
		findViewById(R.id.btnSession).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		IOnSelectTargetListener listener = finishForListener();
		if (listener == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.btnTimeline:
				listener.onSelect(WechatHelper.SCENE_TIMELINE);
				break;
			case R.id.btnSession:
				listener.onSelect(WechatHelper.SCENE_SESSION);
				break;
		}
	}
}
