/*
 * Shows one numbered issue of a goods case: a header row with photos, counts, progress and a state
 * panel, a pageable list of purchase records under it, a horizontal strip of sibling issues to
 * switch between, and a footer whose status line and button follow login and case state. Case data
 * from "svr/goods/<id>" fills the shared mData, and mDataStyle records how much of it the header
 * may show. Each path that loads a case leaves the records empty with mHasMore true and notifies
 * the record adapter, so the trailing "more" row is bound and pulls the first page through
 * loadBoughtRecord. Both request kinds return through handleHttpResult, keyed by JSON_CASE and
 * JSON_RECORD. Sharing fetches a title, snapshots the main view and composes an image on a worker
 * thread.
 */
package com.dalvotia.app.and.dailylife.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.config.Constants;
import de.hdodenhof.circleimageview.CircleImageView;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.TimeTextView;
import com.dalvotia.app.and.dailylife.helper.UtilsHelper;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.helper.WechatHelper;
import com.dalvotia.app.and.dailylife.purchase.OrderActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.dalvotia.app.and.dailylife.service.carousel.ImageListView;
import com.dalvotia.app.and.dailylife.show.MyLinearLayoutManager;
import com.dalvotia.app.and.dailylife.show.ShowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the response handler for its own requests, the click listener for the footer, header
 * rows and share button, and the target of the share-scene picker.
 */
public class CaseActivity extends BaseActivity implements JSONTask.IJSONResponse, View.OnClickListener, WechatHelper.OnSelectShareTo {
    /**
     * Request codes handed to JSONTask and returned to handleHttpResult, which uses them to choose
     * parseCaseData or parseRecordData and to clear mLoading only for record replies.
     */
    private static final int JSON_CASE = 0;
    private static final int JSON_RECORD = 1;

