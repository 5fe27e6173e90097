/*
 * Base activity for preference screens that tracks the visible page in currentPage and handles
 * back navigation through fragmentManager's back stack. Back and the action-bar home button both
 * pop one fragment at a time and retitle the bar from the page underneath. The activity finishes
 * once the stack is empty. On right-to-left default locales the window's layout direction is
 * flipped.
 */
package com.callelio.nativstore.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.callelio.nativstore.settings.fragment.BasePreferenceFragment;
import com.callelio.nativstore.devoptions.prefs.DeveloperBaseFragment;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.List;
import java.util.Locale;

public abstract class BasePreferenceActivity extends AppCompatActivity {
    private static final String TAG = "BasePreferenceActivity";
    /**
     * Page whose title the action bar shows; changed only through setCurrentPage, which ignores
     * null.
     */
    protected BasePreferenceFragment currentPage;
    /**
     * Must be assigned before back is pressed, since onBackPressed calls it without a null check.
     */
    protected FragmentManager fragmentManager;

    public final void setCurrentPage(BasePreferenceFragment basePreferenceFragment) {
        if (basePreferenceFragment == null) {
            return;
        }
        this.currentPage = basePreferenceFragment;
    }

    @Override
    public void onBackPressed() {
        if (this.fragmentManager.getBackStackEntryCount() > 0) {
            List<Fragment> fragments = this.fragmentManager.getFragments();
            if (fragments.size() >= 2) {
                // With at least two fragments, the second-to-last is the page the pop below
                // reveals, so it becomes current first; fragments [A, B] make A current and put
                // A's title on the bar.
                setCurrentPage((DeveloperBaseFragment) fragments.get(fragments.size() - 2));
                if (getDelegate().getSupportActionBar() != null) {
                    getDelegate().getSupportActionBar().setTitle(this.currentPage.getTitle());
                }
            }
            this.fragmentManager.popBackStack();
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setLayoutDirection exists only from API 17.
        if (GeneralUtils.isRtlLocale(Locale.getDefault()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home behaves like back, but the superclass result is still returned.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
