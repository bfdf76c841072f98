/*
 * Declares one method returning an int count; T goes unused.
 */
package com.mivorio.dev137436.app255810;

public interface Countable<T> {
        int getCount();
    }
