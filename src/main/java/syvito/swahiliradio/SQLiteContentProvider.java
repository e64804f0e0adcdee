/*
 * Abstract content-provider base holding one Boolean flag per calling thread.
 */
package syvito.swahiliradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
