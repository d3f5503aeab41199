/*
 * Stores device records and thumbnail images in a local SQLite database, and reads device records
 * from a separate SQLite file chosen by path. Public static methods look up the singleton that
 * getInstance builds and forward to private instance methods. Each instance method waits for the
 * busy flag through waitForUnlock, opens the database through the helper, does its work (writes in
 * a transaction), closes the database and clears the flag. The nested helper creates the two
 * tables on first use and upgrades older schema versions in steps. loadServers stands apart: it
 * takes no lock and never uses the helper.
 */
package app.config;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.device.DeviceInfo;
import app.diagnostics.Converter;
import app.diagnostics.DebugMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide store for DeviceInfo rows and PNG thumbnails. Every operation runs only after
 * getInstance has created the singleton; the static entry points otherwise return null, -1 or
 * false, or do nothing. Each call opens the database and closes it again. The busy flag keeps
 * calls from overlapping: waitForUnlock raises it and every exit path clears it.
 */
public class DeviceDatabase {
    /**
     * Log tag shared by every message this class writes, including those from the nested helper.
     */
    private final static String tag = "3R_DB";

    /**
     * Owns the database file "database.db" at schema version 3; every instance method opens and
     * closes its connection through this helper.
     */
    private DatabaseHelper helper;

    /**
     * Stays null until getInstance runs, and every static entry point checks it before doing
     * anything.
     */
    private static DeviceDatabase instance = null;

    /**
     * Volatile so that a thread polling in waitForUnlock sees the plain write that clears it in
     * another method's exit path, which takes no lock.
     */
    private volatile boolean busy = false;

    private DeviceDatabase(Context context) {
        Log.i(tag, "DB prepare: version "+ 3);
        helper = new DatabaseHelper(context, "database.db", null, 3);
    }

