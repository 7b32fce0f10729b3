package com.dalvotia.app.and.dailylife.helper.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;

/**
 * 选择分享目标: WeChat Moments or a WeChat chat, reported as WechatHelper.SCENE_TIMELINE or
 * SCENE_SESSION. Cancelling reports nothing.
 */
public class ShareDialogActivity extends DialogActivity implements View.OnClickListener {

	public interface IOnSelectTargetListener {
		void onSelect(int targetScene);
	}

	private static final String EXTRA_LISTENER = "listener";

	/**
	 * Listeners cannot travel in an Intent: they wait here under the id the Intent carries.
	 */
	private static final SparseArray<IOnSelectTargetListener> sListeners = new SparseArray<>();
	private static int sLastId = 0;

	private int mListenerId;

	/**
	 * @param parent the view the share starts from; when null, G.main starts the dialog
	 */
	public static void showDialog(View parent, IOnSelectTargetListener listener) {
		Intent intent = new Intent();
		if (listener != null) {
			sListeners.put(++sLastId, listener);
			intent.putExtra(EXTRA_LISTENER, sLastId);
		}
		DialogHelper.start(parent != null ? parent.getContext() : G.main, ShareDialogActivity.class, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		mListenerId = getIntent().getIntExtra(EXTRA_LISTENER, 0);

		findViewById(R.id.btnTimeline).setOnClickListener(this);
		findViewById(R.id.btnSession).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		IOnSelectTargetListener listener = sListeners.get(mListenerId);
		sListeners.remove(mListenerId);
		finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			sListeners.remove(mListenerId);
		}
	}
}
