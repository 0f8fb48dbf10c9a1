// Stand-in for SQLCipher's net.sqlcipher.Cursor. SQLCipher's AAR carries only Android native
// libraries, which the JVM cannot load, so this build hands the work to android.database.sqlite.
// The callers use only what android.database.Cursor already declares.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
