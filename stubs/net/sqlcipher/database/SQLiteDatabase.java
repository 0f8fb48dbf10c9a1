// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's AAR carries only
// Android native libraries, which the JVM cannot load, so every call goes to the platform's
// android.database.sqlite (real SQLite under Robolectric). The database is not encrypted: a key
// is taken and not applied (plain SQLite ignores "PRAGMA key/rekey").
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /** Factory argument of SQLiteOpenHelper's constructor; the callers pass null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the platform SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** SQLCipher runs this without the platform's statement checks; here it is plain execSQL. */
    public void rawExecSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new PlatformCursor(db.rawQuery(sql, selectionArgs));
    }

    /** Closing the native handle rolls back an open transaction; the platform database is told so. */
    public void close() {
        if (db.isOpen() && db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
    }

    private static final class PlatformCursor extends CursorWrapper implements Cursor {
        PlatformCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
