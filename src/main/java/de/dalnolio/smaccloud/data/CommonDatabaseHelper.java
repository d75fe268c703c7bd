/*
 * Keeps one lazily created SQLiteOpenHelper for the Common.sqlite database and hands out readable
 * or writable handles from it. The helper is built with the context of the first caller, and
 * contexts passed later are ignored. On first creation, the database gets the error message and
 * localized text tables from SQL supplied by DataHelper.
 */
package de.dalnolio.smaccloud.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CommonDatabaseHelper extends SQLiteOpenHelper {
    private static String DATABASE_NAME = "Common.sqlite";
    private static int DATABASE_VERSION = 2;
    private static CommonDatabaseHelper _database;

    public CommonDatabaseHelper(final Context context) {
        super(context, CommonDatabaseHelper.DATABASE_NAME, null, CommonDatabaseHelper.DATABASE_VERSION);
    }

    public static SQLiteDatabase openReadable(final Context context) {
        if (CommonDatabaseHelper._database == null) {
            CommonDatabaseHelper._database = new CommonDatabaseHelper(context);
        }
        return CommonDatabaseHelper._database.getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(final Context context) {
        if (CommonDatabaseHelper._database == null) {
            CommonDatabaseHelper._database = new CommonDatabaseHelper(context);
        }
        return CommonDatabaseHelper._database.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file is first created. An
        // existing database at a lower version goes through onUpgrade instead.
        db.execSQL(DataHelper.createErrorMessageTableSql());
        db.execSQL(DataHelper.createLocalizedTextTableSql());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }

}
