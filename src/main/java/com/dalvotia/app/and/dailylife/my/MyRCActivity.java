/*
 * Shows a dialog-style screen whose image view loads a QR code from a remote generator URL. The
 * encoded text is a shop link that carries the value of G.getUserID() as its n parameter.
 */
package com.dalvotia.app.and.dailylife.my;

import android.os.Bundle;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;

public class MyRCActivity extends DialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rc);

        ImageCacheManager.showUrl("http://qr.topscan.com/api.php?text=http://shop.example/app/oneYuan?n="+G.getUserID(), findViewById(R.id.imvRC));
    }
}
