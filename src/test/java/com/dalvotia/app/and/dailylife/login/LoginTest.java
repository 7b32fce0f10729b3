/*
 * Tests logging in from home's "my" tab and logging out from Settings. Flow.home opens home with
 * Beijing preset, Jobs.login opens the login screen from it, and returnResult hands the login
 * result back to home. Accounts are made through Flow.account, so each nickname is "n" followed by
 * the phone number.
 */
package com.dalvotia.app.and.dailylife.login;

import android.widget.RadioButton;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.login.forgot_password.ForgotPasswordActivity;
import com.dalvotia.app.and.dailylife.my.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.login.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 (log in from the "my" tab) and job 6 (log out from Settings). */
@RunWith(AppRunner.class)
public class LoginTest {

    @Test
    public void logInFromMyTabStoresSessionAndOpensMy() throws Exception {
        account("13900000001", "abc123");
        HomeActivity home = home();
        LoginActivity login = login(home);
        type(login, R.id.edtPhone, "13900000001");
        type(login, R.id.edtPassword, "abc123");
        click(login, R.id.btnLogin);
        // A successful login finishes the screen, and home only updates once its result is
        // delivered.
        assertTrue(login.isFinishing());
        returnResult(home, login);

        assertTrue(G.isLogin());
        // After the result, home selects the "my" tab and shows the nickname the account was
        // created with.
        assertTrue(((RadioButton) home.findViewById(R.id.rllMy)).isChecked());
        assertEquals("n13900000001", text(home, R.id.txvNickname));
    }

    @Test
    public void loginChecksPhoneAndPasswordBeforeAsking() throws Exception {
        LoginActivity login = login(home());
        // A phone made only of spaces counts as empty.
        type(login, R.id.edtPhone, " ");
        assertEquals("手机号码不能为空，请重新输入", snack(login, R.id.btnLogin));
        // Ten digits are refused as a wrong number.
        type(login, R.id.edtPhone, "1390000000");
        type(login, R.id.edtPassword, "abc123");
        assertEquals("手机号错误，请重新输入", snack(login, R.id.btnLogin));
        type(login, R.id.edtPhone, "13900000001");
        // A password of spaces counts as missing.
        type(login, R.id.edtPassword, "  ");
        assertEquals("没有输入密码", snack(login, R.id.btnLogin));

        // None of the refused inputs starts a screen, closes the login, or stores a phone in
        // preferences.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", G.preference.getString("phone"));
    }

    @Test
    public void thirdWrongPasswordAsksWhetherForgottenAndYesOpensReset() throws Exception {
        account("13900000002", "abc123");
        LoginActivity login = login(home());
        type(login, R.id.edtPhone, "13900000002");
        type(login, R.id.edtPassword, "abc124");
        // The first two failures give a plain alert; only the third asks whether the password was
        // forgotten.
        for (int i = 0; i < 2; i++) {
            click(login, R.id.btnLogin);
            assertEquals("登录失败|手机号或密码错误，请重新填写哦~", says(next(AlertDialogActivity.class)));
        }
        click(login, R.id.btnLogin);
        ConfirmDialogActivity ask = next(ConfirmDialogActivity.class);
        assertEquals("登录失败|是否忘记密码啦？", says(ask));
        click(ask, R.id.btnYes);

        // Yes opens the reset screen, but login stays open underneath and the user remains logged
        // out.
        next(ForgotPasswordActivity.class);
        assertFalse(G.isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOutFromSettingsClearsSessionAndMyAsksLoginAgain() throws Exception {
        account("13900000003", "abc123");
        HomeActivity home = home();
        logIn(home, "13900000003", "abc123");
        click(home, R.id.rllSetting);
        SettingActivity setting = next(SettingActivity.class);
        click(setting, R.id.txvExit);
        ConfirmDialogActivity ask = next(ConfirmDialogActivity.class);
        assertEquals("提示|确定要退出账号？", says(ask));
        click(ask, R.id.btnYes);

        assertTrue(setting.isFinishing());
        assertFalse(G.isLogin());
        // Logging out returns home to its home tab.
        assertTrue(((RadioButton) home.findViewById(R.id.rllHome)).isChecked());
        // Fails unless the "my" tab now asks for login again.
        login(home);
    }
}
