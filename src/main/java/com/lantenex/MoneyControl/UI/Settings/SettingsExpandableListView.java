/*
 * Settings list view that passes no attribute set and R.style.SettingsListView to the
 * ExpandableListView constructor.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.content.Context;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.ExpandableListView;

public class SettingsExpandableListView extends ExpandableListView
{
    public SettingsExpandableListView(Context context)
    {
        super(context, null, R.style.SettingsListView);
    }
}
