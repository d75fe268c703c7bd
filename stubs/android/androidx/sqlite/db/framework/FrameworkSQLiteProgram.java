/*
 * Stand-in for androidx.sqlite's framework program, the base of
 * src/main/java/androidx/sqlite/db/framework/FrameworkSQLiteStatement.java: it binds arguments to a
 * platform SQLite program.
 */
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class FrameworkSQLiteProgram implements SupportSQLiteProgram {
    protected final SQLiteProgram mProgram;

    FrameworkSQLiteProgram(SQLiteProgram program) {
        mProgram = program;
    }

    @Override
    public void bindNull(int index) {
        mProgram.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        mProgram.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        mProgram.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        mProgram.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        mProgram.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        mProgram.clearBindings();
    }

    @Override
    public void close() {
        mProgram.close();
    }
}
