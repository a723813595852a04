/*
 * Home-screen activity that hosts the category list and routes its callbacks to the search list,
 * the category map, the entry list or the radio-streaming screen. On create it runs three install
 * checks: the signing-certificate digest, the debuggable flag and the installer package. If any
 * check fails it shows a store error dialog that cannot be cancelled, and it then starts a sync
 * when data is stale. Pressing back first stops the streaming service if it is running.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.security.MessageDigest;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.streaming.MyPlayService;
import technology.grandma.rabbit.streaming.RadioStreamingActivity;
import technology.grandma.rabbit.streaming.ServiceUtils;

public class CategoryListActivity extends DrawerActivity
    implements CategoryListFragment.CategorySelectionListener {

  public static Intent createIntent(Context appContext) {
    return new Intent(appContext, CategoryListActivity.class);
  }

  /**
   * Hashes each signing certificate with SHA, Base64-encodes the digest and returns true on the
   * first match with the fixed expected value. The constant ends in a newline because
   * Base64.DEFAULT appends one to its output. Any exception is logged and yields false.
   */
  private static boolean isAppSignatureValid(Context context) {
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

        if ("88xuVFngUqMKbmlkgNIkJgFpFMw=\n".equals(currentSignature)) {
          return true;
        }
      }
    } catch (Exception e) {
      Log.e("CategoryListActivity", "appSignatureValid exception:" + e.getMessage());
    }

    return false;
  }

  private static boolean isAppDebuggable(Context context) {
    ApplicationInfo appInfo = context.getApplicationInfo();

    // The flag is set when the installed build is marked debuggable in its manifest.
    boolean isDebuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    return isDebuggable;
  }

  private static boolean isInstalledFromPlayStore(Context context) {
    String installerPackageName = context.getPackageManager().getInstallerPackageName(
        context.getPackageName());
    // A null installer name fails the check; otherwise the name must begin with the store's
    // package prefix.
    return installerPackageName != null && installerPackageName.startsWith("com.android.vending");
  }

  @Override
  protected Fragment createFragment() {
    return new CategoryListFragment();
  }

  @Override
  public void onSearchSubmitted(String searchText) {
    // The query text is passed twice, serving both as the search and as the banner of the result
    // list.
    startActivity(EntriesListActivity.createSearchIntent(this, searchText, searchText));
  }

  @Override
  public void onPlaceSelected(String id, String cat) {
    startActivity(EntriesMapActivity.createCategoryIntent(this, id, cat));
  }

  @Override
  public void onCategorySelected(String id, String cat, String type) {
    // Only the exact type "stream" opens the radio player, and type must not be null or equals
    // throws; any other type opens the entry list for that category.
    if (type.equals("stream"))
      startActivity(RadioStreamingActivity.createIntent(this, cat));
    else
      startActivity(EntriesListActivity.createCategoryIntent(this, id, cat));
  }

  @Override
  protected boolean isDrawerEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // stop streaming if app is closed
    if (ServiceUtils.isServiceRunning(this)) {
      Intent playServiceIntent = new Intent(getApplicationContext(), MyPlayService.class);
      try {
        // Any exception from stopService is logged, and back navigation still goes ahead below.
        getApplicationContext().stopService(playServiceIntent);
      } catch (Exception err) {
        Log.e("CategoryListActivity", "stopMyPlayService() " + err.getMessage());
      }
    }
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);

    // All three checks run even after one fails, so every failing condition is logged, but the
    // dialog is shown only once.
    boolean showDialog = false;

    if (!isAppSignatureValid(this.getApplicationContext())) {
      Log.e("CategoryListActivity", "Invalid App signature");
      showDialog = true;
    }
    if (isAppDebuggable(this.getApplicationContext())) {
      Log.e("CategoryListActivity", "Release App is debuggable");
      showDialog = true;
    }

    if (!isInstalledFromPlayStore(this.getApplicationContext())) {
      Log.e("CategoryListActivity", "Not installed from Play Store");
      showDialog = true;
    }

    if (showDialog) {
      DialogFragment dlg = StoreErrorDialog.newInstance();
      // Because the dialog is not cancelable, neither back nor a touch outside it dismisses it.
      dlg.setCancelable(false);
      dlg.show(getSupportFragmentManager(), "storeErrorDialog");
    }

    // The sync request runs whether or not the dialog was shown.
    SyncScheduler.syncIfStale(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // The container is assumed to hold a CategoryListFragment; only search intents are forwarded
    // to it, and other actions are ignored.
    CategoryListFragment f = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if ("android.intent.action.SEARCH".equals(intent.getAction())) {
      f.submitQuery(intent.getStringExtra("query"));
    }
  }
}
