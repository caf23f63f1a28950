/*
 * Store screen for five in-app purchases, each shown as a price text, a clickable view and a
 * label. updatePurchaseState reads every product from AppSettings2: a bought product hides its
 * price, disables its button and says it is already purchased, while any other shows a price and
 * enables its button. A click starts the matching purchase with a callback that redraws all rows.
 * Results returned to onActivityResult are first offered to AppSettings2.handleActivityResult.
 */
package com.lantenex.MoneyControl.UI.Common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.util.LogHelper;

public class IAPActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Each product uses the same trio of price text, button view and label, grouped by prefix.
	 */
	private TextView aiobPrice;
	private View aiobButton;
	private TextView aiobLabel;
	
	private TextView puPrice;
	private View puButton;
	private TextView puLabel;

	private TextView rePrice;
	private View reButton;
	private TextView reLabel;

	private TextView ivPrice;
	private View ivButton;
	private TextView ivLabel;

	private TextView swPrice;
	private View swButton;
	private TextView swLabel;

	/**
	 * Called on create and after every purchase callback, so it must set every view in both
	 * branches.
	 */
	private void updatePurchaseState() {
	   	if (AppSettings2.getInstance().isAllInOneBundlePurchased()) {
	   		aiobPrice.setVisibility(View.GONE);
	   		aiobButton.setEnabled(false);
	   		aiobLabel.setText(R.string.LOC_IAP_AlreadyPurchased);
	   	} else {
	   		aiobPrice.setVisibility(View.VISIBLE);
	   		// A known price is put into the LOC_IAP_BuyNowPrice format, for example "2.99" becomes
	   		// that text with the price filled in. A null price falls back to the plain
	   		// LOC_IAP_BuyNow text.
	   		aiobPrice.setText((AppSettings2.getInstance().getAllInOneBundlePrice() != null)?String.format(getString(R.string.LOC_IAP_BuyNowPrice), AppSettings2.getInstance().getAllInOneBundlePrice()):getString(R.string.LOC_IAP_BuyNow));
	   		aiobButton.setEnabled(true);
	   		aiobLabel.setText(R.string.LOC_IAP_AllInOneBundle_Buy);
	   	}
		
	   	if (AppSettings2.getInstance().isPremiumUpgradePurchased()) {
	   		puPrice.setVisibility(View.GONE);
	   		puButton.setEnabled(false);
	   		puLabel.setText(R.string.LOC_IAP_AlreadyPurchased);
	   	} else {
       		puPrice.setVisibility(View.VISIBLE);
	   		puPrice.setText((AppSettings2.getInstance().getPremiumUpgradePrice() != null)?String.format(getString(R.string.LOC_IAP_BuyNowPrice), AppSettings2.getInstance().getPremiumUpgradePrice()):getString(R.string.LOC_IAP_BuyNow));
			   		puButton.setEnabled(true);
	   		puLabel.setText(R.string.LOC_IAP_PremiumUpgrade_Buy);
	   	}

	   	if (AppSettings2.getInstance().isReportExtensionPurchased()) {
	   		rePrice.setVisibility(View.GONE);
	   		reButton.setEnabled(false);
	   		reLabel.setText(R.string.LOC_IAP_AlreadyPurchased);
	   	} else {
       		rePrice.setVisibility(View.VISIBLE);
	   		rePrice.setText((AppSettings2.getInstance().getReportExtensionPrice() != null)?String.format(getString(R.string.LOC_IAP_BuyNowPrice), AppSettings2.getInstance().getReportExtensionPrice()):getString(R.string.LOC_IAP_BuyNow));
			reButton.setEnabled(true);
	   		reLabel.setText(R.string.LOC_IAP_ReportExtension_Buy);
	   	}

	   	if (AppSettings2.getInstance().isIvPurchased()) {
	   		ivPrice.setVisibility(View.GONE);
	   		ivButton.setEnabled(false);
	   		ivLabel.setText(R.string.LOC_IAP_AlreadyPurchased);
	   	} else {
       		ivPrice.setVisibility(View.VISIBLE);
	   		ivPrice.setText((AppSettings2.getInstance().getIvPrice() != null)?String.format(getString(R.string.LOC_IAP_BuyNowPrice), AppSettings2.getInstance().getIvPrice()):getString(R.string.LOC_IAP_BuyNow));
	   		ivButton.setEnabled(true);
	   		ivLabel.setText(R.string.LOC_IAP_ReportExtension_Buy);
	   	}

	   	if (AppSettings2.getInstance().isSwPurchased()) {
	   		swPrice.setVisibility(View.GONE);
	   		swButton.setEnabled(false);
	   		swLabel.setText(R.string.LOC_IAP_AlreadyPurchased);
	   	} else {
       		swPrice.setVisibility(View.VISIBLE);
	   		swPrice.setText((AppSettings2.getInstance().getSwPrice() != null)?String.format(getString(R.string.LOC_IAP_BuyNowPrice), AppSettings2.getInstance().getSwPrice()):getString(R.string.LOC_IAP_BuyNow));
	   		swButton.setEnabled(true);
	   		swLabel.setText(R.string.LOC_IAP_ReportExtension_Buy);
	   	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs the request code, result code and intent before handing them on.
		LogHelper.logChunked("IAPActivity - onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		
		// Pass on the activity result to the helper for handling
		if (!AppSettings2.getInstance().handleActivityResult(requestCode, resultCode, data)) {
		    // not handled, so handle it ourselves
		    super.onActivityResult(requestCode, resultCode, data);
		} else {
		    LogHelper.logChunked("IAPActivity - onActivityResult handled by IAPManager.");
		}
	}

	@Override
	public void onClick(View v) {
		// A new callback per click; it only redraws, so any outcome, including an unchanged state,
		// shows up on screen.
		AppSettings2.IAPListener callback = new AppSettings2.IAPListener() {
			
			@Override
			public void onPurchaseStateChanged() {
				updatePurchaseState();
			}
		};

		// Matched by reference against the stored views, so clicks from any other view do nothing.
		if (v == aiobButton) {
			AppSettings2.getInstance().purchaseAllInOneBundle(this, callback);
		} else if (v == puButton) {
			AppSettings2.getInstance().purchasePremiumUpgrade(this, callback);
		}  else if (v == reButton) {
			AppSettings2.getInstance().purchaseReportExtension(this, callback);
		}  else if (v == ivButton) {
			AppSettings2.getInstance().purchaseIv(this, callback);
		}  else if (v == swButton) {
			AppSettings2.getInstance().purchaseSw(this, callback);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Gravity.NO_GRAVITY is 0, the same value the other dialog-styled screens pass.
		MoneyFormat.setupDialogWindow(this, false, 75, 900, Gravity.NO_GRAVITY);
		
		setTitle(R.string.LOC_IAP_Title);
		setContentView(R.layout.activity__iap);
		
		aiobPrice = (TextView)this.findViewById(R.id.iap_aiob_priceinfo);
		// Kept as a plain View, because onClick only needs its identity and setEnabled.
		aiobButton = (View)this.findViewById(R.id.iap_aiob_button);
		aiobLabel = (TextView)this.findViewById(R.id.iap_aiob_buttonlabel);

		puPrice = (TextView)this.findViewById(R.id.iap_pu_priceinfo);
		puButton = (View)this.findViewById(R.id.iap_pu_button);
		puLabel = (TextView)this.findViewById(R.id.iap_pu_buttonlabel);

		rePrice = (TextView)this.findViewById(R.id.iap_re_priceinfo);
		reButton = (View)this.findViewById(R.id.iap_re_button);
		reLabel = (TextView)this.findViewById(R.id.iap_re_buttonlabel);

		ivPrice = (TextView)this.findViewById(R.id.iap_iv_priceinfo);
		ivButton = (View)this.findViewById(R.id.iap_iv_button);
		ivLabel = (TextView)this.findViewById(R.id.iap_iv_buttonlabel);

		swPrice = (TextView)this.findViewById(R.id.iap_sw_priceinfo);
		swButton = (View)this.findViewById(R.id.iap_sw_button);
		swLabel = (TextView)this.findViewById(R.id.iap_sw_buttonlabel);
		
		// This activity is the shared click handler for all five buttons.
		aiobButton.setOnClickListener(this);
		puButton.setOnClickListener(this);
		reButton.setOnClickListener(this);
		ivButton.setOnClickListener(this);
		swButton.setOnClickListener(this);
		
		// Prices that are not yet known show the plain buy-now text until a later redraw.
		updatePurchaseState();
	}
}
