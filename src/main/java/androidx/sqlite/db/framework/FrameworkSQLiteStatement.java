package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class FrameworkSQLiteStatement extends FrameworkSQLiteProgram implements SupportSQLiteStatement {
    private final SQLiteStatement mDelegate;

    FrameworkSQLiteStatement(SQLiteStatement delegate) {
        super(delegate);
        mDelegate = delegate;
    }

    @Override
    public long executeInsert() {
        // Row ID of the inserted row, or -1 when the insert fails.
        return this.mDelegate.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        // Number of rows changed by the statement.
        return this.mDelegate.executeUpdateDelete();
    }

    @Override
    public void execute() {
        this.mDelegate.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return this.mDelegate.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return this.mDelegate.simpleQueryForString();
    }
}
