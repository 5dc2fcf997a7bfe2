/*
 * Declares a preference fragment whose onCreatePreferences adds nothing, so its screen holds no
 * preferences.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
