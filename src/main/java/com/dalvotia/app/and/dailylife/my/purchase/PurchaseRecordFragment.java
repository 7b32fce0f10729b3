/*
 * Shows a single-column, pull-to-refresh list of purchase records that is loaded from the server
 * on start and again on every swipe. loadData sends a session request with a start offset.
 * handleHttpResult, the JSONTask callback, turns the returned array into PurchaseRecordData rows.
 * The fragment and its adapter hold the same ArrayList, so rows that the callback clears or
 * appends are the rows the adapter draws once it is notified. An empty list renders as one
 * empty-state row, and tapping a row's txvAllNumber view opens PurchaseRecordDialog for that
 * record.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.product.CaseHelper;
import com.dalvotia.app.and.dailylife.product.CaseItem;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecordFragment extends Fragment implements JSONTask.IJSONResponse {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. A row with
     * data is reported as HASDATA_ALL, and an empty list as NO_DATA.
     */
    private static final int NO_DATA = 0;
    private static final int HASDATA_ALL = 1;
    private static final int HASDATA_IN = 2;
    private static final int HASDATA_END = 3;
    /**
     * Argument key under which newInstance stores its int title.
     */
    public static final String BUNDLE_TITLE = "title";
    private Activity mActivity;

    /**
     * Whether the request in flight appends to the list (true) or replaces it (false).
     * handleHttpResult reads it to decide whether to clear mData before adding rows.
     */
    private boolean mMore = false;
    /**
     * Set to true while a request is outstanding and back to false when its response arrives.
     */
    private boolean isLoading = false;

    private RecyclerView recyclerView;
    private ArrayList<PurchaseRecordData> mData;
    private MyAdapter adapter;
    private SwipeRefreshLayout mRefresh;
    /**
     * Scratch reference for the row being parsed. A fresh object is made for each array element,
     * so list entries never share one instance.
     */
    private PurchaseRecordData recordData;

    private JSONTask task;

    /**
     * Creating the fragment through this factory puts the title in the arguments Bundle, which the
     * framework keeps when it re-creates the fragment.
     */
    public static PurchaseRecordFragment newInstance(int title) {
        PurchaseRecordFragment fragment = new PurchaseRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_record_viewpager, container, false);
        mActivity = getActivity();
        // Created here, before onActivityCreated builds the adapter, because the adapter keeps
        // this exact list rather than a copy of it.
        mData = new ArrayList<>();
        mRefresh =  view.findViewById(R.id.srlRefresh);
        recyclerView = view.findViewById(R.id.rcvRecord);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A swipe reloads from the first record and replaces what is shown.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        // 设置Recycler
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        // Together with the span-1 grid above, this lays the records out in a single column
        // separated by horizontal divider lines.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter = new MyAdapter(mActivity, mData);
        recyclerView.setAdapter(adapter);
        // The initial load runs only after the adapter is attached, so the response always has an
        // adapter to notify.
        loadData(false);
    }

    /**
     * Starts a request for one batch of records. With more=true the offset is the current row
     * count: with 20 rows loaded it sends start=20 and the reply is appended. With more=false it
     * sends start=0 and the reply replaces the list.
     */
    public void loadData(boolean more) {
        mMore = more;
        isLoading = false;
        // Hides the pull-to-refresh spinner as soon as the request is sent, not when it completes.
        mRefresh.setRefreshing(false);
        isLoading = true;
        this.task = JSONTask.getTaskWithSession(this);
        this.task.getParams().put("start", String.valueOf(more ? mData.size() : 0));
        this.task.execute("svr/user/my/purchase/all");

        // Redraws with the data as it stands now. New rows appear only after the response has been
        // handled.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // The flag is cleared even when the reply is not a JSONArray, so a malformed or empty
        // response does not leave the fragment marked as loading.
        isLoading = false;
        // Any other reply, including null, leaves mData and the list unchanged.
        if (json != null && json instanceof JSONArray){
            JSONArray data = (JSONArray) json;
            // 非加载更多时替换已有数据
            if (!mMore) mData.clear();
            // getString/getInt/getBoolean throw on a missing key. Rows added before the failing
            // item stay in mData; the adapter is told first, and the list redraws at its next
            // layout pass.
            adapter.notifyDataSetChanged();
            for(int i=0;i < data.length();i++) {
                JSONObject item = data.getJSONObject(i);
                recordData = new PurchaseRecordData();
                recordData.id = item.getString("id"); // 期号
                recordData.number = item.getInt("number");
                recordData.state = item.getInt("state");
                recordData.name = item.getString("name");// 商品名称
                recordData.cover = item.getString("cover");// 商品封面
                recordData.caseQuantity = item.getInt("caseQuantity");
                recordData.quantity = item.getInt("quantity");// 购买数量
                recordData.last = item.getInt("last");// 剩余

                // Draw time, win flag and winning number are read only for drawn records. Others
                // keep the field defaults, so winning is false.
                if(recordData.state == CaseItem.STATE_END){
                    // DateHelper converts the lottery string into a date. Records in other states
                    // leave this field at its default.
                    recordData.lottery = DateHelper.datetimeFromString(item.getString("lottery"));
                    recordData.winning = item.getBoolean("isWinning");
                    recordData.winningNumber = item.getInt("winningNumber");
                }
                mData.add(recordData);
            }
        }
    }

    /**
     * Adapter over the fragment's record list. When the list is empty it reports one row and binds
     * the empty-state layout to it.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<PurchaseRecordData> mData;
        private Context context;

        public MyAdapter(Context context, ArrayList<PurchaseRecordData> data){
            this.context = context;
            // A null list gets a private empty list, which later changes made through the
            // fragment's own list would not reach.
            if(data == null){
                mData = new ArrayList<>();
            }else {
                mData = data;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Every data view type inflates the same row layout, and the empty type inflates the
            // shared empty layout.
            if (viewType == HASDATA_ALL || viewType == HASDATA_IN || viewType == HASDATA_END) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_record_opening, parent, false);
                holder = new MyHasDataHolder(view);
            } else if(viewType == NO_DATA) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                holder = new MyNotDataHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyHasDataHolder)
                ((MyHasDataHolder) holder).showData(position);
            else if (holder instanceof MyNotDataHolder)
                setNotData();
        }

        private void setNotData() {

        }

        @Override
        public int getItemViewType(int position) {
            // Every position in a non-empty list is reported as HASDATA_ALL. The record's state is
            // shown as text in the row, not chosen by view type.
            if(mData.size() == 0){
                return NO_DATA;
            }else {
                return HASDATA_ALL;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still has one row: the empty-state row.
            return mData.size() == 0 ? 1 : mData.size();
        }

        /**
         * Row holder for one record. It also acts as the click listener for its row's views and
         * maps a click back to a record by adapter position.
         */
        private class MyHasDataHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private final TextView mProcessState;
            private final ImageView mImage;
            private final TextView mName;
            private final TextView mPeriods;
            private final TextView mAlBuyCount;
            private final TextView mAllNumber;
            private final TextView mAdd;
            private final TextView mShare;
            private final TextView mState;

            public MyHasDataHolder(View view) {
                super(view);
                mProcessState = view.findViewById(R.id.txvProcessState);
                mImage = view.findViewById(R.id.imvImage);
                mName = view.findViewById(R.id.txvName);
                mPeriods = view.findViewById(R.id.txvPeriods);
                mAlBuyCount = view.findViewById(R.id.tvAlBuyCount);
                mAllNumber = view.findViewById(R.id.txvNumber);
                mAdd = view.findViewById(R.id.txvAdd);
                mShare = view.findViewById(R.id.txvShare);
                mState = view.findViewById(R.id.txvRecord);
            }

            /**
             * The result label is shown only for drawn records. Its text is still set for the others,
             * from the default winning=false.
             */
            public void showData(int position){
                PurchaseRecordData item = mData.get(position);
                if(item.state != CaseItem.STATE_END) mState.setVisibility(View.GONE);
                else mState.setVisibility(View.VISIBLE);
                mProcessState.setText(CaseHelper.stateCaption(item.state));
                ImageCacheManager.show(item.cover, mImage);
                mState.setText(item.winning ? "恭喜\n中奖" : "未中奖");
                mName.setText(item.name);
                mPeriods.setText(item.id);
                mAlBuyCount.setText(String.valueOf(item.quantity));
                mAdd.setOnClickListener(this);
                mShare.setOnClickListener(this);
                itemView.findViewById(R.id.txvAllNumber).setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Only a view with id txvAllNumber opens PurchaseRecordDialog, with the extras it
                // reads. Clicks from any other id fall through and do nothing.
                switch (view.getId()){
                    case R.id.txvAllNumber:
                        // getAdapterPosition is read at click time, so the record matches the
                        // row's current position even if the list changed after the row was bound.
                        PurchaseRecordData item = mData.get(getAdapterPosition());
                        Intent intent = new Intent(getContext(),PurchaseRecordDialog.class);
                        intent.putExtra("id", item.id).putExtra("caseQuantity", item.caseQuantity).putExtra("quantity", item.quantity);
                        startActivity(intent);
                        break;
                }
            }
        }

        /**
         * Holder for the empty-state row. It has no views to bind.
         */
        private class MyNotDataHolder extends RecyclerView.ViewHolder {

            public MyNotDataHolder(View view) {
                super(view);
            }
        }
    }
}
