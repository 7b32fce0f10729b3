/*
 * Shows a list of cities from the "svr/common/cities" endpoint and saves the one the user confirms
 * through G. onCreate first asks for the list with zero coordinates, and initLocationService
 * registers this activity for location updates. The first non-null location sends a second
 * request, command 1, with real coordinates. handleHttpResult refills mData, which backs the
 * adapter, and once a command-1 reply has been shown it ignores a late command-0 reply. Tapping a
 * row opens a confirm dialog that can store the choice and finish, and the back key needs two
 * presses within two seconds to end the program.
 */
package com.dalvotia.app.and.dailylife.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.activity_lifecycle.ActivityContrl;
import com.dalvotia.app.and.dailylife.helper.dialogs.ConfirmDialogActivity;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends BaseActivity implements JSONTask.IJSONResponse, LocationListener {
    private CityItemArrayAdapter mCityAdapter;
    private ListView list;

    private ArrayList<CityItem> mData = new ArrayList<>();

    /**
     * Id taken from the reply's "default" field; the row whose id matches it is shown in the
     * default panel.
     */
    private int mDefaultID = 0;

    /**
     * Makes sure only one located request is sent, even though both the network and GPS providers
     * keep calling onLocationChanged.
     */
    private boolean locationGot = false;
    /**
     * Set once the located list is shown, so that a later zero-coordinate reply does not replace
     * it.
     */
    private boolean mLocatedShown = false;

    // set on the first back press, cleared two seconds later
    private static boolean isExit = false;

    // here are location stuff
    public double latitude;
    public double longitude;
    /**
     * Zero distance and zero time ask the providers for every update; onLocationChanged acts only
     * on the first non-null one.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    private static final long MIN_TIME_BW_UPDATES = 0;
    /**
     * While this is false, the GPS branch in initLocationService runs whenever GPS is enabled.
     */
    private static final boolean forceNetwork = false;// force 3G or gps

    public Location location;
    private LocationManager locationManager;
    public boolean locationServiceAvailable;

    /** GPS status */
    public boolean isGPSEnabled;

    /** Wifi- Cell network status */
    public boolean isNetworkEnabled;

    /**
     * Receives the message that exit() posts with a 2000 ms delay and clears isExit, which closes
     * the double-press window.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource id 0 is enough because getView inflates city_item itself. The adapter wraps
        // mData, so later changes to that list appear after notifyDataSetChanged.
        mCityAdapter = new CityItemArrayAdapter(this, 0, mData);
        mCityAdapter.setNotifyOnChange(true);
        list = (ListView) findViewById(R.id.lsvCities);
        list.setAdapter(mCityAdapter);
        list.setItemsCanFocus(false);

        // Runs before the zero-coordinate request. If a last known location exists,
        // onLocationChanged sends command 1 within this call, so the two replies may arrive in
        // either order; handleHttpResult's mLocatedShown check deals with that.
        initLocationService(this);

        setHtmlToTextView(R.id.txvAddLife, getResources().getString(R.string.citySelectingHint));

        // Fallback request with "0" coordinates, so the list fills even when no location ever
        // arrives or permission is missing.
        JSONTask task = new JSONTask(this);
        task.getParams().put("longitude", "0");
        task.getParams().put("latitude", "0");
        task.execute("svr/common/cities");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* if key code is back button */
        boolean result = false;
        // Back is never passed to super, so exit() alone decides what it does; result stays false
        // for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    /*
     * First press the Back button will prompt "Press again to exit" Second press to exit
     */
    private void exit() {
        // The first press sets the flag, shows the hint and schedules the reset in two seconds. A
        // second press before the reset calls finishProgram. The flag is static, so all instances
        // share it.
        if (!isExit) {
            isExit = true;
            Snackbar.make(list, "再按一次退出", Snackbar.LENGTH_LONG).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            ActivityContrl.finishProgram();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_city;
    }

    /**
     * One entry of the reply's "cities" array. name is shown in the row, and id, name and city are
     * saved to G when confirmed.
     */
    private class CityItem {
        public int id;
        public String name;
        public String city;
    }

    /**
     * Adapter showing the list of cities
     */
    public class CityItemArrayAdapter extends ArrayAdapter<CityItem> {
        private LayoutInflater mInflater;

        public CityItemArrayAdapter(Activity context, int resourceId,
                                    ArrayList<CityItem> cities) {
            super(context, resourceId, cities);

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the end of mData return convertView untouched, which may be null.
            if (position < mData.size()) {
                CityItem city = mData.get(position);

                // The click listener is attached only to freshly inflated rows. Recycled rows keep
                // it, and the tag is reset each time, so a click always reads the item now shown.
                if (convertView == null) {
                    convertView = mInflater
                            .inflate(R.layout.city_item, null);
                    convertView.setOnClickListener(mCityListener);
                }
                convertView.setTag(city);

                ((TextView) convertView.findViewById(R.id.txvName)).setText(city.name);
            }

            return convertView;
        }
    }

    /**
     * One listener serves every row; its city field holds the last tapped item, which the dialog
     * callback reads later.
     */
    private View.OnClickListener mCityListener = new View.OnClickListener() {
        private CityItem city;

        @Override
        public void onClick(View v) {
            city = (CityItem) v.getTag();

            goBack();
        }

        private void goBack() {
            String[] buttons = new String[]{"确认加入", "取消"};
            DialogHelper.confirm("确定要加入" + city.name + "吗?",
                    "选择此城市生活圈后，\n暂时不可以修改哦",
                    buttons, new ConfirmDialogActivity.IOnClickListener() {
                        @Override
                        public void onClick(int buttonIndex) {
                            // Only index 1 writes the city to G and finishes; any other index
                            // leaves the list open.
                            if (buttonIndex == 1) {
                                G.setUserDailyLifeID(city.id);
                                G.setUserDailyLife(city.name);
                                G.setUserCity(city.city);

                                finish();
                            }
                        }
                    });
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    private void initLocationService(Context context) {
        // On API 23 and above, if neither fine nor coarse location is granted, it returns without
        // listening, and only the zero-coordinate list is ever shown.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return  ;
        }

        // Any exception from the provider calls is only logged; the zero-coordinate list stays in
        // use.
        try {
            this.longitude = 0.0 ;
            this.latitude = 0.0;
            this.locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

            // get GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // get network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The flag is true when at least one of the two providers is enabled.
            if (!isNetworkEnabled && !isGPSEnabled) {
                // no network provider is enabled
                this.locationServiceAvailable = false;
            } else {
                this.locationServiceAvailable = true;
            }

            // First get location from Network/3g provider
            if(isNetworkEnabled){
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        this);
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // getLastKnownLocation may return null, which onLocationChanged ignores.
                    onLocationChanged(location);
                }
            }
            // if we need to use gps then get location from gps provider
            if(isGPSEnabled && forceNetwork == false){
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        this);
                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    onLocationChanged(location);
                }
            }
        } catch (Exception ex) {
            G.dLog( "Location Error","Error creating location service: " + ex.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update is stored, including null, but only the first non-null one triggers a
        // request.
        this.location = location;
        // the last known location may be missing
        if( !locationGot && location != null ) {
            // Command 1 marks the located request for handleHttpResult.
            JSONTask task = new JSONTask(1, this);
            task.getParams().put("longitude", String.valueOf(location.getLongitude()));
            task.getParams().put("latitude", String.valueOf(location.getLatitude()));
            task.execute("svr/common/cities");
            // After this is set, later updates only refresh the location field.
            locationGot = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The location updates requested in initLocationService end with the screen.
        if (locationManager != null) {
            // Stops the network and GPS updates so they do not keep calling this activity after it
            // is gone.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onProviderDisabled(String provider) {
        G.dLog( provider, "disable" ) ;
    }

    @Override
    public void onProviderEnabled(String provider) {
        G.dLog( provider, "enable" ) ;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        G.dLog( provider, "status: " + status ) ;
    }

    /**
     * Trace: if command 1 arrives first, mLocatedShown becomes true and the later command-0 reply
     * returns at once. If command 0 arrives first, it is shown and then replaced by command 1. A
     * missing "default", "cities", "id", "name" or "city" field throws JSONException to the
     * caller.
     */
    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        JSONObject data;
        JSONObject o;
        RelativeLayout panel;
        TextView txv;

        // Command 0 is the zero-coordinate request and 1 the located one. A failed request keeps
        // the list shown.
        if( command == 0 && mLocatedShown ) return;
        if( json != null ){
            mData.clear();
            mLocatedShown = command == 1;
            data = (JSONObject) json;
            mDefaultID = data.getInt("default");
            JSONArray cities = data.getJSONArray("cities");
            for(int i = 0; i < cities.length(); i++){
                o = cities.getJSONObject(i);
                CityItem city = new CityItem();
                city.id = o.getInt("id");
                city.name = o.getString("name");
                city.city = o.getString("city");
                mData.add(city);
            }

            panel = (RelativeLayout) findViewById(R.id.rllDefault);
            // The panel is hidden first and shown only when a city's id equals mDefaultID. For
            // example, with default 5 and ids 3 and 5, it shows the name of id 5; with no match it
            // stays hidden.
            panel.setVisibility(View.GONE);

            for(int i = 0; i < mData.size(); i++){
                if( mData.get(i).id == mDefaultID ){
                    txv = (TextView) findViewById(R.id.txvDefaultCity);
                    txv.setText(mData.get(i).name);
                    panel.setVisibility(View.VISIBLE);
                }
            }

            // Needed even though notify-on-change is on, because mData is changed directly rather
            // than through the adapter.
            mCityAdapter.notifyDataSetChanged();
        }
    }
}
