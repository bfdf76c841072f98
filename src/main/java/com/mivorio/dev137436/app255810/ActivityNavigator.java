/*
 * Static menu actions for an AppCompatActivity. navigateUp goes to the parent screen named by
 * MivorioActivity.ParentResolver, and showAbout opens a dialog built from string resources and the
 * package's version name. Both return true, so a menu handler can return their result as handled.
 */
package com.mivorio.dev137436.app255810;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The navigation actions of the app's menus.
 */
final class ActivityNavigator {

  /**
   * Returns to the screen before this one in the activity list, or finishes when there is none.
   */
  static boolean navigateUp(AppCompatActivity activity) {
    String parent = MivorioActivity.ParentResolver.getParentClassName(activity);
    if (parent != null) {
      Intent intent = new Intent().setClassName(activity, parent);
      // CLEAR_TOP brings back an existing instance of the parent and closes the screens above it,
      // instead of stacking a new copy.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
    }
    // Finishes in both cases, so with no parent "up" just closes this screen.
    activity.finish();
    return true;
  }

  /** Shows the app's name and version. */
  static boolean showAbout(AppCompatActivity activity) {
    String version;
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package leaves the version blank, and the about text still formats.
      version = "";
    }
    new AlertDialog.Builder(activity)
        .setTitle(R.string.about)
        .setMessage(activity.getString(R.string.about_text, activity.getString(R.string.app_name), version))
        .setPositiveButton(android.R.string.ok, null)
        .show();
    return true;
  }
}
