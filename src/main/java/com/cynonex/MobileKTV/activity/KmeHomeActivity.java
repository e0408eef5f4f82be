/*
 * Opens KmeHomeFragment through BaseActivity2's showFragment, passing the customer id taken from
 * the launching intent.
 */
package com.cynonex.MobileKTV.activity;

import android.os.Bundle;

import com.cynonex.MobileKTV.MyKme.KmeHome.KmeHomeFragment;

public class KmeHomeActivity extends BaseActivity2 {


    public static final String EXTRA_CUSTOMER_ID = "customer_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KmeHomeFragment.KmeHomeParam param = new KmeHomeFragment.KmeHomeParam(0);
        // Left null when the intent carries no EXTRA_CUSTOMER_ID extra.
        param.customerId = getIntent().getStringExtra(EXTRA_CUSTOMER_ID);
        showFragment(KmeHomeFragment.class, param);
    }
}
