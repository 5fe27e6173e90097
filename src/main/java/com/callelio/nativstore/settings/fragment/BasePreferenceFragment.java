/*
 * Shared base for the settings and developer screens, built on PreferenceFragmentCompat. It caches
 * the preference manager and the host activity. Its static helpers fill list preferences from
 * label-to-code maps and link a switch to a dependent preference. It wraps list changes so each
 * change stores the value and calls the subclass's refreshEntries. Its adapter also strips start
 * padding from category rows and hides icon frames on rows that have no icon.
 */
package com.callelio.nativstore.settings.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.callelio.nativstore.preference.NativSwitchPreference;

import java.util.Arrays;
import java.util.LinkedHashMap;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    protected AppCompatActivity hostActivity;
    protected PreferenceManager preferenceManager;

    /**
     * Returns the smallest positive element, ignoring zeros and negatives, or 0 when none is
     * positive; {0, 180, 60} gives 60 and {0, -5} gives 0.
     */
    public static int minPositive(int[] iArr) {
        int i = 0;
        for (int i2 : iArr) {
            if (i2 > 0) {
                if (i == 0) {
                    i = i2;
                } else {
                    i = Math.min(i2, i);
                }
            }
        }
        return i;
    }

    protected static void bindSwitchListener(final NativSwitchPreference switchPreference, final Preference defaultValue) {
        // The dependent preference is captured here and updated on each later change of the
        // switch.
        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> onSwitchChanged(switchPreference, defaultValue, preference, newValue));
    }

    /**
     * Relies on keySet and values iterating in the same insertion order, so each label stays
     * paired with its code.
     */
    protected static void setEntriesFromMap(LinkedHashMap<String, Integer> map, ListPreference listPreference) {
        int size = map.size();
        String[] strArr = new String[size];
        Integer[] numArr = new Integer[size];
        System.arraycopy(map.keySet().toArray(), 0, strArr, 0, size);
        System.arraycopy(map.values().toArray(), 0, numArr, 0, size);
        setEntries(strArr, numArr, listPreference);
    }

    protected static void setEntries(String[] strArr, Integer[] numArr, ListPreference listPreference) {
        // Turns "[1, 2, 3]" into the entry values "1", "2", "3"
        String[] split = Arrays.toString(numArr).split("[\\[\\]]");
        // An empty array gives "[]", which splits to a single element, so at least one value is
        // required here.
        String[] strArr2 = split[1].split(", ");
        // Labels and values pair by index, so strArr and numArr must have the same length and
        // order.
        listPreference.setEntries(strArr);
        listPreference.setEntryValues(strArr2);
    }

    private boolean onListPreferenceChanged(ListPreference listPreference, Preference.OnPreferenceChangeListener onPreferenceChangeListener, Preference preference, Object newValue) {
        // Stores the new value first, so refreshEntries reads it when it rebuilds and clamps the
        // lists.
        listPreference.setValue(newValue.toString());
        refreshEntries();
        if (onPreferenceChangeListener != null) {
            // The extra listener runs after the refresh, and its return value is ignored.
            onPreferenceChangeListener.onPreferenceChange(preference, newValue);
        }
        // Returning true lets the framework accept the change as well, even though the value was
        // already stored above.
        return true;
    }

    private static boolean onSwitchChanged(NativSwitchPreference startPreference, Preference defaultValue, Preference preference, Object newValue) {
        // Sets the checked state directly and copies it onto the dependent's enabled state, so a
        // switched-on preference makes its dependent usable.
        if ((Boolean) newValue) {
            startPreference.setChecked(true);
            if (defaultValue != null) {
                defaultValue.setEnabled(true);
            }
        } else {
            startPreference.setChecked(false);
            if (defaultValue != null) {
                defaultValue.setEnabled(false);
            }
        }
        // Returning false stops the framework from applying newValue a second time, because
        // setChecked above has already stored it.
        return false;
    }

    public abstract String getTitle();

    public abstract void refreshEntries();

    /**
     * Returns the largest positive element, or 0 when none is positive; {0, 180, 60} gives 180.
     */
    public static int maxPositive(int[] iArr) {
        int i = 0;
        for (int i2 : iArr) {
            if (i2 > 0) {
                if (i == 0) {
                    i = i2;
                } else {
                    i = Math.max(i2, i);
                }
            }
        }
        return i;
    }

    @Override
    public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // An anonymous subclass of the library adapter adjusts each row after the default binding.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            @SuppressLint({"RestrictedApi"})
            public final void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                if (preference instanceof PreferenceCategory) {
                    // Category rows return here, so the icon-frame handling below applies only to
                    // other rows.
                    removeStartPadding(holder.itemView);
                    return;
                }
                // Hide the icon frame when the preference has no icon
                View findViewById = holder.itemView.findViewById(android.R.id.icon_frame);
                if (findViewById != null) {
                    // getIcon loads the drawable from the resource id when one is set.
                    findViewById.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                }
            }
        };
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Subclasses call this first, so preferenceManager is set before they use it.
        preferenceManager = getPreferenceManager();
    }

    // Recursively clears the start padding of the category's child views
    private void removeStartPadding(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                removeStartPadding(viewGroup.getChildAt(i));
                // This group's padding is reset once per child, so a group with no children keeps
                // its own padding. API 17 and above keep the end padding in layout direction;
                // older versions use left and right instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    viewGroup.setPaddingRelative(0, viewGroup.getPaddingTop(), viewGroup.getPaddingEnd(), viewGroup.getPaddingBottom());
                } else {
                    viewGroup.setPadding(0, viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), viewGroup.getPaddingBottom());
                }
            }
        }
    }

    protected final void setHostActivity(AppCompatActivity activity) {
        this.hostActivity = activity;
    }

    protected final void bindListPreference(final ListPreference listPreference, final Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> onListPreferenceChanged(listPreference, onPreferenceChangeListener, preference, newValue));
    }
}