    /**
     * Only the first call's context is used; later calls return the existing object and ignore
     * their argument.
     */
    public static DeviceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDatabase(context);
        }
        return instance;
    }

    /**
     * Returns false when the lock wait times out, when no writable database opens, or when SQLite
     * throws. Because String.valueOf is applied to the text fields, a null name, address, user id
     * or password is stored as the text "null", not as SQL NULL.
     */
    private boolean saveDevices(DeviceInfo... devs) {
        if (!waitForUnlock()) return false;
        boolean success = true;
        // The try-with-resources closes the database on every path out of this block, including
        // the early return below.
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (DeviceInfo dev : devs) {
                        // Values are bound by position, so their order must match the column order
                        // of DeviceTable; the trailing comments give the column each value lands in.
                        // Insert or replace overwrites any row with the same devIndex, which is the
                        // value taken from deviceIndex.
                        db.execSQL(
                            "insert or replace into DeviceTable values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                dev.deviceIndex, // devIndex
                                String.valueOf(dev.name), // devName
                                (dev.magicIp ? 1 : 0), // magicIp
                                String.valueOf(dev.address), // address
                                dev.port, // port
                                String.valueOf(dev.userId), // id
                                String.valueOf(dev.password), // password
                                (dev.eventOnly ? 1 : 0), // eventOnly
                                (dev.advancedSearch ? 1 : 0), // advSearch
                                (dev.highRes1Div ? 1 : 0), // highres1Div
                                (dev.autoLogin ? 1 : 0), // autoLogin
                                dev.deviceSort, // deviceSort
                                String.valueOf(dev.sortOrderToString()), // channelSort
                                (dev.encrypted ? 1 : 0) // encrypted
                            }
                        );
                    }
                    // The transaction commits only when this line is reached. An exception thrown
                    // by execSQL skips it, and the transaction is then rolled back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // The flag is cleared before returning here because this return skips the final
                // clear at the end of the method.
                busy = false;
                new Exception("Failed to open writable DB for update").printStackTrace();
                return false;
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to write DB for update");
            e.printStackTrace();
            success = false;
        }
        busy = false;
        return success;
    }

    /**
     * Returns null when the lock wait times out, the database won't open or no cursor comes back.
     * An SQLException is only logged, so the caller then gets the rows read so far, which may be
     * an empty list.
     */
    private List<DeviceInfo> loadDevices() {
        if (!waitForUnlock()) return null;
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                busy = false;
                new Exception("Failed to open readable DB").printStackTrace();
                return null;
            }
            // Columns are read back by position in the same order saveDevices writes them. Rows
            // come back ordered by the deviceSort column.
            cursor = db.rawQuery("select * from DeviceTable order by deviceSort asc", null);
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                db.close();
                busy = false;
                return null;
            }
            // An empty table skips the loop and gives an empty list, not null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    DeviceInfo newDev = new DeviceInfo();

                    newDev.deviceIndex = cursor.getInt(0);
                    newDev.name = cursor.getString(1);
                    newDev.magicIp = cursor.getInt(2) == 1;
                    newDev.address = cursor.getString(3);
                    newDev.port = cursor.getInt(4);
                    newDev.userId = cursor.getString(5);
                    newDev.password = cursor.getString(6);
                    newDev.eventOnly = cursor.getInt(7) == 1;
                    newDev.advancedSearch = cursor.getInt(8) == 1;
                    newDev.highRes1Div = cursor.getInt(9) == 1;
                    newDev.autoLogin = cursor.getInt(10) == 1;
                    newDev.deviceSort = cursor.getInt(11);
                    newDev.loadSortOrder(cursor.getString(12));
                    // If the cursor has no fourteenth column, getInt throws, and encrypted falls
                    // back to false rather than failing the whole load.
                    try {
                        newDev.encrypted = cursor.getInt(13) == 1;
                    } catch (Exception e) {
                        newDev.encrypted = false;
                    }

                    devices.add(newDev);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to read DB");
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) {
                db.close();
            }
        }

        busy = false;
        return devices;
    }

    /**
     * Returns one more than the largest stored devIndex, for example 8 when the highest is 7. The
     * result is -1 when locked or unopened, and 0 when the query yields no row or throws.
     */
    private int readNextIndex() {
        if (!waitForUnlock()) return -1;
        int nextIndex = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                busy = false;
                new Exception("Failed to open readable DB").printStackTrace();
                return -1;
            }
            // An aggregate query like this yields one row even on an empty table, so the count
            // check below decides only whether there is a row, not whether any devices exist.
            cursor = db.rawQuery("select max(devIndex) from DeviceTable", null);
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                db.close();
                busy = false;
                return -1;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int currentMax = cursor.getInt(0);
                nextIndex = currentMax + 1;
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to read DB");
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) {
                db.close();
            }
        }

        busy = false;
        return nextIndex;
    }

    /**
     * Returns null before getInstance has run; every public static method treats that as "no
     * database" and returns early.
     */
    private static DeviceDatabase getExistingInstance() {
        return instance;
    }

    /**
     * Get current list of devices.
     * @return List of devices in the database
     */
    public static List<DeviceInfo> getDevices() {
        // The local variable shadows the static field of the same name; it only holds the value
        // read once by getExistingInstance.
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance == null) return null;
        return instance.loadDevices();
    }

    /**
     * Get next available index
     * @return Next available index
     */
    public static int getNextIndex() {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance == null) return -1;
        return instance.readNextIndex();
    }

    /**
     * Polls the busy flag every 100 ms, at most 30 times (about three seconds). Returns false if
     * it is still set, and callers then give up without touching the database. Otherwise it
     * raises the flag for the caller; being synchronized, no two callers can both find it clear.
     */
    private synchronized boolean waitForUnlock() {
        // The count is decremented after each test, so the log line shows 29 down to 0 and the
        // loop sleeps at most 30 times.
        int timeout = 30; // three seconds
        // The monitor is held while sleeping, so other callers of waitForUnlock queue on the lock
        // as well as on the flag. The flag is cleared only by code outside this method.
        while (busy && timeout-- > 0) {
            try {
                Log.i(tag, "DB is busy. Wait for while: " + timeout);
                // An interrupt only ends this sleep early; the loop goes on, and the interrupt
                // status is not restored.
                Thread.sleep(100);
            } catch (InterruptedException ignore) {}
        }

        if (busy) {
            new Exception("Database locked!").printStackTrace();
            return false;
        }
        // The flag is raised inside the synchronized method, so the test and the set happen as one
        // step for any other caller of waitForUnlock.
        busy = true;
        return true;
    }

    /**
     * Returns false both when no instance exists and when the write fails, so the caller cannot
     * tell the two apart.
     */
    public static boolean saveDevice(DeviceInfo dev) {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        return instance != null && instance.saveDevices(dev);
    }

    /**
     * The list is copied into an array so all its devices are written in one transaction.
     */
    public static boolean saveDevices(List<DeviceInfo> list) {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        return instance != null && instance.saveDevices(list.toArray(new DeviceInfo[0]));
    }

    /**
     * Rows are matched on devIndex, which saveDevices fills from deviceIndex.
     */
    private void deleteDevices(DeviceInfo... devs) {
        // Failures are only logged; callers get no result back.
        if (!waitForUnlock()) return;
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (DeviceInfo dev : devs) {
                        // Each devIndex is an int joined directly into the SQL text. An index with
                        // no matching row deletes nothing and is not an error.
                        db.execSQL("delete from DeviceTable where devIndex=" + dev.deviceIndex);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                new Exception("Failed to open writable DB for clean").printStackTrace();
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to write DB for clean");
            e.printStackTrace();
        }
        busy = false;
    }

    public static void deleteDevice(DeviceInfo dev) {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance != null) {
            instance.deleteDevices(dev);
        }
    }

    /**
     * Removes every device row but leaves ThumbTable untouched.
     */
    private void deleteAllDevices() {
        if (!waitForUnlock()) return;
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    // Runs inside a transaction so a failure leaves the table as it was.
                    db.execSQL("delete from DeviceTable");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                new Exception("Failed to open writable DB for clean").printStackTrace();
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to write DB for clean");
            e.printStackTrace();
        }
        busy = false;
    }

    /**
     * Deletes the ThumbTable row whose filename equals name; a name with no row removes nothing.
     */
    public static void removeThumbnail(String name) {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance != null) {
            instance.deleteThumbnails(name);
        }
    }
    public static void clearDevices() {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance != null) {
            instance.deleteAllDevices();
        }
    }

    /**
     * Compresses first and looks up the instance after, so a bitmap is encoded even when no
     * instance exists. Any exception, including one from compressing, is only logged.
     */
    public static void saveThumbnail(String name, Bitmap thumbnail) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 0.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 0 , stream);
            DeviceDatabase instance = DeviceDatabase.getExistingInstance();
            if (instance != null) {
                instance.insertThumbnail(name, stream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a single row, so no transaction is used. Because filename is the primary key, insert
     * or replace overwrites an earlier thumbnail saved under the same name.
     */
    private void insertThumbnail(String name, byte[] bytes) {
        if (!waitForUnlock()) return;
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            if (db != null && db.isOpen()) {
                // Arguments are bound by position: 1 is the filename, 2 is the PNG bytes.
                SQLiteStatement stmt = db.compileStatement("insert or replace into ThumbTable" +
                        " values (?,?)");
                stmt.clearBindings();
                stmt.bindString(1, name);
                stmt.bindBlob(2, bytes);
                stmt.executeInsert();
            } else {
                busy = false;
                new Exception("Failed to open writable DB for add thumbnail").printStackTrace();
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to write DB for add thumbnail");
            e.printStackTrace();
        }
        busy = false;
    }

    /**
     * Reads devices from a separate database file at path without using the singleton, helper or
     * busy flag, so it can run before getInstance and alongside the other calls. Returns null if
     * opening or querying fails before the list exists; after that, an exception leaves a list
     * holding the rows read so far.
     */
    public static ArrayList<DeviceInfo> loadServers(String path) {
        // An empty handler replaces the default, so if SQLite reports corruption while opening
        // this file, nothing is done about it here.
        DatabaseErrorHandler handler = new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
            }
        };
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<DeviceInfo> deviceList = null;
        try {
            // Opened read-only, so nothing here can change the source file.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, handler);
            if (db == null || !db.isOpen()) {
                if (DebugMode.debugMode)
                    new Exception("Failed to open readable DB").printStackTrace();
                return null;
            }
            cursor = db.rawQuery("select * from Server", null);
            if (cursor == null) {
                if (DebugMode.debugMode)
                    new Exception("Failed to select DB. No cursor.").printStackTrace();
                db.close();
                return null;
            }
            // The list is created only once a cursor exists, so every return before this point
            // gives null.
            deviceList =  new ArrayList<>();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            do {
                DeviceInfo device = new DeviceInfo();
                device.name = cursor.getString(0);
                device.address = cursor.getString(1);
                // The port column is read as text and converted with Converter.toInt; column 5 is
                // never read.
                device.port = Converter.toInt(cursor.getString(2));
                device.userId = cursor.getString(3);
                device.password = cursor.getString(4);
                device.autoLogin = cursor.getInt(6) == 1;
                device.advancedSearch = cursor.getInt(7) == 1;
                device.highRes1Div = cursor.getInt(8) == 1;
                device.eventOnly = cursor.getInt(9) == 1;
                // magicIp is not read from the table. It is true only when the converted port
                // is 0.
                device.magicIp = device.port == 0;
                deviceList.add(device);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            // Errors in this method are logged only in debug mode; otherwise they pass silently.
            if (DebugMode.debugMode) {
                Log.i(tag, "Failed to read DB");
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        // deviceIndex, deviceSort, the channel sort order and encrypted are never set by this
        // method.
        return deviceList;
    }

    /**
     * Returns null when no instance exists, when the lock wait times out, or when no thumbnail is
     * stored under name.
     */
    public static Bitmap getThumbnail(String name) {
        DeviceDatabase instance = DeviceDatabase.getExistingInstance();
        if (instance != null) {
            return instance.queryThumbnail(name);
        }
        return null;
    }

    /**
     * The name is passed as a bound query argument, so quotes or other special characters in it
     * are matched literally.
     */
    private Bitmap queryThumbnail(String filename) {
        if (!waitForUnlock()) return null;

        String selectStmt = "select thumbnail from ThumbTable where filename=?";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Bitmap result = null;
        try {
            db = helper.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                busy = false;
                new Exception("Failed to open readable DB").printStackTrace();
                return null;
            }
            // String.valueOf turns a null filename into the text "null", which then matches only a
            // row saved under that literal name.
            cursor = db.rawQuery(selectStmt, new String[]{String.valueOf(filename)});
            if (cursor == null) {
                if (DebugMode.debugMode)
                    Log.v(tag, "Failed to get thumbnail: " + filename);
                busy = false;
                return null;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] bytes = cursor.getBlob(0);
                // decodeByteArray returns null for bytes it can't decode, so a stored but
                // unreadable image also gives null.
                if (bytes != null)
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to read DB");
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) {
                db.close();
            }
        }

        busy = false;
        return result;
    }

    /**
     * Deletes all the given names in one transaction, so either every row goes or, on an
     * SQLException, none does.
     */
    private void deleteThumbnails(String... names) {
        if (!waitForUnlock()) return;
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (String name : names) {
                        // Bound as an argument for the same reason as in queryThumbnail; a null
                        // name becomes the text "null".
                        db.execSQL("delete from ThumbTable where filename=?",
                                new Object[]{String.valueOf(name)});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                busy = false;
                new Exception("Failed to open writable DB for remove thumbnail").printStackTrace();
            }
        } catch (SQLException e) {
            Log.e(tag, "Failed to write DB for remove thumbnail");
            e.printStackTrace();
        }
        busy = false;
    }

    /**
     * Non-static inner class, so it reads the outer tag field for its log messages.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // "if not exists" makes these statements harmless if the tables already exist. A
                // failure is only logged, and onCreate still returns normally.
                db.execSQL("create table if not exists DeviceTable (devIndex integer not null primary key, devName text, magicIp integer, address text, port integer, id text, password text, eventOnly integer, advSearch integer, highres1Div integer, autoLogin integer, deviceSort integer, channelSort text, encryptedinteger)");
                db.execSQL("create table if not exists ThumbTable (filename text not null primary key, thumbnail blob);");
            } catch (SQLException e) {
                Log.e(tag, "Failed to create DB:");
                e.printStackTrace();
            }
        }

        /**
         * The steps are cumulative: a version 1 database runs both blocks in order, and a version
         * 2 database runs only the ThumbTable step.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(tag, "Upgrade DB: version "+ oldVersion + " to "+ newVersion);
            // Adds the column that loadDevices reads at position 13 and that saveDevices writes
            // last.
            if (oldVersion < 2) {
                try {
                    db.execSQL("alter table DeviceTable add column encrypted integer;");
                } catch (SQLException e) {
                    Log.e(tag, "Failed to create DB:");
                    e.printStackTrace();
                }
            }
            // Creates the thumbnail table for databases made before it existed; "if not exists"
            // keeps the step harmless if it is already there.
            if (oldVersion < 3) {
                try {
                    db.execSQL("create table if not exists ThumbTable (filename text not null primary key, thumbnail blob);");
                } catch (SQLException e) {
                    Log.e(tag, "Failed to create DB:");
                    e.printStackTrace();
                }
            }
        }
    }
}
