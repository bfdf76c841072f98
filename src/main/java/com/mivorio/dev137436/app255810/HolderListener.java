package com.mivorio.dev137436.app255810;

/**
 * Registered on a BindingViewHolder; the holder keeps these in its listeners set.
 */
public interface HolderListener {
}
