package d.j.a.g;

import android.database.sqlite.SQLiteStatement;

import d.j.a.f_2;

class e_2 extends d_2 implements f_2 {
    private final SQLiteStatement mDelegate;

    e_2(SQLiteStatement delegate) {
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
}
