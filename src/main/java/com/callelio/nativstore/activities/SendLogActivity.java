/*
 * Dialog-style screen offered after a crash that does not close when touched outside. The
 * exception text arrives as the "exception" extra, OK hands it to an email app as a plain-text
 * ACTION_SEND with a build-info header, and cancel closes the screen.
 */
package com.callelio.nativstore.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import com.callelio.nativstore.R;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.MessageUtils;

public class SendLogActivity extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    String exceptionText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_send_log);

        // Null when the extra is absent; OK then only shows a message and the screen stays open.
        exceptionText = getIntent().getStringExtra("exception");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        findViewById(R.id.cancel_btn_id).setOnClickListener(this);
        findViewById(R.id.ok_btn_id).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn_id:
                if (exceptionText != null) {
                    String email = "crash-reports@mail.example";
                    // Holds the whole info header, not only the version name; if the package
                    // lookup or IMEI read throws, it stays empty and the mail still carries the
                    // exception text.
                    String versionName = "";

                    PackageManager pManager = getPackageManager();
                    try {
                        PackageInfo info = pManager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                        versionName ="Info:\n#Version code: "+ info.versionCode + "\n#" +
                                "Version name: " + info.versionName + "\n#" +
                                "imei: "+ GeneralUtils.getImei(this);
                    } catch (Exception e) {}
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exception_email_msg));
                    // For version code 12 the body starts "Info:\n#Version code: 12\n#Version
                    // name: ...", then a blank line, then the exception text.
                    String bodyText = versionName+"\n\n"+exceptionText;
                    emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    startActivity(emailIntent);
                } else {
                    MessageUtils.showMessage(this, "");
                    break;
                }
            // With no break after startActivity, the OK case falls through to here, so the screen
            // also finishes once the email app is launched.
            case R.id.cancel_btn_id:
                finish();
            default:
                break;
        }
    }
}
