/*
 * Base activity that hides the action bar's up arrow once the fragment back stack returns to a
 * single entry. This happens on both the system back press and the toolbar home button.
 */
package com.lantenex.MoneyControl.UI.Auxillary.Activities;

import android.view.MenuItem;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class NavigationActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Checked before super handles the press, so a count of 1 here means this press pops down
        // to no entries.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home ://when back arrow is present and it is tapped
                // FragmentManager.popBackStack is asynchronous. The count read next still includes
                // the entry being popped, which is why the test is for 1, as in onBackPressed.
                getSupportFragmentManager().popBackStack();
                if(getSupportFragmentManager().getBackStackEntryCount() == 1){
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
