// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils (its native library cannot load on the JVM);
// it counts through the stand-in SQLiteDatabase, which runs on android.database.sqlite.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    /** Number of rows in the table. */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
