/*
 * Opens with the province, city and county ids and names passed in extras, and fetches each column
 * from svr/common/area with a parent id as the parameter. Each request is tagged with its column
 * type as the command, so handleHttpResult knows which list to refill whatever order the replies
 * arrive in. The three lists and the selected ids are activity fields shared by the three
 * ItemAdapter instances, each reading the list and selected id for its own type. An id of 0 means
 * nothing is picked at that level, so onCreate skips loading that level's children.
 */
package com.dalvotia.app.and.dailylife.my.address;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;
import com.dalvotia.app.and.dailylife.helper.JSONTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A three-column picker for province, then city, then county. Tapping a county returns all six ids
 * and names with RESULT_OK. Tapping a province or city loads the next column; a province also
 * drops the city and counties picked before.
 */
public class AreaPickerActivity extends DialogActivity implements JSONTask.IJSONResponse {

    /**
     * Column types; each is also passed to JSONTask as the command and comes back as the command
     * in handleHttpResult.
     */
    private static final int TYPE_PROVINCE  = 0;
    private static final int TYPE_CITY      = 1;
    private static final int TYPE_COUNTY    = 2;

    private RecyclerView mProvinceView;
    private RecyclerView mCityView;
    private RecyclerView mCountyView;

    /**
     * Current selection, read at bind time for the highlight and copied into the result when a
     * county is tapped.
     */
    private int    mProvinceId  = 0;
    private int    mCityId      = 0;
    private int    mCountyId    = 0;

    private String mProvince    = "";
    private String mCity        = "";
    private String mCounty      = "";

