/*
 * Base for the app's activities. onCreate hides the title, inflates the subclass layout from
 * getLayoutResourceId, colors the status bar, wires a btnBack view if the layout has one, and
 * locks the screen to portrait. Subclasses override defaultStatusColor and cleanActivity to change
 * the status color and whether the back button finishes the screen. It also offers helpers for
 * HTML text, dialable phone numbers, focus, toasts and snackbars, and hides the soft keyboard on
 * touches that reach the activity.
 */
package com.dalvotia.app.and.dailylife.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotia.app.and.dailylife.R;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutResourceId());

        StatusBarCompat.setStatusBarColor(this, defaultStatusColor());

        // This must follow setContentView, or findViewById cannot find the button.
        bindBackButton(R.id.btnBack);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected abstract int getLayoutResourceId();

    protected int defaultStatusColor() {
        return ContextCompat.getColor(this, R.color.titleBg);
    }

    protected void setStatusColor(int statusColor) {
        StatusBarCompat.setStatusBarColor(this, statusColor);
    }

    protected void setHtmlToTextView(int textViewId, int stringResourceId) {
        setHtmlToTextView(textViewId, getResources().getString(stringResourceId));
    }

    protected void setHtmlToTextView(int textViewId, String html) {
        TextView tv = (TextView) findViewById(textViewId);
        if (tv != null) tv.setText(Html.fromHtml(html));
    }

    /**
     * 是否清除当前页面栈
     */
    protected boolean cleanActivity() {
        // Returning false keeps the screen open when the back button view is tapped.
        return true;
    }

    /**
     * 绑定返回按钮
     */
    protected void bindBackButton(int id) {
        // 返回
        View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cleanActivity()) {
                        finish();
                    }
                }
            });
        }
    }

    protected void setPhone(TextView v, String phone) {
        setPhone(v, phone, null);
    }

    /**
     * phone must not be null, because its length is read.
     */
    protected void setPhone(TextView v, String phone, View panel) {
        v.setText(phone);
        // Numbers longer than 15 characters get 11 sp text; for example, a 16-character string
        // shrinks, while a 15-character one keeps its size.
        if (phone.length() > 15) {
            v.setTextSize(11.0f);
        }

        if (panel != null) {
            // An empty number hides the panel, but the panel still takes up its space.
            panel.setVisibility(phone.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialer opens with the view's text as it is when tapped, not the phone value
                // passed in.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) view).getText())));
            }
        });
    }

    protected  void focusView(View view) {
        view.setFocusable(true);
        view.requestFocus();
    }

    protected void clearFocusEdit(EditText view)
    {
        view.setText("");
        focusView(view);
    }
    public void showToast(String msg) {
        Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    public void showSnackBar(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While any view has focus, a touch hides the keyboard and returns that result without
        // calling super.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            return super.onTouchEvent(event);
        }
    }
}
