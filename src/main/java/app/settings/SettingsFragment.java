/*
 * Binds the preference widgets inflated from an XML resource to a private "Settings"
 * SharedPreferences file, and runs the actions some of those widgets trigger. onCreate inflates
 * the preferences and caches the activity as context. onViewCreated then finds each preference by
 * key and attaches listeners that all share one editor on that file. Each switch listener flips
 * its stored flag itself and returns false, so the framework never writes its own value. The lock
 * switch drives a password dialog, the encryption switch rewrites stamp rows through
 * StampDatabase, and the backup and restore entries check a storage permission before
 * backupOrRestore copies the database file between internal and external storage.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.stamp.StampDatabase;
import app.stamp.StampDatabaseHelper;
import app.cardlist.data.AesCipher;

import com.yl.fadr.datestamp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Set to the activity in onCreate; backupOrRestore and every listener read it, so none of them
     * may run before onCreate.
     */
    public Context context;
    /**
     * Both summary targets are assigned in onViewCreated, and backupOrRestore writes progress and
     * result text into them, so it also needs the view to have been created first.
     */
    public PreferenceScreen backupPreference;
    public PreferenceScreen restorePreference;

    /**
     * Copies the stamp database file through a FileChannel. With backup true it copies from the
     * app's internal databases folder to path under external storage; otherwise it copies from
     * path back over the internal file. Progress and outcome go into the matching preference
     * summary, and any exception ends in the error summary instead of propagating.
     */
    public final void backupOrRestore(boolean backup, String path){
        try {
            //Keep the current stamps so they can be merged back after a restore
            StampDatabase db = new StampDatabase(context);
            ArrayList<ArrayList<String>> temp = db.queryStamps("Stamp", null, null);
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Builds the parent directory from every segment but the last. For
            // "/Datestamp/datestamp.db" the split gives "", "Datestamp" and "datestamp.db"; the
            // loop appends "/" and then "Datestamp/", giving "<external root>/Datestamp/".
            String[] pathLists = path.split("/");
            if(pathLists.length > 1) {
                String p = Environment.getExternalStorageDirectory().getAbsolutePath();
                for (int i = 0; i < pathLists.length - 1; i++) {
                    p = p + pathLists[i] + "/";
                }
                File destinationDir = new File(p);
                if(!destinationDir.exists()){
                    // mkdir creates a single level, so only the directory named by the last parent
                    // segment is made here.
                    destinationDir.mkdir();
                }
            }
            // Backup needs writable external storage and restore only readable storage; otherwise
            // the error summary is shown and nothing is copied.
            if (backup ? sd.canWrite() : sd.canRead()) {
                File currentDB;
                File backupDB;
                // currentDB is always the copy source and backupDB the destination, whichever
                // direction is chosen.
                if (backup) {
                    currentDB = new File(data, "data/com.yl.fadr.datestamp/databases/Stamp.db");
                    backupDB = new File(sd, path);
                    if (!backupDB.exists()) {
                        backupDB.createNewFile();
                    }
                } else {
                    currentDB = new File(sd, path);
                    backupDB = new File(data, "data/com.yl.fadr.datestamp/databases/Stamp.db");
                }
                // A missing source file, such as no backup placed at the external path yet, gives
                // the not-found summary and no toast.
                if (currentDB.exists()) {
                    if (!backup) {
                        // Every summary in this method shows the fixed text
                        // "/Datestamp/datestamp.db" rather than path; both callers pass that same
                        // value.
                        restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.restoring));
                    } else {
                        backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.backuping));
                    }
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    // Opening a FileOutputStream truncates the destination, and transferFrom
                    // writes src.size() bytes starting at position 0, so the destination ends up a
                    // byte copy of the source.
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    if (backup) {
                        backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.successed));
                    } else {
                        // The rows read here come from the restored file; they are passed to
                        // mergeStamps together with the rows captured before the copy replaced the
                        // file.
                        db.mergeStamps(db.queryStamps("Stamp", null, null), temp);
                        restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.successed));
                    }
                    // The toast appears only after a completed copy; every failure path reports
                    // through the summary alone.
                    Toast.makeText(context, (backup ? getText(R.string.backup) : getText(R.string.restore))+ " " + getText(R.string.successed), Toast.LENGTH_SHORT).show();
                } else {
                    if (!backup) {
                        restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.file_not_find));
                    } else {
                        backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"\n"
                                + context.getString(R.string.file_not_find));
                    }
                }
            } else {
                if (!backup) {
                    restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"\n"
                            + context.getString(R.string.error));
                } else {
                    backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"\n"
                            + context.getString(R.string.error));
                }
                Log.i(SettingsFragment.class.getSimpleName(), "backupAndRestore: can not write to sd");
            }
        } catch (Exception e) {
            if (!backup)
                restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"\n"
                        + context.getString(R.string.error));
            else
                backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"\n"
                        + context.getString(R.string.error));
            Log.w("Error", e);
        }
    }

    /**
     * Builds the search option summary from four flags in sp, each defaulting to true when unset.
     * Each enabled label is followed by a space, the result is trimmed, and each remaining space
     * becomes " | ". With only title and tag on, "Title Tag" becomes "Title | Tag"; with none on,
     * the result is empty.
     */
    public final String buildSearchSummary(final SharedPreferences sp) {
        Boolean title = sp.getBoolean("search_title", true);
        Boolean time = sp.getBoolean("search_time", true);
        Boolean description = sp.getBoolean("search_description", true);
        Boolean tag = sp.getBoolean("search_tag", true);

        return ((title ? getText(R.string.search_title) + " " : "") +
                (time ? getText(R.string.search_time) + " " : "") +
                (description ? getText(R.string.search_description) + " " : "") +
                (tag ? getText(R.string.search_tag) : "")).trim().
                replaceAll(" ", " | ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated so that findPreference there can locate every key used
        // below.
        addPreferencesFromResource(R.xml.pref_settings);
        context = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All listeners below write through this single editor on the "Settings" file, not through
        // the framework's default preferences.
        final SharedPreferences preferences = getActivity().getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        final SwitchPreference nightModePreference = (SwitchPreference) findPreference("settings_nightMode");
        // Toggles from the switch's current checked state and ignores newValue. It stores the new
        // flag under night_mode, sets change to true, and applies the matching mode app-wide
        // through AppCompatDelegate.
        nightModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(nightModePreference.isChecked()){
                    editor.putBoolean("night_mode", false);
                    nightModePreference.setChecked(false);
                    editor.putBoolean("change", true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }else {
                    editor.putBoolean("night_mode", true);
                    nightModePreference.setChecked(true);
                    editor.putBoolean("change", true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                editor.apply();
                editor.commit();
                // Returning false stops the framework from applying newValue itself. The
                // setChecked calls above have already moved the switch, so its state changes
                // exactly once per tap.
                return false;
            }
        });
        // Same toggle pattern as night mode: the current checked state decides the new value of
        // auto_textColor, and the switch is moved by hand.
        final SwitchPreference autoTextColorPreference = (SwitchPreference) findPreference("settings_autoTextColor");
        autoTextColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(autoTextColorPreference.isChecked()){
                    editor.putBoolean("auto_textColor", false);
                    autoTextColorPreference.setChecked(false);
                }else {
                    editor.putBoolean("auto_textColor", true);
                    autoTextColorPreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });
        // The on and off summaries pair the show or hide text with the same stamp card label.
        final SwitchPreference notificationIconPreference = (SwitchPreference) findPreference("settings_notificationHintIcon");
        notificationIconPreference.setSummaryOn(getText(R.string.pref_show).toString() + " " + getText(R.string.on_stamp_card).toString());
        notificationIconPreference.setSummaryOff(getText(R.string.pref_hide).toString() + " " + getText(R.string.on_stamp_card).toString());
        // Toggles notification_icon from the current checked state and returns false so the stored
        // flag and the switch stay the only record.
        notificationIconPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(notificationIconPreference.isChecked()){
                    editor.putBoolean("notification_icon", false);
                    notificationIconPreference.setChecked(false);
                }else{
                    editor.putBoolean("notification_icon", true);
                    notificationIconPreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });
        // Same toggle pattern, storing use_day.
        final SwitchPreference useDayPreference = (SwitchPreference) findPreference("settings_useDay");
        useDayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(useDayPreference.isChecked()){
                    editor.putBoolean("use_day", false);
                    useDayPreference.setChecked(false);
                }else{
                    editor.putBoolean("use_day", true);
                    useDayPreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });
        final SwitchPreference showSecondPreference = (SwitchPreference) findPreference("settings_showSecond");
        // The summary keeps the precision note on the first line and the show or hide state on the
        // second.
        showSecondPreference.setSummaryOn(context.getString(R.string.more_precise_for_notification) + "\n" + context.getString(R.string.pref_show));
        showSecondPreference.setSummaryOff(context.getString(R.string.more_precise_for_notification) + "\n" + context.getString(R.string.pref_hide));
        // Same toggle pattern, storing show_second.
        showSecondPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(showSecondPreference.isChecked()){
                    editor.putBoolean("show_second", false);
                    showSecondPreference.setChecked(false);
                }else{
                    editor.putBoolean("show_second", true);
                    showSecondPreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });
        // Same toggle pattern, storing show_lunar, with plain show and hide summaries.
        final SwitchPreference showLunarPreference = (SwitchPreference) findPreference("settings_showLunar");
        showLunarPreference.setSummaryOn(context.getString(R.string.pref_show));
        showLunarPreference.setSummaryOff(context.getString(R.string.pref_hide));
        showLunarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(showLunarPreference.isChecked()){
                    editor.putBoolean("show_lunar", false);
                    showLunarPreference.setChecked(false);
                }else{
                    editor.putBoolean("show_lunar", true);
                    showLunarPreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });
        // One builder and one EditText are created here and reused on every tap of the lock
        // switch, so each tap reconfigures them before showing a new dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.pref_lock));
        builder.setCancelable(true);
        Drawable lock = context.getDrawable(R.drawable.ic_lock);
        lock.setTint(context.getColor(R.color.colorBackground_inverse));
        builder.setIcon(lock);
        final EditText passwordInput = new EditText(context);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTextColor(context.getColor(R.color.colorText));
        passwordInput.setHintTextColor(context.getColor(R.color.stampAdder_hint));

        // The lock password is kept encrypted under "very" and compared in its encrypted form
        final AesCipher cipher= new AesCipher();
        final SwitchPreference appLockerPreference = (SwitchPreference) findPreference("settings_appLocker");
        appLockerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A view can have only one parent. Without detaching the input from the previous
                // dialog's layout, adding it to a second dialog would throw IllegalStateException.
                if(passwordInput.getParent() != null){
                    ((ViewGroup)passwordInput.getParent()).removeView(passwordInput);
                }
                passwordInput.setText("");
                builder.setView(passwordInput);
                // A checked switch means a lock is set, so the dialog verifies a password; an
                // unchecked switch asks for a new one.
                if(appLockerPreference.isChecked()){
                    passwordInput.setHint(SettingsFragment.this.context.getString(R.string.enter_password));
                    builder.setPositiveButton(SettingsFragment.this.context.getText(R.string.conform), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = passwordInput.getText().toString();
                            // The entered and the stored password both pass through encrypt and
                            // new String(byte[]), so a match needs encrypt to return the same
                            // bytes for the same input. When no password is stored yet, the
                            // comparison is against the default "datestamp".
                            String in = new String(cipher.encrypt(password));
                            if(in.equals(preferences.getString("very", "datestamp"))) {
                                // Unlocking writes very_et as "sd" and leaves the stored value
                                // under very in place.
                                editor.putString("very_et", "sd");
                                appLockerPreference.setChecked(false);
                                dialog.dismiss();
                                editor.apply();
                            }else {
                                // On a wrong password the switch stays on, because the listener
                                // already returned false and only a match calls setChecked.
                                Toast.makeText(SettingsFragment.this.context, context.getText(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    passwordInput.setHint(SettingsFragment.this.context.getString(R.string.pref_setPassword));
                    builder.setPositiveButton(SettingsFragment.this.context.getText(R.string.conform), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = passwordInput.getText().toString();
                            // An empty password is rejected with a toast and the lock stays off;
                            // otherwise the encrypted text is stored under very and very_et
                            // becomes "ds".
                            if(passwordInput.getText().toString().length() != 0){
                                byte[]toEncrypt = cipher.encrypt(password);
                                editor.putString("very", new String(toEncrypt));
                                editor.putString("very_et", "ds");
                                appLockerPreference.setChecked(true);
                                dialog.dismiss();
                                editor.apply();
                            }else{
                                Toast.makeText(SettingsFragment.this.context, context.getText(R.string.password_empty), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // Cancelling changes nothing: the switch keeps its state because the listener
                // returned false.
                builder.setNegativeButton(SettingsFragment.this.context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // show() returns without waiting for a button, so these calls run before any
                // choice is made; the writes from the buttons are applied inside their own
                // handlers.
                editor.apply();
                editor.commit();
                return false;
            }
        });

        final SwitchPreference encryptDatabasePreference = (SwitchPreference) findPreference("settings_encryptDatabase");
        encryptDatabasePreference.setSummaryOn(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.pref_on));
        encryptDatabasePreference.setSummaryOff(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.pref_off));
        encryptDatabasePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Decryption runs only when the switch is on and the stored flag is true, with
                // true as the default when unset. Every other combination takes the encrypt
                // branch.
                if(encryptDatabasePreference.isChecked() && preferences.getBoolean("encrypt_database",true)){
                    encryptDatabasePreference.setSummary(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.decrypting));
                    StampDatabase db = new StampDatabase(context);
                    ArrayList<ArrayList<String>> arrayList = db.filterStamps("Cipher", "true");
                    // One ContentValues object is reused for every row. Each index below size()-1
                    // is set to either a value or null on each row, so with rows of equal length
                    // no value carries over from the previous row.
                    ContentValues values=new ContentValues();
                    // filterStamps hands back every encrypted stamp already decrypted; write each back
                    // plain in place, as the BLOB its readers expect. The first column is the row id
                    for (ArrayList<String>in:arrayList){
                        // The last entry of each row is not copied from the row; the Cipher column
                        // is written as "false" after the loop.
                        for(int j=0;j<in.size()-1;j++){
                            if (in.get(j)!=null){
                                String columnName= StampDatabaseHelper.COLUMNS.get(j);
                                // Index 0 is the id and stays a String; the other non-null values
                                // are stored as byte arrays in the default charset.
                                if(j!=0){
                                    values.put(columnName,in.get(j).getBytes());
                                }
                                else{
                                    values.put(columnName, in.get(j));
                                }
                            }else{
                                values.putNull(StampDatabaseHelper.COLUMNS.get(j));
                            }
                        }
                        values.put("Cipher","false");
                        // Each row is matched by the id taken from its first entry.
                        db.writeDb.update("Stamp",values, "id = ?", new String[]{in.get(0)});
                    }
                    // The stored flag and the switch are updated together, so the branch test
                    // above sees the same state on the next tap.
                    editor.putBoolean("encrypt_database", false);
                    encryptDatabasePreference.setSummaryOff(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.pref_off));
                    encryptDatabasePreference.setChecked(false);
                }
                else{
                    encryptDatabasePreference.setSummary(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.encrypting));
                    StampDatabase db=new StampDatabase(context);
                    // Encryption of every row is left to StampDatabase.encryptAll, and it runs on
                    // the listener's thread like the decrypt loop; the flag and the switch are set
                    // only after it returns.
                    db.encryptAll();
                    editor.putBoolean("encrypt_database", true);
                    encryptDatabasePreference.setSummaryOn(getString(R.string.pref_encryptDatabase_sum) + "\n" + getString(R.string.pref_on));
                    encryptDatabasePreference.setChecked(true);
                }
                editor.apply();
                editor.commit();
                return false;
            }
        });

        backupPreference = (PreferenceScreen) findPreference("settings_backup");
        backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\"");
        backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\""+ "\n" + context.getString(R.string.processing));
                // Without write permission the request is made with code 0x100 and the backup is
                // not attempted. This listener does not run the backup once the permission is
                // granted, so the summary asks the user to tap again.
                int check = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (check != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x100);
                    backupPreference.setSummary(context.getString(R.string.path) + "\"/Datestamp/datestamp.db\""+ "\n" + context.getString(R.string.please_retry));
                }else{
                    backupOrRestore(true, "/Datestamp/datestamp.db");
                }
                return false;
            }
        });
        restorePreference = (PreferenceScreen) findPreference("settings_restore");
        restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\"");
        restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\""+ "\n" + context.getString(R.string.processing));
                // Restore only reads external storage, so it checks the read permission and
                // follows the same request-then-retry flow as backup.
                int check = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (check != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0x100);
                    restorePreference.setSummary(context.getString(R.string.put_file_as) + "\"/Datestamp/datestamp.db\""+ "\n" + context.getString(R.string.please_retry));
                }else{
                    backupOrRestore(false, "/Datestamp/datestamp.db");
                }
                return false;
            }
        });
        final MultiSelectListPreference searchOptionPreference = (MultiSelectListPreference) findPreference("settings_searchOption");
        // The summary is built from the stored flags when the view is created, before any change
        // has happened.
        searchOptionPreference.setSummary(buildSearchSummary(preferences));
        final CharSequence[] entryValues = searchOptionPreference.getEntryValues();
        searchOptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the selected set, and its toString lists the entries, such as "[a,
                // c]". Each entry value is tested as a substring of that text, so with entries a,
                // b and c this stores a=true, b=false and c=true.
                for (CharSequence value : entryValues){
                    if(newValue.toString().contains(value))
                        editor.putBoolean(value.toString(), true);
                    else
                        editor.putBoolean(value.toString(), false);
                }
                // apply updates the in-memory values at once, so buildSearchSummary on the next
                // line already sees the new selection.
                editor.apply();
                searchOptionPreference.setSummary(buildSearchSummary(preferences));
                // Unlike the switch listeners, this one returns true, so the framework also keeps
                // the selection in the widget.
                return true;
            }
        });
        PreferenceScreen feedbackPreference = (PreferenceScreen) findPreference("settings_feedback");
        feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An ACTION_SEND intent with type message/rfc822 lets email apps offer to handle
                // it, with the recipient and the subject prefilled.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@datestamp.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Datestamp - Feedback (v3.4.5.191206)");
                email.setType("message/rfc822");
                startActivity(email);
                return false;
            }
        });
        PreferenceScreen version = (PreferenceScreen) findPreference("settings_about_version");
        // The version summary is fixed text set here, not read from package info.
        version.setSummary("v3.4.5.191206");
    }
}
