/*
 * Checks the show list, reached from home and from a product's case screen, and the detail of one
 * show. The screen is fixed at 360×640 dp xhdpi, so the same rows are laid out on every run.
 * list() returns the list's RecyclerView, and the counts assume pages of ten shows plus one
 * further adapter item.
 */
package com.dalvotia.app.and.dailylife.show;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.Jobs;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.product.CaseActivity;
import com.dalvotia.app.and.dailylife.product.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowTest {

    private static RecyclerView list(ShowActivity shows) {
        return (RecyclerView) shows.findViewById(R.id.rcvShow);
    }

    /** Job: all shows from home, 10 a page, and one show's detail with its photos and follow-up. */
    @Test
    public void browsesShowsAndOpensOne() throws Exception {
        HomeActivity home = Steps.home();
        Jobs.click(home, R.id.rllShow);
        ShowActivity shows = Jobs.next(ShowActivity.class);
        // The first page holds ten shows plus one extra adapter item.
        assertEquals(10 + 1, list(shows).getAdapter().getItemCount());
        // Two scrolls to the end load the following pages before row() looks for the show of issue
        // 1.
        Steps.scrollToEnd(list(shows));
        Steps.scrollToEnd(list(shows));
        View first = Steps.row(list(shows), R.id.txvContent, "第1期龙井茶到手，清香好喝！");
        ViewGroup photos = (ViewGroup) first.findViewById(R.id.lnlImageList);
        // The first three photo slots are visible, one for each of the show's three photos.
        for (int i = 0; i < 3; i++) assertEquals(View.VISIBLE, photos.getChildAt(i).getVisibility());

        Jobs.click(first);
        ShowDetailActivity detail = Jobs.next(ShowDetailActivity.class);
        RecyclerView items = (RecyclerView) detail.findViewById(R.id.rcvItems);
        // the show, its 3 photos, the follow-up and its photo
        assertEquals(1 + 3 + 1 + 1, items.getAdapter().getItemCount());
        assertEquals("中奖期号: 第1期", Jobs.text(detail, R.id.txvWinningNumber));
        // Position 4 is the follow-up: 0 is the show, 1 to 3 are its photos, 4 is the follow-up
        // and 5 is its photo. findViewHolderForAdapterPosition returns null for a row that is not
        // laid out, hence the scroll and settle.
        items.scrollToPosition(4);
        Jobs.settle();
        assertEquals("追评：泡了三天，还是很香。", Jobs.text(items.findViewHolderForAdapterPosition(4).itemView, R.id.txvWord));
        Jobs.pull((SwipeRefreshLayout) detail.findViewById(R.id.srlRefresh));
        // Refreshing reloads the detail without appending a second copy, so the count stays at
        // six.
        assertEquals(1 + 3 + 1 + 1, items.getAdapter().getItemCount());
    }

    /** One product's shows from its case screen, 10 a page; a product without shows offers the way home. */
    @Test
    public void productShowsFromTheCaseScreen() throws Exception {
        HomeActivity home = Steps.home();
        RecyclerView goods = (RecyclerView) home.findViewById(R.id.rcvCases);
        Jobs.click(home, R.id.rllEnd);
        Jobs.click(Steps.row(goods, "龙井茶试饮装"));
        Jobs.click(Jobs.next(CaseActivity.class), R.id.rllShow);
        ShowActivity shows = Jobs.next(ShowActivity.class);
        assertEquals(10 + 1, list(shows).getAdapter().getItemCount());
        Steps.scrollToEnd(list(shows));
        Steps.scrollToEnd(list(shows));
        // After two scrolls the last row is this product's show of issue 1.
        assertEquals("龙井茶试饮装", Jobs.text(Steps.lastRow(list(shows)), R.id.txvProduct));
        assertEquals("第1期龙井茶到手，清香好喝！", Jobs.text(Steps.lastRow(list(shows)), R.id.txvContent));

        // The home activity is still held, so its tabs and list are used again for the second
        // product.
        Jobs.click(home, R.id.rllOpening);
        Jobs.click(Steps.row(goods, "保温杯"));
        Jobs.click(Jobs.next(CaseActivity.class), R.id.rllShow);
        shows = Jobs.next(ShowActivity.class);
        // A product with no shows gets a single row that says so and offers a way home.
        View empty = list(shows).getChildAt(0);
        assertEquals("还没有相关商品的晒单，快去夺宝吧~", Jobs.text(empty, R.id.txvDesc));
        Jobs.click(empty.findViewById(R.id.txvGoHome));
        Jobs.next(HomeActivity.class);
    }
}
