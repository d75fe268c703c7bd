/*
 * Stand-in for the SQLite open-helper abstraction (androidx.sqlite's SupportSQLiteOpenHelper) that
 * src/main/java/d/j/a/g builds on, under the obfuscated names those files use: c_3 is the factory,
 * b its configuration, a the callback that creates and upgrades the schema.
 */
package d.j.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface c_2 {

    /** Creates and upgrades the database of the given version. */
    abstract class a {
        public final int version;

        public a(int version) {
            this.version = version;
        }

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /** What an open helper is made from: context, database name and callback. */
    final class b {
        public final Context a;
        public final String a_5;
        public final c_2.a a_6;

        public b(Context context, String name, c_2.a callback) {
            a = context;
            a_5 = name;
            a_6 = callback;
        }
    }

    /** Makes an open helper from a configuration. */
    interface c_3 {
        c_2 a(b configuration);
    }
}
