// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. SQLCipher's AAR carries only
// Android native libraries, which the JVM cannot load, so this helper opens the database with the
// platform's android.database.sqlite.SQLiteOpenHelper (real SQLite under Robolectric). The key
// passed to getWritableDatabase/getReadableDatabase is taken and not applied.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper platformHelper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        platformHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // Each call gives a new wrapper over the platform helper's one database; SQLCipher's
        // helper returns the same cached object while it stays open.
        return new SQLiteDatabase(platformHelper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(platformHelper.getReadableDatabase());
    }

    public synchronized void close() {
        platformHelper.close();
    }
}