    /**
     * Called with the chosen scene by the picker opened from btnShare. It first fetches the share
     * title with the loading state on; only a reply whose "ok" is true goes on to build the image,
     * and a null or failed reply does nothing.
     */
    @Override
    public void shareTo(final int scene) {
        JSONTask task = JSONTask.getTaskWithCity(new JSONTask.IJSONResponse() {
            @Override
            public void handleHttpResult(int requestCode, Object jsonHttp) throws JSONException {
                if (jsonHttp != null) {
                    JSONObject json = (JSONObject)jsonHttp;
                    if (json.getBoolean("ok")) {
                        final String shareText = json.getJSONObject("config").getString("title");

                        // The snapshot of lnlMain is taken here, before the worker thread starts;
                        // the thread itself only works on bitmaps. A missing view or a failed
                        // conversion ends the share with no message.
                        View productView = findViewById(R.id.lnlMain);
                        if (productView != null) {
                            Bitmap productTemp = UtilsHelper.convertViewToBitmap(productView);
                            if (productTemp != null) {
                                // The snapshot is scaled to a fixed 576 by 476 and the full-size
                                // copy recycled at once. product is final so the worker can use
                                // it, and from then on the worker owns it and recycles it in its
                                // finally block.
                                final Bitmap product = Bitmap.createScaledBitmap(productTemp, 576, 476, true);
                                productTemp.recycle();

                                // Decoding the background and drawing run off the calling thread.
                                // The finally block recycles both bitmaps whether or not
                                // shareImage throws, so shareImage has to be done with img by the
                                // time it returns.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Bitmap img = null;

                                        try {
                                            Drawable d = ContextCompat.getDrawable(CaseActivity.this, R.drawable.share_case_bg);
                                            Bitmap temp = UtilsHelper.drawableToBitmap(d);
                                            // The background is scaled to 750 by 1334 and its
                                            // intermediate bitmap freed; the canvas below draws
                                            // onto this scaled copy, with the product snapshot at
                                            // (86, 204) and the avatar and title placed by helper
                                            // calls.
                                            img = Bitmap.createScaledBitmap(temp, 750,1334, true);
                                            temp.recycle();

                                            Canvas canvas = new Canvas(img);
                                            UtilsHelper.mergeAvatar(canvas, 88, 78, 82);

                                            canvas.drawBitmap(product, 86F, 204F, null);

                                            UtilsHelper.writeShareText(canvas, shareText, Color.WHITE, 30F, 484, 189, 94);

                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();

                                            WechatHelper.shareImage(Constants.MODULE_CASE, mData.id, scene, img);

                                        } catch (Exception ex) {
                                            // A failure anywhere above is only printed; no share
                                            // happens, and the finally block still frees the
                                            // bitmaps.
                                            ex.printStackTrace();
                                        } finally {
                                            if (img != null && !img.isRecycled()) {
                                                img.recycle();
                                            }
                                            if (!product.isRecycled()) {
                                                product.recycle();
                                            }
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
            }
        });
        task.setLoading(true);
        task.execute("svr/subsidy/caseShareText");
    }

    /**
     * Paging flags for the record list: mHasMore adds the trailing "more" row, mGettingMore tells
     * parseRecordData to append rather than replace, and mLoading lets only one record request run
     * until handleHttpResult clears it.
     */
    private boolean mHasMore = true;
    private boolean mGettingMore = false;
    private boolean mLoading = false;

    /**
     * Sibling issues shown in the strip. onCreate seeds it with the current case alone;
     * parseCaseData rebuilds it from the reply's "cases" array only when that array's length
     * differs. Row 0 is treated as the latest issue by the strip's state word and by the
     * two-caption button.
     */
    private ArrayList<CaseTitle> mCaseTitles = new ArrayList<CaseTitle>();
    private RecyclerView mCaseTitleView;
    private TitleAdapter mCaseAdapter;
    private SwipeRefreshLayout mMainSwipeRefresh;
    /**
     * The header row's view, set by TopHolder; showData gives it a 40 dp top padding when the
     * strip shows and none otherwise.
     */
    private View mMainLinearLayout;
    private LinearLayout mBuyLayout;
    private LinearLayout mBuyTowCaptionLayout;
    private TextView mStateView;
    private LinearLayout mBoughtLayout;
    private TextView mBoughtView;
    private RecyclerView mRecordRecyclerView;
    private RecordAdapter mBoughtAdapter;

    private void switchCase(String id, Bundle args) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView has to run before the extras are read, since mBoughtAdapter is created there
        // and notified at the end of this method.
        super.onCreate(savedInstanceState);

        initView();
        Bundle bundle = getIntent().getExtras();
        // The "id" extra is required. A "number" extra means the caller also passed name, counts
        // and state, so the header can show those as mDataStyle 1 while the full reply is awaited.
        mData.id = bundle.getString("id");
        if (bundle.containsKey("number")) {
            mData.number = bundle.getInt("number");
            mData.name = bundle.getString("name");
            mData.quantity = bundle.getInt("quantity");
            mData.sold = bundle.getInt("sold");
            mData.state = bundle.getInt("state");

            mDataStyle = 1;
        }
        // Only the case is requested here; the first page of records is pulled when the notify
        // below binds the "more" row, since the list starts empty with mHasMore true.
        JSONTask.getTaskWithSession(JSON_CASE, this).execute("svr/goods/" + mData.id);
        // Seeds the strip with the current case, so it holds one entry and stays hidden until
        // parseCaseData brings more.
        mCaseTitles.add(new CaseTitle(mData.id, mData.number));
        mBoughtAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_case;
    }

    @Override
    protected void onResume() {
        // Recomputes the footer each time the activity comes back, so the login-dependent status
        // line and button are redrawn from G.isLogin and mData.
        super.onResume();
        updateFooter();
    }

    private void initView() {
        findViewById(R.id.btnShare).setOnClickListener(this);

        // The strip scrolls horizontally; its adapter reads mCaseTitles and mData directly rather
        // than holding copies.
        mCaseTitleView = (RecyclerView)findViewById(R.id.rcvCases);
        MyLinearLayoutManager caseLayoutManager = new MyLinearLayoutManager(this);
        caseLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCaseTitleView.setLayoutManager(caseLayoutManager);

        mCaseAdapter = new TitleAdapter(this);
        mCaseTitleView.setAdapter(mCaseAdapter);

        mMainSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.srlMain);
        // Pull to refresh reloads the current case and restarts the record list from its first
        // page.
        mMainSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadCase();
            }
        });

        mBuyLayout = (LinearLayout)findViewById(R.id.lnlBuy);
        mBuyTowCaptionLayout = (LinearLayout)findViewById(R.id.lnlBuyTowCaption);
        mBoughtLayout = (LinearLayout)findViewById(R.id.lnlBought);
        mBoughtView = (TextView)findViewById(R.id.txvBought);
        mStateView = (TextView)findViewById(R.id.txvState);
        // Both buy layouts share onClick; the setButton overloads keep only one of them visible at
        // a time.
        mBuyLayout.setOnClickListener(this);
        mBuyTowCaptionLayout.setOnClickListener(this);

        mRecordRecyclerView = (RecyclerView)findViewById(R.id.rcyRecord);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecordRecyclerView.setLayoutManager(linearLayoutManager);

        mBoughtAdapter = new RecordAdapter();
        mRecordRecyclerView.setAdapter(mBoughtAdapter);

        // While a refresh is running the listener returns true, which consumes touches on the
        // record list so it can't be scrolled or tapped; otherwise it returns false and the list
        // handles them.
        mRecordRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return mMainSwipeRefresh.isRefreshing();

            }
        });
    }



    /**
     * One strip entry: the case id used to load it and its issue number, which toString formats
     * for display, e.g. number 12 gives "第12期".
     */
    private class CaseTitle {
        public String id = "";
        public int number = 0;

        public CaseTitle(String id, int number) {
            this.id = id;
            this.number = number;
        }

        @Override
        public String toString() {
            return String.format("第%d期", number);
        }
    }

    /**
     * Binds mCaseTitles into the strip; each row shows the issue label, a state word and a focus
     * mark on the case currently in mData.
     */
    private final class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;

        public TitleAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new  TitleHolder(mInflater.inflate(R.layout.case_titles_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row is bound from mCaseTitles at the same index; the focus mark shows only on
            // the row whose id equals mData.id, and the row view is tagged with its CaseTitle so
            // mOnTitleClick can find it.
            CaseTitle caseTitle = mCaseTitles.get(position);
            ((TitleHolder)holder).mTitle.setText(caseTitle.toString());
            // Rows default to "已开奖". Only row 0 looks at mData.lastCaseState: 0 gives the red
            // "进行中" markup, 1 or 2 give "即将开奖", and any other value keeps the default.
            // Html.fromHtml renders the font colour and passes plain text through.
            String stateOpening = "<font color='#cf1f39'>进行中</font>";
            String state = "已开奖";
            if (position == 0) {
                switch (mData.lastCaseState) {
                    case 0:
                        state = stateOpening;
                        break;
                    case 1:
                        state = "即将开奖";
                        break;
                    case 2:
                        state = "即将开奖";
                        break;
                }
            }
            ((TitleHolder)holder).mState.setText(Html.fromHtml(state));
            ((TitleHolder)holder).mFocus.setVisibility(mData.id.equals(caseTitle.id) ? View.VISIBLE : View.INVISIBLE);
            ((TitleHolder)holder).itemView.setTag(caseTitle);
        }

        @Override
        public int getItemCount() {
            return mCaseTitles.size();
        }

        private class TitleHolder extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private TextView mState;
            private View mFocus;
            public TitleHolder(View view) {
                super(view);
                mTitle = (TextView)view.findViewById(R.id.txvNumber);
                mState = (TextView)view.findViewById(R.id.txvState);
                mFocus = view.findViewById(R.id.viwFocus);
                // The listener is set once per holder and reads the tag at click time, so a
                // recycled row loads whichever case it is bound to now.
                view.setOnClickListener(mOnTitleClick);
            }
        }

        private View.OnClickListener mOnTitleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old records are dropped, and the list told, before the chosen case loads. The
                // chosen case is current at once, so the page request of the "more" row starts
                // from 0 for the new case.
                mBoughtRecords.clear();
                mHasMore = true;
                CaseTitle caseTitle = (CaseTitle)v.getTag();
                mData.id = caseTitle.id;
                mBoughtAdapter.notifyDataSetChanged();
                JSONTask.getTaskWithSession(JSON_CASE, CaseActivity.this).execute("svr/goods/" + caseTitle.id);
            }
        };

        /**
         * Scrolls the strip to the first row whose id matches mData.id; if none matches the strip
         * stays where it is. Called from the header's posted runnable after the strip is rebound.
         */
        public void focusCurrent() {
            for (int i = 0; i < mCaseTitles.size(); i++) {
                if (mCaseTitles.get(i).id.equals(mData.id)) {
                    mCaseTitleView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Lays the record list out as one header row at position 0, then one row per entry of
     * mBoughtRecords, then a trailing "more" row while mHasMore is true.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_TOP = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_MORE = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any view type other than TYPE_TOP and TYPE_ITEM inflates the "more" row.
            return viewType == TYPE_TOP
                    ? new TopHolder(inflater.inflate(R.layout.case_activity_top, parent, false))
                    : (viewType == TYPE_ITEM)
                    ? new RecordHolder(inflater.inflate(R.layout.case_bought_record_item, parent, false))
                    : new MoreHolder(inflater.inflate(R.layout.more_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Record rows are shifted by one because row 0 is the header, so position 3 shows
            // mBoughtRecords.get(2).
            if (holder instanceof TopHolder) {
                ((TopHolder)holder).showData();
            } else if (holder instanceof RecordHolder) {
                ((RecordHolder)holder).showData(position - 1);
            } else if (holder instanceof MoreHolder) {
                // Binding the "more" row fetches the next page, so scrolling it into view loads
                // more without a tap; mLoading keeps a repeat bind from sending a second request
                // while one is out.
                loadBoughtRecord(true);
            }
        }

        @Override
        public int getItemCount() {
            // Example: 10 records with mHasMore true give 1 + 10 + 1 = 12 rows; after a short page
            // sets mHasMore false, 17 records give 18.
            return 1 + mBoughtRecords.size() + (mHasMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // With 10 records and mHasMore true, position 11 gives 11 - 1 = 10, which equals the
            // size, so it is TYPE_MORE; without mHasMore there is no such row and every position
            // past 0 is a record.
            return position == 0 ? TYPE_TOP
                : (mHasMore && position - 1 == mBoughtRecords.size()
                ? TYPE_MORE : TYPE_ITEM);
        }

        /**
         * Header row. Its view doubles as mMainLinearLayout, and showData fills it in stages set
         * by mDataStyle.
         */
        private class TopHolder extends RecyclerView.ViewHolder {
            private ImageListView mImageListView;
            private TextView mNameView;
            private TextView mNumberView;
            private ProgressBar mProgressBar;
            private TextView mQuantityView;
            private TextView mSoldView;
            private TextView mStockView;
            private final LinearLayout mContent;

            private View mFriendPanel;
            private TextView mFriendView;

            private View mCountDownPanel;
            private TimeTextView mCountDownView;

            private View mLuckyDogPanel;

            private TextView mWinningNicknameView;
            private ImageView mWinningAvatarView;
            private TextView mBoughtQuantityView;
            private TextView mBoughtTimeView;
            private TextView mLotteryTimeView;
            private TextView mLuckyCodeView;

            public TopHolder(View view) {
                super(view);

                // Stored on the activity so showData can set its top padding; each new header
                // holder replaces it.
                mMainLinearLayout = view;
                mImageListView = (ImageListView)view.findViewById(R.id.crvImageList);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mImageListView.getLayoutParams();
                // Photo area height is the screen width divided by 1.8, e.g. 1080 px wide gives
                // 600 px.
                params.height = (int)(G.screenWidth / 1.8);
                mImageListView.setLayoutParams(params);
                mNameView = (TextView) view.findViewById(R.id.txvName);
                mNumberView = (TextView) view.findViewById(R.id.txvNumber);
                mProgressBar = (ProgressBar) view.findViewById(R.id.prbProgress);
                mQuantityView = (TextView) view.findViewById(R.id.txvQuantity);
                mSoldView = (TextView) view.findViewById(R.id.txvSold);
                mStockView = (TextView) view.findViewById(R.id.txvStock);
                mContent = (LinearLayout) view.findViewById(R.id.llContent);

                mFriendPanel = view.findViewById(R.id.rllFriends);
                mFriendView = (TextView)view.findViewById(R.id.txvFriends);

                mCountDownPanel = view.findViewById(R.id.lnlCountDown);
                mCountDownView = (TimeTextView)view.findViewById(R.id.ttvTime);
                mCountDownView.setColonWhite();

                mLuckyDogPanel = view.findViewById(R.id.rllLuckyDog);

                mWinningNicknameView = (TextView) view.findViewById(R.id.txvWinning);
                mWinningAvatarView = (ImageView) view.findViewById(R.id.imvAvatar);
                mBoughtQuantityView = (TextView) view.findViewById(R.id.txvBoughtQuantity);
                mBoughtTimeView = (TextView) view.findViewById(R.id.txvBoughtTime);
                mLotteryTimeView = (TextView) view.findViewById(R.id.txvRanTime);
                mLuckyCodeView = (TextView) view.findViewById(R.id.txvLuckyCode);

                // These three rows route to the activity's onClick: the product detail page, shows
                // for the product, and one more page of records.
                view.findViewById(R.id.rllProductDetail).setOnClickListener(CaseActivity.this);
                view.findViewById(R.id.rllShow).setOnClickListener(CaseActivity.this);
                view.findViewById(R.id.rllBoughtRecord).setOnClickListener(CaseActivity.this);
            }

            /**
             * Runs on every bind of row 0, that is after each notify of the record adapter. It
             * hides all three state panels and refreshes the footer first, then sets the strip and
             * padding, then fills fields only as far as mDataStyle allows.
             */
            public void showData() {
                mFriendPanel.setVisibility(View.GONE);
                mCountDownPanel.setVisibility(View.GONE);
                mLuckyDogPanel.setVisibility(View.GONE);

                updateFooter();

                // With at most one issue the strip is hidden and the header has no top padding;
                // with more, the strip is shown and the header pushed down 40 dp.
                if (mCaseTitles.size() <= 1) {
                    mCaseTitleView.setVisibility(View.GONE);
                    mMainLinearLayout.setPadding(0, 0, 0, 0);
                } else {
                    // This runs while the list lays out its header. The strip is changed after that
                    // pass, as a layout request made during it can be dropped or left waiting.
                    mCaseTitleView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCaseTitleView.setVisibility(View.VISIBLE);
                            mCaseAdapter.notifyDataSetChanged();
                            mCaseAdapter.focusCurrent();
                        }
                    });
                    mMainLinearLayout.setPadding(0, (int)UtilsHelper.dp2px(40), 0, 0);
                }

                // Style 0 means only the id is known, so no field is filled.
                if (mDataStyle == 0) {
                    return;
                }

                mNameView.setText(mData.name);
                mNumberView.setText(String.format("期号：第%d期", mData.number));
                mQuantityView.setText(mData.quantity + "人次");
                mSoldView.setText(mData.sold + "人次");
                // The subtraction runs before the text is appended, so quantity 200 and sold 37
                // show "163人次".
                mStockView.setText(mData.quantity - mData.sold + "人次");

                // Style 1 stops at the fields passed in the intent; photos, progress and panels
                // wait for the server reply.
                if (mDataStyle == 1) {
                    return;
                }

                mImageListView.showImages(mData.photos);
                // Progress is the sold share as a truncated whole percent: 37 of 200 gives 18.5,
                // shown as 18.
                mProgressBar.setProgress((int)(100.0 * mData.sold / mData.quantity));

                mFriendPanel.setVisibility(View.GONE);
                mCountDownPanel.setVisibility(View.GONE);
                mLuckyDogPanel.setVisibility(View.GONE);
                // Shown again after a drawn case hid them, when the strip or "去夺宝" loads another case.
                itemView.findViewById(R.id.viewLine).setVisibility(View.VISIBLE);
                mContent.setVisibility(View.VISIBLE);
                // STATE_OPENING and STATE_QUICK_SOLD_OUT show friends, STATE_SOLD_OUT the
                // countdown, STATE_END the winner; any other state leaves all three panels hidden.
                if (mData.state == CaseItem.STATE_OPENING || mData.state == CaseItem.STATE_QUICK_SOLD_OUT) {
                    // Friend nicknames are joined with commas and no spaces, e.g. two friends give
                    // "a,b"; with no friends the panel stays hidden.
                    if (mData.friendInfo.size() > 0) {
                        mFriendPanel.setVisibility(View.VISIBLE);
                        String friends = "";
                        for (int i = 0; i < mData.friendInfo.size(); i++) {
                            if (i > 0) {
                                friends += ",";
                            }
                            friends += mData.friendInfo.get(i).nickname;
                        }
                        mFriendView.setText(friends);
                    }
                } else if (mData.state == CaseItem.STATE_SOLD_OUT) {
                    if (mData.lottery != null) {
                        mCountDownPanel.setVisibility(View.VISIBLE);

                        // Whole seconds from now to the draw, split into hours, minutes and
                        // seconds: 3725 seconds gives 1, 2 and 5. Hours are not capped at 24.
                        long interval = (mData.lottery.getTime() - new Date().getTime()) / 1000;
                        long hours = interval / 3600;
                        long minute = (interval % 3600) / 60;
                        long second = interval % 60;

                        // The three parts are passed as plain numbers with no zero padding, so 5
                        // seconds is "5".
                        mCountDownView.setTime(String.valueOf(hours), String.valueOf(minute), String.valueOf(second));
                    }
                } else if (mData.state == CaseItem.STATE_END) {
                    // An ended case hides the divider and content block and shows the winner panel
                    // in their place.
                    itemView.findViewById(R.id.viewLine).setVisibility(View.GONE);
                    mContent.setVisibility(View.GONE);

                    mLuckyDogPanel.setVisibility(View.VISIBLE);

                    ImageCacheManager.show(mData.userAvatar, mWinningAvatarView);
                    mWinningNicknameView.setText(mData.user);
                    mBoughtQuantityView.setText("" + mData.userBought);

                    // Both times are shown only when both were parsed; otherwise the labels appear
                    // with no value.
                    if (mData.userTime != null && mData.lottery != null) {
                        mBoughtTimeView.setText("参与时间:" + DateHelper.datetimeToString(mData.userTime));
                        mLotteryTimeView.setText("开奖时间:" + DateHelper.datetimeToString(mData.lottery));
                    } else {
                        mBoughtTimeView.setText("参与时间:");
                        mLotteryTimeView.setText("开奖时间:");
                    }
                    mLuckyCodeView.setText(CaseHelper.luckyCode(mData.quantity, mData.winning));
                }
            }
        }

        /**
         * One purchase row; showData takes the index into mBoughtRecords already shifted past the
         * header.
         */
        private class RecordHolder extends RecyclerView.ViewHolder {
            private CircleImageView mPersonIcon;
            private TextView mPersonName;
            private TextView mLocation;
            private TextView mIp;
            private TextView mBuyCount;
            private TextView mTime;
            public RecordHolder(View view) {
                super(view);
                mPersonIcon = (CircleImageView)view.findViewById(R.id.imvPersonIcon);
                mPersonName = (TextView)view.findViewById(R.id.txvPersonName);
                mLocation = (TextView)view.findViewById(R.id.txvLocation);
                mIp = (TextView)view.findViewById(R.id.txvIp);
                mBuyCount = (TextView)view.findViewById(R.id.txvBuyCount);
                mTime = (TextView)view.findViewById(R.id.txvTime);
            }

            public void showData(int position){
                BoughtRecordItem boughtRecordItem = mBoughtRecords.get(position);
                mPersonName.setText(boughtRecordItem.user);
                // An empty avatar string shows the default avatar instead of loading an image.
                if (boughtRecordItem.avatar.length() > 0) {
                    ImageCacheManager.show(boughtRecordItem.avatar, mPersonIcon);
                } else {
                    ImageCacheManager.showDefaultAvatar(mPersonIcon);
                }
                mBuyCount.setText(boughtRecordItem.quantity + "人次");
                mIp.setText("IP: " + boughtRecordItem.ip);
                mTime.setText(boughtRecordItem.time);
            }


        }
        /**
         * Tapping the row also loads the next page, which retries after a failed request, since
         * handleHttpResult clears mLoading even on a null reply.
         */
        private class MoreHolder extends RecyclerView.ViewHolder {
            public MoreHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadBoughtRecord(true);
                    }
                });
            }
        }

    }

    /**
     * 0 before anything is known, 1 when the intent supplied header fields, 2 once parseCaseData
     * has run; TopHolder.showData fills the header only as far as this allows.
     */
    private short mDataStyle = 0;
    /**
     * Current case, shared by the header, strip, footer and order intent; a strip click or the
     * two-caption button changes its id before the reply arrives.
     */
    private CaseItem mData = new CaseItem();

    private int mLatestCaseState = 0;

    /**
     * Loaded records for the case in mData.id, in server order; its size is the start offset of
     * the next page.
     */
    private List<BoughtRecordItem> mBoughtRecords = new ArrayList<BoughtRecordItem>();

    /**
     * Restarts the current case: records emptied and mHasMore set so the notify binds the "more"
     * row, which requests the first page, while the case itself is fetched again.
     */
    private void reloadCase() {
        mBoughtRecords.clear();
        mHasMore = true;
        mBoughtAdapter.notifyDataSetChanged();
        JSONTask.getTaskWithSession(JSON_CASE, this).execute("svr/goods/" + mData.id);
    }

    /**
     * Enabled buttons get the recordBuyBg colour and disabled ones the disable_rectangle_button
     * drawable, so the look follows clickability.
     */
    private void enableButton(LinearLayout button, boolean enable) {
        button.setEnabled(enable);
        button.setBackgroundResource(enable ? R.color.recordBuyBg : R.drawable.disable_rectangle_button);
    }

    private void setButton(String caption) {
        setButton(caption, true);
    }

    /**
     * Single-caption form: shows mBuyLayout, hides the two-caption layout, and needs the layout's
     * first child to be the caption TextView.
     */
    private void setButton(String caption, boolean enable) {
        mBuyTowCaptionLayout.setVisibility(View.GONE);
        mBuyLayout.setVisibility(View.VISIBLE);

        enableButton(mBuyLayout, enable);
        ((TextView)mBuyLayout.getChildAt(0)).setText(caption);
    }

    private void setButton(String caption, String subCaption) {
        setButton(caption, subCaption, true);
    }

    /**
     * Two-caption form: children 0 and 1 must be TextViews for the caption and the line under it;
     * the single-caption button is hidden.
     */
    private void setButton(String caption, String subCaption, boolean enable) {
        mBuyTowCaptionLayout.setVisibility(View.VISIBLE);
        mBuyLayout.setVisibility(View.GONE);

        enableButton(mBuyTowCaptionLayout, enable);
        ((TextView)mBuyTowCaptionLayout.getChildAt(0)).setText(caption);
        ((TextView)mBuyTowCaptionLayout.getChildAt(1)).setText(subCaption);

    }

    /**
     * setState and setBought are exclusive: each shows its own view and hides the other's.
     */
    private void setState(String state) {
        mStateView.setVisibility(View.VISIBLE);
        mStateView.setText(state);
        mBoughtLayout.setVisibility(View.GONE);
    }

    private void setBought(int bought) {
        mBoughtLayout.setVisibility(View.VISIBLE);
        mBoughtView.setText(String.valueOf(bought));
        mStateView.setVisibility(View.GONE);
    }

    /**
     * Recomputed on resume and on every header bind. The status line depends on login and
     * mData.boughtQuantity; the button depends on mData.state, and a state outside the four
     * handled leaves the button as it was.
     */
    private void updateFooter() {
        // Shown again for each case; only a drawn case below hides it.
        findViewById(R.id.lnlFooter).setVisibility(View.VISIBLE);
        if (G.isLogin()) {
            // A logged-in user with 0 bought sees the not-joined line; any other count is shown as
            // a number.
            if (mData.boughtQuantity == 0) {
                setState("您还未参与本期夺宝");
            } else {
                setBought(mData.boughtQuantity);
            }
        } else {
            setState("您还未登录");
        }
        if (mData.state == CaseItem.STATE_OPENING || mData.state == CaseItem.STATE_QUICK_SOLD_OUT) {
            // Open states get an enabled single-caption button whose caption depends on which of
            // the two states holds; STATE_SOLD_OUT gets a disabled one.
            setButton(mData.state == CaseItem.STATE_OPENING ? "立即参与夺宝" : "我来包尾");
        }  else if (mData.state == CaseItem.STATE_SOLD_OUT) {
            setButton("本期总需已满", false);
        } else if (mData.state == CaseItem.STATE_END) {
            setButton("去夺宝", "新一期夺宝正在进行中...");
            // For an ended case whose lastCaseState is above 1 the whole footer is hidden, so the
            // two-caption button can't be tapped.
            if (mData.lastCaseState > 1) {
                findViewById(R.id.lnlFooter).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lnlBuy:
                // A logged-out user is sent to the login module instead of the order screen.
                if (!G.isLogin()) {
                    ModuleHelper.showModule(Constants.MODULE_LOGIN);
                } else {
                    // The order screen gets the case fields it needs and is started for a result;
                    // onActivityResult reloads the case on RESULT_OK.
                    Intent intent = new Intent(this, OrderActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", mData.id);
                    bundle.putInt("number", mData.number);
                    bundle.putString("name", mData.name);
                    bundle.putString("cover", mData.cover);
                    bundle.putInt("state", mData.state);
                    bundle.putInt("quantity", mData.quantity);
                    bundle.putInt("sold", mData.sold);
                    bundle.putInt("step", mData.step);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, Constants.CALL_ORDER);
                }
                break;
            case R.id.lnlBuyTowCaption:
                // When lastCaseState is below 2 and titles exist, this switches in place to row 0
                // of the strip, resetting records just as a strip click does; otherwise it opens
                // the home module.
                if (mData.lastCaseState < 2 && mCaseTitles.size() > 0) {
                    mBoughtRecords.clear();
                    mHasMore = true;
                    mData.id = mCaseTitles.get(0).id;
                    mBoughtAdapter.notifyDataSetChanged();
                    JSONTask.getTaskWithSession(JSON_CASE, this).execute("svr/goods/" + mCaseTitles.get(0).id);
                } else {
                    ModuleHelper.showModule(Constants.MODULE_HOME);
                }
                break;
            case R.id.rllProductDetail:
                // Product detail opens as a web page at the "web/product/" path followed by
                // mData.productId.
                WebActivity.showWeb(getString(R.string.activityCase), G.getFullUrl("web/product/") + mData.productId);
                break;
            case R.id.rllShow:
                Intent intent = new Intent(this, ShowActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("product", mData.productId);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.rllBoughtRecord:
                // Asks for one more page of records; ignored while a record request is running.
                loadBoughtRecord(true);
                break;
            case R.id.btnShare:
                // The picker is anchored on the root view and calls back shareTo with the chosen
                // scene.
                WechatHelper.selectShareTo(findViewById(R.id.rllRoot), this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code returning RESULT_OK reloads the case, so counts and bought quantity
        // reflect the finished order.
        if (resultCode == RESULT_OK) {
            reloadCase();
        }
    }

    @Override
    public void handleHttpResult(int requestCode, Object json) throws JSONException {
        // mLoading is cleared before the null check, so a failed record request lets the next bind
        // or tap try again; the refresh spinner stops for either reply.
        if (requestCode == JSON_RECORD) {
            mLoading = false;
        }
        mMainSwipeRefresh.setRefreshing(false);
        if (json == null) {
            return;
        }
        if (requestCode == JSON_CASE) {
            parseCaseData((JSONObject)json);
        } else if (requestCode == JSON_RECORD) {
            parseRecordData((JSONArray)json);
        }
    }

    /**
     * Overwrites mData from the reply; a missing required key throws JSONException out of
     * handleHttpResult. "lottery" is updated only when present, so an earlier value stays
     * otherwise, and friends fall back to an empty list. Winner fields are read only for
     * STATE_END.
     */
    private void parseCaseData(JSONObject json) throws JSONException {
        mData.id = json.getString("id");
        mData.state = json.getInt("state");
        mData.number = json.getInt("number");
        mData.name = json.getString("name");
        mData.productId = json.getString("productId");
        mData.quantity = json.getInt("quantity");
        mData.step = json.getInt("step");
        mData.sold = json.getInt("sold");
        mData.percent = json.getInt("percent");
        mData.cover = json.getString("cover");
        mData.boughtQuantity = json.getInt("boughtQuantity");

        mData.photos.clear();
        JSONArray photos = json.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            mData.photos.add(photos.getString(i));
        }
        mData.lastCaseState = json.getInt("lastCaseState");
        if (json.has("lottery")) {
            mData.lottery = DateHelper.datetimeFromString(json.getString("lottery"));
        }

        mData.friendInfo.clear();
        if (json.has("friends")) {
            JSONArray friends = json.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friendInfo = friends.getJSONObject(i);
                CaseItem.FriendInfo friend = new CaseItem.FriendInfo();
                friend.id = friendInfo.getString("id");
                friend.nickname = friendInfo.getString("nickname");
                mData.friendInfo.add(friend);
            }
        }

        if (mData.state == CaseItem.STATE_END) {
            mData.winning = json.getInt("winning");
            mData.user = json.getString("user");
            mData.userAvatar = json.getString("userAvatar");
            mData.userBought = json.getInt("userBought");
            mData.userTime = DateHelper.datetimeFromString(json.getString("userTime"));
        }

        // From here the header shows everything, including photos, progress and state panels.
        mDataStyle = 2;

        JSONArray cases = json.getJSONArray("cases");
        // The strip list is rebuilt only when the count changes; with equal counts the existing
        // titles are kept. Either way the final notify rebinds the header, which in turn refreshes
        // the strip and footer.
        if (cases.length() != mCaseTitles.size()) {
            mCaseTitles.clear();
            for (int i = 0; i < cases.length(); i++) {
                JSONObject caseItem = cases.getJSONObject(i);
                mCaseTitles.add(new CaseTitle(caseItem.getString("id"), caseItem.getInt("number")));
            }
        }
        mBoughtAdapter.notifyDataSetChanged();
    }

    /**
     * A full page of 10 keeps the "more" row and fewer drops it, e.g. 7 rows after 20 gives 27
     * records and no more row. An append request keeps the existing records; otherwise they are
     * replaced.
     */
    private void parseRecordData(JSONArray jsonArray) throws JSONException {
        mHasMore = jsonArray.length() == 10;
        if (!mGettingMore) {
            mBoughtRecords.clear();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            BoughtRecordItem boughtRecordItem = new BoughtRecordItem();
            boughtRecordItem.user = json.getString("user");
            boughtRecordItem.avatar = json.getString("avatar");
            boughtRecordItem.location = json.getString("location");
            boughtRecordItem.quantity = json.getInt("quantity");
            boughtRecordItem.ip = json.getString("ip");
            boughtRecordItem.time = json.getString("time");
            mBoughtRecords.add(boughtRecordItem);
        }
        mBoughtAdapter.notifyDataSetChanged();
    }

    /**
     * Ignored while a record request is out. With more true the start offset is the number of
     * records already held, so after 20 records the next call asks from 20; with false it asks
     * from 0 and parseRecordData replaces the list.
     */
    private void loadBoughtRecord(boolean more) {
        if (mLoading) return;
        mGettingMore = more;
        mLoading = true;

        JSONTask task = JSONTask.getTaskWithCity(JSON_RECORD, this);
        task.getParams().put("start", String.valueOf(more ? mBoughtRecords.size() : 0));
        task.execute("svr/purchase/bought/" + mData.id);
    }

    /**
     * One purchase record as parsed from a record page; an empty avatar makes the row fall back to
     * the default avatar.
     */
    private class BoughtRecordItem {
        public String user = "";
        public String avatar = "";
        public String location = "";
        public int quantity = 0;
        public String ip = "";
        public String time = "";
    }
}
