/*
 * Shows a named image in an ImageView at a given pixel width. It looks first in the app's bundled
 * assets under images/ and, if that load throws an IOException, in the app's internal files. Each
 * load first decodes only the bounds and derives the view height from them: proportional for
 * displayImage, or clamped between 16:9 and 3:2 by clampCropHeight for displayCroppedImage. It
 * then picks a power-of-two sample size so the decoded bitmap is no smaller than the view, decodes
 * for real, and gives the view fixed layout params and CENTER_CROP scaling. The boolean result
 * reports whether an image was set.
 */
package technology.grandma.rabbit.catalog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDisplayer {

    // 16:9 minimum, 3:2 maximum
    private static int clampCropHeight(int cropW, BitmapFactory.Options meta) {
        // Needs bounds metadata. naturalScaledH is the image height once scaled to cropW, and it
        // is kept only if it lies between the two limits.
        int naturalW = meta.outWidth;
        int naturalH = meta.outHeight;
        int cropH = cropW * 9 / 16;        // 16:9 minimum
        int maxCropH = cropW * 2 / 3;      // 3:2 maximum
        int naturalScaledH = naturalH * cropW / naturalW;
        // Example with cropW 1080: the limits are 607 and 720. A 4000x3000 image scales to 810 and
        // is cut to 720, a 4000x2000 image scales to 540 and is raised to 607, and a 3000x1900
        // image keeps its own 684.
        if (naturalScaledH > maxCropH) {
            cropH = maxCropH;
        } else if (naturalScaledH >= cropH) {
            cropH = naturalScaledH;        // natural ratio is already within bounds
        }
        return cropH;
    }

    // For fit-to-width images.
    // Returns a power-of-two sample size, never upscaling.
    public static int computeInSampleSize(BitmapFactory.Options options, int screenWidth) {
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;

        // Images no wider than the target keep sample size 1, so sampling never scales them up.
        if (imageWidth > screenWidth) {
            // find largest power of 2 that keeps decoded width >= screen width
            final int halfWidth = imageWidth/2;
            try {
                // Testing against half the width stops the doubling one step early, so the decoded
                // width stays at or above screenWidth. For 4000 on 1080: 2000/1 passes giving 2,
                // then 2000/2 fails, so 2 decodes to 2000 pixels.
                while ((halfWidth / inSampleSize) >= screenWidth) {
                    inSampleSize *= 2;
            }
            } catch (Exception ex) {
                // If screenWidth is zero or negative, doubling continues until inSampleSize wraps
                // to zero and the division throws ArithmeticException, which lands here and yields
                // 2.
                inSampleSize = 2;
            }
        }

        return inSampleSize;
    }

    // For crop-to-width images displayed in CENTER_CROP.
    // The image is cropped to fill, so the decoded image must stay >= both view dimensions.
    // inSampleSize must be a power of 2.
    public static int computeCropSampleSize(BitmapFactory.Options options,
                                             int viewWidth, int viewHeight) {
        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        int inSampleSize = 1;

        // The loop below doubles only while both halves still cover the view, so the decoded size
        // stays at or above the view in both dimensions.
        if (imgHeight > viewHeight || imgWidth > viewWidth) {
            final int halfHeight = imgHeight / 2;
            final int halfWidth = imgWidth / 2;
            try {
                // Example: a 4000x3000 image in a 1080x720 view has halves of 2000x1500. Step 1
                // passes both tests, giving 2. At 2 the width test (1000 >= 1080) fails, so 2 is
                // returned and the image decodes to 2000x1500.
                while ((halfHeight / inSampleSize) >= viewHeight
                        && (halfWidth / inSampleSize) >= viewWidth) {
                    inSampleSize *= 2;
            }
            } catch (Exception ex) {
                // Reached only when both view dimensions are zero or negative, so doubling wraps
                // to zero and the division throws.
                inSampleSize = 2;
            }
        }

        return inSampleSize;
    }

    // Images are scaled to the full width while aspect ratio is maintained
    public static boolean displayImage(Activity activity, String image, ImageView targetView, int fullWidth) {
        // Empty and "-" names mean no image, so the method returns false without touching
        // targetView.
        if (image.equals("") || image.equals("-")) { return false; }

        int viewHeight;
        InputStream bitmapStream = null;
        BitmapFactory.Options bitmapOptions;
        boolean bitmapDisplayed = false;

        try {
            // first check the assets folder for a bundled image
            bitmapStream = activity.getAssets().open("images/" + image);
            bitmapOptions = new BitmapFactory.Options();

            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
            // height and sample size are known before the real decode.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bitmapStream, null, bitmapOptions);
            // Keeps the aspect ratio at fullWidth: 3000*1080/4000 gives 810 for a 4000x3000 image.
            viewHeight = bitmapOptions.outHeight * fullWidth / bitmapOptions.outWidth;

            bitmapOptions.inSampleSize = computeInSampleSize(bitmapOptions, fullWidth);
            bitmapOptions.inJustDecodeBounds = false;
            // The bounds pass has read through the stream, so the asset is reopened for the full
            // decode. The finally block closes the new stream.
            bitmapStream.close();
            bitmapStream = activity.getAssets().open("images/" + image);

            // Decodes with bitmapOptions, so the chosen inSampleSize applies.
            Drawable bitmap = Drawable.createFromResourceStream(activity.getResources(), null, bitmapStream, image,
                    bitmapOptions);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(fullWidth, viewHeight);
            viewParams.gravity = Gravity.CENTER;

            targetView.setLayoutParams(viewParams);
            // CENTER_CROP scales the image to cover the whole fullWidth x viewHeight area and
            // crops whatever overflows.
            targetView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            targetView.setImageDrawable(bitmap);
            bitmapDisplayed = true;
        } catch (java.io.IOException ignored) {
            // or then check the internal storage for a stored image
            FileInputStream inputStream = null;
            try {
                // Reached for any IOException above, including a failed open, close or reopen of
                // the asset stream.
                Context applicationContext = activity.getApplicationContext();
                // A missing file throws an IOException, which ends in the empty catch below with a
                // false result.
                inputStream = applicationContext.openFileInput(image);
                bitmapOptions = new BitmapFactory.Options();

                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                viewHeight = bitmapOptions.outHeight * fullWidth / bitmapOptions.outWidth;

                bitmapOptions.inSampleSize = computeInSampleSize(bitmapOptions, fullWidth);
                bitmapOptions.inJustDecodeBounds = false;
                // The full decode reads the file by path because inputStream was consumed by the
                // bounds pass. The finally block below closes inputStream.
                Bitmap bitmap = BitmapFactory.decodeFile(applicationContext.getFilesDir() + "/" + image, bitmapOptions);

                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(fullWidth, viewHeight);
                viewParams.gravity = Gravity.CENTER;

                targetView.setLayoutParams(viewParams);
                targetView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                targetView.setImageBitmap(bitmap);
                bitmapDisplayed = true;
            } catch (java.io.IOException ignored2) {
            } catch (OutOfMemoryError ex) {
                // An OutOfMemoryError is logged and swallowed, leaving bitmapDisplayed false.
                Log.e("displayImage", "OutOfMemoryError 2: " + image);
            } finally {
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException ignored3) { }
                }
            }
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError on the asset path does not fall back to internal storage.
            Log.e("displayImage", "OutOfMemoryError 1: " + image);
        } finally {
            // Closes whichever asset stream is still referenced, on success or failure. It stays
            // null if the first open failed.
            if (bitmapStream != null) {
                try { bitmapStream.close(); } catch (IOException ignored3) { }
            }
        }

        // True only after an image was handed to targetView.
        return bitmapDisplayed;
    }

    // Images are cropped to fill the view while aspect ratio is maintained
    public static boolean displayCroppedImage(Activity activity, String image, ImageView targetView, int fullWidth) {
        // Follows the same flow as displayImage but differs in how the view height and sample size
        // are chosen, and in its log tag.
        if (image.equals("") || image.equals("-")) { return false; }

        int viewHeight;
        InputStream bitmapStream = null;
        BitmapFactory.Options bitmapOptions;
        boolean bitmapDisplayed = false;

        try {
            // first check the assets folder for a bundled image
            bitmapStream = activity.getAssets().open("images/" + image);
            bitmapOptions = new BitmapFactory.Options();

            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bitmapStream, null, bitmapOptions);
            // The height is clamped rather than proportional, so very tall or very wide images are
            // cropped to a frame between 16:9 and 3:2 of fullWidth.
            viewHeight = clampCropHeight(fullWidth, bitmapOptions);

            // CENTER_CROP must cover both view dimensions, so both the width and the height limit
            // the sample size.
            bitmapOptions.inSampleSize = computeCropSampleSize(bitmapOptions, fullWidth, viewHeight);
            bitmapOptions.inJustDecodeBounds = false;
            bitmapStream.close();
            bitmapStream = activity.getAssets().open("images/" + image);

            Drawable bitmap = Drawable.createFromResourceStream(activity.getResources(), null, bitmapStream, image,
                    bitmapOptions);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(fullWidth, viewHeight);
            viewParams.gravity = Gravity.CENTER;

            targetView.setLayoutParams(viewParams);
            targetView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            targetView.setImageDrawable(bitmap);
            bitmapDisplayed = true;
        } catch (java.io.IOException ignored) {
            // or then check the internal storage for a stored image
            FileInputStream inputStream = null;
            try {
                Context applicationContext = activity.getApplicationContext();
                inputStream = applicationContext.openFileInput(image);
                bitmapOptions = new BitmapFactory.Options();

                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                // Uses the same clamped height as the asset branch, taken from the stored file's
                // bounds.
                viewHeight = clampCropHeight(fullWidth, bitmapOptions);

                bitmapOptions.inSampleSize = computeCropSampleSize(bitmapOptions, fullWidth, viewHeight);
                bitmapOptions.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(applicationContext.getFilesDir() + "/" + image, bitmapOptions);

                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(fullWidth, viewHeight);
                viewParams.gravity = Gravity.CENTER;

                targetView.setLayoutParams(viewParams);
                targetView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                targetView.setImageBitmap(bitmap);
                bitmapDisplayed = true;
            } catch (java.io.IOException ignored2) {
            } catch (OutOfMemoryError ex) {
                // Uses a different log tag from displayImage, so failures from the two methods can
                // be told apart.
                Log.e("imageCropped", "OutOfMemoryError 2: " + image);
            } finally {
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException ignored3) { }
                }
            }
        } catch (OutOfMemoryError ex) {
            Log.e("imageCropped", "OutOfMemoryError 1: " + image);
        } finally {
            if (bitmapStream != null) {
                try { bitmapStream.close(); } catch (IOException ignored3) { }
            }
        }

        return bitmapDisplayed;
    }
}
