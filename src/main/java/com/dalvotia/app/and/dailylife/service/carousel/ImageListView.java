/*
 * A FrameLayout that shows a list of image strings in a ViewPager, with one indicator dot per
 * image, and can flip through them on a timer. With two or more images the adapter reports
 * Integer.MAX_VALUE pages and maps each page to a reused view by modulo, so swiping wraps around
 * in both directions. showImages copies the list and rebuildUI recreates the image views and dots,
 * then jumps to a page near the middle of the range that maps to image 0. startCarousel schedules
 * a background task every four seconds that posts a message to a Handler, and the Handler advances
 * the pager one page. The page-change listener then highlights the matching dot, and stopCarousel
 * shuts the executor down so a later startCarousel can create a new one.
 */
package com.dalvotia.app.and.dailylife.service.carousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageListView extends FrameLayout {

    private static final String DEBUG_TAG = "carousel";

    private int mModuleId = 0;
    private String mDataId = "";
    /**
     * The image strings in display order; getItems hands out this same list, not a copy.
     */
    private ArrayList<String> mItems = new ArrayList<>();
    private View.OnClickListener mOnImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String image = (String) v.getTag();
        }
    };


    private ViewPager mViewPage;
    /**
     * One view per image, or four when there are two images; the adapter picks from these by page
     * position modulo this size.
     */
    private List<ImageView> mImageViewList = new ArrayList<ImageView>();
    /**
     * One dot per image, sized in rebuildUI; the extra views for two images get no dot.
     */
    private ImageView[] mDotViewList;
    private int mCurrent = 0;

    private boolean mAutoPlay = true;
    /**
     * Non-null only while the carousel runs, which is how startCarousel and stopCarousel tell
     * whether a timer exists.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Lock held by the slide task while it updates mCurrent and posts the next-page message.
     */
    private Object mAtom = new Object();


    public ImageListView(Context context) {
        this(context, null);
    }

    public ImageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        // With attachToRoot set, inflate returns this view, so findViewById searches the inflated
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.image_list, this, true);
        mViewPage = (ViewPager) view.findViewById(R.id.vipImages);
        mViewPage.setFocusable(true);
        // The adapter is set before any images exist, so getCount is 0 until showImages fills the
        // list.
        mViewPage.setAdapter(new ImagePagerAdapter());
        mViewPage.addOnPageChangeListener(new ImagePageChangeListener());
    }


    public ArrayList<String> getItems() {
        return mItems;
    }

    /**
     * Created along with the view, so it runs messages on that thread's looper and the pager is
     * only moved there; each message advances one page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mViewPage != null)
                mViewPage.setCurrentItem(mViewPage.getCurrentItem() + 1);
        }
    };

    public void startCarousel() {
        Log.d(DEBUG_TAG, "start");

        // A second call while running does nothing, so tasks never stack up.
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The first slide comes after 1 second, then one every 4 seconds.
            mScheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
        }
    }

    public void stopCarousel() {
        if (mScheduledExecutorService != null) {
            // shutdown stops further scheduled runs; clearing the field lets startCarousel build a
            // fresh executor.
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
            Log.d(DEBUG_TAG, "stop");
        }
    }

    public void showImages(List<String> images) {
        mItems.clear();
        // The caller's elements are copied into mItems, so later changes to the argument don't
        // reach the view.
        mItems.addAll(images);
        rebuildUI();
    }

    private void rebuildUI() {
        // Detaches the drawables of the old views before those views are dropped from the list.
        destroyBitmaps();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lnlDots);
        linearLayout.removeAllViews();

        mImageViewList.clear();

        // With no images the whole view is hidden and no dots or views are built.
        if (mItems.size() == 0) {
            this.setVisibility(GONE);
            return;
        }
        // A single image shows no dot row.
        if (mItems.size() == 1) {
            linearLayout.setVisibility(GONE);
        } else {
            linearLayout.setVisibility(VISIBLE);
        }

        this.setVisibility(VISIBLE);

        mDotViewList = new ImageView[mItems.size()];
        // 热点个数与图片特殊相等

        // Two images get two views each: the pages on either side of the shown one hold the same
        // image, and a view can be on one page only.
        int views = mItems.size() == 2 ? 4 : mItems.size();
        for (int i = 0; i < views; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(mOnImageClick);
            // With two images the four views get images 0, 1, 0, 1.
            imageView.setTag(mItems.get(i % mItems.size()));
            mImageViewList.add(imageView);
            if (i >= mItems.size()) {
                continue;
            }

            // 热点图,由于中间会有间隔需要创建LinearLayout.LayoutParams
            mDotViewList[i] = new ImageView(getContext());
            if (i == 0) {// 默认选中第一张图片
                mDotViewList[i].setImageResource(R.mipmap.selected);
            } else {
                mDotViewList[i].setImageResource(R.mipmap.not_selected);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, giving 8px between neighbouring dots.
            params.leftMargin = 4;
            params.rightMargin = 4;
            linearLayout.addView(mDotViewList[i], params);
        }
        // Makes the pager read getCount again for the new view list.
        mViewPage.getAdapter().notifyDataSetChanged();
        // Starts near the middle of the virtual range, rounded down to a multiple of the view
        // count so the page maps to image 0 and the user can swipe backwards. With 4 views:
        // 1073741823 % 4 = 3, so the start page is 1073741820.
        mViewPage.setCurrentItem(Integer.MAX_VALUE / 2
                - Integer.MAX_VALUE / 2 % mImageViewList.size());
    }


    /**
     * Runs on the executor thread, so it touches no views and only posts a message for the Handler
     * to act on.
     */
    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            synchronized (mAtom) {
                if (mAutoPlay) {
                    mCurrent = (mCurrent + 1) % mItems.size();
                    handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
                }
            }
        }
    }

    /**
     * 当ViewPager中页面的状态发生改变时调用
     */
    private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            G.dLog(DEBUG_TAG, String.valueOf(position));
            mCurrent = position % mImageViewList.size();
            // 设置热点背景
            for (int i = 0; i < mDotViewList.length; i++) {
                // For example, with two images page 1073741821 gives 1073741821 % 2 = 1, so dot 1
                // is selected and the others are cleared.
                if (i == position % mItems.size()) {
                    mDotViewList[i].setImageResource(R.mipmap.selected);
                } else {
                    mDotViewList[i].setImageResource(R.mipmap.not_selected);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 填充ViewPager的数据适配器
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One view gives a single fixed page, none gives 0, and two or more give
            // Integer.MAX_VALUE so the pager can scroll on in either direction.
            return mImageViewList.size() == 1 ? mImageViewList.size()
                    : mImageViewList.size() == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Pages are not removed here; instantiateItem takes a reused view out of its old parent
         * before adding it again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With two images there are four views, so the pages on either side of the shown one
            // get different view objects.
            int index = position % mImageViewList.size();

            ImageView imageView = mImageViewList.get(index);
            // Maps the view to its image; with two images index 3 gives 3 % 2 = 1, the second
            // image.
            ImageCacheManager.show(mItems.get(index % mItems.size()), imageView);

            // 如果View已经在之前添加到了一个父组件，则必须先remove，否则会抛出IllegalStateException。
            ViewParent vp = imageView.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(imageView);
            }
            container.addView(imageView);
            return imageView;
        }
    }

    /**
     * Clears each old drawable's callback so it no longer refers to its view.
     */
    private void destroyBitmaps() {
        for (int i = 0; i < mImageViewList.size(); i++) {
            ImageView imageView = mImageViewList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                // Unlink Drawable from View
                drawable.setCallback(null);
            }
        }
    }
}
