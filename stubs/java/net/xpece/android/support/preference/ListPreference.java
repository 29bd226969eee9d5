// Stand-in for net.xpece.android.support.preference.ListPreference of net.xpece.android:support-preference
// (not served): the support v7 ListPreference, inflated from res/xml/preferences.
package net.xpece.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.support.v7.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
