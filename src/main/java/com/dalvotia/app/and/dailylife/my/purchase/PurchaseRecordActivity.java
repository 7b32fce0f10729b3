/*
 * Lists the user's purchase records under three tabs, each backed by its own server list, and
 * fills the tab captions from a separate count request. Tab clicks, pull-to-refresh and the footer
 * row all call loadData, which keeps at most one list request pending and notes whether it appends
 * and for which tab. handleHttpResult then either asks again for a newer tab or clears or extends
 * mData from the JSON page. MyAdapter picks a row layout by record state and adds an empty-state
 * row or a load-more footer. Row buttons open sharing, the code-list dialog, winning details or a
 * new order.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.product.CaseHelper;
import com.dalvotia.app.and.dailylife.product.CaseItem;
import com.dalvotia.app.and.dailylife.purchase.BoughtActivity;
import com.dalvotia.app.and.dailylife.purchase.OrderActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the reply handler for its JSON tasks and as the click listener for the three tab
 * areas.
 */
public class PurchaseRecordActivity extends BaseActivity implements   JSONTask.IJSONResponse, View.OnClickListener {

    private static final int PURCHASE_NO = 0;
    //全部
    public static final int PURCHASE_ALL = 1;
    //即将开奖
    public static final int PURCHASE_OPENING = 2;
    //已开奖
    public static final int PURCHASE_END = 4;
    //即将开奖
    public static final int PURCHASE_QUICK_END = 3;
    /**
     * Tab whose list is shown and requested; onClick sets it and loadData picks the endpoint from
     * it. Only ALL, QUICK_END and END are ever assigned, and loadData handles exactly those three.
     */
    private int mListStyle = PURCHASE_ALL;
    private TextView mAll, mQuickEnd, mEnd;//全部  即将开奖 已开奖
    private View line1, line2, line3;//底部指示线
    public ArrayList<String> title = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private MyAdapter adapter;
    private SwipeRefreshLayout mRefresh;
    /**
     * Latest list task; the count task in initView is a local variable and does not replace it.
     */
    private JSONTask task;

    /**
     * Command codes given to each JSONTask and handed back to handleHttpResult, which uses them to
     * tell the count reply from a list page.
     */
    private static final int JSON_COUNT = 0;
    private static final int JSON_DATA = 1;

    /**
     * True from loadData until the list reply arrives; while it is set, further loadData calls do
     * nothing, so at most one list request is pending.
     */
    private boolean isLoading = false;

    /**
     * Set when the last page held exactly 10 records; it makes the adapter add the footer row.
     */
    private boolean mHasMore = false;
    /**
     * Whether the pending request continues the list (append) or restarts it (clear before
     * filling).
     */
    private boolean mGettingMore = false;
    /** The tab of the pending list request, to tell a reply for the tab left behind. */
    private int mLoadingStyle = PURCHASE_ALL;


