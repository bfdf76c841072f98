/*
 * Static helpers for activities: one looks up a title by index in a string-array resource, the
 * other routes menu selections to ActivityNavigator.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class NavigationHelper {

  static String getTitleAt(Context context, int i) {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);

    // An index out of range, such as -1 or the array length, yields an empty string instead of an
    // exception.
    return (titles != null && i >= 0 && i < titles.length)
        ? titles[i]
        : "";
  }

  static boolean handleMenuItem(AppCompatActivity activity, MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        return ActivityNavigator.navigateUp(activity);

      case R.id.about:
        return ActivityNavigator.showAbout(activity);

      default:
        return false;
    }
  }
}
