/*
 * Shows a full-screen image loaded from the "url" extra and keeps it up for a countdown taken from
 * the "duration" extra. A CountDownTimer updates the visible seconds on each tick. When it ends,
 * the countdown text is swapped for a close button. Both ways out, an empty URL and the close
 * button, set RESULT_CANCELED before finishing.
 */
package com.callelio.nativstore.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.R;

public class AdActivity extends BaseActivity {

    private ImageView closeButton;
    /**
     * Whole seconds still to count; set from the duration in onCreate and decremented once per
     * timer tick.
     */
    private int secondsLeft = 0;
    private TextView countDownText;
    private CountDownTimer countDownTimer;
    private long durationMs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ad);

        final String url = getIntent().getStringExtra("url");
        durationMs = getIntent().getLongExtra("duration", 5000);
        // The cast binds before the division, so the duration is narrowed to int first; 5000 ms
        // gives 5, and 5999 ms also gives 5.
        secondsLeft = (int) durationMs / 1000;

        // Without an image there is nothing to show, so the caller gets a cancelled result and no
        // timer is started.
        if (TextUtils.isEmpty(url)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        countDownText = (TextView) findViewById(R.id.count_down);
        closeButton = (ImageView) findViewById(R.id.btn_close_ad_window);

        countDownText.setOnClickListener(v -> {
            // sorry but you can not close me !
        });

        Glide.with(getApplicationContext())
                .load(url)
                .into((ImageView) findViewById(R.id.ad));


        // Ticks every 1000 ms for the whole duration; the close button only appears from onFinish,
        // so the ad cannot be dismissed before the time runs out.
        countDownTimer = new CountDownTimer(durationMs, 1000) {

            @Override
            public void onFinish() {
                countDownText.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(v -> {
                    // cancel this ad
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                });
            }

            @Override
            public void onTick(long l) {
                // Decrements and then shows the value plus one: with 5000 ms, secondsLeft starts
                // at 5, and the first tick makes it 4 and displays "5".
                secondsLeft -= 1;
                countDownText.setText((String.valueOf(secondsLeft + 1)));
            }
        };

        countDownTimer.start();
    }

    /**
     * Adds nothing to the saved state, so a recreated activity reads the extras again and restarts
     * the countdown from the full duration.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }
}
