/*
 * Shows a configured splash image and then opens the category list. It waits for the first layout
 * so the ImageView's size is known. It then decodes the image named by "splashScreenImage" at a
 * reduced sample size, first from the bundled assets and, if that fails, from internal storage.
 * The next screen opens after "splashDisplayTimeMsec", or at once if no image was shown; onDestroy
 * drops a pending delayed launch.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.ImageDisplayer;

public class SplashActivity extends AppCompatActivity {
  private Bitmap splashBitmap;
  /**
   * The Handler is created with the activity, so the delayed launch runs on the main thread.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    ImageView splashImageView = findViewById(R.id.splash_ImageView);
    // The view's width and height are zero until layout, and the sample size needs them, so
    // decoding waits for this callback.
    splashImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int targetWidth = splashImageView.getWidth();
        int targetHeight = splashImageView.getHeight();
        boolean bitmapWasCreated = false;
        InputStream stream = null;
        Context context = getApplicationContext();
        String imageName = context.getSharedPreferences("preferencesConfig",MODE_PRIVATE).getString("splashScreenImage", "");
        int splashDisplayTimeMsec = 0;
        try {
          // The delay is parsed before the image is opened. An empty or non-numeric value throws,
          // the final catch takes it, no image is shown and the next screen opens at once.
          splashDisplayTimeMsec = Integer.parseInt(Objects.requireNonNull(getApplicationContext().getSharedPreferences("preferencesConfig", MODE_PRIVATE).getString("splashDisplayTimeMsec", "")));
          stream = getAssets().open("images/" + imageName);
          BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
          bitmapOptions.inJustDecodeBounds = true;
          // This first pass reads only the image's dimensions to compute the sample size. It
          // consumes the stream, so the asset is closed and opened again for the real decode.
          BitmapFactory.decodeStream(stream, null,
                  bitmapOptions);
          bitmapOptions.inSampleSize = ImageDisplayer.computeCropSampleSize(bitmapOptions,
                  targetWidth, targetHeight);
          bitmapOptions.inJustDecodeBounds = false;
          stream.close();
          stream = getAssets().open("images/" + imageName);
          splashBitmap = BitmapFactory.decodeStream(stream,
                  null, bitmapOptions);
          splashImageView.setImageBitmap(splashBitmap);
          bitmapWasCreated = true;
        } catch (java.lang.OutOfMemoryError e) {
        } catch (IOException ignored) {
          /* Not found among the assets: retrieve it from internal storage. */
          try (FileInputStream fis = context.openFileInput(imageName)) {
            // The fallback repeats the two-pass decode: the bounds come from the opened file, and
            // the pixels are decoded again by path in the files directory.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null,
                    bitmapOptions);
            bitmapOptions.inSampleSize = ImageDisplayer.computeCropSampleSize(bitmapOptions,
                    targetWidth, targetHeight);
            bitmapOptions.inJustDecodeBounds = false;
            String fileName = context.getApplicationContext().getFilesDir() + "/" + imageName;
            splashBitmap = BitmapFactory.decodeFile(fileName,
                    bitmapOptions);
            splashImageView.setImageBitmap(splashBitmap);
            bitmapWasCreated = true;
          } catch (IOException e) {
            String errorMessage = "image missing: " + imageName;
          }
        } catch (Exception ignored) {
        } finally {
          if (stream != null) {
            try {
             stream.close();
            } catch (IOException ignored) {
            }
          }
        }
        // Global layout events can fire many times, so removing the listener makes the decode and
        // the launch happen only once.
        splashImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The launch waits only when an image was shown and the delay is over 200 ms; for example
        // 1500 waits 1.5 s. A delay of 150, a missing image or an out-of-memory error launches the
        // next screen at once.
        if (bitmapWasCreated && (splashDisplayTimeMsec > 200)) {
          // The Handler is bound to the main thread; onDestroy drops the pending launch.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // This method will be executed once the timer is over
              Intent categoryListIntent = CategoryListActivity.createIntent(getApplicationContext());
              startActivity(categoryListIntent);
              overridePendingTransition(R.anim.fadein, R.anim.fadeout);
              finish();
              splashBitmap = null;
            }
          }, splashDisplayTimeMsec);
        } else {
          Intent categoryListIntent = CategoryListActivity.createIntent(getApplicationContext());
          startActivity(categoryListIntent);
          overridePendingTransition(R.anim.fadein, R.anim.fadeout);
          finish();
          splashBitmap = null;
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
