/*
 * Lets the user write a text, gather up to nine photo paths and post them under the case id taken
 * from the launching intent. The shared mImagePaths list may be seeded from the "file" extra. It
 * grows from picker results and is replaced by preview results. Publishing validates the text and
 * photos, then uploads each path with the text to "svr/show/new". A successful reply passes the
 * returned id and the first path to WechatHelper with the timeline scene and finishes with
 * RESULT_OK. Whatever happens, onDestroy deletes the file named by "file".
 */
package com.dalvotia.app.and.dailylife.my.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布晒单视图
 *
 */
public class ShowCreatingActivity extends BaseActivity implements OnPreviewListener, View.OnClickListener, JSONTask.IJSONResponse {
    private static final String TAG = "selectPhotos";
    /**
     * Picker request code; its results are appended to mImagePaths.
     */
    private static final int CALL_SELECT_PHOTO = 0;
    /**
     * Preview request code; its result is the whole remaining list, so it replaces mImagePaths.
     */
    private static final int CALL_PREVIEW = 1;
    /**
     * Order matters: uploads follow it and index 0 is the image shared after a successful post.
     * onActivityResult keeps it at no more than nine entries.
     */
    ArrayList<String> mImagePaths = new ArrayList<>();
    private TextView mPublish;
    private EditText mWrite;
    private AddPicLayout mAddPicture;
    private TextView mShareContent;
    private RelativeLayout mShare;
    private String mCaseId;
    /**
     * Empty means no photo was handed in; onDestroy deletes a non-empty path.
     */
    private String mWinningPhoto = "";

    /**
     * 创建Activity所需要的条件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound first, because the seeded photo below is pushed into mAddPicture.
        initView();

        Bundle bundle = getIntent().getExtras();
        // Expects the launching intent to carry extras; the "case" value is sent unchanged as the
        // upload's "case" parameter.
        mCaseId = bundle.getString("case");
        if (bundle.containsKey("file")) {
            mWinningPhoto = bundle.getString("file");
            // An empty "file" extra is treated the same as none.
            if (mWinningPhoto.length() > 0) {
                mImagePaths.add(mWinningPhoto);
                mAddPicture.setPaths(mImagePaths);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs whether or not the show was published, so the file handed in is removed once this
        // screen is gone.
        if (mWinningPhoto.length() > 0) {
            File file = new File(mWinningPhoto);
            file.delete();
        }
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mPublish = (TextView) findViewById(R.id.txvPublish);
        mWrite = (EditText) findViewById(R.id.edtWrite);
        mAddPicture = (AddPicLayout) findViewById(R.id.addPicture);
        mShare = (RelativeLayout) findViewById(R.id.rllShare);
        mShareContent = (TextView) findViewById(R.id.txvShareContent);

        mAddPicture.setOnPreviewListener(this);
        mPublish.setOnClickListener(this);
    }

    /**
     * 创建Activity对应的布局资源
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_my_addshow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            List<String> photos = null;
            if (data != null) {
                photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            // Picker results append and preview results replace. If preview returns OK with no
            // data, the list ends up empty.
            if (requestCode == CALL_PREVIEW) {
                mImagePaths.clear();
            }

            if (photos != null) {
                for (int i = 0; i < photos.size(); i++) {
                    // Caps the total at nine, counting any seeded photo; with 3 paths and 8
                    // picked, only the first 6 picks are kept.
                    if (mImagePaths.size() < 9)
                        mImagePaths.add(photos.get(i));
                }
            }
            // Refreshes the layout even when nothing was added, so a cleared list is shown as
            // empty.
            mAddPicture.setPaths(mImagePaths);
        }
    }

    /**
     * 预览已添加的照片
     */
    @Override
    public void onPreview(int pos, boolean showDelete) {
        Intent intent = new Intent(ShowCreatingActivity.this, PhotoPagerActivity.class);
        intent.putExtra("current_item", pos);
        intent.putExtra("show_delete", showDelete);
        // The pager shows the current paths; its result replaces mImagePaths.
        intent.putExtra("photos", mImagePaths);
        startActivityForResult(intent, CALL_PREVIEW);
    }

    /**
     * 添加新的照片
     */
    @Override
    public void onPick() {
        PhotoPickerIntent intent = new PhotoPickerIntent(ShowCreatingActivity.this);
        // Nine per pick; the running total is capped separately in onActivityResult.
        intent.setPhotoCount(9);
        intent.setShowCamera(true);
        startActivityForResult(intent, CALL_SELECT_PHOTO);
    }

    /**
     * 按键点击事件
     */
    @Override
    public void onClick(View view) {
        // Only mPublish is wired to this listener. The text is checked before the photo count, so
        // an empty text is reported first.
        String word = mWrite.getText().toString();
        if (word.length() == 0) {
            G.showToastText("\u8bf7\u8f93\u5165\u6652\u5355\u53d1\u5e03\u5185\u5bb9...");
        } else if (mImagePaths.size() == 0) {
            G.showToastText("\u6ca1\u6709\u9009\u62e9\u7167\u7247");
        } else {
            // A session task; each path is attached as a file in list order, alongside the "case"
            // and "word" params.
            JSONTask task = JSONTask.getTaskWithSession(this);
            task.setLoading(true);
            for (int i = 0; i < mImagePaths.size(); ++i) {
                task.addFile(mImagePaths.get(i));
            }
            task.getParams().put("case", mCaseId);
            task.getParams().put("word", word);
            task.execute("svr/show/new");
        }
    }


    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null reply or "ok" false leaves the screen open with no message here.
        if (json != null) {
            JSONObject object = (JSONObject) json;
            if (object.getBoolean("ok")) {
                G.showToastText("\u6652\u5355\u6210\u529f");
                // Shares the first path under the id returned by the server, before the result is
                // set and the screen closes.
                WechatHelper.shareImageByPath(Constants.MODULE_SHOW, object.getString("id"), WechatHelper.SCENE_TIMELINE, mImagePaths.get(0));
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
