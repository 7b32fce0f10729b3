/*
 * Edits the nickname. The field is filled from G.preference, and the OK button sends the trimmed
 * text to svr/user/my/nickname. When the server answers ok, handleHttpResult saves the nickname
 * locally and closes with RESULT_OK, which makes InfoActivity reload its nickname row.
 */
package com.dalvotia.app.and.dailylife.my.info;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknameActivity extends BaseActivity implements JSONTask.IJSONResponse{

    private EditText mNicknameView;
    private TextView mOKText;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_nickname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNicknameView = (EditText)findViewById(R.id.edtNickname);
        mNicknameView.setText(G.preference.getString("nickname"));
        // Selecting the prefilled text lets typing replace the old nickname at once.
        mNicknameView.selectAll();
        mOKText = (TextView)findViewById(R.id.txvOK);
        mOKText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = mNicknameView.getText().toString().trim();
                if (nickname.length() == 0) {
                    DialogHelper.alert(NicknameActivity.this, "没有填写昵称", "请输入昵称");
                    mNicknameView.requestFocus();
                } else {
                    // The button stays disabled while the request is pending so it can't be sent
                    // twice; every reply re-enables it.
                    mOKText.setEnabled(false);
                    JSONTask task = JSONTask.getTaskWithSession(NicknameActivity.this);
                    task.getParams().put("nickname", nickname);
                    task.execute("svr/user/my/nickname");
                }
            }
        });
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        mOKText.setEnabled(true);
        // A null reply shows no dialog and keeps the screen open for another try.
        if (json != null) {
            if (((JSONObject) json).getBoolean("ok")) {
                G.preference.setString("nickname", mNicknameView.getText().toString().trim());
                setResult(Activity.RESULT_OK);
                finish();
            } else
                DialogHelper.alert(this, "昵称修改失败", "请稍候再试");
        }
    }
}
