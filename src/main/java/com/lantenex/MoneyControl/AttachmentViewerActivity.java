/*
 * Shows the receipt photo attached to one booking, picked by a UUID string stored under
 * "BOOKING_GUID_EXTRA". onCreate takes that id from saved state or from the launching intent, then
 * loads a bitmap scaled to the screen into a zoomable view. The delete menu item asks for
 * confirmation, removes the attachment from AttachmentStore and closes the viewer.
 * onSaveInstanceState writes the id back under the same key so a recreated activity finds the same
 * photo.
 */
package com.lantenex.MoneyControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.lantenex.MoneyControl.Common.Model.AttachmentStore;
import com.lantenex.MoneyControl.UI.Attachments.AttachmentBitmaps;
import com.lantenex.MoneyControl.UI.Attachments.ImageViewTouch;
import com.lantenex.MoneyControl.UI.Attachments.ZoomImageViewBase;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

import java.util.UUID;

/**
 * Activity to view a photo attachment
 *
 */
public class AttachmentViewerActivity extends Activity {

    // parent booking ID for the image displayed
    UUID bookingGuid;

    //============================================================================
    //
    // Utilities
    //
    //============================================================================

    public void loadImage(final ImageViewTouch img) {
        // Relies on onCreate having set bookingGuid before this call; it stays null if neither
        // source supplied an id.
        Uri imgFileUri = AttachmentStore.getInstance().getAttachmentUri(bookingGuid);

        // determine the maximum image size to display
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The short screen edge is divided by 0.75, so a 1080x1920 screen gives 1080/0.75 = 1440
        // as the width and height bound passed to the loader, a third more than the screen shows.
        int maxSize = (int)( Math.min(dm.widthPixels, dm.heightPixels)/0.75 );
        // ...load the image
        Bitmap receiptPhoto = AttachmentBitmaps.loadScaledBitmap(this, imgFileUri, maxSize, maxSize);

        // When loading yields null the view is left as it was, so a missing or unreadable file
        // shows an empty viewer instead of failing.
        if (receiptPhoto!=null) {
            img.setImageBitmap(receiptPhoto, null, -1, 8.0F);
        }
    }

    //============================================================================
    //
    // Activity Implementation
    //
    //============================================================================

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // dialog handling
        MoneyFormat.applyDialogSize(this, 20);

        setContentView(R.layout.activity__attachment_viewer);
        setTitle(R.string.LOC_Common_ReceiptPhoto);

         //
         // Load the passed image GUID
         //
        if (savedInstanceState!=null) {
            // The bundle wins over the intent, so after recreation the id saved by
            // onSaveInstanceState is used.
            String guidString = savedInstanceState.getString("BOOKING_GUID_EXTRA", null);
            // A malformed string makes UUID.fromString throw IllegalArgumentException here.
            if (guidString !=null)
                bookingGuid = UUID.fromString(guidString);
        }
        // ...via passed extras
        else {
            Intent i = getIntent();
            String guidStr = i.getStringExtra("BOOKING_GUID_EXTRA");

            // A missing extra leaves bookingGuid null.
            if (guidStr !=null)
                bookingGuid = UUID.fromString(guidStr);
        }

        // load the image
        ImageViewTouch img = (ImageViewTouch)findViewById(R.id.attachViewer_ImageView);
        img.setDisplayType(ZoomImageViewBase.ImageDisplayType.FIT_IF_BIGGER);
        loadImage(img);
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attachmentviewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the delete item is handled here; every other item goes to the superclass.
        if (item.getItemId()== R.id.attachmentviewer_action_delete) {
            //
            // confirmation dialog
            //
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.LOC_Common_ConfirmDelete));
            builder.setMessage(getString(R.string.LOC_Common_ConfirmDeleteFotoMsg));
            // The store call and finish() run only inside this callback, so nothing is deleted and
            // the activity stays open until the user confirms.
            builder.setPositiveButton(getString(R.string.LOC_Common_Delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // call to delete the attachment
                    AttachmentStore.getInstance().deleteAttachment(bookingGuid);

                    // close the viewer activity
                    AttachmentViewerActivity.this.finish();
                }
            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNeutralButton(R.string.LOC_Common_Cancel, null);

             // show the confirmation dialog
            builder.show();

            // Returns true to consume the event as soon as the dialog is shown, before the user
            // has answered.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check avoids calling toString on null; with no id nothing is saved.
        if (bookingGuid!=null)
            outState.putString("BOOKING_GUID_EXTRA", bookingGuid.toString());
    }
}
