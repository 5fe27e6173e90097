package com.callelio.nativstore;

import android.content.Context;
import android.content.Intent;

import com.callelio.nativstore.activities.SendLogActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default handler of uncaught exceptions: it opens SendLogActivity with the stack trace
 * (extra "exception"), so the user can send the crash report, then lets the previous handler end
 * the process.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReportHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(context, SendLogActivity.class);
        intent.putExtra("exception", trace.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}
