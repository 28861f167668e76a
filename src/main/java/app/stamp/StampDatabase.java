/*
 * Wraps the Stamp.db SQLite database through one helper with a shared writable and readable
 * handle. Stamps are stored as rows of blob columns, each row either encrypted or plain UTF-8
 * according to its own plain-text Cipher flag. Readers load rows, decode each one in its own form
 * and filter in Java, since ciphertext can't be matched in SQL. They return rows as string lists
 * in StampDatabaseHelper.COLUMNS order, with id at index 0. queryStamps, filterStamps and
 * searchStamps then order those lists with sortStamps by a saved preference, while writers pick
 * each row's stored form through cipherOf and storedForm. rewriteStamps and mergeStamps replace
 * the whole table, renumbering ids and rescheduling AlarmManager reminders keyed by those ids;
 * widget rows sit in a separate plain Widget table.
 */
package app.stamp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.cardlist.data.AesCipher;
import com.yl.fadr.datestamp.Receiver.AlermReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class StampDatabase {
    /**
     * Shared cipher for reading and matching. readRows and filterStamps compare a fresh encryption
     * of a value with stored blobs, which finds a match only when encrypt gives the same bytes for
     * the same text each time.
     */
    public AesCipher crypto = new AesCipher();
    public Context context;
    public StampDatabaseHelper dbHelper;
    /**
     * Opened once in the constructor; writes and rowExists go through it.
     */
    public SQLiteDatabase writeDb;
    public SQLiteDatabase readDb;

    /**
     * Replaces the Stamp table with the given rows, all written encrypted with Cipher "true",
     * whatever form they had before.
     */
    public void rewriteStamps(ArrayList<ArrayList<String>> stamps) {
        // All rows go and ids are renumbered from 1 in list order; a reminder's alarm is keyed by
        // the new id, as later cancels and the reminder itself read it.
        writeDb.delete("Stamp", null, null);
        // VACUUM rebuilds the database file after the full delete; SQLite refuses it inside a
        // transaction, so this must not run within one.
        writeDb.execSQL("VACUUM");
        AesCipher c = new AesCipher();
        // Reused for every row without clearing; each pass overwrites id, Cipher and every column
        // from 1 to size-2, so nothing carries over as long as all rows have the same length.
        ContentValues population = new ContentValues();
        int rowId = 1;
        for (ArrayList<String> stamp : stamps) {
            population.put("id", String.valueOf(rowId));
            population.put("Cipher", "true");
            // The first and last list elements are not copied, and index 0 is replaced by rowId;
            // null values become SQL NULL rather than being encrypted.
            for (int i = 1; i < stamp.size() - 1; i++) {
                if (stamp.get(i) != null) {
                    population.put(StampDatabaseHelper.COLUMNS.get(i), c.encrypt(stamp.get(i)));
                }
                else {
                    population.putNull(StampDatabaseHelper.COLUMNS.get(i));
                }
            }
            // A plain "true" at index 9 marks a stamp with a reminder, and an alarm is set for its
            // date.
            if (stamp.get(9)!=null && stamp.get(9).equals("true")) {
                Context context = this.context;
                String alermTitle = stamp.get(2);
                String date = stamp.get(3);
                String alermDescription = stamp.get(5);
                String id = String.valueOf(rowId);

                // A separate helper on the same Stamp.db is opened for each reminder row and
                // closed after its update.
                StampDatabaseHelper databaseHelper = new StampDatabaseHelper(context, "Stamp.db",null,1);
                SQLiteDatabase stampDb = databaseHelper.getWritableDatabase();
                databaseHelper.getReadableDatabase();
                // The action and receiver must stay equal to the Intent that mergeStamps builds,
                // since cancel finds the alarm by them together with the request code.
                Intent alerm = new Intent(context, AlermReceiver.class);
                alerm.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                alerm.putExtra("Target", "com.yl.fadr.datestamp.Receiver.receiver_notification");
                alerm.putExtra("Title", alermTitle);
                alerm.putExtra("Date", date);
                alerm.putExtra("Description", alermDescription);
                alerm.putExtra("id", id);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // date is laid out as yyyyMMddHHmm with optional ss
                Calendar notiTime = Calendar.getInstance(TimeZone.getDefault());
                // For "202403151230" this sets 2024, month index 2 (March, as Calendar months
                // start at 0), day 15 and 12:30 with second 0. A 14-character date adds its last
                // two digits as seconds, and a shorter or non-numeric date throws.
                notiTime.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
                notiTime.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);
                notiTime.set(Calendar.DATE, Integer.parseInt(date.substring(6, 8)));
                notiTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(8, 10)));
                notiTime.set(Calendar.MINUTE, Integer.parseInt(date.substring(10, 12)));
                notiTime.set(Calendar.SECOND, date.length() > 12?Integer.parseInt(date.substring(12, 14)):0);
                notiTime.set(Calendar.MILLISECOND, 1);
                int alermId = Integer.valueOf(id);
                // The request code is the stamp's own id, so a later PendingIntent with the same
                // id and an equal Intent (same action and receiver; extras are not compared) is
                // the same one, and AlarmManager.set then replaces its alarm. FLAG_UPDATE_CURRENT
                // gives it this stamp's extras.
                PendingIntent sender = PendingIntent.getBroadcast(context, alermId, alerm, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC fires at wall-clock time without waking the device, and a time already past
                // is delivered right away.
                alarm.set(AlarmManager.RTC, notiTime.getTimeInMillis(), sender);
                ContentValues values = new ContentValues();
                values.put("Notification", c.encrypt("true"));
                stampDb.update("Stamp", values, "id = ?", new String[]{id});
                values.clear();
                databaseHelper.close();
            }
            // rowId is advanced before the insert, but population already holds this row's id, so
            // the row keeps the value from before the increment.
            rowId++;
            writeDb.insert("Stamp", null, population);
        }
        ContentValues seq = new ContentValues();
        // After n rows rowId is n + 1, so the sequence is set one past the last id written; for
        // three stamps, ids 1 to 3 are stored and seq becomes 4.
        seq.put("seq", rowId);
        writeDb.update("sqlite_sequence", seq, "name = ?", new String[]{"Stamp"});
    }

    /**
     * For Stamp, the SQL selection built below goes unused: all rows are read and filtered in
     * readRows, then ordered by sortStamps. Other tables are filtered in SQL and returned in query
     * order.
     */
    public ArrayList<ArrayList<String>> queryStamps(String table, String column, String condition) {
        String selection=null;
        String[] selectionArgs=null;
        ArrayList<ArrayList<String>> outputList = null;
        if (column != null) {
            // A "false" condition selects rows whose column is not "true", NULL included, since
            // "!= ?" alone skips NULLs; any other condition is an exact match. condition must be
            // non-null whenever column is.
            if (condition.equals("false")) {
                selection = column + " != ? OR " +column + " IS NULL";
            }
            else {
                selection = column + " = ?";
            }
        }
        if (column != null) {
            if (condition.equals("false")) {
                selectionArgs = new String[]{"true"};
            }
            else {
                selectionArgs = new String[]{condition};
            }
        }
        if (table.equals("Stamp")) {
            Cursor cursor = readDb.query(table, null, null, null, null, null, null);
            // This is null if readRows hit an SQLException; sortStamps passes null through
            // unchanged.
            outputList = readRows(cursor, column, condition, false);
            sortStamps(outputList);
        }
        else {
            Cursor cursor = readDb.query(table, null, selection, selectionArgs, null, null, null);
            outputList = readRows(cursor, null, null, false);
        }
        return outputList;
     }

    /**
     * Opens Stamp.db at version 1 and keeps both handles for the other methods; the context is
     * also used for alarms and preferences.
     */
    public StampDatabase(Context context){
        this.context = context;
        dbHelper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
        writeDb = dbHelper.getWritableDatabase();
        readDb = dbHelper.getReadableDatabase();
    }

   /**
    * Turns each row of cursor into a string list in COLUMNS order, decoding each row by its Cipher
    * flag. Without search, a column keeps rows by exact match (or, for "false", by not being
    * "true"); with search, by substring of the decoded column. The cursor is closed on both exits.
    */
   public final ArrayList<ArrayList<String>> readRows(Cursor cursor, String column, String condition, boolean search) {
       try {
           ArrayList<ArrayList<String>> stampList = new ArrayList<>();
           if (cursor.moveToFirst()) {
               do {
                   String s = cursor.getString(cursor.getColumnIndex("Cipher"));
                   Boolean b = s != null && s.equals("true");
                   // trueBytes is "true" in this row's stored form, so encrypted and plain rows
                   // can each be compared byte for byte.
                   byte[] trueBytes = b ? crypto.encrypt("true") : "true".getBytes(StandardCharsets.UTF_8);

                   // Rows are filtered here, since encrypted values can't be matched in SQL
                   if (column != null && !search) {
                       if (condition.equals("false")) {
                           // Kept when the stored value is NULL or differs from "true". A continue
                           // in a do-while still runs moveToNext, so skipping a row does not end
                           // the loop.
                           if (cursor.getBlob(cursor.getColumnIndex(column)) == null || !Arrays.equals(trueBytes, cursor.getBlob(cursor.getColumnIndex(column)))) {

                           } else {
                               continue;
                           }
                       }
                       else {
                           // Other conditions are turned into the row's stored form and compared
                           // with the blob; for example, condition "A" on an encrypted row is
                           // matched against encrypt("A").
                           if (!Arrays.equals(b ? crypto.encrypt(condition) : condition.getBytes(StandardCharsets.UTF_8), cursor.getBlob(cursor.getColumnIndex(column)))) {
                               continue;
                           }
                       }
                   }
                   else if (search) {
                       // An empty (null) value matches no search.
                       byte[] blob = cursor.getBlob(cursor.getColumnIndex(column));
                       String value = blob == null ? null : b ? crypto.decryptBytes(blob) : new String(blob, StandardCharsets.UTF_8);
                       // contains is case-sensitive: "trip" does not match "Trip".
                       if (value == null || !value.contains(condition)) {
                           continue;
                       }
                   }
                   ArrayList<String> list = new ArrayList<>();
                   for (String column_ : StampDatabaseHelper.COLUMNS) {
                       String value;
                       // id and Cipher are never encrypted and are read as text.
                       if (column_.equals("Cipher")||column_.equals("id")) {
                           value = cursor.getString(cursor.getColumnIndex(column_));
                       }

                       else if (b) {
                           value = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(column_)));
                       }

                       else {
                           if (cursor.getBlob(cursor.getColumnIndex(column_)) != null) {
                               value = new String(cursor.getBlob(cursor.getColumnIndex(column_)), StandardCharsets.UTF_8);
                           } else {
                               value = null;
                           }
                       }
                       list.add(value);
                   }
                   stampList.add(list);
               }
               while (cursor.moveToNext());
           }
           cursor.close();
           return stampList;
       }
       catch (SQLException e) {
           // On an SQLException the caller gets null instead of a partial list, so callers must
           // check for null, as searchStamps does.
           cursor.close();
           e.printStackTrace();
           return null;
       }
   }

    /**
     * Filters Stamp rows against "true" only, and can filter on the plain Cipher column. Condition
     * "false" keeps rows whose column is not "true" (NULL included), and any other condition keeps
     * rows whose column is "true"; the condition's own text is otherwise unused. A null column
     * keeps every row.
     */
    public ArrayList<ArrayList<String>> filterStamps(String column, String condition) {
        ArrayList<ArrayList<String>> stampList = new ArrayList<>();
        Cursor cursor = readDb.query("Stamp", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ArrayList<String> list = new ArrayList<>();
                String file = null;
                // Cipher itself is plain text, the other columns encrypted or plain blobs.
                String cipherFlag = cursor.getString(cursor.getColumnIndex("Cipher"));
                // For the Cipher column the comparison is always against plain "true", even in
                // encrypted rows.
                byte[] trueBytes = "true".equals(cipherFlag) && !"Cipher".equals(column)
                        ? crypto.encrypt("true") : "true".getBytes(StandardCharsets.UTF_8);
                if (column != null) {
                    // A NULL Cipher becomes the text "null" through String.valueOf, which never
                    // equals "true", so encryptAll's Cipher "false" filter picks up such rows as
                    // well.
                    byte[] stored = column.equals("Cipher") ? String.valueOf(cipherFlag).getBytes(StandardCharsets.UTF_8) : cursor.getBlob(cursor.getColumnIndex(column));
                    if (condition.equals("false")) {
                        if (stored == null || !Arrays.equals(trueBytes, stored)) {
                            file = "true";
                        }
                    } else {
                        if (Arrays.equals(trueBytes, stored)) {
                            file = "true";
                        }
                    }
                }
                else {
                    file = "true";
                }
                // file only marks that the row passed the filter.
                if (file!=null) {
                    for (String column_ : StampDatabaseHelper.COLUMNS) {

                        String value;
                        if (column_.equals("Cipher")||column_.equals("id")) {
                            value = cursor.getString(cursor.getColumnIndex(column_));
                        }

                        else {
                            String cypher = cursor.getString(cursor.getColumnIndex("Cipher"));
                            Boolean b = cypher != null && cypher.equals("true");
                            if (b) {
                                value = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(column_)));
                            } else {
                                if (cursor.getBlob(cursor.getColumnIndex(column_)) != null) {
                                    value = new String(cursor.getBlob(cursor.getColumnIndex(column_)));
                                } else {
                                    value = null;
                                }
                            }
                        }
                        list.add(value);
                    }
                    stampList.add(list);
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // sortStamps sorts in place and returns the same list.
        stampList = sortStamps(stampList);
        return stampList;
    }

    /**
     * Returns columnToRead from every row whose KeyColumn equals key, in table order. Encrypted
     * Stamp rows have both columns decrypted, except id and Cipher; other tables are read as plain
     * text. No match gives an empty list.
     */
    public ArrayList<String> getColumnValues(String table, String columnToRead, String KeyColumn, String key) {
        ArrayList<String> values = new ArrayList<>();
        Cursor cursor;

        if (table.equals("Stamp")) {
            // Cipher is fetched as well for Stamp, so each row's form can be told apart.
            cursor = readDb.query(table, new String[]{KeyColumn, columnToRead, "Cipher"}, null, null, null, null, null);
        }
        else {
            cursor = readDb.query(table, new String[]{KeyColumn, columnToRead}, null, null, null, null, null);
        }

        if (cursor.moveToFirst()) {
            do {
                String value;
                String DecKey;
                if (table.equals("Stamp")) {
                    String c = cursor.getString(cursor.getColumnIndex("Cipher"));
                    Boolean encrypted = c != null && c.equals("true");
                    if (encrypted && !KeyColumn.equals("id") && !KeyColumn.equals("Cipher")) {
                        DecKey = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(KeyColumn)));
                    }
                    else {
                        DecKey = cursor.getString(cursor.getColumnIndex(KeyColumn));
                    }
                    // The match is exact and on decoded text; key "7" with KeyColumn "id" picks
                    // the row whose id is 7.
                    if (DecKey.equals(key)) {
                        if (encrypted && !columnToRead.equals("id") && !columnToRead.equals("Cipher")) {
                            value = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(columnToRead)));
                        } else {
                            if (cursor.getBlob(cursor.getColumnIndex(columnToRead)) == null) {
                                value = null;
                            } else {
                                value = new String(cursor.getBlob(cursor.getColumnIndex(columnToRead)));
                            }
                        }
                        values.add(value);
                    }
                }
                else {
                    DecKey = cursor.getString(cursor.getColumnIndex(KeyColumn));
                    if (DecKey.equals(key)) {
                        value = cursor.getString(cursor.getColumnIndex(columnToRead));
                        values.add(value);
                    }
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // NULL values come back as the string "null", so callers never see a null element, though
        // a stored text "null" looks the same.
        for (int i = 0; i<values.size(); i++) {
            if (values.get(i) == null) {
                values.set(i, "null");
            }
        }
        return values;
    }

    /**
     * Encrypts every stamp whose Cipher flag is not "true". filterStamps returns those rows
     * decoded, and columns 1 to size-2 are re-stored as ciphertext, with NULL staying NULL. Each
     * update is keyed by the id at index 0.
     */
    public void encryptAll() {
        ArrayList<ArrayList<String>> unencrypted = filterStamps("Cipher", "false");
        // Reused across rows without clearing; each row overwrites the same keys.
        ContentValues population = new ContentValues();
        for (ArrayList<String> stamp :unencrypted) {
            for (int i = 1; i < stamp.size() - 1; i++) {
                if (stamp.get(i) != null) {
                    population.put(StampDatabaseHelper.COLUMNS.get(i), crypto.encrypt(stamp.get(i)));
                }
                else
                    population.putNull(StampDatabaseHelper.COLUMNS.get(i));
            }
            // The flag goes in the same update as the ciphertext, so a row is never marked
            // encrypted while it still holds plain blobs.
            population.put("Cipher", "true");
            writeDb.update("Stamp", population, "id = ?", new String[]{stamp.get(0)});
        }
    }

    /**
     * Removes every row where column equals key. column is placed in the SQL as is and key is
     * bound. In Stamp, blob values never equal a text key, so only id and Cipher select rows.
     */
    public void deleteRow(String table, String column, String key) {
        writeDb.delete(table, column + " = ?", new String[]{key});
    }

    /**
     * Sets modifyColumn to value in every row of table where column equals key.
     */
    public void updateField(String table, String column, String key, String modifyColumn, String value) {
        ContentValues values = new ContentValues();
            // Every Stamp column except Cipher is written in its row's form, encrypted or plain;
            // only the plain id and Cipher columns can match key.
            if (table.equals("Stamp") && !modifyColumn.equals("Cipher")) {
                // With column "id", cipherOf(key) finds that row's flag. With column "Cipher", key
                // is itself the flag, so updateField("Stamp", "Cipher", "true", "Tag", "X") stores
                // encrypt("X") in every encrypted row.
                values.put(modifyColumn, storedForm(column.equals("Cipher") ? key : cipherOf(key), value));
            }
            else {
                // Cipher itself, and every column of other tables, takes value as given.
                values.put(modifyColumn, value);
            }
        writeDb.update(table, values, column + " = ?", new String[]{key});
        values.clear();
    }


    /**
     * Merges incoming stamps into the current list by id, then rewrites the table from the result.
     * A current row wins over an incoming one with the same id, and incoming rows with new ids are
     * appended to currents, which is changed in place.
     */
    public void mergeStamps(ArrayList<ArrayList<String>> currents, ArrayList<ArrayList<String>> stamps) {
        if (currents == null) {
            if (stamps == null) {
                // There is nothing to write when both lists are null; with only stamps, they
                // replace the table as they are.
                return;
            }
            rewriteStamps(stamps);
        }
        else {
            if (stamps != null) {
                List lists = new ArrayList();
                // Every current reminder is cancelled before the rewrite, because rewriteStamps
                // renumbers ids and an alarm left under an old request code would carry another
                // stamp's id.
                for (int i = 0; i < currents.size(); i++) {
                    lists.add(currents.get(i).get(0));
                    if (currents.get(i).get(9) != null && currents.get(i).get(9).equals("true")) {
                        Intent intent = new Intent(context, AlermReceiver.class);
                        intent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                        int id = Integer.valueOf(currents.get(i).get(0));
                        // cancel matches by request code and an equal Intent (action and
                        // receiver), so this fresh Intent without extras finds the alarm that
                        // rewriteStamps set.
                        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(sender);
                    }
                }
                for (ArrayList stamp : stamps) {
                    // Ids are compared as strings; an incoming row whose id was already seen,
                    // current or incoming, is dropped.
                    if (!lists.contains(stamp.get(0))) {
                        lists.add(stamp.get(0));
                        currents.add(stamp);
                        if (stamp.get(9) != null && stamp.get(9).equals("true")) {
                            Intent intent = new Intent(context, AlermReceiver.class);
                            intent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                            int id = Integer.valueOf((String)stamp.get(0));
                            PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(sender);
                        }
                    }
                }
            }
            // This also runs when stamps is null, renumbering currents and setting their alarms
            // again.
            rewriteStamps(currents);
        }
    }

    /**
     * Reads every Widget row as [title, date, color, backgroundColor, textSize, widgetId].
     */
    public ArrayList<ArrayList<String>> getWidgets() {
        ArrayList<ArrayList<String>> widget = new ArrayList<>();
        Cursor cursor = readDb.query("Widget", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ArrayList list = new ArrayList();
                String title = cursor.getString(cursor.getColumnIndex("Title"));
                // Slashes and colons are removed from the date, so "2024/03/15" becomes
                // "20240315"; a NULL date throws.
                String time = cursor.getString(cursor.getColumnIndex("Date")).replace("/", "").replace(":", "");
                String color = cursor.getString(cursor.getColumnIndex("Color"));
                // insertWidget leaves BackgroundColor and TextSize unset, so such rows hold the
                // table's defaults here.
                String backgroundColor = cursor.getString(cursor.getColumnIndex("BackgroundColor"));
                String textSize = cursor.getString(cursor.getColumnIndex("TextSize"));
                String id = cursor.getString(cursor.getColumnIndex("WidgetId"));
                list.add(title);
                list.add(time);
                list.add(color);
                list.add(backgroundColor);
                list.add(textSize);
                list.add(id);
                widget.add(list);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return widget;
    }

    /**
     * Returns one column from every row in table order, decrypted for encrypted Stamp rows except
     * id and Cipher. The query also asks for a Cipher column, so the table must have one.
     */
    public ArrayList<String> getColumn(String table, String Column) {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = readDb.query(table, new String[]{Column, "Cipher"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String value;
                if (!Column.equals("Cipher") && !Column.equals("id") && table.equals("Stamp") && Boolean.valueOf(cursor.getString(cursor.getColumnIndex("Cipher"))!=null&&cursor.getString(cursor.getColumnIndex("Cipher")).equals("true"))) {
                    value = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(Column)));
                } else {
                    // Plain values are UTF-8 blobs, which getString refuses.
                    value = cursor.getType(cursor.getColumnIndex(Column)) == Cursor.FIELD_TYPE_BLOB
                            ? new String(cursor.getBlob(cursor.getColumnIndex(Column)), StandardCharsets.UTF_8)
                            : cursor.getString(cursor.getColumnIndex(Column));
                }
                list.add(value);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Sorts stamps in place by the "Sort" preference: a column word, optionally followed by "
     * DESC". "Date" orders by index 3 as text, and anything else orders by index 1 as a number.
     * Returns the same list, and null passes through.
     */
    public ArrayList<ArrayList<String>> sortStamps(ArrayList<ArrayList<String>> stamps) {
        SharedPreferences sp = context.getSharedPreferences("StampDatabase", Context.MODE_PRIVATE);
        // "Date DESC" splits to ["Date", "DESC"]; with nothing saved, "Orders" gives an ascending
        // numeric sort.
        String[] sort = sp.getString("Sort", "Orders").split(" ");
        if (stamps!=null) {
            Collections.sort(stamps, new Comparator() {
                @Override
                public int compare(Object left, Object right) {
                    ArrayList ll = (ArrayList)left;
                    ArrayList lr = (ArrayList)right;
                    int c = 0;
                    int col = sort[0].equals("Date")?3:1;
                    // Nulls sort first; Orders compare as numbers, and dates by character, so
                    // yyyyMMddHHmm dates of equal length sort by time.
                    if (ll.get(col) == null)
                        c = lr.get(col) != null?-1:0;
                    else if (lr.get(col) != null) {
                        // A non-numeric order value makes Long.parseLong throw
                        // NumberFormatException.
                        c = col == 1 ? Long.compare(Long.parseLong((String) ll.get(col)), Long.parseLong((String) lr.get(col)))
                                : ((String) ll.get(col)).compareTo((String) lr.get(col));
                    } else
                        c = 1;
                    return c;
                }
            });
            // Reversing after the stable sort also flips rows with equal keys and puts null keys
            // last.
            if (sort.length>1 && sort[1].equals("DESC")) {
                Collections.reverse(stamps);
            }
        }
        return stamps;
    }

    /**
     * Adds one Widget row, leaving BackgroundColor and TextSize unset.
     */
    public void insertWidget(String Title, String Date, String Color, String WidgetId) {
        ContentValues population = new ContentValues();
        population.put("Title", Title);
        population.put("Date", Date);
        population.put("Color", Color);
        population.put("WidgetId", WidgetId);
        writeDb.insert("Widget", null, population);
        population.clear();
    }

    /**
     * Reports whether any row of table has column equal to condition.
     */
    public boolean rowExists(String table, String column, String condition) {
        String query = "Select * from " + table +
                " where " + column + " = ?";
        String argument;
        if (table.equals("Stamp")) {
            // Stamp values are blobs, encrypted or plain by row, which a text argument never
            // equals; findFirstRow reads each row in its own form.
            return !findFirstRow(column, condition).isEmpty();
        }
        else {
            // A null condition becomes the text "null".
            argument = String.valueOf(condition);
        }
        // table and column are placed in the SQL text; only the value is bound.
        Cursor cursor = writeDb.rawQuery(query, new String[]{argument});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns the first Stamp row whose column, decoded in the row's own form, equals condition,
     * as a string list in COLUMNS order.
     */
    public ArrayList<String> findFirstRow(String column, String condition) {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = readDb.query("Stamp", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String row;
                String cypher = cursor.getString(cursor.getColumnIndex("Cipher"));
                Boolean aBoolean = cypher != null && cypher.equals("true");
                if (aBoolean && !column.equals("id") && !column.equals("Cipher")) {
                    row = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(column)));
                }
                else {
                    // Plain values are UTF-8 blobs, which getString refuses.
                    row = cursor.getType(cursor.getColumnIndex(column)) == Cursor.FIELD_TYPE_BLOB
                            ? new String(cursor.getBlob(cursor.getColumnIndex(column)), StandardCharsets.UTF_8)
                            : cursor.getString(cursor.getColumnIndex(column));
                }
                // Stops at the first match in table order; no match gives an empty list. A null
                // value matches nothing.
                if (row != null && row.equals(condition)) {
                    for (String column_ : StampDatabaseHelper.COLUMNS) {
                        String value;
                        if (column_.equals("Cipher")||column_.equals("id")) {
                            value = cursor.getString(cursor.getColumnIndex(column_));
                        }
                        else if (!aBoolean) {
                            // Plain rows hold UTF-8 blobs, which getString refuses; a null blob stays null.
                            byte[] blob = cursor.getBlob(cursor.getColumnIndex(column_));
                            value = blob == null ? null : new String(blob, StandardCharsets.UTF_8);
                        }

                        else {
                            value = crypto.decryptBytes(cursor.getBlob(cursor.getColumnIndex(column_)));
                        }
                        list.add(value);
                    }
                    break;
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Sets one column of the row with this id. For example, updateRowById("Stamp", "7", "Title",
     * "Trip") stores encrypt("Trip") if row 7 has Cipher "true", and otherwise the UTF-8 bytes.
     */
    public void updateRowById(String table, String id, String column, String data) {
        ContentValues content = new ContentValues();
            // Unlike updateField, id is also kept plain here; other Stamp values follow the row's Cipher.
            if (table.equals("Stamp") && !column.equals("Cipher") && !column.equals("id")) {
                content.put(column, storedForm(cipherOf(id), data));
            }
            else {
                content.put(column, data);
            }
        writeDb.update(table, content, "id = ?", new String[]{id});
        content.clear();
    }

    /**
     * Runs up to four substring searches over Title, Date, Description and Tag, each switched by a
     * Settings flag that defaults to on, and joins the results. A row that matches in several
     * enabled fields is added once per field.
     */
    public ArrayList<ArrayList<String>> searchStamps(String table, String condition) {
        ArrayList<ArrayList<String>> searches = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Boolean searchTitle = sp.getBoolean("search_title", true);
        Boolean searchTime = sp.getBoolean("search_time", true);
        Boolean searchDescription = sp.getBoolean("search_description", true);
        Boolean searchTag = sp.getBoolean("search_tag", true);

        if (searchTitle) {
            // The Settings "Sort" value is passed as the SQL ORDER BY, but sortStamps reorders the
            // joined list by the StampDatabase preference at the end.
            Cursor cursor = readDb.query(table, null, null, null, null, null, sp.getString("Sort", "Orders"));
            ArrayList<ArrayList<String>> list = readRows(cursor, "Title", condition, true);
            if (list != null) {
                searches.addAll(list);
            }
        }
        if (searchTime) {
            Cursor cursor = readDb.query(table, null, null, null, null, null, sp.getString("Sort", "Orders"));
            ArrayList<ArrayList<String>> list = readRows(cursor, "Date", condition, true);
            if (list != null) {
                searches.addAll(list);
            }
        }
        if (searchDescription) {
            Cursor cursor = readDb.query(table, null, null, null, null, null, sp.getString("Sort", "Orders"));
            ArrayList<ArrayList<String>> list = readRows(cursor, "Description", condition, true);
            if (list != null) {
                searches.addAll(list);
            }
        }
        if (searchTag) {
            Cursor cursor = readDb.query(table, null, null, null, null, null, sp.getString("Sort", "Orders"));
            // Only the tag search upper-cases the condition, so "abc" finds a tag containing
            // "ABC"; the other fields match case as typed.
            ArrayList<ArrayList<String>> list = readRows(cursor, "Tag", condition.toUpperCase(), true);
            if (list != null) {
                searches.addAll(list);
            }
        }
        searches = sortStamps(searches);
        return searches;
    }

    /**
     * Writes condition into one column of the row with this id, in the row's stored form for Stamp
     * columns other than Cipher. Unlike updateRowById, an id column would be stored that way too.
     */
    public void setRowField(String table, String id, String column, String condition) {
        ContentValues content = new ContentValues();
        if (table.equals("Stamp") && !column.equals("Cipher")) {
            content.put(column, storedForm(cipherOf(id), condition));
        }
        else {
            content.put(column, condition);
        }
        writeDb.update(table, content, "id = ?", new String[]{id});
        content.clear();
    }

    public void setNotification(String id, String condition) {
        ContentValues contentValues = new ContentValues();
        // If no row has this id, cipherOf gives null, the value is plain bytes and the update
        // changes nothing.
        contentValues.put("Notification", storedForm(cipherOf(id), condition));
        writeDb.update("Stamp", contentValues, "id = ?", new String[]{id});
        contentValues.clear();
    }

    /**
     * A Stamp value in the form a row with this Cipher flag keeps it: encrypted where "true", else
     * the plain UTF-8 bytes the readers decode.
     */
    public static byte[] storedForm(String cipher, String value) {
        // A null cipher, as cipherOf gives for a missing id, takes the plain branch, where a null
        // value throws.
        return "true".equals(cipher) ? new AesCipher().encrypt(value) : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the Cipher flag of the row with this id, or null when no row has it.
     */
    public String cipherOf(String id) {
        Cursor cursor = readDb.query("Stamp", new String[]{"Cipher"}, "id = ?", new String[]{id}, null, null, null);
        // Column 0 is Cipher, the only column asked for.
        String cipher = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return cipher;
    }
}
