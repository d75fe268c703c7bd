/*
 * Stand-in for androidx.sqlite's framework open helper (sqlite-framework, whose factory and statement
 * the app carries itself in src/main/java/androidx/sqlite/db/framework), made by
 * FrameworkSQLiteOpenHelperFactory: a platform SQLiteOpenHelper that hands configuring, creating,
 * upgrading, downgrading and opening the database to the callback.
 */
package androidx.sqlite.db.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

class FrameworkSQLiteOpenHelper implements SupportSQLiteOpenHelper {
    private final OpenHelper delegate;

    FrameworkSQLiteOpenHelper(Context context, String name, Callback callback) {
        delegate = new OpenHelper(context, name, callback);
    }

    @Override
    public String getDatabaseName() {
        return delegate.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        delegate.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        // Each call wraps the platform database in a new FrameworkSQLiteDatabase, and so does each
        // callback method in OpenHelper below. androidx instead keeps one wrapper per platform
        // database and hands that same wrapper out again.
        return new FrameworkSQLiteDatabase(delegate.getWritableDatabase());
    }

    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        return new FrameworkSQLiteDatabase(delegate.getReadableDatabase());
    }

    @Override
    public void close() {
        delegate.close();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        private final Callback callback;

        OpenHelper(Context context, String name, Callback callback) {
            super(context, name, null, callback.version,
                    db -> callback.onCorruption(new FrameworkSQLiteDatabase(db)));
            this.callback = callback;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            callback.onConfigure(new FrameworkSQLiteDatabase(db));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            callback.onCreate(new FrameworkSQLiteDatabase(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            callback.onUpgrade(new FrameworkSQLiteDatabase(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            callback.onDowngrade(new FrameworkSQLiteDatabase(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            callback.onOpen(new FrameworkSQLiteDatabase(db));
        }
    }
}
