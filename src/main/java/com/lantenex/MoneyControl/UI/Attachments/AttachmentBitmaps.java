package com.lantenex.MoneyControl.UI.Attachments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Bitmap loading for attachment photos.
 */
public class AttachmentBitmaps {

    /**
     * Decodes the image at uri, subsampled by the largest power of two that keeps it at least
     * maxWidth x maxHeight (the bounds are read first, so the full image is never decoded). Returns
     * null for a null uri or when the image cannot be read.
     */
    public static Bitmap loadScaledBitmap(Activity activity, Uri uri, int maxWidth, int maxHeight) {
        if (uri == null) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = activity.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }

            int sampleSize = 1;
            if (options.outWidth > 0 && options.outHeight > 0) {
                while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
                    sampleSize *= 2;
                }
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = activity.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
