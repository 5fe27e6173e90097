package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.callelio.nativstore.activities.AppLog;
import com.callelio.nativstore.activities.SendLogActivity;
import com.callelio.nativstore.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * An exception nobody catches on the main thread opens the crash report with its stack trace; OK
 * sends the report by mail and closes the screen. While the in-app log is on, an entry is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionOpensReportThatIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReportHandler);

        handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("tab pager broke"));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(SendLogActivity.class.getName(), report.getComponent().getClassName());

        SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, report).setup().get();
        activity.findViewById(R.id.ok_btn_id).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: tab pager broke"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logEntryIsKeptWhileTheLogIsOn() {
        ShadowLog.setLoggable("NativStore", Log.DEBUG);
        DeviceUtils.init();
        AppLog.LogBuffer.LogEntry entry = Main.createLogEntry(1, "sync", "done", null, 1L);

        Main.addLogEntry(entry);

        List<AppLog.LogBuffer.LogEntry> entries = Main.getLogBuffer().entries;
        assertSame(entry, entries.get(entries.size() - 1));
    }
}
