/*
 * Checks that AppDatabase upgrades a database left by an older install. Each test writes visi_4.db
 * at an old schema version with only the earliest tables, opens it through AppUtils.getDatabase,
 * and inserts into tables that only the upgrade could have made.
 */
package app.core;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import wyse.cis.visi.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The database an earlier install left at that schema version: its first tables and the given ones. */
    private AppDatabase installed(int version, final String... tables) {
        new AppDriver();
        // This helper only ever creates, so its onUpgrade is empty. Closing it before getDatabase
        // leaves the file at the given version for AppDatabase's own upgrade to find.
        new SQLiteOpenHelper(context, "visi_4.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table user (id integer primary key, user_name text,user_uiai text,user_mobile text,user_company text,user_face text,user_face_link text,passcode text,dateTime text,status text,dnd text,autoresp text,about text,contact text,kioskid text,testcall text)");
                db.execSQL("create table visitor(id integer primary key,visitorName text,visitorCompany text,visitorMobile,visitorFace text,visitorAction integer,visitorMsg text,type text,vk text,exitcode text,dateTime text)");
                db.execSQL("create table meetings(id integer primary key, name text,address text,phone text,reason text,img text,type text,sid text,dateTime text)");
                for (String table : tables) {
                    db.execSQL(table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase("").close();
        return app.core.ui.AppUtils.getInstance().getDatabase(context);
    }

    @Test
    public void aVersion6DatabaseGetsTheBlockedAndPreapprovedTables() {
        AppDatabase db = installed(6);
        // Each insert or lookup would fail if upgrading from version 6 had not created the blocked
        // and preapproved tables.
        assertTrue(db.insertBlockedVisitor("vk-1", "1700000000000"));
        assertTrue(db.isBlocked("vk-1"));
        assertTrue(db.insertPreapprovedVisitor("9876500001", "1700000000000"));
        assertTrue(db.isPreapproved("9876500001"));
    }

    @Test
    public void aTableAlreadyThereDoesNotStopTheRestOfTheUpgrade() {
        // visitor_blocked is made ahead of time, so the upgrade meets a table that already exists;
        // the inserts below succeeding show that the rest of the upgrade still ran.
        AppDatabase db = installed(7, "create table visitor_blocked(id integer primary key,vk text, status text,datetime text)");
        assertTrue(db.insertUserThing("{}", "member", "1700000000000", "key-1"));
        assertTrue(db.insertMeeting("Ravi", "Gate 2", "", "invite", "sid-1", "9876500002", "Meeting", "1700000000000", "", "tx-1"));
    }
}