    /**
     * Records of the current tab in server order; pages are appended, and a restart clears it when
     * its reply arrives.
     */
    private ArrayList<PurchaseRecordData> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first because initData configures the views it finds. If the first
        // list request started in initView is still pending, isLoading makes the loadData call in
        // initData do nothing.
        initView();
        initData();
    }





    /**
     * 加载布局
     */
    private void initView(){
        findViewById(R.id.rllAll).setOnClickListener(this);
        findViewById(R.id.rllQuickEnd).setOnClickListener(this);
        findViewById(R.id.rllEnd).setOnClickListener(this);
        mAll = (TextView) findViewById(R.id.txvAll);
        mQuickEnd = (TextView) findViewById(R.id.txvQuickEnd);
        mEnd = (TextView) findViewById(R.id.txvEnd);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);


        mRefresh = (SwipeRefreshLayout)findViewById(R.id.srlRefresh);
        mRecyclerView=(RecyclerView) findViewById(R.id.rcvRecord);

        // Requests the first page of the default tab; the adapter its reply notifies is created
        // right after, in initData, within the same onCreate.
        loadData(false);

        // Fetches the per-tab counts shown in the tab captions.
        JSONTask task = JSONTask.getTaskWithSession(JSON_COUNT, this);
        task.execute("svr/user/my/purchase/count");

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_purchase_record;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * 获取数据
     */
    private void initData() {
        // Pull-to-refresh reloads from offset 0; if a list request is already pending, loadData
        // ignores this one and the spinner stops when that reply comes.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(layoutManager);
        adapter=new MyAdapter();
        mRecyclerView.setAdapter(adapter);

        loadData(false);
    }


    /**
     * Rows are one per record, plus a footer when mHasMore is set, or a single empty-state row
     * when mData is empty.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        //ViewHolder中存放的View就是Item所要显示的控件
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            switch (viewType){
                case ITEM_TYPE_OPENING:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_record_opening, parent, false);
                    holder = new OpeningHolder(view);
                    break;
                case ITEM_TYPE_END:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_record_end, parent, false);
                    holder = new EndHolder(view);
                    break;
                case ITEM_TYPE_QUICK_SOLD_OUT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_record_quick_end, parent, false);
                    holder = new QuickSoldOutHolder(view);
                    break;
                case ITEM_TYPE_NODATA:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                    holder = new MyNotDataHolder(view);
                    break;
                case ITEM_TYPE_MORE:
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_item, parent, false);
                    holder = new MoreHolder(view);
                    break;
            }
            return holder;
        }

        //赋值操作
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Binding the footer row starts the next page, so scrolling to the end loads more
            // without a tap; isLoading stops repeated binds from sending duplicate requests.
            if (holder instanceof DataHolder)
                ((DataHolder) holder).show(position);
            else if(holder instanceof MoreHolder)
            {
                loadData(true);
            }
        }

        //这里一定返回Item的条数
        //注意：无数据时返回1用于显示暂无数据；有更多数据时比数据条数多1，给底部加载更多按钮腾地方出来
        @Override
        public int getItemCount() {
            // E.g. 10 records with mHasMore give 11 rows, the last being the footer; 0 records
            // give 1 row for the empty state, even if mHasMore is still true.
            int count = mData.size();
            if(count==0) {
                count = 1;
            }
            else {
                if (mHasMore)
                    count++;
            }
            return count;
        }

        //这里为每个添加到RecyclerView中的Item单独指定一个viewType
        //注意：这里最后一个位置的加载更多Item和其他位置的Item的ViewType不同
        @Override
        public int getItemViewType(int position) {
            int count = mData.size();
            if(count==0)
                return ITEM_TYPE_NODATA;

            // The footer sits at position == mData.size(), one past the last record.
            if(mHasMore && count == position)
                return ITEM_TYPE_MORE;

            // An opening case uses the opening layout, a quick sold out or sold out one the quick
            // sold out layout, and a drawn one the drawn layout. Any other state falls back to the
            // opening layout.
            return (mData.get(position).state==CaseItem.STATE_OPENING) ? ITEM_TYPE_OPENING :
                    (mData.get(position).state==CaseItem.STATE_QUICK_SOLD_OUT || mData.get(position).state==CaseItem.STATE_SOLD_OUT)? ITEM_TYPE_QUICK_SOLD_OUT :
                            (mData.get(position).state==CaseItem.STATE_END)? ITEM_TYPE_END : ITEM_TYPE_OPENING;

        }

        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any
         * unknown code builds a footer row.
         */
        private static final int ITEM_TYPE_OPENING = 1;
        private static final int ITEM_TYPE_QUICK_SOLD_OUT = 2;
        private static final int ITEM_TYPE_END = 3;
        private static final int ITEM_TYPE_NODATA = 4;
        private static final int ITEM_TYPE_MORE = 5;
        //显示暂无数据的布局
        private class MyNotDataHolder extends RecyclerView.ViewHolder {
            public MyNotDataHolder(View itemView) {
                super(itemView);
                ((TextView) itemView.findViewById(R.id.txvDesc))
                        .setText(getString(R.string.ProductNoBuy));
                itemView.findViewById(R.id.txvGoHome).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PurchaseRecordActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }


        //底部加载更多按钮对应显示的ViewHolder
        private class MoreHolder extends RecyclerView.ViewHolder {
            public MoreHolder(View itemView) {
                super(itemView);
                // Tapping the footer also asks for the next page; the tap is ignored while a list
                // request is pending.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(true);
                    }
                });
            }
        }

        //其他数据项显示的ViewHolder
        private class DataHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final ImageView mImage;
            public final ImageView mWinning;
            private final TextView mPeriods;
            private final TextView mName;
            private final TextView mProcessState;
            private final TextView mLottery;
            private final TextView mAlBuyCount;
            private final TextView mAllNumber;
            private final TextView mShare;

            /**
             * Finds the views shared by all record layouts. Every layout used with this holder
             * must contain the share and code-list views, because listeners are set on them here.
             */
            public DataHolder(View itemView) {
                super(itemView);
                mProcessState = (TextView) itemView.findViewById(R.id.txvProcessState);
                mImage = (ImageView)itemView.findViewById(R.id.imvImage);
                mName = (TextView) itemView.findViewById(R.id.txvName);
                mPeriods = (TextView) itemView.findViewById(R.id.txvPeriods);
                mAlBuyCount =(TextView) itemView.findViewById(R.id.tvAlBuyCount);
                mLottery = (TextView) findViewById(R.id.txvLottery);
                mAllNumber=(TextView) itemView.findViewById(R.id.txvAllNumber);
                mShare=(TextView) itemView.findViewById(R.id.txvShare);
                mWinning =  (ImageView)itemView.findViewById(R.id.imvWinning);

                mShare.setOnClickListener(this);
                mAllNumber.setOnClickListener(this);
            }

            /**
             * Fills the common views. The row's record is stored as the item view's tag, and
             * onClick reads it from there, so a recycled holder acts on the record it last showed.
             */
            public void show(int position){

                final PurchaseRecordData item = mData.get(position);

                itemView.setTag(item);

                ImageCacheManager.show(item.cover, mImage);
                mName.setText(item.name);
                mPeriods.setText("参与期号：第"+item.number+"期");
                mAlBuyCount.setText(item.quantity + "份");
                mProcessState.setText(CaseHelper.stateCaption(item.state));
            }

            @Override
            public void onClick(View view) {
                // The record comes from the tag set in show, not from a saved position.
                PurchaseRecordData sender = (PurchaseRecordData)itemView.getTag();

                switch (view.getId()){
                    case R.id.txvShare: //晒单分享
                        shareOrder(sender);
                        break;
                    case R.id.txvAllNumber://编号列表
                        // The dialog needs the case id to fetch the codes, caseQuantity to format
                        // them and quantity for its header line.
                        Bundle bundle = new Bundle();
                        bundle.putString("id", sender.id);
                        bundle.putInt("caseQuantity", sender.caseQuantity);
                        bundle.putInt("quantity", sender.quantity);
                        Intent recordIntent= new Intent(PurchaseRecordActivity.this,PurchaseRecordDialog.class);
                        recordIntent.putExtras(bundle);
                        startActivity(recordIntent);
                        break;

                    case R.id.txvRecord://中奖记录
                        gotoWinning(sender);
                        break;

                    case R.id.txvAddBuy://追加购买
                        gotoOrder(sender);
                        break;
                }
            }


            
            /**
             * Passes lastOrder rather than the case id as "id", so the share screen works on the
             * user's latest order for this case.
             */
            private void shareOrder(PurchaseRecordData item) {
                Intent intent = new Intent(PurchaseRecordActivity.this, BoughtActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.lastOrder);
                bundle.putString("cover", item.cover);
                bundle.putInt("number", item.number);
                bundle.putString("name", item.name);
                bundle.putInt("mQuantity", item.quantity);
                bundle.putBoolean("autoShare", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }


            /**
             * Reached only from the record button, which only EndHolder wires up. The record is
             * therefore a drawn one whose dates and winning fields were parsed, and the dates are
             * passed as formatted strings.
             */
            private void gotoWinning(PurchaseRecordData item) {
                final Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                bundle.putString("name", item.name);
                bundle.putInt("number", item.number);
                bundle.putInt("quantity", item.quantity);
                bundle.putInt("caseQuantity", item.caseQuantity);
                bundle.putInt("winningNumber", item.winningNumber);
                bundle.putString("cover", item.cover);
                bundle.putString("buyingTime", DateHelper.datetimeToString(item.buyingTime));
                bundle.putString("lottery", DateHelper.datetimeToString(item.lottery));
                bundle.putString("showId", item.showId);

                Intent winningIntent = new Intent(PurchaseRecordActivity.this, WinningActivity.class);
                winningIntent.putExtras(bundle);
                startActivity(winningIntent);
            }


            /**
             * Only OpeningHolder wires the add-buy button. Here "quantity" carries the case's
             * caseQuantity, not the user's own count as in the code-list dialog's extras.
             */
            private void gotoOrder(PurchaseRecordData item) {
                Intent intent = new Intent(PurchaseRecordActivity.this, OrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                bundle.putInt("number", item.number);
                bundle.putString("name", item.name);
                bundle.putString("cover", item.cover);
                bundle.putInt("state", item.state);
                bundle.putInt("quantity", item.caseQuantity);
                bundle.putInt("sold", item.sold);
                bundle.putInt("step", item.step);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }


        /**
         * Row for a case that is still open: it adds the add-buy button to the common ones.
         */
        private class OpeningHolder extends DataHolder{

            public OpeningHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.txvAddBuy).setOnClickListener(this);
            }
        }



        /**
         * Row for a drawn case: it shows a win or no-win label, and shows the winning-record
         * button only for wins.
         */
        private class EndHolder extends DataHolder {
            private final TextView mRecord;

            public EndHolder(View itemView) {
                super(itemView);
                mRecord=(TextView) itemView.findViewById(R.id.txvRecord);
            }

            @Override
            public void show(int position) {
                super.show(position);

                PurchaseRecordData item = mData.get(position);

                // Wired on each bind rather than in the constructor; onClick still reads the
                // record from the item view's tag.
                mRecord.setTag(item);
                mRecord.setOnClickListener(this);

                // Both branches set the label and the visibility, so a recycled holder never keeps
                // the previous row's state.
                if (item.winning) {
                    mWinning.setBackgroundResource(R.mipmap.record_label_winning);
                    mRecord.setVisibility(View.VISIBLE);
                } else {
                    mWinning.setBackgroundResource(R.mipmap.record_label_not_winning);
                    mRecord.setVisibility(View.GONE);
                }
            }
        }


        /**
         * Row for quick sold out or sold out cases, with only the common views and buttons.
         */
        private class QuickSoldOutHolder extends DataHolder {

            public QuickSoldOutHolder(View itemView) {
                super(itemView);

            }
        }


    }






    /**
     * 全部      即将开奖      已开奖 点击事件
     */
    @Override
    public void onClick(View v){
        // Each tab sets the list style and its underline, then reloads from offset 0. While an
        // earlier list request is pending, loadData ignores the reload and its reply sends it.
        switch (v.getId()){
            case R.id.rllQuickEnd:
                mListStyle = PURCHASE_QUICK_END;
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.INVISIBLE);
                mRecyclerView.setLayoutManager(layoutManager);
                break;
            case R.id.rllAll:
                mListStyle = PURCHASE_ALL;
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.INVISIBLE);
                mRecyclerView.setLayoutManager(layoutManager);
                break;
            case R.id.rllEnd:
                mListStyle = PURCHASE_END;
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.INVISIBLE);
                line3.setVisibility(View.VISIBLE);
                mRecyclerView.setLayoutManager(layoutManager);

                break;
        }
        Log.i("LOL",""+mListStyle);

        loadData(false);

    }


    /**
     * Records whether this request appends and which tab it is for, so handleHttpResult can clear
     * or append and can drop a page from a tab the user has left. E.g. with 20 records loaded,
     * more=true sends start=20, while a refresh or tab change sends start=0.
     */
    private void loadData(final boolean more) {
        if(!isLoading) {
            isLoading = true;
            mGettingMore = more;
            mLoadingStyle = mListStyle;

            task = JSONTask.getTaskWithSession(JSON_DATA, this);
            task.getParams().put("start", String.valueOf(more?mData.size():0));

            switch(mListStyle){
                case PURCHASE_ALL:
                    task.execute("svr/user/my/purchase/all");

                    break;
                case PURCHASE_END:
                    task.execute("svr/user/my/purchase/over");

                    break;
                case PURCHASE_QUICK_END:
                    task.execute("svr/user/my/purchase/preLottery");

                    break;
            }
        }
    }

    /**
     * 服务器返回处理
     * @param json 要解析的数据
     */

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null count response is ignored; a null list page ends the loading like any other.
        if (json != null || command == JSON_DATA){
            // Runs before any parsing, so loading ends and the spinner stops even on a null page.
            if(command == JSON_DATA) {
                isLoading = false;
                mRefresh.setRefreshing(false);
                // The tab changed while this page was loading: it is the old tab's, so the new
                // tab's list is asked for now.
                if (mLoadingStyle != mListStyle) {
                    loadData(false);
                    return;
                }
                // A restart clears the old records only now, so the list keeps showing them until
                // the reply comes.
                if(!mGettingMore)
                    mData.clear();
            }
            // The count reply only updates the three tab captions, from keys all, preLottery and
            // over; a missing key throws JSONException out of this method.
            if (command==JSON_COUNT){
                mRefresh.setRefreshing(false);
                if(json==null || !(json instanceof JSONObject))
                    return;

                JSONObject data = (JSONObject) json;

                mAll.setText("全部（" + data.getInt("all") + "）");
                mQuickEnd.setText("即将开奖（"+data.getInt("preLottery")+"）");
                mEnd.setText("已开奖（"+data.getInt("over")+"）");
            }
            else if (command==JSON_DATA){
                // Appends and replacements are both told at once: the list redraws at its next
                // layout pass, after the fill or a failed one.
                adapter.notifyDataSetChanged();

                // A null or non-array page stops here. After a restart the list stays empty, and
                // mHasMore keeps the previous page's value.
                if(json==null || !(json instanceof JSONArray))
                    return;
                JSONArray data = (JSONArray) json;

                // A full page of 10 means more may follow. E.g. 10 items show the footer and 7
                // hide it; a last page of exactly 10 leads to one more request, which returns
                // empty and turns the footer off.
                mHasMore = (data.length()  == 10);

                for(int i=0;i<data.length();i++){
                    JSONObject object= data.getJSONObject(i);

                    PurchaseRecordData item=new PurchaseRecordData();

                    // Each get* call throws JSONException when its key is missing, which stops the
                    // rest of the page; records added before that stay in mData.
                    item.id=object.getString("id");
                    item.number=object.getInt("number");
                    item.state=object.getInt("state");
                    item.name=object.getString("name");
                    item.cover=object.getString("cover");
                    item.caseQuantity=object.getInt("caseQuantity");
                    item.quantity=object.getInt("quantity");
                    item.lastOrder=object.getString("lastOrder");
                    item.last=object.getInt("last");
                    item.sold=object.getInt("sold");
                    item.step=object.getInt("step");

                    // showId is optional and keeps its empty default when absent.
                    if(object.has("showId"))
                        item.showId = object.getString("showId");

                    // Only drawn records carry draw data. Other records keep null dates,
                    // winning false and winningNumber 0.
                    if(item.state==CaseItem.STATE_END){
                        item.buyingTime=DateHelper.datetimeFromString(object.getString("buyingTime"));
                        item.lottery=DateHelper.datetimeFromString(object.getString("lottery"));
                        item.winning=object.getBoolean("winning");
                        item.winningNumber=object.getInt("winningNumber");
                    }

                    mData.add(item);
                }
            }
        }
    }

}
