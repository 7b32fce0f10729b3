/*
 * Checks that a web page shown in WebActivity can open an app module through a link. openFreePage
 * reaches the page from home, link builds a command URL, and tap hands a URL to the page's
 * WebViewClient as if the page had followed it. The first test expects a module 2 link carrying a
 * case id to open CaseActivity showing that case. The second expects ordinary URLs to load in the
 * page, other method names to start nothing, and a command link to start nothing once an outside
 * page has been visited.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.webkit.WebView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.product.CaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLEncoder;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.helper.Callers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37: a link in a web page opens a module of the app. */
@RunWith(AppRunner.class)
public class WebActivityTest {

    /** Home, "免费领圈币" (the page opens in WebActivity), then the page's link is tapped. */
    private WebView openFreePage() throws Exception {
        // The free page's URL, asserted in the first test, carries city=1, so a city is chosen
        // before home starts.
        chooseCity();
        HomeActivity home = start(HomeActivity.class, null);
        click(home.findViewById(R.id.rllFree));
        WebActivity web = next(WebActivity.class);
        return (WebView) web.findViewById(R.id.wbvWeb);
    }

    static String link(int module, String data) throws Exception {
        JSONObject command = new JSONObject().put("method", "openModule")
                .put("params", new JSONObject().put("module", module).put("data", data));
        // The command JSON is URL-encoded and appended straight to the fixed prefix, with no
        // separator, so the whole command sits in the path.
        return "http://www.baidu.com/dailylife" + URLEncoder.encode(command.toString(), "UTF-8");
    }

    static void tap(WebView view, String url) throws InterruptedException {
        // The client's return value is ignored: the tests judge only by what the page loaded last
        // and which activity was started.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        settle();
    }

    @Test
    public void linkOpensTheCaseItNames() throws Exception {
        JSONObject item = openCase();
        WebView page = openFreePage();
        assertEquals(G.getFullUrl("web/free?city=1"), shadowOf(page).getLastLoadedUrl());

        tap(page, link(2, item.getString("id")));
        CaseActivity detail = next(CaseActivity.class);
        assertTrue(shows(detail, item.getString("name")));
    }

    @Test
    public void otherLinksLoadInThePageAndOtherCommandsDoNothing() throws Exception {
        WebView page = openFreePage();
        tap(page, G.getFullUrl("web/rule"));
        assertEquals(G.getFullUrl("web/rule"), shadowOf(page).getLastLoadedUrl());

        // Only the method name changes, so the module and data are those of a valid link.
        tap(page, link(2, "1").replace("openModule", "closeModule"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(G.getFullUrl("web/rule"), shadowOf(page).getLastLoadedUrl());

        // A page from elsewhere, reached by a link, gives the app no command.
        tap(page, "http://other.example/page");
        tap(page, link(2, "1"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
