/*
 * Tests resetting a forgotten password in three steps: phone, SMS code, new password. forgot,
 * codeStep and resetStep build on each other, and each leaves the activities in the fields one
 * step further on. Results are handed back by returnResult, from forgot to login and from login to
 * home. Three tests hold the shop object's monitor so that a server reply arrives only after the
 * user has backed out and the activity is destroyed.
 */
package com.dalvotia.app.and.dailylife.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.login.forgot_password.ForgotPasswordActivity;
import com.dalvotia.app.and.dailylife.login.forgot_password.ForgotPasswordCodeFragment;
import com.dalvotia.app.and.dailylife.login.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.login.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: reset a forgotten password (phone, code, new password). */
@RunWith(AppRunner.class)
public class ForgotPasswordTest {
    /**
     * Set by forgot(); home and login stay open underneath and later receive the results of the
     * screens above them.
     */
    private HomeActivity home;
    private LoginActivity login;
    private ForgotPasswordActivity forgot;

    @Test
    public void resetForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        codeStep("13900000021");
        assertEquals("+86\t13900000021", text(forgot, R.id.txvPhone));
        // The countdown must read 50 to 59 seconds, so it has started and has not yet run for
        // long.
        assertTrue(text(forgot, R.id.txvEscape).matches("5\\d秒"));
        type(forgot, R.id.edtCode, smsCode("13900000021", "2"));
        click(forgot, R.id.btnNext);
        type(forgot, R.id.edtPassword, "xyz789");
        click(forgot, R.id.btnComplete);
        assertTrue(forgot.isFinishing());
        // Delivers forgot's result to login, which stays open for a login with the new password.
        returnResult(login, forgot);

