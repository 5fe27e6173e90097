/*
 * Base for developer-option screens. It points each subclass's preferences at a named shared
 * preferences file and keeps the host typed as DeveloperOptionsActivity.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;

import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.settings.fragment.BasePreferenceFragment;

public abstract class DeveloperBaseFragment extends BasePreferenceFragment {
    protected DeveloperOptionsActivity developerActivity;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);
        // Runs after the base has cached the manager and before subclasses inflate their XML, so
        // the inflated preferences read and write this file.
        preferenceManager.setSharedPreferencesName("com_callelio_nativstore_devops");
    }

    protected final void setDeveloperActivity(DeveloperOptionsActivity preferenceActivity) {
        super.setHostActivity(preferenceActivity);
        this.developerActivity = preferenceActivity;
    }
}
