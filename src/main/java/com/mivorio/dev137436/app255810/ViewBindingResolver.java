/*
 * Four lookups, each taking a data binding and returning one View from it.
 */
package com.mivorio.dev137436.app255810;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ViewBindingResolver {

    View getTitleView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getImageView(ViewDataBinding binding);

    View getActionView(ViewDataBinding binding);
}
