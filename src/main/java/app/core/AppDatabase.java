/*
 * Keeps the app's local records in a SQLCipher-encrypted SQLite file and gives the rest of the app
 * one method per read or write. Every method opens the database through the helper with the
 * passphrase from AppUtils.getInstance().getDeviceKey(), so that key must open the existing file.
 * rekeyDatabase changes the file's key and closes the handle, and the next call reopens it with
 * the device key again. onCreate builds the current schema on a new file, and onUpgrade brings
 * older files forward by schema version. Query methods return open cursors that the caller must
 * close, while the count and has-checks close their own.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.core.ui.AppUtils;
import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The synchronized methods lock on this instance, so two of them never run at once through the
 * same helper; the unsynchronized readers and deletes take no lock.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public AppDatabase(Context context) {
        // Database file name and schema version. Raising the version makes onUpgrade run with the
        // old number as oldVersion.
        super(context, "visi_4.db", null, 11);
        // The native SQLCipher libraries must be loaded before any database is opened; super()
        // does not open the file, so loading them after it is still early enough.
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Builds all fourteen tables of the version 11 schema. Each id is an integer primary key,
     * which is an alias for the rowid, so inserted rows get ids from 1 upward. Exceptions are
     * caught and discarded, so if one statement fails, the tables after it in the list are not
     * created.
     */
    @Override
    public void onCreate(SQLiteDatabase sdb) {
        try {
            String userSql = "create table user (id integer primary key, user_name text,user_uiai text,user_mobile text,user_company text,user_face text,user_face_link text,passcode text,dateTime text,status text,dnd text,autoresp text,about text,contact text,kioskid text,testcall text)";
            sdb.execSQL(userSql);

            // visitorMobile has no declared type, so each value keeps the type it was written
            // with; visitorAction has integer affinity, so a numeric string is stored as an
            // integer.
            String visitorSql = "create table visitor(id integer primary key,visitorName text,visitorCompany text,visitorMobile,visitorFace text,visitorAction integer,visitorMsg text,type text,vk text,exitcode text,dateTime text)";
            sdb.execSQL(visitorSql);

            String accountSql = "create table account(id integer primary key,status text)";
            sdb.execSQL(accountSql);

            String notificationsSql = "create table notifications(id integer primary key,title text,message text,sender text,type text,img text,nId text,dateTime text,status text)";
            sdb.execSQL(notificationsSql);

            String settingsSql = "create table settings(id integer primary key, setting text,dateTime text)";
            sdb.execSQL(settingsSql);

            // The meetings schema here must stay the same as the one onUpgrade recreates, or
            // upgraded files and new installs end up with different columns.
            String meetingsSql = "create table meetings(id integer primary key, name text,address text,phone text,reason text,img text,type text,sid text,dateTime text,extra text,txid text)";
            sdb.execSQL(meetingsSql);

            String userCountrySql = "create table user_country(id integer primary key, country text,code text)";
            sdb.execSQL(userCountrySql);

            String subscriptionsSql = "create table subscriptions(id integer primary key, subscriptions text,datetime text)";
            sdb.execSQL(subscriptionsSql);

            String repliesSql = "create table replies(id integer primary key, reply text,datetime text)";
            sdb.execSQL(repliesSql);

            String serverInfoSql = "create table server_info(id integer primary key,ip text, port text,dns text)";
            sdb.execSQL(serverInfoSql);

            // vk in visitor_blocked and vmob in visitor_preapproved are matched by isBlocked and
            // isPreapproved together with status "1".
            String blockedSql = "create table visitor_blocked(id integer primary key,vk text, status text,datetime text)";
            sdb.execSQL(blockedSql);

            String preapprovedSql = "create table visitor_preapproved(id integer primary key,vmob text, status text,datetime text)";
            sdb.execSQL(preapprovedSql);

            String homeActivitySql = "create table home_activity(id integer primary key,data text, status text,datetime text)";
            sdb.execSQL(homeActivitySql);

            String userThingsSql = "create table user_things(id integer primary key,data text, type text,datetime text,keyv text)";
            sdb.execSQL(userThingsSql);

        } catch (Exception sdbe) {
        }

    }

    /**
     * Called when the stored version is below 11; newVersion is not read, so every branch decides
     * from oldVersion alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {

        // Branches are chosen by oldVersion, and more than one can run: an old version of 7
        // creates four tables, then rebuilds meetings in the oldVersion <= 10 branch. A table that already
        // exists is kept and the upgrade goes on. Any other failing statement ends the whole
        // upgrade, and its exception is discarded, so later statements, including the meetings
        // rebuild, are skipped.
        try {

            // A version 6 file gets all seven of these tables here; "if not exists" keeps any that
            // are already present instead of failing.
            if (oldVersion == 6) {
                String subscriptionsSql = "create table if not exists subscriptions(id integer primary key, subscriptions text,datetime text)";
                sdb.execSQL(subscriptionsSql);

                String repliesSql = "create table if not exists replies(id integer primary key, reply text,datetime text)";
                sdb.execSQL(repliesSql);

                String serverInfoSql = "create table if not exists server_info(id integer primary key,ip text, port text,dns text)";
                sdb.execSQL(serverInfoSql);

                String homeActivitySql = "create table if not exists home_activity(id integer primary key,data text, status text,datetime text)";
                sdb.execSQL(homeActivitySql);

                String userThingsSql = "create table if not exists user_things(id integer primary key,data text, type text,datetime text,keyv text)";
                sdb.execSQL(userThingsSql);

                String blockedSql = "create table if not exists visitor_blocked(id integer primary key,vk text, status text,datetime text)";
                sdb.execSQL(blockedSql);

                String preapprovedSql = "create table if not exists visitor_preapproved(id integer primary key,vmob text, status text,datetime text)";
                sdb.execSQL(preapprovedSql);
            }

            // Version 7 files get only these four tables; subscriptions, replies and server_info
            // are not created in this branch.
            if (oldVersion == 7) {
                String blockedSql = "create table if not exists visitor_blocked(id integer primary key,vk text, status text,datetime text)";
                sdb.execSQL(blockedSql);

                String preapprovedSql = "create table if not exists visitor_preapproved(id integer primary key,vmob text, status text,datetime text)";
                sdb.execSQL(preapprovedSql);

                String homeActivitySql = "create table if not exists home_activity(id integer primary key,data text, status text,datetime text)";
                sdb.execSQL(homeActivitySql);

                String userThingsSql = "create table if not exists user_things(id integer primary key,data text, type text,datetime text,keyv text)";
                sdb.execSQL(userThingsSql);
            }

            // Every file at version 10 or below has meetings dropped and recreated, which discards
            // all stored meeting rows. The new table has the extra and txid columns that
            // insertMeeting and getMeetingExtraByTxid use.
            if (oldVersion <= 10) {
                String dropMeetingsSql = "DROP TABLE IF EXISTS meetings";
                sdb.execSQL(dropMeetingsSql);

                String meetingsSql = "create table meetings(id integer primary key, name text,address text,phone text,reason text,img text,type text,sid text,dateTime text,extra text,txid text)";
                sdb.execSQL(meetingsSql);
            }

        } catch (Exception exe) {
        }
    }

    /**
     * Writes one user row with every column taken from the arguments; id is assigned by the
     * database. On success it also logs the new row count of user.
     */
    public synchronized boolean insertUser(String name, String uiai, String mobile, String company, String face, String faceLink, String passcode, String dateTime, String status, String dnd, String autoresp, String about, String contact, String kioskid, String testcall) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("user_name", name);
        values.put("user_uiai", uiai);
        values.put("user_mobile", mobile);
        values.put("user_company", company);
        values.put("user_face", face);
        values.put("user_face_link", faceLink);
        values.put("passcode", passcode);
        values.put("dateTime", dateTime);
        values.put("status", status);
        values.put("dnd", dnd);
        values.put("autoresp", autoresp);
        values.put("about", about);
        values.put("contact", contact);
        values.put("kioskid", kioskid);
        values.put("testcall", testcall);
        // insert returns the new row id, or -1 when it fails. Ids start at 1, so result > 0
        // separates success from failure.
        long result = database.insert("user", null, values);

        if (result > 0) {
            Log.d("visiapp_logs", "user insert successfully " + countRows("user"));
        }

        return result > 0;

    }

    /**
     * Adds one visit record. vk is later matched by updateVisitorExitCode, getVisitorsByKey and
     * deleteVisitorByKey, and dateTime by updateVisitorAction.
     */
    public synchronized boolean insertVisitor(String name, String company, String mobile, String face, int action, String msg, String vk, String exitCode, String dateTime, String type) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("visitorName", name);
        values.put("visitorCompany", company);
        values.put("visitorMobile", mobile);
        values.put("visitorFace", face);
        values.put("visitorAction", action);
        values.put("visitorMsg", msg);
        values.put("type", type);
        values.put("vk", vk);
        values.put("exitcode", exitCode);
        values.put("dateTime", dateTime);
        long result = database.insert("visitor", null, values);
        return result > 0;
    }

    /**
     * Appends a status row rather than replacing earlier ones, so account can hold several rows,
     * which updateAccountStatus edits by id.
     */
    public synchronized boolean insertAccountStatus(String status) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("status", status);
        long r = database.insert("account", null, values);
        return r > 0;
    }

    /**
     * No check for an existing nId is made here; hasNotification can be called first to avoid
     * duplicate rows.
     */
    public synchronized boolean insertNotification(String title, String message, String sender, String type, String img, String nId, String dateTime, String status) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("sender", sender);
        values.put("type", type);
        values.put("img", img);
        values.put("nId", nId);
        values.put("dateTime", dateTime);
        values.put("status", status);
        long r = database.insert("notifications", null, values);
        return r > 0;
    }

    /**
     * The argument order differs from the column order: img, type and sid come before phone and
     * reason.
     */
    public synchronized boolean insertMeeting(String name, String address, String img, String type, String sid, String phone, String reason, String dateTime, String extra, String txid) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("phone", phone);
        values.put("reason", reason);
        values.put("img", img);
        values.put("type", type);
        values.put("sid", sid);
        values.put("dateTime", dateTime);
        values.put("extra", extra);
        values.put("txid", txid);
        long r = database.insert("meetings", null, values);
        return r > 0;
    }

    public synchronized boolean insertSetting(String setting, String dateTime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("setting", setting);
        values.put("dateTime", dateTime);
        long r = database.insert("settings", null, values);
        return r > 0;
    }

    public synchronized boolean insertUserCountry(String country, String code) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("country", country);
        values.put("code", code);
        long r = database.insert("user_country", null, values);
        return r > 0;
    }

    public synchronized boolean insertSubscription(String subscription, String datetime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("subscriptions", subscription);
        values.put("datetime", datetime);
        long r = database.insert("subscriptions", null, values);
        return r > 0;
    }

    public synchronized boolean insertReply(String reply, String datetime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("reply", reply);
        values.put("datetime", datetime);
        long r = database.insert("replies", null, values);
        return r > 0;
    }

    /**
     * Each entry is stored with status "1", the value isBlocked requires. Adding the same vk twice
     * gives two rows, and deleteBlockedVisitor removes all of them.
     */
    public synchronized boolean insertBlockedVisitor(String vk, String datetime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("vk", vk);
        values.put("status", "1");
        values.put("datetime", datetime);
        long r = database.insert("visitor_blocked", null, values);
        return r > 0;
    }

    /**
     * Stored with status "1" to match isPreapproved; vmob is the key that deletePreapprovedVisitor
     * removes by.
     */
    public synchronized boolean insertPreapprovedVisitor(String vmob, String datetime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("vmob", vmob);
        values.put("status", "1");
        values.put("datetime", datetime);
        long r = database.insert("visitor_preapproved", null, values);
        return r > 0;
    }

    /**
     * The datetime value is the key that hasHomeActivity and deleteHomeActivity match exactly.
     */
    public synchronized boolean insertHomeActivity(String data, String datetime) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("status", "1");
        values.put("datetime", datetime);
        long r = database.insert("home_activity", null, values);
        return r > 0;
    }

    /**
     * keyv is the lookup key for getUserThingsByKey, hasUserThing and deleteUserThing, and type is
     * the key for countUserThingsByType and getUserThingsByType; neither is checked for duplicates
     * here.
     */
    public synchronized boolean insertUserThing(String data, String type, String datetime, String keyv) {
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("type", type);
        values.put("datetime", datetime);
        values.put("keyv", keyv);
        long r = database.insert("user_things", null, values);
        return r > 0;
    }

    /**
     * Returns the number of user rows changed, or 0 when no row has that mobile; every row with
     * that mobile is updated.
     */
    public synchronized int updateUserFaceLink(String mobile, String faceLink) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("user_face_link", faceLink);
        int flag = db.update("user", values, "user_mobile = ? ", new String[]{mobile});
        return flag;
    }

    /**
     * Uses the same match as updateUserFaceLink but reports only whether at least one row changed.
     */
    public synchronized boolean updateUserUiai(String uiai, String mobile) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("user_uiai", uiai);
        int flag = db.update("user", values, "user_mobile = ? ", new String[]{mobile});
        return flag > 0;
    }

    /**
     * id is bound as text, so 3 becomes "3"; the integer primary key's affinity makes it compare
     * equal to row 3.
     */
    public synchronized int updateAccountStatus(int id, String status) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("status", status);
        int flag = db.update("account", values, "id = ? ", new String[]{"" + id});
        return flag;
    }

    /**
     * user_mobile is written with the same value it is matched on, so it does not change here; the
     * method returns the number of rows updated.
     */
    public synchronized int updateUserProfile(String mobile, String name, String company, String about, String kioskid) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("user_name", name);
        values.put("user_mobile", mobile);
        values.put("user_company", company);
        values.put("about", about);
        values.put("kioskid", kioskid);
        int flag = db.update("user", values, "user_mobile = ? ", new String[]{mobile});
        return flag;
    }

    /**
     * column goes into the SQL as a column name, so it must be one of user's columns; value is
     * bound. For example, column "dnd" with value "1" sets dnd on every row whose user_mobile
     * equals mobile.
     */
    public synchronized int updateUserValue(String mobile, String column, String value) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put(column, value);
        int flag = db.update("user", values, "user_mobile = ? ", new String[]{mobile});
        return flag;
    }

    /**
     * Builds the same update as updateUserValue and returns the number of changed rows.
     */
    public synchronized int setUserColumn(String mobile, String column, String value) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put(column, value);
        int flag = db.update("user", values, "user_mobile = ? ", new String[]{mobile});
        return flag;
    }

    /**
     * Matches on sid and writes the same sid back; extra and txid are left as they were.
     */
    public synchronized int updateMeeting(String name, String address, String phone, String reason, String img, String type, String sid, String dateTime) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("phone", phone);
        values.put("reason", reason);
        values.put("img", img);
        values.put("type", type);
        values.put("sid", sid);
        values.put("dateTime", dateTime);
        int flag = db.update("meetings", values, "sid = ? ", new String[]{sid});
        return flag;
    }

    /**
     * Rows are found by their exact dateTime string, so every visitor row with that value is
     * changed. action is passed as a string here; a numeric one such as "2" is stored as integer 2
     * by the column's affinity.
     */
    public synchronized int updateVisitorAction(String dateTime, String action, String msg, String type) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("visitorAction", action);
        values.put("visitorMsg", msg);
        values.put("type", type);
        int flag = db.update("visitor", values, "dateTime = ? ", new String[]{dateTime});
        return flag;
    }

    /**
     * Sets exitcode on every visitor row with this vk and returns how many rows changed.
     */
    public synchronized int updateVisitorExitCode(String vk, String code) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put("exitcode", code);
        int flag = db.update("visitor", values, "vk = ? ", new String[]{vk});
        return flag;
    }

    /**
     * keyColumn is the column in the WHERE clause and valueColumn is the column being set.
     * tableName and keyColumn are pasted into the SQL, so they must be fixed identifiers; only
     * recordId is bound.
     */
    public synchronized int updateRecord(String tableName, String recordId, String keyColumn, String valueColumn, String value) {
        SQLiteDatabase db = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        ContentValues values = new ContentValues();
        values.put(valueColumn, value);
        // For example, updateRecord("settings", "4", "id", "setting", "x") sets setting to "x"
        // where id = "4" and returns 1 if that row exists, or 0 otherwise.
        int flag = db.update(tableName, values, keyColumn + " = ? ", new String[]{recordId});
        return flag;
    }

    /**
     * id is an int, so joining it into the string can only produce a number; the returned cursor
     * is open and the caller must close it.
     */
    public Cursor getUserById(int id) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "select * from user where id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    public Cursor getVisitorById(int id) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM visitor WHERE id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * Returns every visitor row with that vk, since vk is not unique.
     */
    public Cursor getVisitorsByKey(String vk) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM visitor WHERE vk=?";
        Cursor cursor = db.rawQuery(query, new String[]{vk});
        return cursor;
    }

    /**
     * Only the extra column is selected; a txid with no meeting gives an empty cursor.
     */
    public Cursor getMeetingExtraByTxid(String txid) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "select extra from meetings WHERE txid=?";
        Cursor cursor = db.rawQuery(query, new String[]{txid});
        return cursor;
    }

    /**
     * tableName is pasted into the SQL, so it must be a fixed table name that has a dateTime
     * column. Column names are case-insensitive, so tables whose column is spelled datetime also
     * work. The order is by text: in descending order "987" comes before "1000", so values of
     * unequal length do not sort by number.
     */
    public Cursor queryTableByDateTime(String tableName) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "select * from " +  tableName +  " ORDER by dateTime DESC";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * Rows with higher ids come first; tableName must be a fixed table name because it is pasted
     * into the SQL.
     */
    public Cursor queryTableDescending(String tableName) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "select * from " +  tableName +  " ORDER by id DESC";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * Both tableName and columnName are pasted into the SQL, so both must be fixed identifiers.
     */
    public Cursor queryTableOrderedBy(String tableName, String columnName) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "select * from " +  tableName + " ORDER by " + columnName + " DESC";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * Returns 0 both for an empty table and for any failure, such as an unknown table name,
     * because the exception is discarded. The long count from queryNumEntries is cast to int.
     */
    public synchronized int countRows(String tableName){
        int rc = 0;
        try {
            SQLiteDatabase database = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
            rc = (int)DatabaseUtils.queryNumEntries(database,tableName);
        }catch (Exception rce){}
        return rc;
    }

    /**
     * Counts by fetching every matching row and reading the cursor's size, then closes the cursor
     * before returning.
     */
    public int countUserThingsByType(String type) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM user_things WHERE type=? ";
        Cursor cursor = db.rawQuery(query, new String[]{type});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Cursor getUserThingsByType(String type){
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM user_things WHERE type=? ";
        Cursor cursor = db.rawQuery(query, new String[]{type});
        return cursor;
    }

    public Cursor getUserThingsByKey(String keyv) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM user_things WHERE keyv=? ";
        Cursor cursor = db.rawQuery(query, new String[]{keyv});
        return cursor;
    }

    /**
     * True when at least one user_things row has this keyv; the cursor is closed before returning.
     */
    public boolean hasUserThing(String keyv) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM user_things WHERE keyv=? ";
        Cursor cursor = db.rawQuery(query, new String[]{keyv});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Selects only id and nId because only the row count is used; true means a notification with
     * this nId is already stored.
     */
    public synchronized boolean hasNotification(String nId) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT id,nId FROM notifications WHERE nId=? ";
        Cursor cursor = db.rawQuery(query, new String[]{nId});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Compares the datetime text exactly, in the form insertHomeActivity stored it.
     */
    public boolean hasHomeActivity(String date) {
        SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
        String query = "SELECT * FROM home_activity WHERE datetime=? ";
        Cursor cursor = db.rawQuery(query, new String[]{date});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * A null vk returns false without opening the database. Only rows with status "1" count, so a
     * row with any other status does not block.
     */
    public boolean isBlocked(String vk){
        int count = 0;
        if(vk != null) {
            SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
            String query = "SELECT * FROM visitor_blocked WHERE vk=? AND status=?";
            Cursor cursor = db.rawQuery(query, new String[]{vk, "1"});
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    public boolean isPreapproved(String vmob){
        int count = 0;
        if(vmob != null) {
            SQLiteDatabase db = getReadableDatabase(AppUtils.getInstance().getDeviceKey());
            String query = "SELECT * FROM visitor_preapproved WHERE vmob=? AND status=?";
            Cursor cursor = db.rawQuery(query, new String[]{vmob, "1"});
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    /**
     * Returns the number of meetings deleted with this sid, or 0 if there were none.
     */
    public Integer deleteMeeting(String sid){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        return database.delete("meetings","sid=?", new String[]{sid});
    }

    public Integer deleteNotification(String nId){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        return database.delete("notifications", "nId=?", new String[]{nId});
    }

    public Integer deleteVisitorByKey(String vk){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        return database.delete("visitor","vk=?", new String[]{vk});
    }

    /**
     * True when at least one user_things row with this keyv was removed.
     */
    public boolean deleteUserThing(String keyv){
        boolean isDeleted = false;
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        int flag = database.delete("user_things","keyv=?", new String[]{keyv});
        if(flag > 0){
            isDeleted = true;
        }
        return isDeleted;
    }

    public boolean deleteHomeActivity(String datetime){
        boolean isDeleted = false;
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        int flag = database.delete("home_activity","datetime=?", new String[]{datetime});
        if(flag > 0){
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * A null vk returns false without touching the database; otherwise all rows for that vk are
     * removed, whatever their status.
     */
    public boolean deleteBlockedVisitor(String vk){
        boolean isDeleted = false;
        if(vk != null) {
            SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
            int flag = database.delete("visitor_blocked", "vk=?", new String[]{vk});
            if (flag > 0) {
                isDeleted = true;
            }
        }
        return isDeleted;
    }

    public boolean deletePreapprovedVisitor(String vmob){
        boolean isDeleted = false;
        if(vmob != null) {
            SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
            int flag = database.delete("visitor_preapproved", "vmob=?", new String[]{vmob});
            if (flag > 0) {
                isDeleted = true;
            }
        }
        return isDeleted;
    }

    /**
     * The where clause "1" is always true, so every visitor row is removed; the returned value is
     * how many.
     */
    public Integer deleteVisitors(){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        return database.delete("visitor","1", new String[]{});
    }

    /**
     * Removes only the row with id 1, which is the first row inserted into a new user table; any
     * other user rows stay.
     */
    public Integer deleteUsers(){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        return database.delete("user","id=?", new String[]{"1"});
    }

    /**
     * Changes the encryption key of the open file to key and then closes the helper's handle.
     * Later calls reopen the file with getDeviceKey(), so that method must return the new key for
     * them to succeed.
     */
    public void rekeyDatabase(String key){
        SQLiteDatabase database = getWritableDatabase(AppUtils.getInstance().getDeviceKey());
        // IMMEDIATE takes the write lock before the rekey, so no other writer can start in
        // between.
        database.rawExecSQL("BEGIN IMMEDIATE TRANSACTION;");
        // PRAGMA cannot take bound arguments, so quotes in the key are escaped to keep it a literal
        String escapedKey = key == null ? null : key.replace("'", "''");
        database.rawExecSQL("PRAGMA rekey = '"+ escapedKey + "';");
        // Closing drops the handle the helper holds, so the next getWritableDatabase or
        // getReadableDatabase opens the file again.
        database.close();
    }

}
