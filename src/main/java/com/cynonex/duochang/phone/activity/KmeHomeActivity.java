/*
 * Opens KmeHomePage through BaseActivity's page host, passing the customer id from the launching
 * intent's extra as the page's user id.
 */
package com.cynonex.duochang.phone.activity;

import android.os.Bundle;

import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;

public class KmeHomeActivity extends BaseActivity {

    public static final String CUSTOMER_ID_KEY = "customer_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KmeHomePage.PageParam param = new KmeHomePage.PageParam(0);
        param.userId = getIntent().getStringExtra(CUSTOMER_ID_KEY);
        startPage(KmeHomePage.class, param);
    }
}
