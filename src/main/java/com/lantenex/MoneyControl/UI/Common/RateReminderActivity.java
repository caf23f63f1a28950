/*
 * Dialog-styled screen offering four choices about rating the app. Feedback opens a mail chooser
 * and leaves the screen open. Review opens the rating page, records that the app was rated, and
 * closes. Later and Dismiss hand the choice to PurchaseState and close. PurchaseState keeps all
 * reminder state.
 */
package com.lantenex.MoneyControl.UI.Common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lantenex.MoneyControl.Common.preferences.PurchaseState;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

public class RateReminderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);

		setTitle(R.string.LOC_Review_Review_Rate);
		setContentView(R.layout.activity__rate_reminder);

		((Button)this.findViewById(R.id.reminder_feedbackButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A SENDTO intent with a mailto URI matches only apps that handle mail addresses,
				// and the subject is filled in beforehand.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				        "mailto","info@mail.example", null));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MoneyControl WebApp (Android)");
	
				try {
				    startActivity(Intent.createChooser(emailIntent, RateReminderActivity.this.getString(R.string.LOC_Common_SendMail)));
				} catch (ActivityNotFoundException ex) {
				    // If no activity can take the intent, a short toast replaces the crash, and
				    // the screen stays open.
				    Toast.makeText(
				    		RateReminderActivity.this,
				    		RateReminderActivity.this.getString(R.string.LOC_Common_NoMailClientInstalled), 
				    		Toast.LENGTH_SHORT)
				    .show();
				}
			}
		});

		((Button)this.findViewById(R.id.reminder_reviewButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The rating page is opened before the app is marked as rated, and the screen then
				// closes.
				PurchaseState.openRatingPage(RateReminderActivity.this);
				PurchaseState.markRated(RateReminderActivity.this);
				finish();
			}
		});
		
		((Button)this.findViewById(R.id.reminder_reviewLaterButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing right after each choice ensures that every choice is recorded only once
				// per visit.
				PurchaseState.remindLater(RateReminderActivity.this);
				finish();
			}
		});

		((Button)this.findViewById(R.id.reminder_reviewDismissButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PurchaseState.dismissReminder(RateReminderActivity.this);
				finish();
			}
		});
	}
}
