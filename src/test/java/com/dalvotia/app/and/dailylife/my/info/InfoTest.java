/*
 * Drives the profile screens end to end through the UI helpers. Each test logs in, opens a screen
 * from the "my" page, types and clicks, then checks the screen, the values kept under G's keys and
 * the server's own record. A child screen must finish before returnResult hands its result to the
 * parent. Refusals are read through alert(). The two server helpers at the bottom read this
 * session's record and log in by phone, so a check does not rest only on what the app shows.
 */
package com.dalvotia.app.and.dailylife.my.info;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.AvatarCuttingActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;

import me.iwf.photopicker.PhotoPickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class InfoTest {

    /** Job 2: an empty nickname is refused; a new one is saved on the server and shown on the info and "my" pages. */
    @Test
    public void editNickname() throws Exception {
        HomeActivity home = login(newAccount());
        click(myPage(home).findViewById(R.id.txvNickname));
        InfoActivity info = next(InfoActivity.class);
        click(info, R.id.rllNickname);
        NicknameActivity nickname = next(NicknameActivity.class);
        // A single space is typed. The refusal that follows shows that a blank-only nickname
        // counts as empty, not only a zero-length one.
        type(nickname, R.id.edtNickname, " ");
        click(nickname, R.id.txvOK);
        assertEquals("没有填写昵称", alert());
        type(nickname, R.id.edtNickname, "小明");
        click(nickname, R.id.txvOK);
        // The screen is already finishing when the click returns, so the save completes before the
        // info page takes its result.
        assertTrue(nickname.isFinishing());
        returnResult(info, nickname);
        assertEquals("小明", text(info, R.id.txvNickname));
        info.finish();
        returnResult(home, info); // the "my" page reloads from the server
        assertEquals("小明", text(myPage(home), R.id.txvNickname));
    }

    /** Job 3: a picked photo is cropped and uploaded, and shows as the avatar; no pick closes the cropping. */
    @Test
    public void changeAvatar() throws Exception {
        picture("me.png");
        HomeActivity home = login(newAccount());
        click(myPage(home).findViewById(R.id.imvAvatar));
        InfoActivity info = next(InfoActivity.class);
        click(info, R.id.rllAvatar);
        AvatarCuttingActivity cutting = next(AvatarCuttingActivity.class);
        pick(cutting, 1);
        File avatarFile = new File(Environment.getExternalStorageDirectory(), "avatar.jpg");
        // Creating a child directory turns the path avatar.jpg into a non-empty directory, so the
        // cropped picture cannot be written there.
        assertTrue(new File(avatarFile, "in-the-way").mkdirs()); // the picture can't be written
        click(cutting, R.id.txvOK);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        // After a failed save the cropping screen stays open, so the user can try again.
        assertFalse(cutting.isFinishing());
        // Only the inner directory is removed. avatar.jpg itself is left as an empty directory,
        // yet the next save still succeeds.
        new File(avatarFile, "in-the-way").delete();
        click(cutting, R.id.txvOK);
        assertTrue(cutting.isFinishing());
        // The result extra, the value under G.KEY_AVATAR and the server's "avatar" must all be the
        // same string.
        String avatar = shadowOf(cutting).getResultIntent().getStringExtra("avatar");
        assertEquals(avatar, G.preference.getString(G.KEY_AVATAR));
        assertEquals(avatar, myOnServer().getString("avatar"));
        returnResult(info, cutting);
        assertNotNull(((ImageView) info.findViewById(R.id.cclPhoto)).getDrawable());

        click(info, R.id.rllAvatar);
        cutting = next(AvatarCuttingActivity.class);
        // Opening the cropping screen starts the photo picker on its own, so both are taken in
        // order.
        PhotoPickerActivity picker = next(PhotoPickerActivity.class);
        picker.finish(); // back, nothing picked
        returnResult(cutting, picker);
        // If the picker returns with nothing picked, the cropping screen finishes as well.
        assertTrue(cutting.isFinishing());
    }

    /** Job 4: a phone is bound with its SMS code and the session; a phone of another account is refused. */
    @Test
    public void bindPhone() throws Exception {
        // The value from newAccount is later typed as a phone number, so this account's phone is
        // the one that must be refused as already registered.
        String taken = newAccount();
        HomeActivity home = login(newAccount());
        G.preference.setString(G.KEY_PHONE, ""); // as for an account that has no phone bound
        click(myPage(home).findViewById(R.id.imvAvatar));
        InfoActivity info = next(InfoActivity.class);
        assertEquals("未绑定", text(info, R.id.txvPhoneHint));
        click(info, R.id.rllPhone);
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        // This number is refused when the code is requested, so no code is sent for it.
        type(bind, R.id.edtPhone, "1380000");
        click(bind, R.id.txvGetCode);
        assertEquals("该手机号不存在", alert());
        type(bind, R.id.edtPhone, taken);
        click(bind, R.id.txvGetCode);
        assertEquals("", text(bind, R.id.edtCode)); // the code comes by SMS only: the user types it
        type(bind, R.id.edtCode, smsCode(taken, ""));
        // Once a code is requested, the button stays disabled and shows a countdown until it can
        // be used again.
        assertFalse(bind.findViewById(R.id.txvGetCode).isEnabled());
        assertTrue(text(bind, R.id.txvGetCode).endsWith("秒后可重新获取"));
        click(bind, R.id.txvNext);
        // The registered check comes at "next", after the code, not when the code is requested.
        assertEquals("该手机号已注册", alert());
        bind.finish();
        returnResult(info, bind);

        click(info, R.id.rllPhone);
        bind = next(BindPhoneActivity.class);
        type(bind, R.id.edtPhone, "13920009901");
        click(bind, R.id.txvGetCode);
        type(bind, R.id.edtCode, smsCode("13920009901", ""));
        click(bind, R.id.txvNext);
        assertTrue(bind.isFinishing());
        returnResult(info, bind);
        assertEquals("13920009901", text(info, R.id.txvPhone));
        assertEquals("(已验证 不可修改)", text(info, R.id.txvPhoneHint));
        assertFalse(info.findViewById(R.id.rllPhone).hasOnClickListeners());
        // Logging in on the server with the new phone and PASSWORD returns this user's id.
        assertEquals(G.getUserID(), loginOnServer("13920009901").getString("id")); // the server bound it to this account
    }

    /** Job 5: the 8-character code, pasted from the clipboard, binds the official account's number. */
    @Test
    public void bindOfficialAccount() throws Exception {
        // Uses 100002 when bindCode gives a code for it, and otherwise 100003. The code is then
        // read for whichever number was chosen.
        String number = bindCode("100002") != null ? "100002" : "100003", code = bindCode(number);
        HomeActivity home = login(newAccount());
        click(myPage(home).findViewById(R.id.txvNumber));
        BindActivity bind = next(BindActivity.class);
        // A seven-character code is refused as wrong.
        type(bind, R.id.edtCode, "3ac6b2a");
        click(bind, R.id.txvComplete);
        assertEquals("验证码错误", alert());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "验证码：" + bindCode("100001"))); // the seed account's number
        click(bind, R.id.txvPaste);
        click(bind, R.id.txvComplete);
        assertEquals("验证码对应的圈圈号已经被绑定", alert());
        // The trailing "。" is pasted too, yet edtCode holds only the code, so pasting takes the
        // code out of the text around it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "验证码：" + code + "。"));
        click(bind, R.id.txvPaste);
        assertEquals(code, text(bind, R.id.edtCode));
        click(bind, R.id.txvComplete);
        // The number is stored under G.KEY_NUMBER before the dialog is answered.
        assertEquals(number, G.preference.getString(G.KEY_NUMBER));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(number, text(next(InfoActivity.class), R.id.txvNumber));
        returnResult(home, bind);
        assertEquals(number, text(myPage(home), R.id.txvNumber));
    }

    /**
     * This account's record as the server holds it, looked up by the current session.
     */
    private static JSONObject myOnServer() throws Exception {
        return server("svr/user/my", "session", G.getSession());
    }

    /**
     * The account the server logs in for this phone with the shared test PASSWORD.
     */
    private static JSONObject loginOnServer(String phone) throws Exception {
        return server("svr/user/login", "phone", phone, "password", PASSWORD);
    }
}
