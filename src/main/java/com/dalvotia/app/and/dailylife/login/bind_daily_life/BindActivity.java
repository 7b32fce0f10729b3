/*
 * Binds the user's account with a verification code that is typed in or pasted from the clipboard,
 * and pasting keeps only lowercase hex characters. The complete button checks that the code has 8
 * characters and posts it to svr/user/bind through a session JSONTask. The reply comes back in
 * handleHttpResult. On success the returned number is saved, RESULT_OK is set and a dialog leads
 * on to InfoActivity. On failure an alert tells an already-bound code from an expired one.
 */
package com.dalvotia.app.and.dailylife.login.bind_daily_life;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.my.info.InfoActivity;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定圈圈界面.
 * 包含连接不上圈圈，点击按钮跳转web页网页
 *
 */
public class BindActivity extends BaseActivity implements JSONTask.IJSONResponse {

    /**
     * 验证码输入框
     */
    private EditText mCodeView;

    /**
     * 1）粘贴板
     */
    private ClipboardManager clipboardManager;
    /**
     * 2）粘贴内容
     */
    private CharSequence mText;

    /**
     * 只保留字符串中的小写十六进制字符（a-f 和数字）
     */
    public static String stringFilter(CharSequence str) throws PatternSyntaxException {
        // Every character outside a-f and 0-9 is dropped, uppercase letters included; for example
        // "AB12-cd34 ef" becomes "12cd34ef", which passes the 8-character check in the complete
        // handler.
        String regEx = "[^a-f0-9]";
        Pattern p = Pattern.compile(regEx);
        return p.matcher(str).replaceAll("").trim();
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyBoard() {
        //隐藏软键盘
        InputMethodManager inputMethodManager
                = (InputMethodManager) getApplicationContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        // Uses the code field's window token, so mCodeView must already be set; onCreate assigns
        // it before any click listener that calls this can run.
        inputMethodManager.hideSoftInputFromWindow(mCodeView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.bind));

        ((TextView) findViewById(R.id.txvGetCode)).setText("进入微信[" + G.getUserDailyLife() + "]公众号 —> 回复“验证码”即可获取");

        mCodeView = (EditText) findViewById(R.id.edtCode);
        // Pasting replaces the field's whole content with the filtered clipboard text rather than
        // inserting at the cursor.
        findViewById(R.id.txvPaste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();

                //读取剪贴板
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                mText = clipboardManager.getText();

                // 检查剪贴板是否有内容
                if (!clipboardManager.hasPrimaryClip()) {
                    showSnackBar(mCodeView, "没有可粘贴的内容~");
                } else {
                    //填充edit
                    mCodeView.setText(stringFilter(mText));
                }
            }
        });

        findViewById(R.id.txvComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                String code = mCodeView.getText().toString().trim();
                // Only the length is checked here, with separate alerts for an empty field and for
                // any length other than 8; the server decides whether the code itself is valid.
                if(code.length()==0){
                    DialogHelper.alert("验证码不能为空","请您重新输入");
                }else if(code.length() != 8) {
                    DialogHelper.alert("验证码错误", "请您重新输入");
                    mCodeView.requestFocus();
                } else {
                JSONTask task = JSONTask.getTaskWithSession(BindActivity.this);
                task.getParams().put("code", code);
                task.execute("svr/user/bind");
                }
            }
        });

        findViewById(R.id.txvProblem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bind help page in WebActivity with the city parameter from
                // G.getUserDailyLifeID(); BindHelpActivity builds the same URL.
                WebActivity.showWeb(G.applicationContext.getString(R.string.bindHelp),
                        G.getFullUrl("web/bindHelp?city=" + G.getUserDailyLifeID()));
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_bind;
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null reply is ignored, so no alert is shown and the user can simply tap complete
        // again.
        if (json != null) {
            JSONObject data = (JSONObject) json;
            if(data.getBoolean("ok")){
                //绑定成功，保存服务器返回的号码
                G.preference.setString("number",data.getString("number"));

                // 添加了RESULT_OK返回值
                setResult(RESULT_OK);
                //弹出dialog，
                //状态界面  走绑定成功之后的流程
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // Back and outside taps cannot dismiss the dialog, so its button is the only way
                // on: it opens InfoActivity and finishes this activity, and the caller receives
                // the RESULT_OK set above.
                dialog.setCancelable(false);
                dialog.setTitle("温馨提示");
                dialog.setMessage("公众号绑定成功");
                dialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(BindActivity.this, InfoActivity.class));
                        finish();
                    }
                });
                dialog.show();

            }else {
                //弹出 已经被绑定
                if(data.has("error")&&data.getInt("error")==1){
                    // Error 1 gets the already-bound message; any other failure, including a reply
                    // without "error", is reported as an expired code.
                    DialogHelper.alert("验证码对应的圈圈号已经被绑定",
                            "同一个圈圈号只能绑定一个" + getString(R.string.app_name) + "账号");
                }else{
                    DialogHelper.alert("验证码已失效",
                            "请您进入[" + G.getUserDailyLife() +"]公众号—>回复“验证码”重新获取~");
                }

            }
        }
    }


}
