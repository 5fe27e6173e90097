/*
 * Shows a full-screen pager of screenshot images whose URLs arrive in the "url" string list extra.
 * It opens at the "position" extra and is closed by a dedicated button.
 */
package com.callelio.nativstore.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.pager.ScreenshotPagerAdapter;

import java.util.ArrayList;

public class ScreenshotsActivity extends BaseActivity {

    private int position;
    private String[] screenshotUrls = {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screenshots);

        // On first start the page comes from the intent; after recreation it comes from the saved
        // state written in onSaveInstanceState.
        position = savedInstanceState == null ? getIntent().getIntExtra("position", 0) : savedInstanceState.getInt("position", 0);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.screenShotsPager);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("url");
        if (urls != null) {
            // toArray with the empty array returns a new array sized to the list, so
            // screenshotUrls ends up with one entry per URL.
            screenshotUrls = urls.toArray(screenshotUrls);
        }

        // With no URL list, or an empty one, no adapter is set and the pager stays empty.
        if (screenshotUrls != null && screenshotUrls.length > 0) {
            viewPager.setAdapter(new ScreenshotPagerAdapter(urls));
            viewPager.setCurrentItem(position);
        }

        findViewById(R.id.btn_close_screenshots_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves the position field, which is set only in onCreate.
        super.onSaveInstanceState(savedState);
        savedState.putInt("position", position);
    }
}
