// Stand-in for android.support.v7.preference.XpPreferenceFragment of net.xpece.android:support-preference
// (not served): a PreferenceFragmentCompat whose preferences come from onCreatePreferences2.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }
}
