/*
 * Base for settings screens, storing the host both in the shared base field and as a typed
 * SettingsActivity for subclasses.
 */
package com.callelio.nativstore.settings.fragment;

import com.callelio.nativstore.activities.SettingsActivity;

public abstract class SettingsBaseFragment extends BasePreferenceFragment {
    protected SettingsActivity settingsActivity;

    protected final void setSettingsActivity(SettingsActivity settingsActivity2) {
        super.setHostActivity(settingsActivity2);
        this.settingsActivity = settingsActivity2;
    }
}
