/*
 * Shows one case of a product. onAttach copies id, name, number, quantity and sold from the host
 * activity's intent. onCreateView then inflates the layout, starts the carousel, fills the
 * counters and progress bar through loadData, and sets up a vertical record list. That list's
 * adapter reads the fragment's mData array and appends a footer row, and scrolling until the
 * footer is visible calls loadMore. A click on the details area opens a web page built from the
 * stored id, and the play button opens the login screen.
 */
package com.dalvotia.app.and.dailylife.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.config.Constants;
import com.dalvotia.app.and.dailylife.config.G;
import de.hdodenhof.circleimageview.CircleImageView;
import com.dalvotia.app.and.dailylife.helper.WebActivity;
import com.dalvotia.app.and.dailylife.login.LoginActivity;
import com.dalvotia.app.and.dailylife.service.carousel.CarouselView;

public class CaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores its data string.
     */
    public static final String BUNDLE_TITLE = "title";

    private View view;
    /**
     * Backing rows of the record list; the adapter shows one row per entry and adds a footer only
     * when this array is non-empty.
     */
    private String[] mData = {"a", "b", "c"};
    private Button mIsPlay;
    private TextView mName;
    private TextView mNumber;
    private TextView mAlrCount;
    private TextView mAllCount;
    private TextView mRestCount;
    private TextView mFriend;
    private RelativeLayout mRecords;
    private RelativeLayout mProductDetails;
    /**
     * Case values copied from the activity intent in onAttach; they stay null or 0 when there is
     * no activity or an extra is absent.
     */
    private String id;
    private int number;
    private String name;
    private int quantity;
    private int sold;
    private ProgressBar mProgressBar;
    private RelativeLayout mShowShare;
    private RecyclerView mRcyRecord;
    private CarouselView carouselView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.case_fragment_product, container, false);

        carouselView = view.findViewById(R.id.crvCarousel);
        carouselView.showCarousel(Constants.MODULE_HOME);

        mIsPlay = view.findViewById(R.id.btnIsPlay);
        mName = view.findViewById(R.id.name);
        mNumber = view.findViewById(R.id.txvNumber);
        mAlrCount = view.findViewById(R.id.alrCount);
        mAllCount = view.findViewById(R.id.allCount);
        mRestCount = view.findViewById(R.id.restCount);
        mFriend = view.findViewById(R.id.txvFriend);
        mProgressBar = view.findViewById(R.id.progressBar);
        mProductDetails = view.findViewById(R.id.rllProductDetails);
        mShowShare = view.findViewById(R.id.rllShowShare);
        mRecords = view.findViewById(R.id.rllRecords);

        // All four areas share this fragment as listener, so onClick tells them apart by view id.
        mProductDetails.setOnClickListener(this);
        mShowShare.setOnClickListener(this);
        mRecords.setOnClickListener(this);
        mIsPlay.setOnClickListener(this);

        //RecyclerView
        mRcyRecord = view.findViewById(R.id.rcyRecord);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRcyRecord.setLayoutManager(layoutManager);
        final RecordAdapter recordAdapter = new RecordAdapter();
        mRcyRecord.setAdapter(recordAdapter);
        // Paging trigger: the footer is the adapter's last position, so when it is the last
        // visible item the user has reached the end of the list.
        mRcyRecord.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("LOL", "StateChanged = " + newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("LOL", "onScrolled");
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Example: with three entries the count is 4 and the footer sits at position 3;
                // once position 3 is the last visible item, 3 + 1 == 4 and loadMore runs. This
                // repeats on each scroll callback while the footer stays visible.
                if (lastVisibleItemPosition + 1 == recordAdapter.getItemCount()) {
                    Log.d("LOL", "loading executed");
                    loadMore();
                }
            }
        });

        //loadData
        loadData();
        judgeUserStates();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            id = intent.getStringExtra("id");
            name = intent.getStringExtra("name");
            number = intent.getIntExtra("number", 0);
            quantity = intent.getIntExtra("quantity", 0);
            sold = intent.getIntExtra("sold", 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Fills the text views and progress bar from the fields set in onAttach; the remaining count
     * is quantity minus sold.
     */
    private void loadData() {
        mName.setText(name);
        mNumber.setText("期号：第" + number + "期");
        mAlrCount.setText(sold + "人次");
        mAllCount.setText(quantity + "人次");
        mRestCount.setText((quantity - sold) + "人次");
        // Integer percent sold: sold 37 of quantity 120 gives 3700 / 120 = 30. Quantity is the
        // divisor, so it must be non-zero.
        mProgressBar.setProgress(sold * 100 / quantity);
    }

    private void loadMore() {

    }

    /**
     * Puts data into the fragment's arguments under BUNDLE_TITLE, so the framework keeps it if it
     * recreates the fragment; the case values themselves are read from the activity intent, not
     * from these arguments.
     */
    public static CaseFragment newInstance(String data) {
        Log.i("LOL", "DATA:" + data);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, data);
        CaseFragment fragment = new CaseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void judgeUserStates() {
        if (!G.isLogin()) {
        }
    }

    /**
     * Only the details area and the play button have branches here. The details page path is
     * web/product/ plus the case id from the intent, passed through G.getFullUrl.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rllProductDetails:
                WebActivity.showWeb(getString(R.string.activityCase), G.getFullUrl("web/product/" + id));
                break;
            case R.id.btnIsPlay:
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Adapter for the record list: positions 0 to mData.length - 1 are record rows, and one extra
     * final position is a loading footer.
     */
    private class RecordAdapter extends RecyclerView.Adapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer; with an empty array getItemCount is 0, so no
            // position reaches this check.
            if (position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates a record row or the loading layout according to the type returned by
            // getItemViewType.
            if (viewType == TYPE_ITEM) {
                return new RecordHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.case_bought_record_item, parent, false));
            } else if (viewType == TYPE_FOOTER) {
                return new FootHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only record rows carry data, and the footer is bound with nothing. Because the
            // footer comes last, position indexes mData directly.
            if (holder instanceof RecordHolder) {
                ((RecordHolder) holder).showData(position);

            }
            if (position == mData.length - 1) {

            }
        }

        @Override
        public int getItemCount() {
            // An empty array yields no rows at all, not even the footer, so an empty list shows no
            // loading row.
            if (mData.length == 0) {
                return 0;
            } else {
                return mData.length + 1;
            }
        }

        /**
         * Holds the views of one record row; showData fills only the person name, taken from mData
         * at the row's position.
         */
        private class RecordHolder extends RecyclerView.ViewHolder {
            private final CircleImageView mPersonIcon;
            private final TextView mPersonName;
            private final TextView mLocation;
            private final TextView mIp;
            private final TextView mBuyCount;
            private final TextView mTime;

            public RecordHolder(View view) {
                super(view);

                mPersonIcon = view.findViewById(R.id.imvPersonIcon);
                mPersonName = view.findViewById(R.id.txvPersonName);
                mLocation = view.findViewById(R.id.txvLocation);
                mIp = view.findViewById(R.id.txvIp);
                mBuyCount = view.findViewById(R.id.txvBuyCount);
                mTime = view.findViewById(R.id.txvTime);

            }

            public void showData(int position) {
                mPersonName.setText(mData[position]);
            }
        }

        /**
         * Holder for the footer row; the loading layout needs no binding.
         */
        private class FootHolder extends RecyclerView.ViewHolder {
            public FootHolder(View view) {
                super(view);
            }
        }
    }
}
