package com.callelio.nativstore.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's plain screens (screenshots, ads, OTA, log, advanced developer options).
 */
public class BaseActivity extends AppCompatActivity {

    // Makes the screen's own toolbar its action bar (SendLogActivity).
    protected void setupToolbar(android.support.v7.widget.Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
