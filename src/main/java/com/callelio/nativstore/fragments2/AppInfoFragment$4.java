/*
 * Callback for an AppInfoFragment task that ignores start and progress and, on the result, stores
 * the install record and record base when exactly two values arrive.
 */
package com.callelio.nativstore.fragments2;

import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.scroll.TaskCallback;

final class AppInfoFragment$4 implements TaskCallback<int[], Object[]> {
    final AppInfoFragment fragment;

    AppInfoFragment$4(AppInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onProgress(int[] ints) {
    }

    @Override
    public final void onResult(Object[] objects) {
        Object[] values = objects;
        if (values.length == 2) {
            this.fragment.installRecord = (InstallRecord) values[0];
            this.fragment.recordBase = (RecordBase) values[1];
        }
        // 8 is View.GONE; the view hides and loaded is set even when the result holds other than
        // two values.
        this.fragment.loadingView.setVisibility(8);
        this.fragment.setLoaded(true);
    }
}