        type(login, R.id.edtPhone, "13900000021");
        type(login, R.id.edtPassword, "xyz789");
        click(login, R.id.btnLogin);
        returnResult(home, login);
        assertTrue(G.isLogin());
        assertEquals("n13900000021", text(home, R.id.txvNickname));
    }

    @Test
    public void eachStepChecksItsInput() throws Exception {
        account("13900000022", "abc123");
        forgot();
        click(forgot, R.id.txvNext);
        // An empty phone is refused before any server call.
        assertEquals("请输入手机号|请填写您注册时的手机号", says(next(AlertDialogActivity.class)));
        type(forgot, R.id.edtPhone, "12900000022");
        click(forgot, R.id.txvNext);
        // A number starting with 12 fails the format rule, as phoneAndPasswordRules shows in
        // RegisterTest.
        assertEquals("该手机号不存在|请填写正确、常用的手机号", says(next(AlertDialogActivity.class)));
        type(forgot, R.id.edtPhone, "13900000029");
        click(forgot, R.id.txvNext);
        // The format is valid but no account exists for this number, unlike 13900000022 registered
        // above.
        assertEquals("输入的手机号未注册|请填写您注册时的手机号", says(next(AlertDialogActivity.class)));

        type(forgot, R.id.edtPhone, "13900000022");
        click(forgot, R.id.txvNext);
        type(forgot, R.id.edtCode, "123");
        // A three-digit code is refused on the spot with a snackbar and not with a dialog.
        assertEquals("请输入正确验证码", snack(forgot, R.id.btnNext));
        String code = smsCode("13900000022", "2");
        // A wrong code that surely differs from the real one: 1111 if the sent code is 0000,
        // otherwise 0000.
        type(forgot, R.id.edtCode, code.equals("0000") ? "1111" : "0000");
        click(forgot, R.id.btnNext);
        assertEquals("验证码不正确|请重新输入~", says(next(AlertDialogActivity.class)));

        type(forgot, R.id.edtCode, code);
        click(forgot, R.id.btnNext);
        // Digits only counts as weak, so the password step shows a dialog and stays open.
        type(forgot, R.id.edtPassword, "123456");
        click(forgot, R.id.btnComplete);
        assertEquals("密码过于简单|密码由6-12位数字、字母、字符组成", says(next(AlertDialogActivity.class)));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void resendRunsOneCountdownAndItsCodeIsAccepted() throws Exception {
        codeStep("13900000023");
        // Relies on the fragment's private field name; if that field is renamed, getDeclaredField
        // throws and the test fails.
        Field left = ForgotPasswordCodeFragment.class.getDeclaredField("mGetAgainEscape");
        left.setAccessible(true);
        left.setInt(shown(), -1); // the first countdown has run out
        settle();
        assertEquals("点我", text(forgot, R.id.txvEscape));

        long tapped = System.nanoTime();
        click(forgot, R.id.rllHint);
        settle();
        // Elapsed time is rounded up to whole seconds. For example, 0.3 s gives 1, so the display
        // must read at least 59. Two countdowns running together would tick faster and fall below
        // that.
        double seconds = Math.ceil((System.nanoTime() - tapped) / 1e9);
        int shown = Integer.parseInt(text(forgot, R.id.txvEscape).replace("秒", ""));
        assertTrue("one tick a second at most, shows " + shown + " after " + seconds + " s", shown >= 60 - seconds);

        // The code read with an empty second argument, unlike "2" elsewhere, must let the flow
        // reach the password step.
        type(forgot, R.id.edtCode, smsCode("13900000023", ""));
        click(forgot, R.id.btnNext);
        assertTrue(view(forgot, R.id.edtPassword).isShown());
    }

    @Test
    public void phoneGoneAtTheLastStepIsOfferedRegistration() throws Exception {
        resetStep("13900000024");
        // The account is dropped after the code step has passed, so only the final call finds the
        // phone unknown.
        unregister("13900000024");
        type(forgot, R.id.edtPassword, "xyz789");
        click(forgot, R.id.btnComplete);
        ConfirmDialogActivity ask = next(ConfirmDialogActivity.class);
        assertEquals("手机号13900000024没有注册|现在去注册？", says(ask));
        click(ask, R.id.btnYes);
        // RESULT_OK tells login to go on to registration, which the next lines check.
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        returnResult(login, forgot);
        next(RegisterActivity.class);
    }

    @Test
    public void firstBackOnTheLastStepIsHandledTheSecondLeaves() throws Exception {
        resetStep("13900000025");
        // On the password step the first back is taken by the step itself, so the password field
        // stays visible.
        pressBack(forgot);
        assertFalse(forgot.isFinishing());
        assertTrue(view(forgot, R.id.edtPassword).isShown());
        pressBack(forgot);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void backWhileTheCodeIsAskedForLeavesWithoutACrash() throws Exception {
        account("13900000026", "abc123");
        forgot();
        type(forgot, R.id.edtPhone, "13900000026");
        synchronized (shop()) { // the server stand-in answers nothing while its state is held
            view(forgot, R.id.txvNext).performClick();
            pressBack(forgot);
            assertTrue(forgot.isFinishing());
            // Destroyed while the lock is still held, so the delayed reply can only reach a step
            // that no longer exists.
            controller(forgot).pause().stop().destroy();
        }
        settle(); // the reply comes to the step that is gone
    }

    @Test
    public void backWhileTheCodeIsCheckedLeavesWithoutACrash() throws Exception {
        codeStep("13900000027");
        type(forgot, R.id.edtCode, smsCode("13900000027", "2"));
        synchronized (shop()) {
            view(forgot, R.id.btnNext).performClick();
            pressBack(forgot); // to the phone step
            pressBack(forgot);
            assertTrue(forgot.isFinishing());
            controller(forgot).pause().stop().destroy();
        }
        // Releases the pending code-check reply into the destroyed activity; the test passes if
        // nothing throws.
        settle();
    }

    @Test
    public void backWhileTheNewPasswordIsSentLeavesWithoutACrash() throws Exception {
        resetStep("13900000028");
        type(forgot, R.id.edtPassword, "xyz789");
        synchronized (shop()) {
            view(forgot, R.id.btnComplete).performClick();
            pressBack(forgot);
            // Two backs are needed, since the first is taken by the password step.
            pressBack(forgot);
            assertTrue(forgot.isFinishing());
            controller(forgot).pause().stop().destroy();
        }
        settle();
    }

    /**
     * Home with Beijing preset, then the login screen, then its forgot-password link.
     */
    private void forgot() throws Exception {
        home = home();
        login = login(home);
        click(login, R.id.txvForgotPassword);
        forgot = next(ForgotPasswordActivity.class);
    }

    /**
     * Registers the phone with abc123 and submits it, leaving the activity on the code step.
     */
    private void codeStep(String phone) throws Exception {
        account(phone, "abc123");
        forgot();
        type(forgot, R.id.edtPhone, phone);
        click(forgot, R.id.txvNext);
    }

    /**
     * Enters the real code, leaving the activity on the new-password step.
     */
    private void resetStep(String phone) throws Exception {
        codeStep(phone);
        type(forgot, R.id.edtCode, smsCode(phone, "2"));
        click(forgot, R.id.btnNext);
    }

    /**
     * Only a visible code fragment counts; if none is visible, the test fails with an
     * AssertionError.
     */
    private Fragment shown() {
        for (Fragment f : forgot.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForgotPasswordCodeFragment && f.isVisible()) return f;
        }
        throw new AssertionError("no code step");
    }
}
