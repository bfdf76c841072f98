/*
 * Gathers aliases of generated styleable arrays so the custom views read their attributes through
 * one place.
 */
package com.mivorio.dev137436.app255810;

/**
 * The app's styleable attribute sets, as the custom views read them.
 */
final class AppAttributes {

    static final class Styleable {
        /** Index 0 is the scrim drawable (insetForeground). */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
