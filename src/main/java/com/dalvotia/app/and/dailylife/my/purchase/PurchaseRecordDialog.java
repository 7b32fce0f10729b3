/*
 * Shows the user's purchases of one case, each with its time, share count and lucky codes.
 * initData reads id, caseQuantity and quantity from the intent extras, writes the header and
 * requests the case's bought list. handleHttpResult turns each array entry into a RecordItem and
 * redraws. MyAdapter formats each row's numbers with CaseHelper.luckyCode using caseQuantity.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.product.CaseHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecordDialog extends DialogActivity  implements JSONTask.IJSONResponse {

    private TextView mMyRecord;
    private RecyclerView mRcyRecord;
    private MyAdapter adapter;

    /**
     * Purchases of this case in reply order, one row each.
     */
    private ArrayList<RecordItem> mData = new ArrayList<>();
    /**
     * The case's total share count from the extras; the adapter passes it to CaseHelper.luckyCode
     * for every number.
     */
    private int caseQuantity;
    private int mBuyCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_record_popwindow);

        // initView comes first because initData writes to the views it finds.
        initView();
        initData();

    }

    private void initView() {
        mMyRecord = (TextView)findViewById(R.id.txvMyRecord);
        mRcyRecord = (RecyclerView)findViewById(R.id.rcyRecord);
    }

    private void initData()
    {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRcyRecord.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        mRcyRecord.setAdapter(adapter);

        Bundle bundle = this.getIntent().getExtras();
        String id = bundle.getString("id");
        caseQuantity = bundle.getInt("caseQuantity");
        mBuyCount = bundle.getInt("quantity");
        mMyRecord.setText("我已经购买" + mBuyCount + "份，以下是我的夺宝记录");

        // Only one request is made, and handleHttpResult ignores the command code.
        JSONTask task = JSONTask.getTaskWithSession(this);
        task.execute("svr/user/my/purchase/bought/" + id);
    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // A null reply leaves the list empty. Otherwise the reply is cast to an array, so any
        // other type throws ClassCastException. Entries are appended and the list is redrawn once
        // after all are added.
        if (json != null){
            JSONArray data = (JSONArray) json;
            for(int i=0; i<data.length(); i++)
            {
                JSONObject obj = data.getJSONObject(i);
                RecordItem item = new RecordItem();
                item.time = DateHelper.datetimeFromString(obj.getString("time"));
                item.quantity = obj.getInt("quantity");

                JSONArray arr = obj.getJSONArray("number");
                for(int k=0; k<arr.length(); k++)
                {
                    item.numbers.add(arr.getInt(k));
                }

                mData.add(item);
            }

            adapter.notifyDataSetChanged();
        }


    }

/**
 * One purchase: when it was made, how many shares it bought and the raw numbers it received.
 */
private class RecordItem {
    public Date time;
    public int quantity=0;
    public ArrayList<Integer> numbers = new ArrayList<>();

    public RecordItem()
    {

    }

    @Override
    public String toString() {
        return "RecordItem{" +
                "number=" + numbers +
                '}';
    }
}

    private class MyAdapter extends RecyclerView.Adapter  {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_record_dialog_item, parent, false);
            DataHolder holder = new DataHolder(view);
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DataHolder h = (DataHolder) holder;
            RecordItem item = mData.get(position);

            h.mTime.setText("夺宝时间：" + DateHelper.datetimeToString(item.time));
            h.mQuantity.setText("购买份数：" + item.quantity + "份");

            // Puts commas only between codes. E.g. numbers [5, 9] give luckyCode(caseQuantity, 5)
            // + "," + luckyCode(caseQuantity, 9), and no numbers give empty text.
            String luckyCode = "";
            for(int i=0; i<item.numbers.size(); i++)
            {
                if(i>0)
                {
                    luckyCode += ",";
                }

                luckyCode += CaseHelper.luckyCode(caseQuantity, item.numbers.get(i));
            }
            h.mNumber.setText(luckyCode);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }


        private class DataHolder extends RecyclerView.ViewHolder {
            private final TextView mTime;
            private final TextView mQuantity;
            private final TextView mNumber;

            public DataHolder(View itemView) {
                super(itemView);
                mTime = (TextView)itemView.findViewById(R.id.txvTime);
                mQuantity = (TextView)itemView.findViewById(R.id.txvQuantity);
                mNumber = (TextView)itemView.findViewById(R.id.txvNumber);
            }
        }
    }
}
