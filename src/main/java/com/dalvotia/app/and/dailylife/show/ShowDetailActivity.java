/*
 * Shows one show record as a vertical list and loads its details from the server by id. onCreate
 * fills mData from the intent extras so the header can draw at once, then requests
 * "svr/show/<id>", and a swipe-to-refresh repeats the same request. handleHttpResult copies the
 * JSON into mData, rebuilds mAdditionalIndexes and refreshes the list. ShowAdapter flattens mData
 * into one row sequence: the header, the main photos, then each addition's header row followed by
 * its photos.
 */
package com.dalvotia.app.and.dailylife.show;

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
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.product.CaseHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDetailActivity extends BaseActivity implements JSONTask.IJSONResponse {
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mItemView;
    /**
     * Read by the refresh listener only when a refresh fires, so it holds the intent's id by then
     * even though it is assigned later in onCreate.
     */
    private String mId = "";
    private ShowItemData mData = new ShowItemData();
    /**
     * Row position of each addition's header, parallel to mData.additions and ascending. With 2
     * main photos and additions of 3 and 1 photos this holds [3, 7].
     */
    private List<Integer> mAdditionalIndexes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);
        // A pull repeats the initial request; handleHttpResult stops the spinner when the response
        // arrives.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                JSONTask.getTaskWithCity(ShowDetailActivity.this).execute("svr/show/" + mId);
            }
        });
        mItemView = (RecyclerView) findViewById(R.id.rcvItems);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mItemView.setLayoutManager(manager);
        mItemView.setAdapter(new ShowAdapter());

        // The caller passes the id plus enough summary fields to draw the header before the server
        // answers.
        Bundle data = getIntent().getExtras();
        mId = data.getString("id");
        mData.user = data.getString("user");
        mData.avatar = data.getString("avatar");
        mData.product = data.getString("product");

        // "word" marks a caller that also sent the text, photos, view count and time, so the list
        // can show them before the request completes.
        if (data.containsKey("word")) {
            mData.word = data.getString("word");
            mData.photos = data.getStringArrayList("photos");
            mData.view = data.getInt("view");
            mData.time = new Date();
            mData.time.setTime(data.getLong("time"));
        }
        // Redraws with the intent data, because the adapter was attached while mData was still
        // empty.
        mItemView.getAdapter().notifyDataSetChanged();

        JSONTask.getTaskWithCity(this).execute("svr/show/" + mId);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_show_detail;
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // Cleared before any checks, so the spinner stops even when the response is null or not
        // ok.
        mRefreshLayout.setRefreshing(false);
        if (json != null) {
            JSONObject data = (JSONObject) json;
            if (data.getBoolean("ok")) {
                JSONObject record = data.getJSONObject("record");
                mData.userId = record.getString("userId");
                mData.user = record.getString("user");
                mData.avatar = record.getString("avatar");
                mData.location = record.getString("location");
                mData.additional = record.getBoolean("additional");
                mData.product = record.getString("product");
                mData.number = record.getInt("number");
                mData.quantity = record.getInt("quantity");
                mData.winning = record.getInt("winning");
                mData.lottery = DateHelper.datetimeFromString(record.getString("lottery"));
                mData.userBought = record.getInt("userBought");
                mData.word = record.getString("word");
                mData.view = record.getInt("view");
                mData.time = DateHelper.datetimeFromString(record.getString("time"));
                // Cleared first so a refresh replaces the photo list rather than appending to it.
                mData.photos.clear();
                JSONArray items = record.getJSONArray("photos");
                int i;
                for (i = 0; i < items.length(); i++) {
                    mData.photos.add(items.getString(i));
                }

                // Position 0 is the header and positions 1..photos.size() are main photos, so the
                // first addition header comes right after them.
                int startAdditionIndex = mData.photos.size() + 1;
                mData.additions.clear();
                mAdditionalIndexes.clear();
                // The additional entries are delivered next to the record, not inside it
                if (data.has("additional")) {
                    items = data.getJSONArray("additional");
                    for (i = 0; i < items.length(); i++) {
                        final ShowItemData.Additional additional = new ShowItemData.Additional();
                        JSONObject item = items.getJSONObject(i);
                        additional.word = item.getString("word");
                        JSONArray photos = item.getJSONArray("photos");
                        for (int j = 0; j < photos.length(); j++) {
                            additional.photos.add(photos.getString(j));
                        }
                        additional.time = DateHelper.datetimeFromString(item.getString("time"));
                        mData.additions.add(additional);
                        mAdditionalIndexes.add(startAdditionIndex);
                        // Skips past this addition's header and photos. With header at 3 and 3
                        // photos, the next header lands at 7.
                        startAdditionIndex += additional.photos.size() + 1;
                    }
                }

                // Only an ok response redraws, so a failed refresh leaves the previous rows in
                // place.
                mItemView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps flat row positions onto mData through mAdditionalIndexes, which must match
     * mData.additions, or the lookups below pick the wrong entry.
     */
    private class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int ITEM_TYPE_TOP = 1;
        private static final int ITEM_TYPE_IMAGE = 2;
        private static final int ITEM_TYPE_ADDITIONAL = 3;
        private static final int ITEM_TYPE_NOTHING = 3;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case ITEM_TYPE_TOP:
                    holder = new TopHolder(inflater.inflate(R.layout.show_detail_top_item, parent, false));
                    break;
                case ITEM_TYPE_IMAGE:
                    holder = new ImageHolder(inflater.inflate(R.layout.show_detail_image_item, parent, false));
                    break;
                // Every type other than top and image gets the addition layout.
                default:
                    holder = new AdditionalHolder(inflater.inflate(R.layout.show_detail_additional_item, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's class, not on the view type number, so each holder picks
            // its own data by position.
            if (holder instanceof TopHolder) {
                ((TopHolder) holder).showData();
            } else if (holder instanceof ImageHolder) {
                ((ImageHolder) holder).showImage(position);
            } else if (holder instanceof AdditionalHolder) {
                ((AdditionalHolder) holder).showData(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (position == 0) {
                type = ITEM_TYPE_TOP;
            } else if (position <= mData.photos.size()) {
                type = ITEM_TYPE_IMAGE;
            } else {
                // Scans headers from the last one down, so the first header at or before the
                // position owns it. Position 5 with headers [3, 7] skips 7 and, since 5 > 3, is an
                // image row of the first addition.
                for (int i = mAdditionalIndexes.size() - 1; i >= 0; i--) {
                    int index = mAdditionalIndexes.get(i);
                    if (position == index) {
                        return ITEM_TYPE_ADDITIONAL;
                    } else  if (position > index) {
                        return ITEM_TYPE_IMAGE;
                    }
                }
                type = ITEM_TYPE_NOTHING;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            // One header row plus each main photo, then one row per addition and one per addition
            // photo. With 2 photos and additions of 3 and 1 photos this gives 3 + 4 + 2 = 9 rows.
            int count = mData.photos.size() + 1;
            for (int i = 0; i < mData.additions.size(); i++) {
                count += mData.additions.get(i).photos.size() + 1;
            }
            return count;
        }

        private class TopHolder extends RecyclerView.ViewHolder {
            private CircleImageView mAvatar;
            private TextView mPerson;
            private TextView mShowTime;
            private TextView mBrowse;
            private TextView mShowContent;
            private TextView mWinningProduct;
            private TextView mWinningNumber;
            private TextView mBuyQuantity;
            private TextView mEndTime;
            private TextView mLuckyNumber;

            public TopHolder(View view) {
                super(view);
                mAvatar = (CircleImageView) view.findViewById(R.id.imvAvatar);
                mPerson = (TextView) view.findViewById(R.id.txvPerson);
                mShowTime = (TextView) view.findViewById(R.id.txvTime);
                mBrowse = (TextView) view.findViewById(R.id.txvBrowse);
                mShowContent = (TextView) view.findViewById(R.id.txvShowContent);
                mWinningProduct = (TextView) view.findViewById(R.id.txvWinningProduct);
                mWinningNumber = (TextView) view.findViewById(R.id.txvWinningNumber);
                mBuyQuantity = (TextView) view.findViewById(R.id.txvBuyQuantity);
                mEndTime = (TextView) view.findViewById(R.id.txvEndTime);
                mLuckyNumber = (TextView) view.findViewById(R.id.txvLuckyNumber);
            }

            /**
             * Reads mData at bind time, so notifyDataSetChanged after a response is enough to show
             * the new values.
             */
            public void showData() {
                ImageCacheManager.show(mData.avatar, mAvatar);
                mPerson.setText(mData.user);
                // time and lottery stay null until the intent or a response sets them, so their
                // text is left unset until then.
                if (mData.time != null)
                    mShowTime.setText(DateHelper.datetimeToString(mData.time) + " | ");
                mBrowse.setText("浏览 " + mData.view + " 次");
                mShowContent.setText(mData.word);
                mWinningProduct.setText(mData.product);
                mWinningNumber.setText("中奖期号: 第" + mData.number + "期");
                mBuyQuantity.setText(String.valueOf(mData.userBought));
                if (mData.lottery != null)
                    mEndTime.setText(DateHelper.datetimeToString(mData.lottery));
                // The lucky number text is built by CaseHelper.luckyCode from the quantity and
                // winning values.
                mLuckyNumber.setText(CaseHelper.luckyCode(mData.quantity, mData.winning));
            }
        }

        private class ImageHolder extends RecyclerView.ViewHolder {
            public ImageHolder(View view) {
                super(view);
            }

            public void showImage(int position) {
                // Main photos start at position 1, so position p shows photos[p - 1].
                if (position <= mData.photos.size()) {
                    ImageCacheManager.show(mData.photos.get(position - 1), itemView);
                } else {
                    // Same last-to-first search as getItemViewType: the nearest header below the
                    // position gives the addition index i.
                    for (int i = mAdditionalIndexes.size() - 1; i >= 0; i--) {
                        int index = mAdditionalIndexes.get(i);
                        if (position > index) {
                            // Photos follow their header directly. Position 5 with header 3 gives
                            // photo 5 - 3 - 1 = 1 of addition 0.
                            ImageCacheManager.show(mData.additions.get(i).photos.get(position - index - 1), itemView);
                            return;
                        }
                    }
                }
            }
        }

        private class AdditionalHolder extends RecyclerView.ViewHolder {
            private TextView mWordView;
            private TextView mTimeView;

            public AdditionalHolder(View view) {
                super(view);
                mWordView = (TextView) view.findViewById(R.id.txvWord);
                mTimeView = (TextView) view.findViewById(R.id.txvTime);
            }

            public void showData(int position) {
                // Only exact header positions match. Without a match, the views keep whatever text
                // they were last bound with.
                for (int i = mAdditionalIndexes.size() - 1; i >= 0; i--) {
                    int index = mAdditionalIndexes.get(i);
                    if (position == index) {
                        ShowItemData.Additional additional = mData.additions.get(i);
                        mWordView.setText(additional.word);
                        mTimeView.setText("追加时间: " + DateHelper.datetimeToString(additional.time));
                        return;
                    }
                }
            }
        }
    }
}
