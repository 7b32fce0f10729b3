/*
 * Tests registration from the login screen. Step one takes a phone, an SMS code and a password;
 * step two takes a nickname; completing offers to bind. One test covers the happy path, with
 * results passed back from register to login to home. Others check refusals from local rules and
 * from the server, including a phone that was registered elsewhere while the user sat at step two.
 * VerificationHelper's phone and password rules are checked directly.
 */
package com.dalvotia.app.and.dailylife.login;

import android.app.Activity;
import android.widget.RadioButton;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.login.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.login.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: register in steps from the login screen. */
@RunWith(AppRunner.class)
public class RegisterTest {

    @Test
    public void registerInStepsThenBindOpensFromHome() throws Exception {
        HomeActivity home = home();
        LoginActivity login = login(home);
        click(login, R.id.txvRegister);
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.edtPhone, "13900000011");
        click(register, R.id.txvGetCode);
        // Getting a code starts a countdown on the same button.
        assertTrue(text(register, R.id.txvGetCode).endsWith("秒后可重新获取"));
        // Registration reads codes with "1" as the second argument, whereas the reset flow uses
        // "2".
        type(register, R.id.edtCode, smsCode("13900000011", "1"));
        type(register, R.id.edtPassword, "abc123");
        click(register, R.id.txvNext);
        type(register, R.id.edtNickname, "小明");
        click(register, R.id.btnComplete);
        // The account is logged in as soon as the nickname step completes, before any bind choice.
        assertTrue(G.isLogin());

        // The bind choice travels back from register to login to home, and home then opens
        // BindActivity on its "my" tab.
        click(register, R.id.btnBind);
        returnResult(login, register);
        assertTrue(login.isFinishing());
        returnResult(home, login);
        next(BindActivity.class);
        assertTrue(((RadioButton) home.findViewById(R.id.rllMy)).isChecked());
        assertEquals("小明", text(home, R.id.txvNickname));
    }

    @Test
    public void stepOneChecksPhoneCodeAndPasswordBeforeAsking() throws Exception {
        RegisterActivity register = register();
        click(register, R.id.txvGetCode);
        assertEquals("手机号码不能为空|请输入正确、常用的手机号", says(next(AlertDialogActivity.class)));
        type(register, R.id.edtPhone, "12900000011");
        click(register, R.id.txvGetCode);
        // A 12 prefix is refused before any code is sent.
        assertEquals("该手机号不存在|请填写正确、常用的手机号", says(next(AlertDialogActivity.class)));
        type(register, R.id.edtPhone, "13900000019");
        // No code was requested for this phone; a three-digit code gives the code error.
        type(register, R.id.edtCode, "123");
        type(register, R.id.edtPassword, "abc123");
        click(register, R.id.txvNext);
        assertEquals("验证码错误|请您重新输入", says(next(AlertDialogActivity.class)));
        // A four-digit code gets past that check, so the lowercase-only password is reported next.
        type(register, R.id.edtCode, "1234");
        type(register, R.id.edtPassword, "abcdef");
        click(register, R.id.txvNext);
        assertEquals("密码过于简单|密码由6-12位数字、字母、字符组成", says(next(AlertDialogActivity.class)));
        // After the refusals, both buttons stay usable for another attempt.
        assertTrue(view(register, R.id.txvGetCode).isEnabled());
        assertTrue(view(register, R.id.txvNext).isEnabled());
    }

    @Test
    public void phoneAndPasswordRules() {
        // Prefixes 14 and 15 pass; 12 fails, and so does a twelve-digit number.
        assertTrue(VerificationHelper.phone("15900000000"));
        assertTrue(VerificationHelper.phone("14900000000"));
        assertFalse(VerificationHelper.phone("12900000000"));
        assertFalse(VerificationHelper.phone("139000000001"));
        // Weak cases: too short, digits only, lowercase only, uppercase only. Mixed-case letters
        // and letters with digits pass.
        assertTrue(VerificationHelper.weakPassword("ab1"));
        assertTrue(VerificationHelper.weakPassword("12345678"));
        assertTrue(VerificationHelper.weakPassword("abcdefg"));
        assertTrue(VerificationHelper.weakPassword("ABCDEFG"));
        assertFalse(VerificationHelper.weakPassword("Abcdef"));
        assertFalse(VerificationHelper.weakPassword("abc123"));
    }

    @Test
    public void wrongCodeIsRefusedAndRegisteredPhoneIsSentBackToLogin() throws Exception {
        account("13900000012", "abc123");
        RegisterActivity register = register();
        type(register, R.id.edtPhone, "13900000013");
        click(register, R.id.txvGetCode);
        // A code that surely differs from the sent one: 1111 if the sent code is 0000, otherwise
        // 0000.
        type(register, R.id.edtCode, smsCode("13900000013", "1").equals("0000") ? "1111" : "0000");
        type(register, R.id.edtPassword, "abc123");
        click(register, R.id.txvNext);
        assertEquals("验证码错误|请您重新输入", says(next(AlertDialogActivity.class)));
        // A refused code keeps the user on step one.
        assertTrue(view(register, R.id.edtCode).isShown());

        type(register, R.id.edtPhone, "13900000012");
        // An existing account is caught at step one, and the user is offered the login screen.
        click(register, R.id.txvNext);
        ConfirmDialogActivity ask = next(ConfirmDialogActivity.class);
        assertEquals("该手机号已注册|现在去登陆？", says(ask));
        click(ask, R.id.btnYes);
        assertTrue(register.isFinishing());
        // Going to login ends registration as cancelled and leaves the user logged out.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        assertFalse(G.isLogin());

        // registered meanwhile, at step two
        register = register();
        type(register, R.id.edtPhone, "13900000014");
        click(register, R.id.txvGetCode);
        type(register, R.id.edtCode, smsCode("13900000014", "1"));
        type(register, R.id.edtPassword, "abc123");
        click(register, R.id.txvNext);
        // The server registers the phone directly while the app is at step two, so completing hits
        // a phone that is already taken.
        server("svr/user/register", "city", "1", "nickname", "n", "phone", "13900000014", "password", "abc123", "code", smsCode("13900000014", "1"));
        type(register, R.id.edtNickname, "小明");
        click(register, R.id.btnComplete);
        // No keeps the nickname step open; completing again asks the same question.
        click(next(ConfirmDialogActivity.class), R.id.btnNo);
        assertTrue(view(register, R.id.edtNickname).isShown());
        click(register, R.id.btnComplete);
        ask = next(ConfirmDialogActivity.class);
        assertEquals("该手机号已注册|现在去登陆？", says(ask));
        click(ask, R.id.btnYes);
        assertTrue(register.isFinishing());
    }

    /**
     * Home with Beijing preset, the login screen, then its register link.
     */
    private static RegisterActivity register() throws Exception {
        click(login(home()), R.id.txvRegister);
        return next(RegisterActivity.class);
    }
}
