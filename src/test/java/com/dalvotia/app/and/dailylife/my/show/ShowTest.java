/*
 * Follows a won record through its show from the UI. A show is written from the winning with text
 * and photos, some picked and one deleted in the preview. A follow-up is then added, and the
 * record moves from waiting to done. The two helpers treat the photo area as rows of four cells,
 * which is how photos are counted and clicked.
 */
package com.dalvotia.app.and.dailylife.my.show;

import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.my.purchase.WinningActivity;
import com.dalvotia.app.and.dailylife.show.ShowDetailActivity;

import me.iwf.photopicker.PhotoPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(AppRunner.class)
@Config(qualifiers = "h2000dp")
public class ShowTest {

    /**
     * Job 10: a won record waiting for its show gets one, written from its winning with text and photos (picked,
     * previewed, one deleted); then a follow-up, after which it counts as done and opens its show.
     */
    @Test
    public void showThenFollowUp() throws Exception {
        // Storage must be mounted for the winning's picture to be saved for the show.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture("a.png");
        picture("b.png");
        HomeActivity home = login(WINNER);
        click(myPage(home).findViewById(R.id.rllShow));
        ShowActivity shows = next(ShowActivity.class);
        RecyclerView list = (RecyclerView) shows.findViewById(R.id.rcvShow);
        offline(() -> pull((SwipeRefreshLayout) shows.findViewById(R.id.srlRefresh))); // a refresh that fails ends its loading
        assertNotNull(find(list, "等待晒单（2）"));
        click(row(list, "帆布袋", "第1期").findViewById(R.id.txvShow));
        WinningActivity winning = next(WinningActivity.class);
        focus(winning); // it goes on to writing the show by itself, the winning's picture first
        ShowCreatingActivity creating = next(ShowCreatingActivity.class);
        ViewGroup photos = (ViewGroup) creating.findViewById(R.id.addPicture);
        assertEquals(2, cells(photos)); // the picture and "+"
        click(creating, R.id.txvPublish);
        // The winning's picture alone is not enough: publishing needs text.
        assertEquals("请输入晒单发布内容...", toast());
        type(creating, R.id.edtWrite, "帆布袋很结实");
        // Cell 1 is the "+" cell after the winning's picture.
        click(cell(photos, 1));
        pick(creating, 2);
        // The winning's picture, two picked photos and "+" make four cells.
        assertEquals(4, cells(photos));
        click(cell(photos, 1));
        PhotoPagerActivity pager = next(PhotoPagerActivity.class);
        tap(pager.getWindow().getDecorView(), "删除");
        pager.finish(); // back
        returnResult(creating, pager);
        // One photo is deleted in the preview, which leaves three cells.
        assertEquals(3, cells(photos));
        click(creating, R.id.txvPublish);
        assertEquals("晒单成功", toast());
        returnResult(winning, creating);
        returnResult(shows, winning);

        click(row(list, "帆布袋", "第1期").findViewById(R.id.txvShowAdd)); // 追评
        creating = next(ShowCreatingActivity.class);
        type(creating, R.id.edtWrite, "用了一个月，还是很好");
        click(creating, R.id.txvPublish);
        // A follow-up needs a photo as well as its text.
        assertEquals("没有选择照片", toast());
        // A follow-up starts with no picture, so "+" is cell 0.
        click(cell((ViewGroup) creating.findViewById(R.id.addPicture), 0));
        pick(creating, 1);
        click(creating, R.id.txvPublish);
        returnResult(shows, creating);
        assertNotNull(find(list, "等待晒单（1）"));
        assertNotNull(find(list, "晒单完成（1）"));
        View done = row(list, "帆布袋", "第1期");
        // Binding the same holder to other records must set the details view's visibility each
        // time, or a reused row would keep it.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(done), 1); // its row reused for the record still open
        assertEquals(View.GONE, done.findViewById(R.id.llShowDetails).getVisibility());
        list.getAdapter().bindViewHolder(list.getChildViewHolder(done), 3);
        click(row(list, "帆布袋", "第1期").findViewById(R.id.llShowDetails));
        ShowDetailActivity detail = next(ShowDetailActivity.class);
        assertNotNull(find(detail.getWindow().getDecorView(), "帆布袋很结实"));
        assertNotNull(find(detail.getWindow().getDecorView(), "用了一个月，还是很好"));
    }

    /**
     * Cells are laid out four to a row. For example, i = 5 is row 1, column 1.
     */
    private static View cell(ViewGroup photos, int i) {
        return ((ViewGroup) photos.getChildAt(i / 4)).getChildAt(i % 4);
    }

    /**
     * Counts every cell across all the rows of the photo area.
     */
    private static int cells(ViewGroup photos) {
        int n = 0;
        for (int i = 0; i < photos.getChildCount(); i++) n += ((ViewGroup) photos.getChildAt(i)).getChildCount();
        return n;
    }
}
