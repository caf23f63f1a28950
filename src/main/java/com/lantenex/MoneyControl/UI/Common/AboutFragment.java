package com.lantenex.MoneyControl.UI.Common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lantenex.MoneyControl.R;

/**
 * About box opened from the navigation drawer: the app name and its installed version.
 */
public class AboutFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        String message = getString(R.string.app_name);
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                message += "\n" + getString(R.string.LOC_Common_Version) + " " + versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always installed; without it the name alone is shown
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.LOC_Common_AboutMoneyControl);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.LOC_Common_OK, null);
        return builder.create();
    }
}
