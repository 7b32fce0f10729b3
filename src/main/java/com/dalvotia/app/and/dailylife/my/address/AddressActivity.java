/*
 * Shows the addresses returned by the svr/user/address request in a pull-to-refresh list and opens
 * EditorActivity to add or change one. loadData starts the request, guarded by mLoading so a
 * second call is ignored while one is pending, and handleHttpResult rebuilds mData from the JSON
 * array reply. ItemAdapter reads mData directly and adds one extra row after the records for
 * creating a new address. Tapping a record copies its fields into extras for the editor, and when
 * the editor returns RESULT_OK the list is fetched again.
 */
package com.dalvotia.app.and.dailylife.my.address;

import android.content.Context;
import android.content.Intent;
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
import com.dalvotia.app.and.dailylife.helper.JSONTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity implements JSONTask.IJSONResponse, View.OnClickListener {

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecordView;

    /**
     * True from the moment a request is sent until its reply reaches handleHttpResult; loadData
     * ignores calls while it is set, so a pull-to-refresh during a load does not start a second
     * request.
     */
    private boolean mLoading    = false;
    /**
     * Shared with ItemAdapter, which indexes into it directly instead of keeping a copy; only
     * handleHttpResult changes it.
     */
    private ArrayList<AddressItem> mData = new ArrayList<AddressItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlRecord);
        // A swipe refetches the whole list; the spinner is turned off again in handleHttpResult.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        mRecordView = (RecyclerView) findViewById(R.id.rcvRecord);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecordView.setLayoutManager(manager);
        mRecordView.setAdapter(new ItemAdapter(this));

        // Initial load; mRefreshLayout must already be assigned because loadData turns on its
        // spinner.
        loadData();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_address;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The record editor and the add-new row both use request code 0, so only the result code
        // is checked; a cancelled edit leaves the list as it is.
        if (resultCode == RESULT_OK) {
            loadData();
        }

    }

    @Override
    public void onClick(View v) {
        // The tag is set in RecordHolder.showData, so it is the AddressItem currently bound to the
        // tapped row.
        AddressItem item = (AddressItem) v.getTag();
        Intent intent = new Intent(this, EditorActivity.class);

        // These keys match what EditorActivity reads in onCreate and loadAreaFromBundle; passing
        // the id makes the editor include it in its save request.
        Bundle bundle = new Bundle();
        bundle.putString("id", item.id);
        bundle.putString("fullname", item.fullname);
        bundle.putString("phone", item.phone);
        bundle.putInt("provinceId", item.provinceId);
        bundle.putString("province", item.province);
        bundle.putInt("cityId", item.cityId);
        bundle.putString("city", item.city);
        bundle.putInt("countyId", item.countyId);
        bundle.putString("county", item.county);
        bundle.putString("address", item.address);

        intent.putExtras(bundle);

        startActivityForResult(intent, 0);
    }

//  view implement

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Every position below mData.size() is a record; the one position equal to it is the
         * add-new row.
         */
        private static final int ITEM_TYPE_RECORD   = 0;
        private static final int ITEM_TYPE_NEW      = 1;

        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        public ItemAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case ITEM_TYPE_RECORD:
                    holder = new RecordHolder(mLayoutInflater.inflate(R.layout.address_item, parent, false));
                    break;

                case ITEM_TYPE_NEW:
                default:
                    // The default branch also falls back to the add-new layout for any unknown
                    // view type.
                    holder = new MoreHolder(mLayoutInflater.inflate(R.layout.address_new_item, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The add-new row has nothing to bind; its click listener is set once when its holder
            // is made.
            if (holder instanceof RecordHolder) {
                ((RecordHolder) holder).showData(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 addresses, positions 0 to 2 are records and position 3 is the add-new row;
            // with no addresses the single position 0 is the add-new row.
            return (AddressActivity.this.mData.size() == position ? ITEM_TYPE_NEW : ITEM_TYPE_RECORD);
        }

        @Override
        public int getItemCount() {
            // One more than the records for the trailing add-new row, so the count is at least 1
            // even when mData is empty.
            return AddressActivity.this.mData.size() + 1;
        }

    //  view holders

        private class MoreHolder extends RecyclerView.ViewHolder {

            MoreHolder(View view) {
                super(view);
                view.findViewById(R.id.rllNew).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the editor with no extras, so it starts with an empty form.
                        startActivityForResult(new Intent(AddressActivity.this, EditorActivity.class), 0);
                    }
                });
            }
        }

        private class RecordHolder extends RecyclerView.ViewHolder {

            private View mRootView;
            private TextView mFullNameView;
            private TextView mPhoneView;
            private TextView mAddressView;

            RecordHolder(View view) {
                super(view);
                mRootView       = view;
                mFullNameView   = (TextView) view.findViewById(R.id.txvFullName);
                mPhoneView      = (TextView) view.findViewById(R.id.txvPhone);
                mAddressView    = (TextView) view.findViewById(R.id.txvAddress);

                // Every record row sends its clicks to AddressActivity.onClick, which reads the
                // row's tag to find its item.
                view.setOnClickListener(AddressActivity.this);
            }

            private void showData(int position) {
                AddressItem r = AddressActivity.this.mData.get(position);

                // The tag is reset on each bind because holders are reused for other positions
                // while scrolling.
                mRootView.setTag(r);

                mFullNameView.setText(r.fullname);
                mPhoneView.setText(r.phone);
                // The four parts are concatenated with no separator between them.
                mAddressView.setText(r.province + r.city + r.county + r.address);
            }
        }
    }

//  data implement

    private void loadData() {
        if (! mLoading) {
            // Flag and spinner are set before the request; both are cleared when its reply arrives
            // in handleHttpResult.
            mLoading = true;
            mRefreshLayout.setRefreshing(true);

            JSONTask task = JSONTask.getTaskWithSession(this);
            task.execute("svr/user/address");
        }

    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // Reset first so a later refresh can still run even if parsing below throws.
        mLoading = false;
        mRefreshLayout.setRefreshing(false);

        // The list is rebuilt from scratch on every response, never merged. The adapter is told at
        // once: the list redraws at its next layout pass, after the refill or a failed one.
        mData.clear();
        mRecordView.getAdapter().notifyDataSetChanged();

        // Any reply that is not a JSON array, null included, leaves only the add-new row.
        if (json != null && json instanceof JSONArray) {
            JSONArray data = (JSONArray) json;

            for (int i = 0; i < data.length(); i ++) {
                // getString and getInt throw JSONException on a missing key, which stops the loop
                // with the items read so far left in mData.
                JSONObject item = data.getJSONObject(i);

                AddressItem c     = new AddressItem();
                c.id        = item.getString("id");
                c.fullname  = item.getString("fullname");
                c.phone     = item.getString("phone");
                c.provinceId = item.getInt("provinceId");
                c.province  = item.getString("province");
                c.cityId    = item.getInt("cityId");
                c.city      = item.getString("city");
                c.countyId  = item.getInt("countyId");
                c.county    = item.getString("county");
                c.address   = item.getString("address");

                mData.add(c);
            }
        }

    }

    /**
     * Holder for one parsed address; fields keep empty strings and zero ids until handleHttpResult
     * fills them.
     */
    private class AddressItem {
        public String id        = "";
        public String fullname  = "";
        public String phone     = "";
        public int provinceId   = 0;
        public String province  = "";
        public int cityId       = 0;
        public String city      = "";
        public int    countyId  = 0;
        public String county    = "";
        public String address   = "";
    }
}
