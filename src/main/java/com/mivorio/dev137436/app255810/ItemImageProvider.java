/*
 * Declares one method that picks a View out of a data binding.
 */
package com.mivorio.dev137436.app255810;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
      View getItemImageViewFromBinding(ViewDataBinding binding);
    }
