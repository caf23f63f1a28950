/*
 * Lets a settings screen report the string resource id of its title.
 */
package com.lantenex.MoneyControl.UI.Settings;

public interface SettingsSection {
	public int getTitleResId();
}
