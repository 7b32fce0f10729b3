/*
 * Shows a looping, auto-advancing image pager of carousel items for one module. showCarousel first
 * restores the list last serialized to a per-module cache file, then requests the list from the
 * server through JSONTask; handleHttpResult replaces mItems, rebuilds the pages and rewrites the
 * cache. rebuildUI runs on the Activity's UI thread. It keeps a pool of ImageViews (one per item,
 * or four for two items) and one dot per item, and the adapter reports Integer.MAX_VALUE pages, so
 * every page position maps to a view and an item by modulo. A single-thread scheduler runs
 * SlideShowTask every 4 seconds, which posts to handler to move the pager one page forward unless
 * a touch or a rebuild has cleared mAutoPlay.
 */
package com.dalvotia.app.and.dailylife.service.carousel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.dalvotia.app.and.dailylife.service.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselView extends FrameLayout implements JSONTask.IJSONResponse {
    private static final String DEBUG_TAG = "carousel";
    /**
     * Together with mDataId this picks both the cache file name and the request URL.
     */
    private int mModuleId=0;
    private String mDataId="";
    private ArrayList<CarouselItem> mItems=new ArrayList<>();
    /**
     * The tag is the CarouselItem set in rebuildUI, and a module of 0 or less makes a click do
     * nothing.
     */
    private View.OnClickListener mOnImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CarouselItem item=(CarouselItem)v.getTag();
            if (item.module>0) {
                ModuleHelper.showModule(item.module, item.data);
            }
        }
    };
    /**
     * Every message, whatever its what value, triggers a rebuild; loadFromFile sends one after
     * reading the cache.
     */
    private Handler mUIHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            rebuildUI();
        }
    };
    private ImageView[] mDotViewList;// 图片标题正文的那些点

    /**
     * Set after the first non-empty rebuild moves the pager to page 1000, so later rebuilds keep
     * the user's current page.
     */
    private boolean mSetupPage=false;
    /**
     * Pool of page views; a page position modulo this size picks its view.
     */
    private List<ImageView> mImageViewList = new ArrayList<>();

    private ViewPager mViewPage;
    private int mCurrent = 0;// 当前图片的索引号
    /**
     * 是否自动播放 * */
    private boolean mAutoPlay = true;
    /**
     * SlideShowTask holds this lock while it checks mAutoPlay and advances mCurrent.
     */
    private Object mAtom = new Object();

    /**
     * Null while stopped; startCarousel creates an executor only when this is null, so repeated
     * starts do not stack timers.
     */
    private ScheduledExecutorService mScheduledExecutorService=null;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @TargetApi(21)
    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    /**
     * Inflates R.layout.carousel into this view, wires the adapter and listeners, and starts the
     * timer at once; until items arrive, SlideShowTask returns early.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v=inflater.inflate(R.layout.carousel, this, true);
        mViewPage=(ViewPager)v.findViewById(R.id.vipImages);
        mViewPage.setFocusable(true);
        // The adapter field has no initializer, so field initialization does not overwrite this
        // assignment.
        adapter=new ImagePagerAdapter();
        mViewPage.setAdapter(adapter);
        mViewPage.addOnPageChangeListener(new ImagePageChangeListener());
        mViewPage.setOnTouchListener(new ImagePageTouchListener());

        startCarousel();
    }

    /**
     * 获取图片
     * @return 图片列表
     */
    public ArrayList<CarouselItem> getItems() {
        return mItems;
    }

    /**
     * For example, module 5 with data id "12" gives the file "5_12", and module 5 with an empty
     * data id gives "5". The directory is created if it is missing.
     */
    private File carouselFileName() {
        File cacheDir=Utils.getDiskCacheDir("carousel");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String fileName=String.valueOf(mModuleId);
        if (mDataId.length()>0) {
            fileName=fileName+"_"+mDataId;
        }
        return new File(cacheDir, fileName);
    }

    public void startCarousel() {
        Log.d(DEBUG_TAG, "start");
        // Start Carousel
        if (mScheduledExecutorService==null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // First slide after 1 second, then one every 4 seconds.
            mScheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
        }
    }
    public void stopCarousel() {

        if (mScheduledExecutorService!=null) {
            mScheduledExecutorService.shutdown();
            // Clearing the reference lets a later startCarousel create a fresh executor, since a
            // shut-down one cannot be reused.
            mScheduledExecutorService=null;
            Log.d(DEBUG_TAG, "stop");
        }
    }
    public void showCarousel(int moduleId) {
        showCarousel(moduleId, "");
    }
    /**
     * dataId must be non-null because its length is read. The cached list appears first and stays
     * until the server answers; for example, module 3 with data id "7" requests
     * "svr/ad/carousel/3/7".
     */
    public void showCarousel(int moduleId, String dataId) {
        mModuleId=moduleId;
        mDataId=dataId;
        // 从文件里读出
        loadFromFile();

        // 从服务器加载
        String url=String.format("svr/ad/carousel/%d", moduleId);
        if (dataId.length()>0) {
            url=url+"/"+dataId;
        }
        // The response comes back through handleHttpResult.
        JSONTask.getTaskWithCity(this).execute(url);
    }
    // 从文件中读出集合，适用于网络不可用时，显示上次网络的缓存
    private void loadFromFile() {
        // Any read or class error is printed, and mItems keeps its previous content.
        try {
            File cacheFile=carouselFileName();
            if (cacheFile.exists()) {
                try (FileInputStream fis=new FileInputStream(cacheFile); ObjectInputStream ois=new ObjectInputStream(fis)) {
                    mItems =(ArrayList<CarouselItem>) ois.readObject();
                    // The rebuild goes through mUIHandler rather than being called directly.
                    mUIHandler.sendEmptyMessage(0);
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 构建用户界面
    private void rebuildUI() {

        Context context=getContext();
        // Only an Activity context can run the rebuild, so with any other context the pages are
        // not rebuilt.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAutoPlay = false;
                    // Two items get two views each: the pages on either side of the shown one hold
                    // the same item, and a view can be on one page only.
                    int views = mItems.size() == 2 ? 4 : mItems.size();
                    // Drops image views beyond the views needed. The remaining ones are reused and
                    // re-tagged below.
                    destroyBitmaps(views);

                    // 展示圈圈
                    LinearLayout dotLayout = (LinearLayout) findViewById(R.id.lnlDots);
                    dotLayout.removeAllViews();
                    // With no items the whole carousel is hidden; the timer keeps running but
                    // SlideShowTask skips.
                    if (mItems.size()==0) {
                        setVisibility(GONE);
                    } else {
                        if (mItems.size()==1) {
                            dotLayout.setVisibility(GONE);
                        } else {
                            dotLayout.setVisibility(VISIBLE);
                        }
                        setVisibility(VISIBLE);
                        // dot view
                        mDotViewList = new ImageView[mItems.size()];

                        // image

                        for (int i = 0; i < views; i++) {
                            if (i>=mImageViewList.size()) {
                                ImageView imageView = new ImageView(getContext());
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // 为图片设置点击事件响应
                                imageView.setOnClickListener(mOnImageClick);
                                mImageViewList.add(imageView);
                            }
                            // 给图片标注Tag，点击时好区分来自哪个对象
                            mImageViewList.get(i).setTag(mItems.get(i % mItems.size()));
                            if (i >= mItems.size()) {
                                continue;
                            }
                            mDotViewList[i] = new ImageView(getContext());
                            // The dot for the pager's current page modulo the item count starts
                            // selected.
                            if (i== mViewPage.getCurrentItem()% mItems.size()) {
                                mDotViewList[i].setImageResource(R.mipmap.selected);
                            } else {
                                mDotViewList[i].setImageResource(R.mipmap.not_selected);
                            }
                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = 4;
                            params.rightMargin = 4;
                            dotLayout.addView(mDotViewList[i], params);
                        }

                        // The adapter's page count depends on the pool size, so it must be told
                        // after the pool changes.
                        mViewPage.getAdapter().notifyDataSetChanged();
                        // 如果上面没有加到1000
                        if (!mSetupPage) {
                            // 设置第一屏
                            mViewPage.setCurrentItem(1000, false);
                            mDotViewList[1000%mDotViewList.length].setImageResource(R.mipmap.selected);
                            mSetupPage=true;
                        }
                        // Auto-play was switched off at the start of the rebuild; it resumes here,
                        // and startCarousel restarts the timer if it was stopped.
                        mAutoPlay=true;
                        startCarousel();
                    }
                }
            });
        }
    }

    @Override
    public void handleHttpResult(int reqId, Object result) throws JSONException {
        JSONObject r = (JSONObject)result;
        if (r != null) {
            mItems.clear();
            JSONArray arr = r.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                // r is reused to hold each entry object.
                r = arr.getJSONObject(i);
                CarouselItem item=new CarouselItem();
                item.id = r.getString("id");
                item.title = r.getString("name");
                item.image = r.getString("photo");
                item.module = r.getInt("module");
                item.data = r.getString("data");
                item.url = r.getString("url");
                mItems.add(item);
            }
            rebuildUI();


            // 保存到文件
            saveToFile();
        }
    }
    private void saveToFile() {
        // Overwrites the cache file with the whole current list.
        try (FileOutputStream fos=new FileOutputStream(carouselFileName()); ObjectOutputStream oos=new ObjectOutputStream(fos)) {
            oos.writeObject(mItems);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // SlideShowTask sends obtainMessage() with what 0; each such message moves the pager
            // one page forward, with animation.
            if (msg.what == 0) {
                if (mViewPage!=null) {
                    mViewPage.setCurrentItem(mViewPage.getCurrentItem()+1);
                }
            }
        }
    };

    private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            G.dLog(DEBUG_TAG, String.valueOf(position));
            // Index of the current page's view within the image pool.
            mCurrent = position % mImageViewList.size();
            for (int i = 0; i < mDotViewList.length; i++) {
                // For example, page 1003 with 3 items selects dot 1.
                if (i == position % mItems.size()) {
                    mDotViewList[i].setImageResource(R.mipmap.selected);
                } else {
                    mDotViewList[i].setImageResource(R.mipmap.not_selected);
                }
            }

        }

    }

    private ImagePagerAdapter adapter;
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * One view gives one page that cannot be swiped, no views give no pages, and otherwise the
         * count is effectively endless.
         */
        public int getCount() {
            // if there's only one image, don't swipe
            if (mImageViewList.size()==1) {
                return mImageViewList.size();
            } else {
                return mImageViewList.size()==0?0:Integer.MAX_VALUE;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions map to views by modulo; for example, 1001 with 3 views gives 2. Two items
            // have four views, so the item is the view's index modulo the item count.
            position %= mImageViewList.size();
            View iv = mImageViewList.get(position);
            ImageCacheManager.show(mItems.get(position % mItems.size()).image, iv);
            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached first.
            ViewParent vp = iv.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(iv);
            }
            container.addView(iv);
            return iv;
        }
    }

    private class ImagePageTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and move pause auto-play, and every other action, including up and cancel,
            // resumes it. Returning false lets the pager still handle the swipe.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下
                    mAutoPlay = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mAutoPlay = false;
                    break;
                case MotionEvent.ACTION_UP:
                    mAutoPlay = true;
                default:
                    mAutoPlay = true;
                    break;
            }
            return false;
        }
    }

    /**
     * 这里应用 java schedule 服务， 自动启动一个线程，按照 4 秒的间隔滚动图片 * */
    private class SlideShowTask implements Runnable {
        @Override
        public void run() {

            synchronized (mAtom) {
                // Skips a tick while the user is touching the pager, while a rebuild is running,
                // or when there are no items.
                if (!mAutoPlay || mItems.size()==0) {
                    return;
                }
                // Wraps by item count; the page actually shown is chosen by handler from the
                // pager's current page.
                mCurrent = (mCurrent + 1) % mItems.size();
                handler.obtainMessage().sendToTarget();
            }
        }
    }

    private void destroyBitmaps() {
        // Empties the whole pool.
        destroyBitmaps(0);
    }

    private void destroyBitmaps(int from) {
        // Runs from the end so that each removal by index leaves the lower indices in place. For
        // example, a pool of 4 with from 2 removes indices 3 and then 2.
        for (int i = mImageViewList.size() - 1; i >= from; i--) {
            ImageView imageView = mImageViewList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                // Clears the drawable's callback and detaches the view before dropping it from the
                // pool.
                drawable.setCallback(null);
            }
            ViewParent viewParent = imageView.getParent();
            if (viewParent != null) {
                ViewGroup viewGroup = (ViewGroup) viewParent;
                viewGroup.removeView(imageView);
            }
            mImageViewList.remove(i);
        }
        // Tells the adapter, because the page count depends on the pool size.
        mViewPage.getAdapter().notifyDataSetChanged();
    }

}
