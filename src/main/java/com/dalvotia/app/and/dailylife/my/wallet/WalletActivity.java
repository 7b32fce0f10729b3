/*
 * Shows the user's balance and a paged list of wallet records split into two tabs, income and
 * spending. mStyle holds the selected tab and mData the records shown. mLoading allows one record
 * request at a time, and mGettingMore says whether its reply appends or replaces. onCreate fetches
 * the balance and the first page. A tab click clears and reloads, and the adapter's trailing
 * "more" row asks for the next page when bound or clicked. handleHttpResult fills the list, marks
 * more pages when a reply holds exactly ten items and drops replies meant for a tab the user has
 * left.
 */
package com.dalvotia.app.and.dailylife.my.wallet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.base.FragmentActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.WebActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity implements JSONTask.IJSONResponse, View.OnClickListener {
    /**
     * Command ids that tell the two kinds of reply apart in handleHttpResult.
     */
    private static final int JSON_BALANCE = 0;
    private static final int JSON_RECORD = 1;
    private RecyclerView mRecordView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * True for the income tab (llIncome), false for spending; sent as style "1" or "0".
     */
    private boolean mStyle = true;
    /** The style of the pending record request, to tell a reply for the tab left behind. */
    private boolean mLoadingStyle = true;
    /**
     * Underline markers; the selected tab's one is visible.
     */
    private View line1, line2;
    private boolean mLoading = false;
    /**
     * True when the last page came back full, which adds the trailing "more" row.
     */
    private boolean mHasMore = false;
    /**
     * Whether the pending record request appends to mData (true) or replaces it.
     */
    private boolean mGettingMore = false;
    private ArrayList<WalletItem> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);

        findViewById(R.id.rllFreeMoney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the page URL with G.getFullUrl, passing G.getUserDailyLifeID() as the
                // city parameter.
                WebActivity.showWeb(getString(R.string.free), G.getFullUrl("web/free?city=" + G.getUserDailyLifeID()));
            }
        });

        findViewById(R.id.rllBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentActivity) G.main).switchFragment(0);
                finish();
            }
        });

        // Both tabs share onClick, which tells them apart by view id.
        findViewById(R.id.llIncome).setOnClickListener(this);
        findViewById(R.id.llSpending).setOnClickListener(this);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlRecord);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from offset 0. It is ignored while a record request is
                // pending.
                loadData(false);
            }
        });
        mRecordView = (RecyclerView) findViewById(R.id.rcvRecord);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecordView.setHasFixedSize(true);
        mRecordView.setLayoutManager(layoutManager);

        // The adapter is set before the first load so the reply's notifyDataSetChanged has one to
        // notify.
        mRecordView.setAdapter(new ItemAdapter(this));
        loadData(false);

        // The balance request is independent of the record requests and is not gated by mLoading.
        JSONTask.getTaskWithSession(JSON_BALANCE, this).execute("svr/user/balance");
    }

    /**
     * 创建Activiy所需要的布局资源
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_wallet;
    }

    @Override
    public void onClick(View v) {
        // Any view other than llIncome selects the spending tab.
        mStyle = (v.getId() == R.id.llIncome);
        if (mStyle) {
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.INVISIBLE);
        } else {
            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
        // Old-tab records are dropped at once. If the load below is skipped because one is
        // pending, the stale reply triggers the reload.
        mData.clear();
        mRecordView.getAdapter().notifyDataSetChanged();
        loadData(false);
    }

    private void loadData(boolean more) {
        // Only one record request runs at a time; calls made while one is pending are dropped.
        // This stops repeated binds of the "more" row from sending duplicate page requests; a tab
        // switched meanwhile is loaded when the reply comes.
        if (!mLoading) {
            mGettingMore = more;
            mLoadingStyle = mStyle;
            mLoading = true;
            mRefreshLayout.setRefreshing(true);
            JSONTask task = JSONTask.getTaskWithSession(JSON_RECORD, this);
            task.getParams().put("style", mStyle ? "1" : "0");
            // Paging by offset: with 20 records loaded, a "more" request sends start "20"; a
            // refresh always sends "0".
            task.getParams().put("start", String.valueOf(more ? mData.size() : 0));
            task.execute("svr/user/wallet/");
        }
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        if (command == JSON_BALANCE) {
            if (json != null) {
                JSONObject data = (JSONObject) json;
                if (data.getBoolean("ok")) {
                    TextView v = (TextView) findViewById(R.id.txvBalance);
                    v.setText(data.getInt("balance") + "\u5708\u5e01");
                }
            }
        } else if (command == JSON_RECORD) {
            // Cleared before the style check so the reload below is not itself skipped.
            mRefreshLayout.setRefreshing(false);
            mLoading = false;
            // The tab changed while this reply was pending: it is the old tab's, so the new tab's
            // records are asked for now.
            if (mLoadingStyle != mStyle) {
                loadData(false);
                return;
            }
            // A refresh replaces the list and a "more" reply appends. A failed refresh therefore
            // leaves the list empty, showing the no-data row.
            if (!mGettingMore) mData.clear();
            // Told at once: the list redraws at its next layout pass, after the fill or a failed one.
            mRecordView.getAdapter().notifyDataSetChanged();
            // A null or non-array reply adds nothing and leaves mHasMore at its previous value.
            if (json != null && json instanceof JSONArray) {
                JSONArray data = (JSONArray) json;
                // Ten is taken as a full page: 10 items keep the "more" row and 7 remove it. When
                // the total is a multiple of ten, one extra request returns 0 items and ends
                // paging.
                mHasMore = (data.length() == 10);
                for (int i = 0; i < data.length(); ++i) {
                    // A missing key throws JSONException out of this handler; items parsed before
                    // it stay in mData.
                    JSONObject item = data.getJSONObject(i);
                    WalletItem walletItem = new WalletItem();
                    walletItem.tag = item.getString("tag");
                    walletItem.remark = item.getString("remark");
                    walletItem.money = item.getInt("money");
                    walletItem.time = item.getString("time");
                    mData.add(walletItem);
                }
            }
        }
    }

    /**
     * 钱包项目对象类
     */
    private class WalletItem {
        public String tag = "";         // 收入来源
        public String remark = "";      // 备注
        public int money = 0;           // 操作钱数
        public String time = "";        // 操作时间

        public WalletItem() {
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types: a record row, a single placeholder when mData is empty, and a trailing
         * "more" row.
         */
        private static final int ITEM_TYPE_RECORD = 1;
        private static final int ITEM_TYPE_NONE = 2;
        private static final int ITEM_TYPE_MORE = 3;
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        public ItemAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * 创建ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than the two special ones, including ITEM_TYPE_RECORD, gets a record
            // row.
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case ITEM_TYPE_NONE:
                    holder = new NoDataHolder(mLayoutInflater.inflate(R.layout.home_purchase_empty, parent, false));
                    break;
                case ITEM_TYPE_MORE:
                    holder = new MoreHolder(mLayoutInflater.inflate(R.layout.more_item, parent, false));
                    break;
                default:
                    holder = new RecordHolder(mLayoutInflater.inflate(R.layout.wallet_item, parent, false));
                    break;
            }
            return holder;
        }

        /**
         * 绑定ViewHolder
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding the "more" row starts the next page load, so scrolling it into view pages
            // automatically. The placeholder row needs no data.
            if (holder instanceof RecordHolder) {
                ((RecordHolder) holder).showData(position);
            } else if (holder instanceof MoreHolder) {
                loadData(true);
            }
        }

        /**
         * 获取项目视图类型
         */
        @Override
        public int getItemViewType(int position) {
            // With 10 records and mHasMore set, positions 0 to 9 are records and position 10 is
            // "more". An empty list always yields the one placeholder row, whatever mHasMore is.
            int size = mData.size();
            if (size == 0) {
                // 无数据的时候
                return ITEM_TYPE_NONE;
            } else if (mHasMore && size == position) {
                // 数据列表显示完毕后，第一个不可见。提供可点击的“更多”按钮
                return ITEM_TYPE_MORE;
            }
            return ITEM_TYPE_RECORD;
        }

        @Override
        public int getItemCount() {
            // Must match getItemViewType: 1 for the placeholder, size + 1 with the "more" row,
            // otherwise size.
            int size = mData.size();
            if (size == 0) {
                return 1;
            } else if (mHasMore) {
                return size + 1;
            }
            return size;
        }

        private class RecordHolder extends RecyclerView.ViewHolder {
            private TextView mTagView;
            private TextView mMoneyView;
            private TextView mRemarkView;
            private TextView mTimeView;

            RecordHolder(View view) {
                super(view);
                mTagView = (TextView) view.findViewById(R.id.txvTag);
                mMoneyView = (TextView) view.findViewById(R.id.txvMoney);
                mRemarkView = (TextView) view.findViewById(R.id.txvRemark);
                mTimeView = (TextView) view.findViewById(R.id.txvTime);
            }

            private void showData(int position) {
                // Only reached for positions below mData.size(), since record rows are given only
                // there.
                WalletItem record = mData.get(position);
                mTagView.setText(record.tag);
                // The amount is shown with a fixed unit suffix appended.
                mMoneyView.setText(record.money + "\u5708\u5e01");
                mRemarkView.setText(record.remark);
                mTimeView.setText(record.time);
            }
        }

        private class MoreHolder extends RecyclerView.ViewHolder {
            MoreHolder(View view) {
                super(view);
                // A click on the row also asks for the next page; it is dropped if the
                // bind-triggered request is still pending.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(true);
                    }
                });
            }
        }

        /**
         * The no-data layout is static and needs no binding.
         */
        private class NoDataHolder extends RecyclerView.ViewHolder {
            public NoDataHolder(View view) {
                super(view);
            }
        }
    }
}
