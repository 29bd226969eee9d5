// Stand-in for net.xpece.android.support.preference.SwitchPreference of net.xpece.android:support-preference
// (not served): the support v7 SwitchPreferenceCompat, inflated from res/xml/preferences.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.support.v7.preference.SwitchPreferenceCompat {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
