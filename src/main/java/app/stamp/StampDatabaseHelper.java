/*
 * Creates and upgrades the SQLite schema for stamps and widgets. onCreate builds both tables for a
 * new database. onUpgrade brings an older Stamp table up to date by adding columns and rebuilding
 * it with BLOB columns. onOpen sets journaling on each open, and the context is used for the toast
 * shown after creation.
 */
package app.stamp;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class StampDatabaseHelper extends SQLiteOpenHelper {

    public Context context;
    /**
     * Column names of the Stamp table, in the same order as the create statements, starting with
     * the id key.
     */
    public static final ArrayList<String> COLUMNS = new ArrayList<>(Arrays.asList("id", "Orders", "Title",
            "Date", "TimeZone", "Description", "Color", "TextColor", "Tag", "Notification",
            "Favorite", "Bin", "BinDate", "Period", "PeriodTime", "Lunar", "Cipher"));

    public StampDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                               int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Closes the helper when the object is garbage collected, before the superclass finalizer
     * runs.
     */
    @Override
    public void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every Stamp column except id and Cipher is declared BLOB, so SQLite keeps each value in
        // the type it was written with.
        db.execSQL("create table Stamp (id integer primary key autoincrement, Orders BLOB, " +
                "Title BLOB, Date BLOB, TimeZone BLOB,Description BLOB, Color BLOB, TextColor BLOB," +
                "Tag BLOB,Notification BLOB,Favorite BLOB,Bin BLOB,BinDate BLOB,Period BLOB," +
                "PeriodTime BLOB,Lunar BLOB,Cipher text)");
        db.execSQL("create table Widget (id integer primary key autoincrement, Orders text, " +
                "Title text, Date text, Color text,BackgroundColor text,TextSize text,WidgetId text)");
        Toast.makeText(context, "Initial success", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each ALTER throws SQLException when its column already exists. The outer catch then
        // skips every later statement in this block, so the order of these steps decides what a
        // given old schema ends up with.
        try {
            db.execSQL("ALTER TABLE Stamp ADD COLUMN Lunar BLOB");
            db.execSQL("ALTER TABLE Stamp ADD COLUMN Cipher text");
            try {
                // Copy the table into one whose columns are all BLOB, then swap it in
                db.execSQL("DROP TABLE IF EXISTS Stamp_backup");
                db.execSQL("create table Stamp_backup (id integer primary key autoincrement, " +
                        "Orders BLOB, " + "Title BLOB, Date BLOB, TimeZone BLOB," +
                        "Description BLOB, Color BLOB, TextColor BLOB," +
                        "Tag BLOB,Notification BLOB,Favorite BLOB," +
                        "Bin BLOB,BinDate BLOB,Period BLOB," +
                        "PeriodTime BLOB,Lunar BLOB,Cipher text)");
                // The SELECT names every column, so it fails if any of them, including those added
                // below, is missing from Stamp; the inner catch then keeps the old table and
                // carries on.
                db.execSQL("INSERT INTO Stamp_backup SELECT id, " +
                        "CAST(Orders AS BLOB), " + " CAST(Title AS BLOB), " +
                        " CAST(Date AS BLOB), " + " CAST(TimeZone AS BLOB), " +
                        "CAST(Description AS BLOB), " + " CAST(Color AS BLOB), " +
                        " CAST(TextColor AS BLOB)," +
                        " CAST(Tag AS BLOB)," +
                        " CAST(Notification AS BLOB)," +
                        " CAST(Favorite AS BLOB)," +
                        " CAST(Bin AS BLOB)," +
                        " CAST(BinDate AS BLOB)," +
                        " CAST(Period AS BLOB)," +
                        " CAST(PeriodTime AS BLOB)," +
                        " CAST(Lunar AS BLOB)," +
                        " Cipher FROM Stamp");
                // Dropping first frees the name Stamp, and the backup then takes its place with
                // the copied rows and ids.
                db.execSQL("DROP TABLE Stamp");
                db.execSQL("ALTER TABLE Stamp_backup RENAME TO Stamp");
            } catch (SQLException ex) {
                Log.e("DatabaseHelper", "onUpgrade: Already change to BLOB");
                ex.printStackTrace();
            }
            // On a table that already has these columns, the first of them fails and ends the
            // upgrade.
            db.execSQL("ALTER TABLE Stamp ADD COLUMN Period BLOB");
            db.execSQL("ALTER TABLE Stamp ADD COLUMN PeriodTime BLOB");
            db.execSQL("ALTER TABLE Stamp ADD COLUMN BinDate BLOB");
            db.execSQL("ALTER TABLE Stamp ADD COLUMN Bin BLOB");
            db.execSQL("ALTER TABLE Stamp ADD COLUMN Favorite BLOB");
        } catch (SQLException e){
            Log.e("DatabaseHelper", "onUpgrade: Exist");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // On API level 28 and above, write-ahead logging is turned off, so writes go to the main
        // database file rather than a separate log.
        if (Build.VERSION.SDK_INT >= 28) {
            db.disableWriteAheadLogging();
        }
    }
}
