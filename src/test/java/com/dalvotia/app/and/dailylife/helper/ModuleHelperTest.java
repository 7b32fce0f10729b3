/*
 * Checks that ModuleHelper.showModule turns a module number and an id into the right screen,
 * logged in and logged out, and that modules needing a login start LoginActivity for a result
 * whose code the later login hands back. Each test first logs in or chooses city 1, starts
 * HomeActivity and calls showModule. It then reads the next requested intent without starting it,
 * except where a screen's content is checked.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.webkit.WebView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.AlertDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.login.bind_daily_life.BindActivity;
import com.dalvotia.app.and.dailylife.my.info.BindPhoneActivity;
import com.dalvotia.app.and.dailylife.my.message.MessageActivity;
import com.dalvotia.app.and.dailylife.my.purchase.PurchaseRecordActivity;
import com.dalvotia.app.and.dailylife.my.purchase.WinningActivity;
import com.dalvotia.app.and.dailylife.product.CaseActivity;
import com.dalvotia.app.and.dailylife.show.ShowActivity;
import com.dalvotia.app.and.dailylife.show.ShowDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.helper.Callers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The modules that callers open (ModuleHelper), logged in and out, and the login asked for on the way. */
@RunWith(AppRunner.class)
public class ModuleHelperTest {

    /** J7 (302): the page's "绑定生活圈公众号" link, tapped while logged out, opens the login, then binding. */
    @Test
    public void moduleAskedWhileLoggedOutOpensAfterTheLogin() throws Exception {
        // The first href of the free page, fetched from the server, is tapped in the WebView;
        // logged out, this starts the login for result 10302, and once the seed account logs in
        // the binding screen opens.
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        click(home.findViewById(R.id.rllFree));
        WebView page = (WebView) next(WebActivity.class).findViewById(R.id.wbvWeb);
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch("web/free?city=1"));
        assertTrue(href.find());
        WebActivityTest.tap(page, href.group(1));

        loginFor(home, 10302);
        next(BindActivity.class);
    }

    @Test
    public void modulesOpenTheirScreensWhenLoggedIn() throws Exception {
        login(SEED, PASSWORD);
        start(HomeActivity.class, null);
        // Each row pairs a module number and an id with the screen it must open; the loop checks
        // that the id arrives as the intent's "id" extra, empty ids included. Module 3 afterwards
        // starts no activity at all.
        Object[][] table = {
                {1, "", HomeActivity.class}, {2, "1001", CaseActivity.class}, {5, "", ShowActivity.class},
                {5, "1", ShowDetailActivity.class}, {102, "", PurchaseRecordActivity.class},
                {103, "", MessageActivity.class}, {300, "", LoginActivity.class},
                {301, "", BindPhoneActivity.class}, {302, "", BindActivity.class}};
        for (Object[] row : table) {
            ModuleHelper.showModule((Integer) row[0], (String) row[1]);
            assertEquals(row[1], nextIntent((Class<?>) row[2]).getStringExtra("id"));
        }
        ModuleHelper.showModule(3, "");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void loggedOutOnlyModulesThatNeedLoginAskForIt() throws Exception {
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        // Logged out, module 2 opens the case with no login, module 300 starts the login without a
        // result (request code -1), and module 102 starts it for result 10102; in both cases
        // checked here, the code is 10000 plus the module number.
        ModuleHelper.showModule(2, "1001");
        nextIntent(CaseActivity.class);
        ModuleHelper.showModule(300);
        nextIntent(LoginActivity.class);
        assertEquals(-1, shadowOf(home).getNextStartedActivityForResult().requestCode);
        ModuleHelper.showModule(102);
        nextIntent(LoginActivity.class);
        assertEquals(10102, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    /** 104: the win is fetched from the server first; a case the user did not win opens nothing. */
    @Test
    public void winningModuleOpensTheUsersWinOnly() throws Exception {
        login(SEED, PASSWORD);
        start(HomeActivity.class, null);
        // The user's first record comes from the server. Module 104 with its id must open
        // WinningActivity showing the product, while the id of city 1's first open case must open
        // nothing once the fetch has settled.
        JSONObject win = ((JSONObject) server("svr/user/my/show", "session", G.getSession()))
                .getJSONArray("records").getJSONObject(0);
        ModuleHelper.showModule(104, win.getString("id"));
        settle();
        assertTrue(shows(next(WinningActivity.class), win.getString("product")));

        ModuleHelper.showModule(104, openCase().getString("id"));
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** 201: a bound official account gets the hint, an unbound one is asked whether it follows it. */
    @Test
    public void freeBalanceModuleDependsOnTheOfficialAccount() throws Exception {
        // The seed account has an official account bound and gets the alert; an account from
        // newAccount has none bound and gets the confirm that asks about it.
        login(SEED, PASSWORD);
        start(HomeActivity.class, null);
        ModuleHelper.showModule(201);
        assertTrue(shows(next(AlertDialogActivity.class), "您已绑定公众号账户"));

        login(newAccount(), PASSWORD);
        start(HomeActivity.class, null);
        ModuleHelper.showModule(201);
        assertTrue(shows(next(ConfirmDialogActivity.class), "您还未绑定公众号账户"));
    }
}