    /**
     * Each list is the same object its adapter holds, so it is cleared and refilled in place,
     * never replaced.
     */
    private ArrayList<AreaItem> mProvinces  = new ArrayList<AreaItem>();
    private ArrayList<AreaItem> mCities     = new ArrayList<AreaItem>();
    private ArrayList<AreaItem> mCounties   = new ArrayList<AreaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_area_picker);

        // EditorActivity sends all six keys; its ids are 0 when no area has been picked yet.
        Bundle bundle = getIntent().getExtras();
        mProvinceId = bundle.getInt("provinceId");
        mProvince   = bundle.getString("province");
        mCityId     = bundle.getInt("cityId");
        mCity       = bundle.getString("city");
        mCountyId   = bundle.getInt("countyId");
        mCounty     = bundle.getString("county");

        mProvinceView = (RecyclerView) findViewById(R.id.rcvProvince);
        mProvinceView.setLayoutManager(new LinearLayoutManager(this));
        mProvinceView.setAdapter(new ItemAdapter(this, TYPE_PROVINCE));

        mCityView = (RecyclerView) findViewById(R.id.rcvCity);
        mCityView.setLayoutManager(new LinearLayoutManager(this));
        mCityView.setAdapter(new ItemAdapter(this, TYPE_CITY));

        mCountyView = (RecyclerView) findViewById(R.id.rcvCounty);
        mCountyView.setLayoutManager(new LinearLayoutManager(this));
        mCountyView.setAdapter(new ItemAdapter(this, TYPE_COUNTY));

        // The province list and the children of an existing selection are requested together; each
        // reply fills only its own list, so their order does not matter.
        loadData(TYPE_PROVINCE);
        if (mProvinceId > 0) {
            loadData(TYPE_CITY, mProvinceId);
        }

        if (mCityId > 0) {
            loadData(TYPE_COUNTY, mCityId);
        }

    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private ArrayList<AreaItem> mData;
        private int mType;

        public ItemAdapter(Context context, int type) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);

            // The adapter keeps a reference to the activity's list for its type, so changes to
            // that list show after notifyDataSetChanged.
            mType = type;
            if (type == TYPE_PROVINCE) {
                mData = mProvinces;
            } else if (type == TYPE_CITY) {
                mData = mCities;
            } else {
                mData = mCounties;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordHolder(mLayoutInflater.inflate(R.layout.area_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AreaItem item = mData.get(position);

            TextView view = ((RecordHolder) holder).rootView;
            view.setText(item.name);
            view.setTag(item);

            // The selected id is read at bind time, so changing it and calling
            // notifyDataSetChanged moves the highlight.
            int selected;
            if (mType == TYPE_PROVINCE) {
                selected = mProvinceId;
            } else if (mType == TYPE_CITY) {
                selected = mCityId;
            } else {
                selected = mCountyId;
            }
            // Light grey marks the selected row and white the rest; with mCityId 12, only the city
            // row with id 12 is grey.
            view.setBackgroundColor((item.id == selected ? 0xffeeeeee : 0xffffffff));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

    //  view holders

        private class RecordHolder extends RecyclerView.ViewHolder {

            TextView    rootView;

            RecordHolder(View view) {
                super(view);

                // The inflated area_item root is used as the TextView itself.
                rootView = (TextView) view;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is the AreaItem set in onBindViewHolder for this row.
                        AreaItem item = (AreaItem) v.getTag();

                        switch (mType) {
                            case TYPE_PROVINCE:
                                mProvinceId = item.id;
                                mProvince = item.name;
                                // The city and counties picked under the old province no longer apply.
                                mCityId = 0;
                                mCity = "";
                                mCounties.clear();
                                mCountyView.getAdapter().notifyDataSetChanged();
                                // The tapped column is redrawn too, so its highlight follows the tap.
                                notifyDataSetChanged();
                                // Refetches cities under the new province; the old cities stay
                                // listed until that reply clears and refills mCities.
                                loadData(TYPE_CITY, mProvinceId);
                                break;

                            case TYPE_CITY:
                                mCityId = item.id;
                                mCity = item.name;
                                notifyDataSetChanged();
                                // Loads the counties of the picked city into the third column.
                                loadData(TYPE_COUNTY, mCityId);
                                break;

                            case TYPE_COUNTY:
                            default:
                                // Tapping a county is the only path that returns data; the county
                                // comes from the tapped row and the province and city from the
                                // fields.
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();

                                bundle.putInt("provinceId", mProvinceId);
                                bundle.putString("province", mProvince);
                                bundle.putInt("cityId", mCityId);
                                bundle.putString("city", mCity);
                                bundle.putInt("countyId", item.id);
                                bundle.putString("county", item.name);

                                intent.putExtras(bundle);

                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                        }

                    }
                });

            }

        }
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {

        // Any command other than province or city is routed to the county list.
        ArrayList<AreaItem> dataList = (command == TYPE_PROVINCE ? mProvinces : command == TYPE_CITY ? mCities : mCounties);
        dataList.clear();
        // Told at once: the column redraws at its next layout pass, after the refill or a failed one.
        RecyclerView view = ((command == TYPE_PROVINCE ? mProvinceView : command == TYPE_CITY ? mCityView : mCountyView));
        view.getAdapter().notifyDataSetChanged();

        // A reply that is not a JSON array leaves that column empty.
        if (json != null && json instanceof JSONArray) {
            JSONArray data = (JSONArray) json;

            for (int i = 0; i < data.length(); i ++) {
                JSONObject item = data.getJSONObject(i);

                AreaItem c     = new AreaItem();
                // getInt and getString throw JSONException on a missing key, ending the loop with
                // the rows read so far kept.
                c.id        = item.getInt("id");
                c.name      = item.getString("name");

                dataList.add(c);
            }
        }
    }

    /**
     * One row: an area id, used as the parent of the next level, and its shown name.
     */
    private class AreaItem {
        public int id = 0;
        public String name = "";
    }

    /**
     * Parent 0 is what the province request sends; loadData(TYPE_CITY, 5) asks for areas under id
     * 5 and its reply fills the city column.
     */
    private void loadData(int type, int parent) {
        JSONTask task = new JSONTask(type, this);

        task.getParams().put("parent", String.valueOf(parent));

        task.execute("svr/common/area");
    }

    private void loadData(int type) {
        loadData(type, 0);
    }
}
