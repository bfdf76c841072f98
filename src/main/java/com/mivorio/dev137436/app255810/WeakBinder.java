/*
 * A Binder holding its object only through a WeakReference, so the binder alone does not keep it
 * from collection.
 */
package com.mivorio.dev137436.app255810;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakBinder<S> extends Binder {
  WeakReference<S> reference;

  public WeakBinder(S s) {
    reference = new WeakReference<>(s);
  }
}
