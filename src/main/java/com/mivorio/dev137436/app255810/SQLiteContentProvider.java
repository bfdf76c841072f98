/*
 * Abstract ContentProvider base that keeps a Boolean flag separately for each thread.
 */
package com.mivorio.dev137436.app255810;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
