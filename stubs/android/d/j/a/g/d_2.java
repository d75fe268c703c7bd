/*
 * Stand-in for androidx.sqlite's framework program, the base of src/main/java/d/j/a/g/e_2.java,
 * which wraps a platform SQLite statement.
 */
package d.j.a.g;

import android.database.sqlite.SQLiteProgram;

class d_2 {
    protected final SQLiteProgram mProgram;

    d_2(SQLiteProgram program) {
        mProgram = program;
    }
}
