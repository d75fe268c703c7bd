/*
 * Stand-in for androidx.sqlite's framework open helper, made by src/main/java/d/j/a/g/c_2.java: a
 * platform SQLiteOpenHelper that hands schema creation and upgrades to the callback.
 */
package d.j.a.g;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class b extends SQLiteOpenHelper implements d.j.a.c_2 {
    private final d.j.a.c_2.a callback;

    b(Context context, String name, d.j.a.c_2.a callback) {
        super(context, name, null, callback.version);
        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        callback.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callback.onUpgrade(db, oldVersion, newVersion);
    }
}
