/*
 * Lists the user's records in pages of ten, split into a waiting group and a shown group, each
 * under a header row. loadData posts a start offset to svr/user/my/show. handleHttpResult replaces
 * or extends mData, recounts both groups and refreshes ShowAdapter. ShowAdapter maps each position
 * to a header, item, load-more or no-data row from those counts. mLoading keeps one request in
 * flight, and mGettingMore tells the handler whether to clear the list first. Screens started
 * under CALL_CREATE_SHOW reload the first page when they return RESULT_OK.
 */
package com.dalvotia.app.and.dailylife.my.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.my.purchase.WinningActivity;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.dalvotia.app.and.dailylife.show.ShowDetailActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowActivity extends BaseActivity implements JSONTask.IJSONResponse {

    public static final String TAG = "ShowActivity";

    public static final int CALL_CREATE_SHOW = 0;
    public static final int REQUEST_CODE = 1;

    /**
     * Set when a request starts and cleared in handleHttpResult; while set, loadData drops new
     * calls, including a swipe refresh that arrives during a load-more.
     */
    private boolean mLoading=false;

    private boolean mGettingMore=false;
    /**
     * True when the last page held exactly 10 records, so a final page of exactly 10 costs one
     * more request that returns none and clears it.
     */
    private boolean mHasMore=false;
    /**
     * Server totals from "unShow" and "showed", updated only on first-page loads and used only in
     * header titles.
     */
    private int mUnshowedCount=0;  //未晒单
    /**
     * Loaded-record counts per group, recounted over all of mData after each response; unlike the
     * server totals, these drive the row layout.
     */
    private int mUnshowedRecordSize=0;

    private int mShowedCount=0; //已晒单
    private int mShowedRecordSize=0;

    private RecyclerView recyclerView;
    private ArrayList<ShowItem> mData=new ArrayList<>();

    private SwipeRefreshLayout mRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefresh=(SwipeRefreshLayout)findViewById(R.id.srlRefresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.rcvShow);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
        LinearLayoutManager layoutManager=new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ShowAdapter());
        recyclerView.getAdapter().notifyDataSetChanged();

        loadData(false);
    }



    /**
     * more=true asks from offset mData.size(), e.g. 20 after two pages, and appends; false asks
     * from 0 and replaces the list. mGettingMore stores which kind of load is in flight for
     * handleHttpResult.
     */
    private void loadData(boolean more){
            if (!mLoading) {
                mGettingMore=more;
                mLoading = true;
                JSONTask task=JSONTask.getTaskWithSession(this);
                task.getParams().put("start",String.valueOf(more?mData.size():0));
                task.execute("svr/user/my/show");
            }

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_my_show;
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // The spinner stops and mLoading is released before any check, so a null or non-object
        // response still lets the next load start.
        mRefresh.setRefreshing(false);
        mLoading = false;
        if (json == null) return;
        if (!(json instanceof JSONObject)) return;

        JSONObject result = (JSONObject) json;


        // Only a first-page load refreshes the totals and clears mData; a load-more keeps both and
        // appends.
        if(!mGettingMore) {
            mShowedCount = result.getInt("showed");
            mUnshowedCount = result.getInt("unShow");
            mData.clear();
        }

        JSONArray records = result.getJSONArray("records");
        mHasMore=(records.length()==10);

        for(int n=0;n<records.length();n++){
            JSONObject item = records.getJSONObject(n);

            ShowItem showItem = new ShowItem();

            showItem.id=item.getString("id");
            showItem.number = item.getInt("number");
            showItem.product = item.getString("product");
            showItem.cover = item.getString("cover");
            showItem.hasShow = item.getBoolean("hasShow");
            showItem.hasAdditional=item.getBoolean("hasAdditional");
            showItem.caseQuantity = item.getInt("caseQuantity");
            showItem.winningNumber=item.getInt("winningNumber");
            showItem.quantity=item.getInt("quantity");
            showItem.showId=item.getString("showId");
            showItem.lottery=DateHelper.datetimeFromString(item.getString("lottery"));
            String strTime= item.getString("buyingTime");
            // An empty buyingTime is not parsed and the field is left unassigned; gotoWinning then
            // leaves it out of the bundle.
            if(strTime.length()>0)
                showItem.buyingTime=DateHelper.datetimeFromString(item.getString("buyingTime"));

            mData.add(showItem);
        }


        // A record counts as shown only when hasShow and hasAdditional are both true; any other
        // record, including one shown without an addition, counts as waiting. ShowAdapter's
        // position mapping assumes every waiting record precedes every shown one in mData.
        mUnshowedRecordSize=0;
        mShowedRecordSize=0;
        for(int n=0;n<mData.size();n++){
            ShowItem item=mData.get(n);
            if(item.hasShow&&item.hasAdditional)
                mShowedRecordSize++;
            else
                mUnshowedRecordSize++;

        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the list is cleared and refetched from offset 0.
        if(resultCode== Activity.RESULT_OK){
            switch (requestCode){
                case CALL_CREATE_SHOW:
                    loadData(false);
                    break;
            }
        }
    }

    /**
     * Example layout with 3 waiting and 2 shown records and more pages: position 0 header, 1 to 3
     * items, 4 second header, 5 and 6 items, 7 load-more, 8 rows in all. With one group the second
     * header is dropped and load-more sits at size + 1; with no records a single no-data row is
     * shown.
     */
    private class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private static final int TYPE_HEADER=1;
        private static final int TYPE_ITEM=2;
        private static final int TYPE_MORE=3;
        private static final int TYPE_NO_DATA=4;


        private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * These initializers can read itemView because Java runs field initializers after
             * super(view) has set it and before the constructor body.
             */
            private TextView mName=(TextView)itemView.findViewById(R.id.txvCase);
            private ImageView mImage=(ImageView)itemView.findViewById(R.id.imvImage);
            private TextView mNumber=(TextView)itemView.findViewById(R.id.txvNumber);
            private TextView mPrize;
            private TextView mTime=(TextView)itemView.findViewById(R.id.txvTime);

            private TextView mWinDetails =(TextView)itemView.findViewById(R.id.txvWinDetails);

            private TextView mShow=(TextView)itemView.findViewById(R.id.txvShow);
            private TextView mShowAdd=(TextView)itemView.findViewById(R.id.txvShowAdd);
            private LinearLayout mShowDetails=(LinearLayout)itemView.findViewById(R.id.llShowDetails);

            private ShowItem item;

            public ItemHolder(View view){
                super(view);
                mWinDetails.setOnClickListener(this);
                mShow.setOnClickListener(this);
                mShowAdd.setOnClickListener(this);
                mShowDetails.setOnClickListener(this);
            }

            /**
             * Turns a position into an mData index by skipping headers. With both groups,
             * positions up to mUnshowedRecordSize follow one header (offset − 1) and later ones
             * follow two (offset − 2); with one group only the top header is skipped. In the
             * example above, position 5 gives index 3.
             */
            public void showData(int offset){

                int index;
                if(mUnshowedRecordSize>0&&mShowedRecordSize>0){
                    if(offset<=mUnshowedRecordSize//未晒单部分，减去索引0的头部
                            ) index= offset-1;
                    else index= offset-2;  //已晒单部分，减去两个头部

                }else{
                    index= offset-1; //头部减去1
                }

                item = mData.get(index);

                ImageCacheManager.show(item.cover, mImage);
                mName.setText(item.product);
                mNumber.setText("第"+item.number+"期");

                mTime.setText(DateHelper.datetimeToString(item.lottery));

                // Exactly one control is made visible. No show gives the show button; a show
                // without an addition gives the append button; both give the details row.
                // INVISIBLE keeps a button's space in the layout, while GONE removes the details
                // row from it.
                if(!item.hasShow){ //未晒单

                    mShow.setVisibility(View.VISIBLE);
                    mShowAdd.setVisibility(View.INVISIBLE);
                    mShowDetails.setVisibility(View.GONE);

                }else if(!item.hasAdditional) { //已晒单未追评

                    mShowAdd.setVisibility(View.VISIBLE);
                    mShow.setVisibility(View.INVISIBLE);
                    mShowDetails.setVisibility(View.GONE);

                }else{  //查看晒单
                    mShow.setVisibility(View.INVISIBLE);
                    mShowAdd.setVisibility(View.INVISIBLE);
                    mShowDetails.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.txvShow:  //晒单
                        gotoWinning(true);
                        break;
                    case R.id.txvWinDetails:
                        gotoWinning(false);
                        break;
                    case R.id.txvShowAdd:  //追评

                        appendShow();
                        break;
                    case R.id.llShowDetails:
                        gotoShowDetail();
                        break;
                }
            }

            private void gotoShowDetail(){
                Intent intent = new Intent(ShowActivity.this,ShowDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", item.showId);
                bundle.putString("user",G.preference.getString("nickname"));
                bundle.putString("avatar",G.preference.getString("avatar"));
                bundle.putString("product",item.product);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            /**
             * Passes the record id as "case"; returning RESULT_OK under CALL_CREATE_SHOW reloads
             * the list.
             */
            private void appendShow() {
                Intent intent = new Intent(ShowActivity.this,ShowCreatingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("case",item.id);
                intent.putExtras(bundle);
                startActivityForResult(intent,CALL_CREATE_SHOW);
            }

            /**
             * autoShow true starts WinningActivity for a result under CALL_CREATE_SHOW, so a
             * finished show reloads the list; false opens it only for viewing.
             */
            private void gotoWinning(boolean autoShow){
                Bundle bundle = new Bundle();
                bundle.putString("id", item.id);
                bundle.putString("name",item.product);
                bundle.putInt("number", item.number);
                bundle.putInt("quantity", item.quantity);
                bundle.putInt("caseQuantity", item.caseQuantity);
                bundle.putInt("winningNumber", item.winningNumber);
                bundle.putString("cover", item.cover);
                if(item.buyingTime!=null)
                    bundle.putString("buyingTime", DateHelper.datetimeToString(item.buyingTime));
                bundle.putString("lottery", DateHelper.datetimeToString(item.lottery));
                bundle.putString("showId",item.showId);
                bundle.putBoolean("autoShow",autoShow);
                Intent intent = new Intent(ShowActivity.this, WinningActivity.class);
                intent.putExtras(bundle);
                if(autoShow)
                    startActivityForResult(intent,CALL_CREATE_SHOW);
                else
                    startActivity(intent);
            }
        }

        private class NoDataHolder extends RecyclerView.ViewHolder {

            public NoDataHolder(View view){
                super(view);
                ((TextView)view.findViewById(R.id.txvDesc)).setText(getString(R.string.noShowed));
                view.findViewById(R.id.txvGoHome).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleHelper.showModule(Constants.MODULE_HOME);
                    }
                });

            }
        }

        private class LoadMoreHolder extends RecyclerView.ViewHolder{

            LoadMoreHolder(View itemView){
                super(itemView);
                // A tap also calls loadData(true), which is ignored while a page is still loading.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData(true);
                    }
                });
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
                    private TextView mTitle;
                    public HeaderViewHolder(View itemView) {
                        super(itemView);
                        mTitle=(TextView)itemView.findViewById(R.id.txvTitle);
                    }

                    /**
                     * Position 0 names the waiting group unless no waiting records are loaded; in
                     * that case the single header names the shown group. Any other header position
                     * is the second header. Titles use the server totals, not the loaded counts.
                     */
                    public void showData(int offset){
                        if(offset==0){
                            if(mUnshowedRecordSize==0)
                                mTitle.setText("晒单完成（"+mShowedCount+"）");
                            else
                                mTitle.setText("等待晒单（"+ mUnshowedCount +"）");
                        }else{
                            mTitle.setText("晒单完成（"+ mShowedCount +"）");
                        }
                    }
                }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater layoutInflater=LayoutInflater.from(parent.getContext());
            switch (viewType){
                case TYPE_HEADER:
                    holder =new HeaderViewHolder(layoutInflater.inflate(R.layout.my_show_itemheader, parent, false));
                    break;
                case TYPE_ITEM:
                    holder =new ItemHolder(layoutInflater.inflate(R.layout.my_show_item, parent, false));
                    break;
                case TYPE_NO_DATA:
                    holder=new NoDataHolder(layoutInflater.inflate(R.layout.layout_empty, parent, false));
                    break;
                default:
                    // The default branch covers TYPE_MORE, the only type getItemViewType returns
                    // that is not matched above.
                    holder= new LoadMoreHolder(layoutInflater.inflate(R.layout.more_item, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof ItemHolder) {
                ((ItemHolder)holder).showData(position);
            } else if(holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder)holder).showData(position);
            }else if(holder instanceof  LoadMoreHolder){  // 加载更多
                // Binding the load-more row requests the next page at once, so scrolling to the
                // end loads more without a tap.
                loadData(true);
            }
        }


        @Override
        public int getItemCount() {
            // Empty data gives 1 for the no-data row. Otherwise the count is the records, plus a
            // second header when both groups are loaded, plus a load-more row when mHasMore, plus
            // the top header.
            int size =mData.size();
            if(size==0) return 1;
            int itemCount = size+(mUnshowedRecordSize>0&&mShowedRecordSize>0?1:0)+(mHasMore?1:0);
            return itemCount+1;
        }

        @Override
        public int getItemViewType(int position) {
            int size =mData.size();
            if(size==0) return TYPE_NO_DATA;
            if(position==0) return TYPE_HEADER;
            if(mUnshowedRecordSize>0&&mShowedRecordSize>0){
                if(position==mUnshowedRecordSize+1) return TYPE_HEADER;
                if(mHasMore){// 加载更多
                    if(position==(size+2))return TYPE_MORE;
                }
            }else {
                if(mHasMore) {// 加载更多
                    if(position == (size + 1)) return TYPE_MORE;
                }
            }
            return TYPE_ITEM;
        }

    }
}
