/*
 * Gives every screen the same start-up order: onCreate sets the layout, shows Up when a parent is
 * reachable and may colour the status bar. onPostCreate then hands the toolbar colour to the
 * screen and queues the ad load behind the first layout. Subclasses answer the abstract questions
 * that steer these steps. ParentResolver turns the screen's ordered list of class names into the
 * name of its parent.
 */
package com.mivorio.dev137436.app255810;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and Up, the menu
 * items common to every screen, and tells the screen its toolbar colours and when to load ads.
 */
public abstract class MivorioActivity extends AppCompatActivity {

  /**
   * Finds a screen's parent: the entry before it in the screen's list of class names.
   */
  static class ParentResolver {

    /**
     * The result depends only on whether getParentClassName finds a name; navigationStyle does not
     * change it.
     */
    boolean isReachable(MivorioActivity activity, String navigationStyle) {
      return getParentClassName(activity) != null;
    }

    /**
     * Returns null for any activity that is not a MivorioActivity, and for the first entry of the
     * array, because the search starts at index 1.
     */
    static String getParentClassName(Activity activity) {
      if (!(activity instanceof MivorioActivity)) {
        return null;
      }
      String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
      String packageName = activity.getPackageName();
      for (int i = 1; i < classNames.length; i++) {
        // Entries are simple names joined to the package: with {"MainActivity","DetailActivity"}
        // and package p, a screen p.DetailActivity gets p.MainActivity as its parent.
        if (activity.getClass().getName().equals(packageName + "." + classNames[i])) {
          return packageName + "." + classNames[i - 1];
        }
      }
      return null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is set before the action bar is fetched, since the bar may come from a toolbar
    // inside the layout; getSupportActionBar can still be null, hence the check.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (isToolbarEnabled() && actionBar != null) {
      // Up appears only when the subclass reports a reachable parent.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
    if (getHandleCustomWindowColor()) {
      // The status bar takes the theme's colorPrimaryDark, or -1 when the theme sets none.
      getWindow().setStatusBarColor(getThemeColor(android.support.v7.appcompat.R.attr.colorPrimaryDark));
    }
  }

  /**
   * The toolbar's colours reach the screen once its own onCreate has built the views, and the
   * delayed ad load follows the first layout.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled()) {
      // Only the title colour is known here, so the subtitle is passed as -1, meaning none.
      onToolbarSwatchReady(getThemeColor(android.support.v7.appcompat.R.attr.colorPrimary), -1);
    }
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        // The post runs after the screen may already be closing; the check keeps ads from loading
        // for a screen on its way out.
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  private int getThemeColor(int attr) {
    // The TypedArray is recycled in finally, so it is returned even if reading the colour throws;
    // -1 is what comes back when the attribute is unset.
    TypedArray a = getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, -1);
    } finally {
      a.recycle();
    }
  }

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      // Without an action bar the window title carries the text instead.
      setTitle(titleResId);
    }
  }

  /** title and subtitle are the toolbar's colours, -1 where there is none. */
  protected void onToolbarSwatchReady(int title, int subtitle) {
  }

  /**
   * Called at most once per onPostCreate; screens override it to load ads after layout.
   */
  public void onDelayedAdLoad() {
  }

  /** Adds the items every screen has; aboutAsAction shows About on the toolbar. */
  public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean aboutAsAction) {
    // CATEGORY_SECONDARY orders About after the primary items a screen adds itself.
    MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
    about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // NavigationHelper gets first refusal; only items it does not handle fall through to the
    // default handling.
    return NavigationHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  }

  protected abstract void setContentView();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  /**
   * Simple class names, parent before child, read by ParentResolver to find this screen's parent.
   */
  public abstract String[] getParentClassNamesArray();

  /**
   * When true, onCreate colours the status bar from the theme.
   */
  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  /**
   * Gates both the Up button in onCreate and the toolbar colour callback in onPostCreate.
   */
  protected abstract boolean isToolbarEnabled();

  /**
   * Decides whether onCreate shows the Up arrow.
   */
  protected abstract boolean isParentReachable();
}
