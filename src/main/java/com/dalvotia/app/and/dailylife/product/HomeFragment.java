/*
 * Shows a home screen whose two-column grid lists goods fetched page by page from "svr/goods/" for
 * one of three tabs. A header row holds a carousel, link buttons, tab switches and a ticker of
 * recent orders. loadData sends a JSON_CASES request with the tab's style and a start offset, and
 * handleHttpResult parses the rows into mData and refreshes CaseAdapter. The adapter maps each
 * position to the header, a data row, a "more" row or an empty-hint row, and binding the "more"
 * row requests the next page. The header holder writes its views into fragment fields that the
 * ticker runnable and tab clicks then use, so those fields stay null until the header is first
 * bound.
 */
package com.dalvotia.app.and.dailylife.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseFragment;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.DividerGridItemDecoration;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.TimeTextView;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.purchase.LatestOrderItem;
import com.dalvotia.app.and.dailylife.purchase.OrderActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.dalvotia.app.and.dailylife.service.carousel.CarouselView;
import com.dalvotia.app.and.dailylife.show.ShowActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own JSON reply handler and as the click listener for the header buttons, telling
 * replies apart by command id and clicks by view id.
 */
public class HomeFragment extends BaseFragment
        implements JSONTask.IJSONResponse, View.OnClickListener {
    /**
     * Command ids handed to JSONTask and passed back to handleHttpResult, so a session refresh
     * reply can be told apart from a goods page.
     */
    private static final int JSON_SESSION = 0;
    /**
     * Tab codes sent as the "style" request parameter and read by the adapter to choose row
     * layouts, span sizes and the empty hint.
     */
    private static final int LIST_STYLE_NONE = 3;
    private static final int JSON_CASES = 1;
    private static final int LIST_STYLE_END = 2;
    private static final int LIST_STYLE_QUICK_END = 1;
    private static final int LIST_STYLE_OPENING = 0;
    private static final int JSON_CITY = 2;
    /**
     * Starts on the opening tab, which matches the header's first underline being shown when the
     * header is bound.
     */
    private int mListStyle = LIST_STYLE_OPENING;
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mCaseRefreshLayout;
    private RecyclerView mCaseListView;
    /**
     * Rows of the current tab in server order; adapter positions are this list's index plus one,
     * because position 0 is the header.
     */
    private ArrayList<CaseItem> mData;
    private TextView mTitleView;
    private View mLineView1;
    private View mLineView2;
    private View mLineView3;
    /**
     * Whether the request in flight appends a page (true) or replaces the list (false); read when
     * its reply arrives.
     */
    private boolean mGettingMore;
    /**
     * True when the last page came back full; it adds a trailing "more" row to the adapter's
     * count.
     */
    private boolean mHasMore;
    private CarouselView mCarouselView;
    /**
     * Set from the moment a goods request is sent until its reply is handled; only appends are
     * blocked by it.
     */
    private boolean mLoading;
    /**
     * Index into G.latestOrders of the next order the ticker shows.
     */
    private int mLatestOrderIndex;
    private Handler mLatestOrderHandler;
    private Runnable mLatestOrderRunnable;
    /**
     * Ticker views taken from the header row; they stay null until HomeTopHolder is created.
     */
    private RelativeLayout mBar;
    private TextView mName;
    private TextView mTime;
    private TextView mProductName;

    public HomeFragment() {
        mGettingMore = false;
        mHasMore = false;
        mLoading = false;
        mLatestOrderIndex = 0;
        // Built in the constructor, so it posts to the looper of the thread that creates the
        // fragment.
        mLatestOrderHandler = new Handler();
        // Ticker step that shows one recent order in the header bar, then schedules itself again 5
        // seconds later, so it repeats until callbacks are removed.
        mLatestOrderRunnable = new Runnable() {
            @Override
            public void run() {
                if (mLatestOrderIndex < 0) {
                    mLatestOrderIndex = 0;
                }
                // Clamps into the list. With 3 orders the index runs 0, 1, 2, then 3 is clamped
                // back to 2, so once the end is reached the last order stays shown. An empty list
                // gives -1, which hides the bar.
                if (mLatestOrderIndex >= G.latestOrders.size()) {
                    mLatestOrderIndex = G.latestOrders.size() - 1;
                }
                // The bar is null until the header row has been created; the step is still
                // rescheduled below so the ticker starts once it exists.
                if (mBar != null) {
                    if ( mLatestOrderIndex >= 0) {
                        mBar.setVisibility(View.VISIBLE);
                        LatestOrderItem item = G.latestOrders.get(mLatestOrderIndex);
                        mName.setText(item.nickname);
                        mTime.setText(DateHelper.humanInterval(item.time)+"参与了");
                        mProductName.setText(item.name);
                        mLatestOrderIndex++;
                    }else{
                        mBar.setVisibility(View.GONE);
                    }
                }
                mLatestOrderHandler.postDelayed(this, 5000);
            }
        };
        mData = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens the case detail screen for the row that was clicked, reading the CaseItem that
     * DataHolder.showData stored as the view's tag.
     */
    private View.OnClickListener mOnCaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CaseItem caseItem = (CaseItem) v.getTag();
            Bundle bundle = new Bundle();
            bundle.putString("id", caseItem.id);
            bundle.putString("name", caseItem.name);
            bundle.putInt("number", caseItem.number);
            bundle.putInt("quantity", caseItem.quantity);
            bundle.putInt("sold", caseItem.sold);
            bundle.putInt("state", caseItem.state);
            bundle.putInt("winning", caseItem.winning);
            bundle.putString("user", caseItem.user);
            bundle.putString("userAvatar", caseItem.userAvatar);
            bundle.putInt("userBought", caseItem.userBought);

            Intent intent = new Intent(getContext(), CaseActivity.class);
            intent.putExtras(bundle);
            HomeFragment.this.startActivity(intent);
        }
    };
    /**
     * Handles the buy button inside not-sold-out rows; its tag is set in
     * NotSoldOutHolder.showData.
     */
    private View.OnClickListener mOnCaseToOrderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a login the order screen is not opened, and the login module is shown in its
            // place.
            if (G.isLogin()) {
                CaseItem item = (CaseItem) v.getTag();
                Intent intent = new Intent(getActivity(), OrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                bundle.putInt("number", item.number);
                bundle.putString("name", item.name);
                bundle.putString("cover", item.cover);
                bundle.putInt("state", item.state);
                bundle.putInt("quantity", item.quantity);
                bundle.putInt("sold", item.sold);
                bundle.putInt("step", item.step);
                intent.putExtras(bundle);
                // Started from the host activity, so the order's result is delivered to the
                // activity's onActivityResult rather than this fragment's.
                HomeFragment.this.getActivity().startActivityForResult(intent, Constants.CALL_ORDER);
            } else {
                ModuleHelper.showModule(Constants.MODULE_LOGIN);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        mTitleView = (TextView) root.findViewById(R.id.txvTitle);

        mCaseRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srlCases);
        // Pull-to-refresh reloads the carousel, if the header exists, and the first page of the
        // current tab.
        mCaseRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mCarouselView != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            mCarouselView.showCarousel(Constants.MODULE_HOME);
                        }
                    }).start();
                }
                loadData(false);
            }
        });
        mCaseListView = (RecyclerView) root.findViewById(R.id.rcvCases);
        mCaseListView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mCaseListView.addItemDecoration(new DividerGridItemDecoration(getContext()));
        mCaseListView.setItemAnimator(new DefaultItemAnimator());
        mCaseListView.setAdapter(new CaseAdapter(getContext()));
        mCaseListView.getAdapter().notifyDataSetChanged();
        // Posted so that it runs after the view is attached. It turns the spinner on and requests
        // the first page, which handleHttpResult turns off again.
        mCaseRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mCaseRefreshLayout.setRefreshing(true);
                mCaseListView.getAdapter().notifyDataSetChanged();
                loadData(false);
            }
        });

        // The title and the reload it triggers run only once a city id is set. The posted first
        // load above runs in either case.
        if (G.getUserDailyLifeID() > 0) {
            reloadTitle();
        }
        // Refreshes the stored session on every view creation while logged in; the reply is
        // handled under JSON_SESSION.
        if (G.isLogin()) {
            JSONTask.getTaskWithSession(JSON_SESSION, this).execute("svr/user/refreshSession");
        }

        // A view made again for the same fragment keeps the one cycle already running.
        mLatestOrderHandler.removeCallbacks(mLatestOrderRunnable);
        mLatestOrderHandler.postDelayed(mLatestOrderRunnable,5000);
        return root;
    }

    /**
     * The carousel is only known after the header row is bound, so on a first start it may still
     * be null and is not started here.
     */
    @Override
    public void onStart() {
        if (mCarouselView != null) {
            mCarouselView.startCarousel();
        }
        super.onStart();
    }
    @Override
    public void onStop() {
        if (mCarouselView != null) {
            mCarouselView.stopCarousel();
        }
        super.onStop();
    }

    /**
     * Shows the city name with the app name, then reloads the carousel and replaces the list with
     * the first page of the current tab.
     */
    public void reloadTitle() {
        mTitleView.setText(G.getUserCity() + "\t·\t" + getString(R.string.app_name));

        if (mCarouselView != null) {
            mCarouselView.showCarousel(Constants.MODULE_HOME);
        }
        loadData(false);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws at
        // once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops the repeating ticker, which would otherwise keep posting itself after the fragment
        // is detached.
        mLatestOrderHandler.removeCallbacks(mLatestOrderRunnable);
    }
    @Override
    public void onClick(View v) {
        // Link buttons open web pages that carry the user's city id and return at once. Tab
        // buttons update the underline and style and fall through to the reload below.
        switch (v.getId()) {
            case R.id.rllFree:
                WebActivity.showWeb(getString(R.string.free),
                        G.getFullUrl("web/free?city=" + G.getUserDailyLifeID()));
                return;
            case R.id.rllShow:
                Intent intent = new Intent(getContext(), ShowActivity.class);
                startActivity(intent);
                return;
            case R.id.rllRule:
                WebActivity.showWeb(getString(R.string.rule),
                        G.getFullUrl("web/rule?city=" + G.getUserDailyLifeID()));
                return;
            case R.id.rllFAQ:
                WebActivity.showWeb(getString(R.string.faq),
                        G.getFullUrl("web/faq?city=" + G.getUserDailyLifeID()));
                return;
            // Each tab case turns the spinner on and shows only its own underline. The underline
            // views come from the header, which must be bound for its buttons to be clickable at
            // all.
            case R.id.rllOpening:
                mCaseRefreshLayout.setRefreshing(true);
                mLineView1.setVisibility(View.VISIBLE);
                mLineView2.setVisibility(View.INVISIBLE);
                mLineView3.setVisibility(View.INVISIBLE);
                mListStyle = LIST_STYLE_OPENING;
                break;
            case R.id.rllQuickEnd:
                mCaseRefreshLayout.setRefreshing(true);
                mLineView1.setVisibility(View.INVISIBLE);
                mLineView2.setVisibility(View.VISIBLE);
                mLineView3.setVisibility(View.INVISIBLE);
                mListStyle = LIST_STYLE_QUICK_END;
                break;
            // Reached by rllEnd, the only other view given this listener.
            default:
                mCaseRefreshLayout.setRefreshing(true);
                mLineView1.setVisibility(View.INVISIBLE);
                mLineView2.setVisibility(View.INVISIBLE);
                mLineView3.setVisibility(View.VISIBLE);
                mListStyle = LIST_STYLE_END;
                break;
        }
        // Reached only by the three tab cases, since the link cases return early. mHasMore is
        // reset so the stale "more" row cannot trigger an append to the new tab before its first
        // page arrives, and the list is told that its rows are gone.
        mHasMore = false;
        mData.clear();
        mCaseListView.getAdapter().notifyDataSetChanged();
        loadData(false);
    }
    /**
     * Requests one page of goods for the current tab, either from offset 0 to replace the list or
     * from the current size to append.
     */
    public void loadData(boolean more) {
        // A page is not asked for while a load is in flight: it would come twice, or turn a
        // refresh's reply into an append.
        if (more && mLoading) {
            return;
        }
        // Recorded so the reply knows whether to clear mData first. A refresh sent while an append
        // is pending overwrites it, and then both replies are treated as refreshes.
        mGettingMore = more;
        mLoading = true;
        JSONTask task = JSONTask.getTaskWithCity(JSON_CASES, this);
        task.getParams().put("style", String.valueOf(mListStyle));
        // The offset is the number of rows held. With 20 rows loaded, an append asks for start=20
        // and a refresh asks for start=0.
        task.getParams().put("start", String.valueOf(more ? mData.size() : 0));
        task.execute("svr/goods/");
    }
    @Override
    public void handleHttpResult(int command, Object result) throws JSONException {
        if (command == JSON_CASES) {
            // Cleared before the null check, so a failed page (null result) still stops the
            // spinner and unblocks later appends.
            mLoading = false;
            mCaseRefreshLayout.setRefreshing(false);

            // A refresh empties the list even when the reply is null, leaving the tab showing its
            // empty hint.
            if (!mGettingMore) {
                mData.clear();
                mCaseListView.getAdapter().notifyDataSetChanged();
            }
        }
        if (result != null) {
            if (command == JSON_SESSION) {
                JSONObject obj = (JSONObject) result;
                if (obj.getBoolean("ok")) {
                    G.setUserSession(obj);
                }
            } else if (command == JSON_CASES) {
                JSONArray array = (JSONArray) result;
                // A page of exactly 10 rows means more may follow. With 7 rows the "more" row
                // disappears and no further appends are triggered.
                mHasMore = array.length() == 10;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    CaseItem item = new CaseItem();
                    item.id = obj.getString("id");
                    item.state = obj.getInt("state");
                    item.number = obj.getInt("number");
                    item.name = obj.getString("name");
                    item.quantity = obj.getInt("quantity");
                    item.step = obj.getInt("step");
                    item.sold = obj.getInt("sold");
                    // Integer percent of units sold, for example 37 of 50 gives 74. The adapter
                    // compares it with 100 to pick between sold-out and quick-sold-out layouts.
                    item.percent = item.sold * 100 / item.quantity;
                    item.cover = obj.getString("cover");
                    // "friend" and "lottery" are optional. When they are missing, friend keeps 0
                    // and lottery stays null.
                    if (obj.has("friend")) {
                        item.friend = obj.getInt("friend");
                    }
                    if (obj.has("lottery")) {
                        item.lottery = DateHelper.datetimeFromString(obj.getString("lottery"));
                    }
                    // Winner fields are read only for ended items; for any other state they keep
                    // the constructor defaults.
                    if (item.state == CaseItem.STATE_END) {
                        item.winning = obj.getInt("winning");
                        item.user = obj.getString("user");
                        item.userAvatar = obj.getString("userAvatar");
                        item.userBought = obj.getInt("userBought");
                    }
                    mData.add(item);
                }
                mCaseListView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * One goods row as parsed from the server; the state values are compared against the "state"
     * field of the reply.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class CaseItem {
        public static final int STATE_OPENING = 0;
        public static final int STATE_QUICK_SOLD_OUT = 1;
        public static final int STATE_SOLD_OUT = 2;
        public static final int STATE_END = 3;
        public String id;
        public int state;
        public int number;
        public String name;
        public int quantity;
        public int step;
        public int sold;
        public int percent;
        public String cover;
        public Date lottery;
        public int friend;
        public int winning;
        public String user;
        public String userAvatar;
        public int userBought;

        /**
         * Defaults make the optional and winner fields safe to read as empty strings or 0 when the
         * reply omits them; lottery has no default and stays null.
         */
        public CaseItem() {
            id = "";
            state = STATE_OPENING;
            number = 0;
            name = "";
            quantity = 0;
            step = 0;
            sold = 0;
            percent = 0;
            cover = "";
            friend = 0;
            winning = 0;
            user = "";
            userAvatar = "";
            userBought = 0;
        }
    }
    /**
     * Adapter over mData with a header at position 0, then one row per item, then either a "more"
     * row (when mHasMore) or, if mData is empty, a single hint row.
     */
    private class CaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private static final int ITEM_TYPE_SOLD_OUT = 3;
        private static final int ITEM_TYPE_QUICK_SOLD_OUT = 2;
        private static final int ITEM_TYPE_END = 4;
        private static final int ITEM_TYPE_OPENING = 1;
        private static final int ITEM_TYPE_MORE = 5;
        private static final int ITEM_TYPE_NO_DATA = 6;
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        private static final int ITEM_TYPE_TOP = 0;
        public CaseAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Only the ended tab packs data rows two per line. The header, the "more" row, the
            // hint row and every row of the other tabs take both spans.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mListStyle == LIST_STYLE_END && position != 0) {
                        int viewType = getItemViewType(position);
                        // For example, on the ended tab position 1 is a data row and takes 1 span,
                        // while a trailing "more" row takes 2.
                        return viewType == ITEM_TYPE_NO_DATA || viewType == ITEM_TYPE_MORE ? 2 : 1;
                    }
                    return 2;
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case ITEM_TYPE_TOP:
                    holder = new HomeTopHolder(mLayoutInflater.inflate(R.layout.home_top_item, parent, false));
                    break;
                case ITEM_TYPE_OPENING:
                    holder = new OpeningHolder(mLayoutInflater.inflate(R.layout.case_item_opening, parent, false));
                    break;
                case ITEM_TYPE_QUICK_SOLD_OUT:
                    holder = new QuickSoldOutHolder(mLayoutInflater.inflate(R.layout.case_item_quick_sold_out, parent, false));
                    break;
                case ITEM_TYPE_SOLD_OUT:
                    holder = new SoldOutHolder(mLayoutInflater.inflate(R.layout.case_item_sold_out, parent, false));
                    break;
                case ITEM_TYPE_END:
                    holder = new EndHolder(mLayoutInflater.inflate(R.layout.case_item_end, parent, false));
                    break;
                case ITEM_TYPE_NO_DATA:
                    holder = new NoDataHolder(mLayoutInflater.inflate(R.layout.home_purchase_empty, parent, false));
                    break;
                // Every type not listed, which in practice is ITEM_TYPE_MORE, gets the "more" row.
                default:
                    holder = new MoreHolder(mLayoutInflater.inflate(R.layout.more_item, parent, false));
                    break;
            }
            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding the header re-syncs the underlines with mListStyle. Data rows receive
            // position minus one to index mData past the header.
            if (holder instanceof HomeTopHolder) {
                mLineView1.setVisibility(mListStyle == LIST_STYLE_OPENING ? View.VISIBLE : View.INVISIBLE);
                mLineView2.setVisibility(mListStyle == LIST_STYLE_QUICK_END ? View.VISIBLE : View.INVISIBLE);
                mLineView3.setVisibility(mListStyle == LIST_STYLE_END ? View.VISIBLE : View.INVISIBLE);
            } else if (holder instanceof DataHolder) {
                ((DataHolder) holder).showData(position - 1);
            } else if (holder instanceof MoreHolder) {
                // Binding the "more" row, which happens as it scrolls into view, fetches the next
                // page; loadData drops the call if a load is already running.
                loadData(true);
            } else if (holder instanceof NoDataHolder) {
                ((NoDataHolder) holder).showHint();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The header is always position 0, whatever the data.
            if (position == 0) {
                return ITEM_TYPE_TOP;
            }

            // With mData empty, position 1 is the hint row. With 10 items and mHasMore set,
            // position 11 (10 + 1) is the "more" row.
            int itemCount = mData.size();
            if (itemCount == 0) {
                return ITEM_TYPE_NO_DATA;
            } else if (mHasMore && position == itemCount + 1) {
                return ITEM_TYPE_MORE;
            } else {
                // The opening and ended tabs use one layout per tab. The quick-end tab picks a
                // layout per item, where percent 100 means sold out.
                if (mListStyle == LIST_STYLE_OPENING) {
                    return ITEM_TYPE_OPENING;
                } else if (mListStyle == LIST_STYLE_END) {
                    return ITEM_TYPE_END;
                } else {
                    return mData.get(position - 1).percent == 100 ? ITEM_TYPE_SOLD_OUT : ITEM_TYPE_QUICK_SOLD_OUT;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Count must agree with getItemViewType. Empty gives 2 (header and hint); 10 items
            // with more to load give 12; 10 items without give 11.
            int count = mData.size();
            if (count == 0) {
                return 2;
            } else if (mHasMore) {
                return count + 2;
            } else {
                return count + 1;
            }
        }
        /**
         * Base for item rows. Clicking the card opens the case detail through mOnCaseClick, using
         * the item set as the tag in showData.
         */
        private class DataHolder extends RecyclerView.ViewHolder {
            private TextView mNameView;
            private ImageView mImageView;
            DataHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(mOnCaseClick);
                mImageView = (ImageView) itemView.findViewById(R.id.imvImage);
                mNameView = (TextView) itemView.findViewById(R.id.txvName);
            }
            /**
             * position is already an index into mData, not an adapter position.
             */
            public void showData(int position) {
                CaseItem item = mData.get(position);
                itemView.setTag(item);
                mNameView.setText(item.name);
                ImageCacheManager.show(item.cover, mImageView);
            }
        }
        /**
         * Rows for items not yet drawn, showing progress, units left, friend count and a buy
         * button that carries the item as its tag.
         */
        private class NotSoldOutHolder extends DataHolder {
            private TextView mPercentView;
            private TextView mFriendView;
            private TextView mQuantityView;
            private final ProgressBar mProgressBar;
            private TextView mBuyNow;
            NotSoldOutHolder(View itemView) {
                super(itemView);
                mPercentView = (TextView) itemView.findViewById(R.id.txvPercent);
                mFriendView = (TextView) itemView.findViewById(R.id.txvFriendCount);
                mQuantityView = (TextView) itemView.findViewById(R.id.txvQuantity);
                mBuyNow = (TextView) itemView.findViewById(R.id.txvBuyNow);
                mBuyNow.setOnClickListener(mOnCaseToOrderClick);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            }
            @Override
            public void showData(int position) {
                super.showData(position);
                CaseItem item = mData.get(position);
                // The percentage is computed in floating point and then truncated, for example 1
                // of 3 gives 33.
                mPercentView.setText(String.format("开奖进度%d%%", (int) (100.0 * item.sold / item.quantity)));
                mQuantityView.setText(String.format("剩余:%d", item.quantity - item.sold));
                // The friend line is hidden when no friends joined; its text is still set so a
                // recycled row is correct when it reappears.
                if (item.friend == 0) {
                    mFriendView.setVisibility(View.GONE);
                } else {
                    mFriendView.setVisibility(View.VISIBLE);
                }
                mFriendView.setText(item.friend + "位朋友参加了本次夺宝");
                mBuyNow.setTag(item);
                mProgressBar.setProgress((int) (100.0 * item.sold / item.quantity));
            }
        }
        private class OpeningHolder extends NotSoldOutHolder {
            OpeningHolder(View itemView) {
                super(itemView);
            }
        }
        private class QuickSoldOutHolder extends NotSoldOutHolder {
            QuickSoldOutHolder(View itemView) {
                super(itemView);
            }
        }
        /**
         * Row for sold-out items waiting for the draw, showing hours, minutes and seconds until
         * the lottery time.
         */
        private class SoldOutHolder extends DataHolder {
            private final TimeTextView mTime;
            private TextView mHourView;
            private TextView mMinuteView;
            private TextView mSecondView;
            SoldOutHolder(View itemView) {
                super(itemView);
                mTime = (TimeTextView) itemView.findViewById(R.id.txvTime);
            }
            @Override
            public void showData(int position) {
                super.showData(position);
                CaseItem item = mData.get(position);
                Date nowDate = new Date();
                // Relies on lottery having been parsed for this item. The value is the whole
                // seconds remaining until the draw.
                long secondsLeft = (item.lottery.getTime() - nowDate.getTime()) / 1000;
                // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
                long hour = secondsLeft / 3600;
                long minute = secondsLeft % 3600 / 60;
                long second = secondsLeft % 60;
                mTime.setTime(String.valueOf(hour), String.valueOf(minute), String.valueOf(second));
            }
        }
        /**
         * Row for drawn items, showing the draw time, period number, winner, winning code, units
         * the winner bought and the winner's avatar.
         */
        private class EndHolder extends DataHolder {
            private TextView mPeriod;
            private TextView mTimeView;
            private TextView mLuckyDogView;
            private TextView mLuckyCodeView;
            private TextView mBoughtView;
            private ImageView mAvatarView;
            EndHolder(View itemView) {
                super(itemView);
                mPeriod = (TextView) itemView.findViewById(R.id.txvPeriod);
                mTimeView = (TextView) itemView.findViewById(R.id.txvTime);
                mLuckyDogView = (TextView) itemView.findViewById(R.id.txvLuckyDog);
                mLuckyCodeView = (TextView) itemView.findViewById(R.id.txvLuckyCode);
                mBoughtView = (TextView) itemView.findViewById(R.id.txvBought);
                mAvatarView = (ImageView) itemView.findViewById(R.id.imvLuckyDog);
            }
            public void showData(int position) {
                super.showData(position);
                CaseItem item = mData.get(position);
                // Winner fields are filled in handleHttpResult only for ended items, so other
                // states leave these views unchanged.
                if (item.state == CaseItem.STATE_END) {
                    mTimeView.setText("开奖时间:" + DateHelper.datetimeToString(item.lottery));
                    mPeriod.setText("期号:第" + item.number + "期");
                    mLuckyDogView.setText(item.user);
                    // The winning code is derived by CaseHelper from the item's quantity and the
                    // winning value.
                    mLuckyCodeView.setText(CaseHelper.luckyCode(item.quantity, item.winning));
                    mBoughtView.setText(String.format("%d份", item.userBought));
                    // An empty avatar string falls back to the default avatar image.
                    if (item.userAvatar.length() > 0) {
                        ImageCacheManager.show(item.userAvatar, mAvatarView);
                    } else {
                        ImageCacheManager.showDefaultAvatar(mAvatarView);
                    }
                }
            }
        }
        /**
         * Trailing row that also lets a tap request the next page, in case binding alone did not.
         */
        private class MoreHolder extends RecyclerView.ViewHolder {
            MoreHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(true);
                    }
                });
            }
        }
        /**
         * Hint row shown when the current tab has no items; its text depends on which tab is
         * selected.
         */
        private class NoDataHolder extends RecyclerView.ViewHolder {
            private TextView mHintView;
            public NoDataHolder(View itemView) {
                super(itemView);
                mHintView = (TextView) itemView.findViewById(R.id.txvPrompt);
            }
            public void showHint() {
                if (mListStyle == LIST_STYLE_OPENING) {
                    mHintView.setText("暂时没有正在进行的商品喔...");
                } else if (mListStyle == LIST_STYLE_QUICK_END) {
                    mHintView.setText("暂时没有即将开奖的商品喔...");
                } else {
                    mHintView.setText("暂时没有已开奖的商品喔...");
                }
            }
        }
        /**
         * Header row. Its constructor stores its views in fragment fields, so the fragment always
         * points at the most recently created header.
         */
        private class HomeTopHolder extends RecyclerView.ViewHolder {
            HomeTopHolder(View itemView) {
                super(itemView);
                mCarouselView = (CarouselView) itemView.findViewById(R.id.crvCarousel);
                // carousel height is 5/16 of the screen width
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCarouselView.getLayoutParams();
                // For example, a screen width of 1080 gives 1080 * 5 / 16.0 = 337.5, truncated to
                // 337.
                params.height = (int) (G.screenWidth * 5 / 16.0);
                mCarouselView.setLayoutParams(params);
                // The carousel loads only once a city id is set; reloadTitle loads it again later.
                if (G.getUserDailyLifeID() > 0) {
                    mCarouselView.showCarousel(Constants.MODULE_HOME);
                }
                itemView.findViewById(R.id.rllFree).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllShow).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllRule).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllFAQ).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllOpening).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllQuickEnd).setOnClickListener(HomeFragment.this);
                itemView.findViewById(R.id.rllEnd).setOnClickListener(HomeFragment.this);
                mLineView1 = itemView.findViewById(R.id.line1);
                mLineView2 = itemView.findViewById(R.id.line2);
                mLineView3 = itemView.findViewById(R.id.line3);
                mBar = (RelativeLayout) itemView.findViewById(R.id.rllBar);
                mName = (TextView) itemView.findViewById(R.id.txvName);
                mTime = (TextView) itemView.findViewById(R.id.txvTime);
                mProductName = (TextView) itemView.findViewById(R.id.txvProductName);
            }

            /**
             * Runs if the garbage collector finalizes a discarded header holder, dropping the
             * fragment's references to that holder's views.
             */
            @Override
            protected void finalize() throws Throwable {
                // Only while the fields still hold this holder's views, not those of a newer header.
                if (mBar == itemView.findViewById(R.id.rllBar)) {
                    mCarouselView = null;
                    mLineView1 = null;
                    mLineView2 = null;
                    mLineView3 = null;
                    mBar = null;
                    mName = null;
                    mTime = null;
                    mProductName = null;
                }
                super.finalize();
            }
        }
    }
}
