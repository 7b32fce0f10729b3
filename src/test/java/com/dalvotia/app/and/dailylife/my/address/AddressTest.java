package com.dalvotia.app.and.dailylife.my.address;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.AppRunner;
import com.dalvotia.app.and.dailylife.HomeActivity;
import com.dalvotia.app.and.dailylife.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dalvotia.app.and.dailylife.Jobs.*;
import static com.dalvotia.app.and.dailylife.my.MyJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AddressTest {

    /** Job 6: a new address is checked, its area picked column by column, saved and listed; then edited. */
    @Test
    public void addAndEditAnAddress() throws Exception {
        HomeActivity home = login(newAccount());
        click(myPage(home).findViewById(R.id.rllAddress));
        AddressActivity addresses = next(AddressActivity.class);
        RecyclerView list = (RecyclerView) addresses.findViewById(R.id.rcvRecord);
        click(list.findViewById(R.id.rllNew));
        EditorActivity editor = next(EditorActivity.class);
        type(editor, R.id.edtFullname, "李四");
        type(editor, R.id.edtPhone, "13920001234");
        type(editor, R.id.edtAddress, "天河路1号");
        click(editor, R.id.btnSave);
        assertEquals("所在地区没有选择", alert());
        click(editor, R.id.rllArea);
        AreaPickerActivity picker = next(AreaPickerActivity.class);
        tap(picker.findViewById(R.id.rcvProvince), "浙江省");
        tap(picker.findViewById(R.id.rcvProvince), "广东省");
        tap(picker.findViewById(R.id.rcvCity), "深圳市");
        tap(picker.findViewById(R.id.rcvCity), "广州市");
        assertEquals("广东省 广州市", highlighted(picker.findViewById(R.id.rcvProvince)) + " " + highlighted(picker.findViewById(R.id.rcvCity)));
        tap(picker.findViewById(R.id.rcvCounty), "天河区");
        returnResult(editor, picker);
        assertEquals("广东省 广州市 天河区", text(editor, R.id.txvArea));
        click(editor, R.id.btnSave);
        returnResult(addresses, editor);
        assertNotNull(find(list, "广东省广州市天河区天河路1号"));

        tap(list, "李四");
        editor = next(EditorActivity.class);
        assertEquals("天河区", editor.getIntent().getStringExtra("county"));
        type(editor, R.id.edtFullname, "李小四");
        click(editor, R.id.btnSave);
        returnResult(addresses, editor);
        assertNotNull(find(list, "李小四"));
        assertEquals(2, list.getAdapter().getItemCount()); // edited in place: one address and the "new" row
        offline(() -> pull((SwipeRefreshLayout) addresses.findViewById(R.id.srlRecord))); // a refresh that fails
        assertNull(find(list, "李小四")); // the emptied list is drawn: no row is left over it
    }

    /** The names of the rows drawn highlighted in a picker column. */
    private static String highlighted(View column) {
        String names = "";
        for (int i = 0; i < ((ViewGroup) column).getChildCount(); i++) {
            TextView row = (TextView) ((ViewGroup) column).getChildAt(i);
            if (((ColorDrawable) row.getBackground()).getColor() == 0xffeeeeee) names += row.getText() + " ";
        }
        return names.trim();
    }

    /** Choosing another province drops the city and counties of the old one: no old county can come back with it. */
    @Test
    public void anotherProvinceDropsTheOldCityAndCounties() throws Exception {
        AreaPickerActivity picker = start(AreaPickerActivity.class, new Intent() // as the editor opens it for a saved address
                .putExtra("provinceId", 44).putExtra("province", "广东省").putExtra("cityId", 4403).putExtra("city", "深圳市")
                .putExtra("countyId", 440305).putExtra("county", "南山区"));
        View counties = picker.findViewById(R.id.rcvCounty);
        assertNotNull(find(counties, "南山区"));
        offline(() -> tap(picker.findViewById(R.id.rcvProvince), "北京市")); // its cities fail to load
        assertNull(find(picker.findViewById(R.id.rcvCity), "深圳市")); // the emptied column is drawn: no old city to tap
        tap(picker.findViewById(R.id.rcvProvince), "浙江省");
        assertNull(find(counties, "南山区"));
        tap(picker.findViewById(R.id.rcvCity), "杭州市");
        tap(counties, "西湖区");
        Bundle area = shadowOf(picker).getResultIntent().getExtras();
        assertEquals("浙江省 33 杭州市 3301 西湖区 330106", area.getString("province") + " " + area.getInt("provinceId") + " "
                + area.getString("city") + " " + area.getInt("cityId") + " " + area.getString("county") + " " + area.getInt("countyId"));
    }
}
