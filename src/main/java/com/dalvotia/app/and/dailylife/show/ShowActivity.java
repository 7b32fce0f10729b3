/*
 * An activity that lists show posts in a RecyclerView, fetched as JSON pages from svr/show/ or,
 * when the intent carries a product id, from svr/show/product/ plus that id. loadData starts a
 * JSONTask with a start offset, 0 for a refresh or the current count to get more. handleHttpResult
 * parses the returned array into ShowData items, replacing or appending, and sets mHasMore when a
 * full page of 10 arrives. The adapter shows an empty-state row when there is no data, a load-more
 * row after the last item while mHasMore is set, and data rows otherwise. Tapping a data row opens
 * ShowDetailActivity with that item's fields in a Bundle, and mLoading makes loadData ignore calls
 * while a request is in flight.
 */
package com.dalvotia.app.and.dailylife.show;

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

import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.UtilsHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowActivity extends BaseActivity implements JSONTask.IJSONResponse {

    /**
     * Reads mData and mHasMore straight from the activity; getItemCount and getItemViewType must
     * agree on the one extra row for the empty or load-more case.
     */
    private class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM_TYPE_NORMAL = 0x01;
        private static final int ITEM_TYPE_MORE = 0x02;
        private static final int ITEM_TYPE_NO = 0x03;

        private class LoadMoreHolder extends RecyclerView.ViewHolder {
            LoadMoreHolder(View v) {
                super(v);
                // A tap also asks for the next page; loadData ignores it while a request is
                // running.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(true);
                    }
                });
            }
        }

        /**
         * Shown as the only row when mData is empty, with a link back to HomeActivity.
         */
        private class NoDataHolder extends RecyclerView.ViewHolder {
            public NoDataHolder(View itemView) {
                super(itemView);
                TextView textView = (TextView) itemView.findViewById(R.id.txvDesc);
                textView.setText("还没有相关商品的晒单，快去夺宝吧~");

                View view = itemView.findViewById(R.id.txvGoHome);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        private class DataHolder extends RecyclerView.ViewHolder {
            private ImageView mImage;
            private TextView mPerson, mTime, mBrowse, mContent, mProduct;
            private LinearLayout mImageListLayout;

            public DataHolder(View itemView) {
                super(itemView);
                mImage = (ImageView) itemView.findViewById(R.id.imvImage);
                mPerson = (TextView) itemView.findViewById(R.id.txvPerson);
                mTime = (TextView) itemView.findViewById(R.id.txvTime);
                mBrowse = (TextView) itemView.findViewById(R.id.txvBrowse);
                mContent = (TextView) itemView.findViewById(R.id.txvContent);
                mProduct = (TextView) itemView.findViewById(R.id.txvProduct);
                mImageListLayout = (LinearLayout) itemView.findViewById(R.id.lnlImageList);

                // Gives all three thumbnails one shared params object with height a third of the
                // screen width less 40dp; for example, if the screen is 1080px and dp2px(40)
                // returns 120, each is (1080 - 120) / 3 = 320px high.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageListLayout.getChildAt(0).getLayoutParams();
                params.height = (int) (G.screenWidth - UtilsHelper.dp2px(40)) / 3;
                for (int i = 0; i < 3; ++i) {
                    mImageListLayout.getChildAt(i).setLayoutParams(params);
                }

                // The listener reads the ShowData that showData stores in the row's tag.
                itemView.setOnClickListener(mOnItemClickListener);
            }

            public void showData(int index) {
                ShowData data = mData.get(index);
                // Stored here so the click listener can build the detail Bundle without looking up
                // the position.
                itemView.setTag(data);

                // An empty avatar string falls back to the default avatar image.
                if (data.avatar.length() > 0) {
                    ImageCacheManager.show(data.avatar, mImage);
                } else {
                    ImageCacheManager.showDefaultAvatar(mImage);
                }

                mPerson.setText(data.user);
                mTime.setText(DateHelper.datetimeToString(data.time) + "\t|\t");
                mBrowse.setText("浏览" + data.view + "次");
                mContent.setText("" + data.word);
                mProduct.setText("" + data.product);

                // Shows up to three photos; unused slots are made INVISIBLE, not GONE, so they
                // keep their space and the shown ones stay in place.
                for (int i = 0; i < 3; ++i) {
                    ImageView imageView = (ImageView)mImageListLayout.getChildAt(i);
                    if (i < data.photos.size()) {
                        imageView.setVisibility(View.VISIBLE);
                        ImageCacheManager.show(data.photos.get(i), imageView);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowData data = (ShowData) view.getTag();
                Intent intent = new Intent(ShowActivity.this,
                        ShowDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", data.id);
                bundle.putString("user", data.user);
                bundle.putString("avatar", data.avatar);
                bundle.putString("product", data.product);
                bundle.putString("word", data.word);
                bundle.putStringArrayList("photos", data.photos);
                bundle.putInt("view", data.view);
                // The Date is sent as epoch milliseconds, since a Bundle takes a long here.
                bundle.putLong("time", data.time.getTime());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case ITEM_TYPE_MORE:
                    holder = new LoadMoreHolder(inflater.inflate(R.layout.more_item, parent, false));
                    break;
                case ITEM_TYPE_NO:
                    holder = new NoDataHolder(inflater.inflate(R.layout.layout_empty, parent, false));
                    break;
                // Handles ITEM_TYPE_NORMAL and any other type.
                default:
                    holder = new DataHolder(inflater.inflate(R.layout.show_item, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DataHolder) {
                ((DataHolder) holder).showData(position);
            } else if (holder instanceof LoadMoreHolder) {
                // Binding this row fetches the next page, so scrolling it into view loads more
                // without a tap.
                loadData(true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 10 items and mHasMore set, positions 0 to 9 are normal and
            // position 10 is the load-more row; with no items, position 0 is the empty row.
            int count = mData.size();
            if (count == 0) {
                return ITEM_TYPE_NO;
            } else if (mHasMore && count == position) {
                return ITEM_TYPE_MORE;
            } else {
                return ITEM_TYPE_NORMAL;
            }
        }

        @Override
        public int getItemCount() {
            // Matches getItemViewType: 0 items gives 1 row, 10 items with more gives 11, and 10
            // items without more gives 10.
            int count = mData.size();

            if (count == 0) {
                count++;
            } else if (mHasMore) {
                count++;
            }
            return count;
        }
    }

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefresh;
    private ShowAdapter showAdapter;
    /**
     * mGettingMore tells handleHttpResult whether to append or replace, and mLoading holds off new
     * requests until a result is handled.
     */
    private boolean mGettingMore = false, mHasMore = false, mLoading = false;

    /**
     * Empty means all shows; set from the intent's product extra.
     */
    private String mProductId = "";
    private ArrayList<ShowData> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("product")){
            mProductId =  bundle.getString("product");
        }

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads from offset 0 and replaces the list when it arrives.
                loadData(false);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rcvShow);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        showAdapter = new ShowAdapter();
        mRecyclerView.setAdapter(showAdapter);

        // The first page loads as soon as the views are set up.
        loadData(false);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_show;
    }


    private void loadData(boolean isGetMore) {
        if (mLoading)
            return;
        // Recorded here because handleHttpResult needs it later to choose between append and
        // replace.
        mGettingMore = isGetMore;
        mLoading = true;
        JSONTask task = JSONTask.getTaskWithCity(this);
        // For example, with 20 items loaded, getting more sends start=20, while a refresh sends
        // start=0.
        task.getParams().put("start", String.valueOf(isGetMore ? mData.size() : 0));

        task.execute(mProductId.length() == 0 ? "svr/show/" :  "svr/show/product/" + mProductId);
    }

    @Override
    public void handleHttpResult(int nCommand, Object data) throws JSONException {
        // Stops the refresh spinner and allows new requests whether or not data arrived.
        mRefresh.setRefreshing(false);
        mLoading = false;

        // A null result leaves mData, mHasMore and the list unchanged.
        if (data != null) {
            // A refresh drops the old items only now that the new page has arrived.
            if (!mGettingMore) {
                mData.clear();
            }

            // A short page clears mHasMore, so the load-more row disappears on the next adapter
            // update.
            JSONArray array = (JSONArray) data;
            // a full page of 10 items means more may follow
            mHasMore = array.length() == 10;

            for (int i = 0; i < array.length(); ++i) {
                JSONObject jo = array.getJSONObject(i);
                ShowData item = new ShowData();
                // Every key is read with a required getter, so a missing or mistyped key throws
                // JSONException out of this method, after any earlier items were already added.
                item.id = jo.getString("id");
                item.userId = jo.getString("userId");
                item.user = jo.getString("user");
                item.avatar = jo.getString("avatar");
                item.location = jo.getString("location");
                item.additional = jo.getBoolean("additional");
                item.product = jo.getString("product");
                item.word = jo.getString("word");
                item.view = jo.getInt("view");
                // The time string is parsed into the Date that rows show and the detail Bundle
                // sends.
                item.time = DateHelper.datetimeFromString(jo.getString("time"));

                JSONArray photos = jo.getJSONArray("photos");
                for(int k = 0; k<photos.length();++k) {
                    item.photos.add(photos.getString(k));
                }

                mData.add(item);
            }

            // Refreshes every row, since a refresh may replace all items and a page may remove the
            // load-more row.
            showAdapter.notifyDataSetChanged();
        }
    }
}
