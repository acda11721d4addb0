package com.zenlevia.newmusicshaze;

import android.content.ContentProvider;

/**
 * Transaction status is kept per thread, so threads never share it.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Transaction status for the current thread.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
