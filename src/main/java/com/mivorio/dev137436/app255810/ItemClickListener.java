/*
 * Callback receiving a clicked view together with a BindingViewHolder.
 */
package com.mivorio.dev137436.app255810;

import android.view.View;

public interface ItemClickListener {
      public void onItemClick(View v, BindingViewHolder vh);
    }
