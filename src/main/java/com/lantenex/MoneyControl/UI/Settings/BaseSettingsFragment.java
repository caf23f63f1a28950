/*
 * Base for settings pages: subclasses assign titleResId in their constructors, and getTitleResId
 * returns it.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.support.v4.app.Fragment;

public class BaseSettingsFragment extends Fragment implements SettingsSection
{
    protected int titleResId;

    @Override
    public int getTitleResId()
    {
        return titleResId;
    }
}
