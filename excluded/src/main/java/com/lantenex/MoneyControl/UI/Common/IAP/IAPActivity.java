/*
 * Shows a purchase screen. After the base setup and the toolbar, it adds one purchase fragment to
 * fragmentsContainer, chosen from two boolean intent extras. If both extras are true, the web-app
 * fragment wins. If neither is set, or there is no intent, the general PurchaseFragment is shown.
 */
package com.lantenex.MoneyControl.UI.Common.IAP;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.Activities.NavigationActivity;

import util.ActivityUtils;

import purchase.MobilePurchaseFragment;
import purchase.PurchaseFragment;
import purchase.WebAppPurchaseFragment;

public class IAPActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.setup(this, false, 75, 900, 0);
        setContentView(R.layout.activity__iap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's Toolbar becomes the action bar, whose up arrow NavigationActivity later
        // hides when the fragment back stack is back to one entry.
        setSupportActionBar(toolbar);

        // This runs only on first creation. After a recreate, the fragment manager restores the
        // fragment it already holds, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            boolean webPurchaseOnly = false;
            boolean mobilePurchaseOnly = false;

            Intent intent = getIntent();
            if (intent != null) {
                webPurchaseOnly = intent.getBooleanExtra("WEBAPP_PURCHASE_ONLY_EXTRA", false);
                mobilePurchaseOnly = intent.getBooleanExtra("MOBILE_PURCHASE_ONLY_EXTRA", false);
            }

            if (webPurchaseOnly) {
                WebAppPurchaseFragment webPurchaseFragment = new WebAppPurchaseFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentsContainer, webPurchaseFragment).commit();
            }
            else if (mobilePurchaseOnly){
                MobilePurchaseFragment mobilePurchaseFragment = new MobilePurchaseFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentsContainer, mobilePurchaseFragment).commit();
            }
            else {
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentsContainer, new PurchaseFragment()).commit();
            }
        }
    }
}
