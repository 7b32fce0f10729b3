/*
 * Edits one address, or a new one when started without extras, and submits it to
 * svr/user/address/save. Existing values arrive as extras from the address list; the area is
 * picked in AreaPickerActivity, which gets the current ids and names and whose result is read back
 * through loadAreaFromBundle. saveInfo checks the fields in order, stops at the first that fails,
 * then disables the save button until handleHttpResult gets the reply. An ok reply finishes with
 * RESULT_OK, which makes the address list reload.
 */
package com.dalvotia.app.and.dailylife.my.address;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.dialogs.DialogHelper;
import com.dalvotia.app.and.dailylife.helper.JSONTask;
import com.dalvotia.app.and.dailylife.helper.VerificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends BaseActivity implements JSONTask.IJSONResponse, View.OnClickListener {

    /**
     * Empty for a new address; when set it is sent as the id parameter on save.
     */
    private String  mId         = "";
    /**
     * Area selection; any of these ids at zero blocks saving in saveInfo.
     */
    private int     mProvinceId = 0;
    private int     mCityId     = 0;
    private int     mCountyId   = 0;

    private String  mProvince   = "";
    private String  mCity       = "";
    private String  mCounty     = "";

    private EditText mFullnameView;
    private EditText mPhoneView;
    private TextView mAreaView;
    private EditText mAddressView;

    private TextView mSaveButton;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_editor_address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFullnameView   = (EditText) findViewById(R.id.edtFullname);
        mPhoneView      = (EditText) findViewById(R.id.edtPhone);
        mAreaView       = (TextView) findViewById(R.id.txvArea);
        mAddressView    = (EditText) findViewById(R.id.edtAddress);

        findViewById(R.id.rllArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current area so the picker can highlight it and preload the matching
                // columns.
                Intent intent = new Intent(EditorActivity.this, AreaPickerActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("provinceId", mProvinceId);
                bundle.putString("province", mProvince);
                bundle.putInt("cityId", mCityId);
                bundle.putString("city", mCity);
                bundle.putInt("countyId", mCountyId);
                bundle.putString("county", mCounty);

                intent.putExtras(bundle);

                startActivityForResult(intent, 0);
            }
        });

        mSaveButton = (TextView) findViewById(R.id.btnSave);
        mSaveButton.setOnClickListener(this);

//      setup data
        Bundle bundle = getIntent().getExtras();
        // Without extras the form stays empty, which is the add-new case.
        if (bundle != null) {
            mId = bundle.getString("id");
            mFullnameView.setText(bundle.getString("fullname"));
            mPhoneView.setText(bundle.getString("phone"));

            loadAreaFromBundle(bundle);
            mAddressView.setText(bundle.getString("address"));
        }

    }

    /**
     * Shared by onCreate and onActivityResult; both bundles carry the same six area keys.
     */
    private void loadAreaFromBundle(Bundle bundle) {
        mProvinceId = bundle.getInt("provinceId");
        mProvince   = bundle.getString("province");
        mCityId     = bundle.getInt("cityId");
        mCity       = bundle.getString("city");
        mCountyId   = bundle.getInt("countyId");
        mCounty     = bundle.getString("county");

        // The three names are joined with single spaces.
        mAreaView.setText(String.format("%s %s %s", mProvince, mCity, mCounty));
        mAreaView.setTextColor(getResources().getColor(R.color.textHint));

        // The hint is hidden once a province is set and is not shown again here.
        if (mProvinceId > 0) {
            findViewById(R.id.txvAreaHint).setVisibility(View.GONE);
        }

    }

    @Override
    public void handleHttpResult(int command, Object json) throws JSONException {
        // Re-enabled on every reply so the user can retry after a failure.
        mSaveButton.setEnabled(true);

        // A null reply only re-enables the button; a reply whose ok is false shows an alert and
        // keeps the form open.
        if (json != null) {

            // getBoolean throws JSONException if the ok key is missing.
            if (((JSONObject) json).getBoolean("ok")) {
                setResult(RESULT_OK);
                finish();
            } else {
                DialogHelper.alert(this, "收货地址保存失败", "大人，请稍后再试~");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        G.dLog("address", "area_pick");
        super.onActivityResult(requestCode, resultCode, data);

        // The area picker is the only activity started for a result here, so a RESULT_OK carries
        // its six area extras.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            loadAreaFromBundle(bundle);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the save button is wired to this listener.
        switch (view.getId()) {
            case R.id.btnSave:
                saveInfo();
                break;
            default:
                break;
        }

    }

    private void saveInfo() {
        String fullname = mFullnameView.getText().toString().trim();
        String phone    = mPhoneView.getText().toString().trim();
        String address  = mAddressView.getText().toString().trim();

        // Checks run in form order; the first failure shows an alert, focuses its field where
        // there is one, and returns without sending.
        if (fullname.length() == 0) {
            DialogHelper.alert(this, "收货人不能为空", "请填写收货人");
            mFullnameView.requestFocus();
            return;
        }

        if (! VerificationHelper.phone(phone)) {
            DialogHelper.alert(this, "该手机号不存在", "请填写正确、常用的手机号");
            mPhoneView.requestFocus();
            return;
        }

        // All three levels must be picked.
        if (mProvinceId == 0 || mCityId == 0 || mCountyId == 0) {
            DialogHelper.alert(this, "所在地区没有选择", "请选择这个收货地址所在地区");
            return;
        }

        if (address.length() == 0) {
            DialogHelper.alert(this, "详细地址不能为空", "请填写真实的详细地址");
            mAddressView.requestFocus();
            return;
        }

//      begin save

        mSaveButton.setEnabled(false);

        JSONTask task = JSONTask.getTaskWithSession(this);
        // The id is added only when editing, so a new address is sent without one.
        if (mId.length() > 0) {
            task.getParams().put("id", mId);
        }

        task.getParams().put("fullname", fullname);
        task.getParams().put("phone", phone);
        task.getParams().put("provinceId", String.valueOf(mProvinceId));
        task.getParams().put("cityId", String.valueOf(mCityId));
        task.getParams().put("countyId", String.valueOf(mCountyId));
        task.getParams().put("address", address);

        task.execute("svr/user/address/save");

    }
}
