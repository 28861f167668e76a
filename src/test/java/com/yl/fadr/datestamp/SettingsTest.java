/*
 * Drives the settings screen as a user would. The drawer opens it, preferences are tapped by key,
 * dialogs are answered and pressing back hands the result to the home list. Each test then checks
 * the switches and SharedPreferences, the search fields, the app lock password, database
 * encryption, and backup and restore against the external storage folder. Fields keep the main
 * activity, the pending start and the settings controller between helper calls, so openSettings
 * must run before tap and leaveSettings. The @After method undoes the global night mode and the
 * data directory that some tests change.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.cardlist.data.AesCipher;
import app.settings.SettingsFragment;
import app.stamp.StampDatabase;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Kept across openSettings calls, so a second visit returns to the same list.
     */
    MainActivity main;
    /**
     * The start for result recorded from the drawer. leaveSettings needs it to deliver the result.
     */
    ShadowActivity.IntentForResult opened;
    ActivityController<SettingsActivity> shown;
    SettingsActivity settings;
    SettingsFragment fragment;
    final File dataDirectory = Environment.getDataDirectory();

    @After
    public void restoreDayModeAndDataDirectory() {
        // The default night mode is static and outlives a test, so it is reset to day.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
    }

    /**
     * Opens settings from the app's drawer.
     */
    void openSettings() {
        if (main == null) main = launch();
        // Calls the drawer's item handler directly with the settings menu item instead of tapping
        // the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        opened = shadowOf(main).getNextStartedActivityForResult();
        shown = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup();
        settings = shown.get();
        idle();
        // The screen uses android.preference, so the fragment is found through the framework
        // fragment manager rather than the support one.
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Runs the main looper's next 100 ms and the background work it starts. */
    void settle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Presses back in settings and hands its result to the list. */
    void leaveSettings() {
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Feeds settings' result code and intent back to main, as the system would on return, so
        // main's result handling runs.
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
    }

    /** Taps the preference's row in the settings list. */
    void tap(String key) {
        ListView list = fragment.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only rows that are Preferences and carry the key are clicked. The first match wins.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // An unknown key fails the test with that key as the message.
        throw new AssertionError(key);
    }

    /** Types the password into the lock dialog and confirms it. */
    static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and "Settings" is the file the app writes its choices to.
        return context.getSharedPreferences("Settings", 0);
    }

    String cardUnit() {
        RecyclerView list = main.findViewById(R.id.main_view);
        // Reads the unit shown on the first card, which changes between years and days with the
        // use_day choice.
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.card_unit)).getText().toString();
    }

    @Test
    public void settingsFromTheDrawerStoreEachChoiceAndLeavingReloadsTheList() {
        ArrayList<String> trip = stamp("1", "Trip", "20200101");
        trip.set(5, "Dumplings");
        trip.set(8, "");   // as the editor saves a stamp without tags; search needs every field
        store(trip);
        openSettings();
        assertEquals(537, opened.requestCode);
        // A 2020 date is shown in years until days are turned on.
        assertEquals(main.getString(R.string.years), cardUnit());

        // Each pair is a preference key and the SharedPreferences key it writes.
        for (String[] key : new String[][]{{"settings_autoTextColor", "auto_textColor"}, {"settings_useDay", "use_day"},
                {"settings_notificationHintIcon", "notification_icon"}, {"settings_showSecond", "show_second"},
                {"settings_showLunar", "show_lunar"}}) {
            SwitchPreference choice = (SwitchPreference) fragment.findPreference(key[0]);
            boolean was = choice.isChecked();
            tap(key[0]);
            assertEquals(key[0], !was, choice.isChecked());
            // The stored value's default is the old state, so if nothing is written the assertion
            // fails.
            assertEquals(key[1], !was, prefs().getBoolean(key[1], was));
        }

        // The dialog starts from what search uses: every field. Description is unticked.
        tap("settings_searchOption");
        AlertDialog searchIn = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Four fields start ticked.
        assertEquals(4, searchIn.getListView().getCheckedItemCount());
        // Unticks item 2, Description, which leaves the summary "Title | Time | Tag".
        searchIn.getListView().performItemClick(null, 2, 2);
        searchIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Title | Time | Tag", fragment.findPreference("settings_searchOption").getSummary());
        StampDatabase db = new StampDatabase(context);
        // "Dumplings" is only in the description, so it is no longer found once Description is
        // left out of search.
        assertEquals(0, db.searchStamps("Stamp", "Dumplings").size());
        assertEquals(1, db.searchStamps("Stamp", "Trip").size());

        tap("settings_feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("v3.4.5.191206", fragment.findPreference("settings_about_version").getSummary());

        leaveSettings();
        // Leaving settings reloaded the list, so the card now counts days.
        assertEquals(main.getString(R.string.days), cardUnit());

        // A second visit that turns days off again reloads the list too.
        openSettings();
        tap("settings_useDay");
        leaveSettings();
        assertEquals(main.getString(R.string.years), cardUnit());
    }

    @Test
    public void nightModeRecreatesTheScreensInTheNightTheme() {
        openSettings();
        tap("settings_nightMode");
        settle();
        assertTrue(prefs().getBoolean("night_mode", false));
        // Turning night mode on destroys the main activity so it can be recreated in the new
        // theme.
        assertTrue(main.isDestroyed());
        // After recreation the controller holds the new activity instance, which reports changed.
        SettingsActivity recreated = shown.get();
        assertTrue(recreated != settings && recreated.changed);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void lockRefusesAnEmptyPasswordAndClearingItRefusesAWrongOne() {
        openSettings();
        SwitchPreference lock = (SwitchPreference) fragment.findPreference("settings_appLocker");
        tap("settings_appLocker");
        enterPassword("");
        assertEquals(settings.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        // An empty password writes nothing, so very_et still returns the default passed in.
        assertEquals("sd", prefs().getString("very_et", "sd"));

        tap("settings_appLocker");
        enterPassword("1234");
        assertTrue(lock.isChecked());
        assertEquals("ds", prefs().getString("very_et", "sd"));
        // The stored password is the AES output of "1234" made into a String, and the test
        // rebuilds it the same way.
        assertEquals(new String(new AesCipher().encrypt("1234")), prefs().getString("very", null));

        tap("settings_appLocker");
        enterPassword("4321");
        // A wrong password shows a toast and leaves the lock on.
        assertEquals(settings.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertEquals("ds", prefs().getString("very_et", "sd"));

        tap("settings_appLocker");
        enterPassword("1234");
        assertFalse(lock.isChecked());
        assertEquals("sd", prefs().getString("very_et", "sd"));
    }

    @Test
    public void decryptThenEncryptKeepsEveryFieldOfEveryStamp() throws Exception {
        // A stamp with all 17 fields filled, including non-ASCII text, so every column has to
        // survive both passes.
        ArrayList<String> full = new ArrayList<>(Arrays.asList("1", "1", "Trip 東京", "20240210153000",
                "Asia/Tokyo", "Sushi", "#FF8000", "#FFFFFF", "#food#travel", "false", "true", "false",
                "20240301", "false", "M2", "true", "true"));
        ArrayList<String> sparse = stamp("2", "Plain", "20240211");
        ArrayList<String> yearly = stamp("3", "Yearly", "20000315");
        yearly.set(13, "true");
        yearly.set(14, "Y1");
        main = launch();
        store(full, sparse, yearly, stamp("4", "Binned", "20240212"));
        StampDatabase db = new StampDatabase(context);
        ArrayList<ArrayList<String>> before = db.queryStamps("Stamp", null, null);
        openSettings();
        SwitchPreference encrypt = (SwitchPreference) fragment.findPreference("settings_encryptDatabase");

        tap("settings_encryptDatabase");
        assertFalse(encrypt.isChecked());
        // Tapping once turns encryption off, since it was on, and the choice is saved as false.
        assertFalse(prefs().getBoolean("encrypt_database", true));
        // Raw SQL reads the stored bytes without going through the database class. The title is
        // plain UTF-8, and Cipher says "false".
        try (Cursor raw = db.readDb.rawQuery("SELECT Title, Cipher FROM Stamp ORDER BY id", null)) {
            raw.moveToFirst();
            assertEquals("Trip 東京", new String(raw.getBlob(0)));
            assertEquals("false", raw.getString(1));
        }
        ArrayList<ArrayList<String>> plain = db.queryStamps("Stamp", null, null);
        // Only the first 16 fields are compared, because field 16 is the cipher flag that the
        // switch changes.
        for (int i = 0; i < 4; i++) assertEquals(before.get(i).subList(0, 16), plain.get(i).subList(0, 16));

        // The plain rows are stepped (the list reloads on leaving), edited and binned, and stay
        // plain: the app still opens on them.
        leaveSettings();
        HomeListTest.swipe(main, 1, 4);
        StampAdderActivity editor = Robolectric.buildActivity(StampAdderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.stampAdder_title)).setText("Edited");
        HomeListTest.save(main, editor);
        HomeListTest.swipe(main, 3, 8);
        main = launch();
        assertEquals(Arrays.asList("Trip 東京", "Edited", "Yearly"), HomeListTest.titles(main));
        plain = db.queryStamps("Stamp", null, null);
        // The yearly stamp from 2000 was stepped forward by years, and the later year compares
        // greater as a string.
        assertTrue(plain.get(2).get(3).compareTo("2025") > 0);
        // The fourth row, swiped away, has field 11 set to "true".
        assertEquals("true", plain.get(3).get(11));
        // Every row written while encryption is off stays plain.
        assertEquals(Arrays.asList("false"), db.queryStamps("Stamp", null, null).stream().map(row -> row.get(16)).distinct().collect(Collectors.toList()));

        openSettings();
        tap("settings_encryptDatabase");
        assertTrue(((SwitchPreference) fragment.findPreference("settings_encryptDatabase")).isChecked());
        try (Cursor raw = db.readDb.rawQuery("SELECT Title, Cipher FROM Stamp ORDER BY id", null)) {
            raw.moveToFirst();
            // The cipher gives the same bytes for the same text, so the stored blob can be
            // compared with a fresh encryption.
            assertArrayEquals(new AesCipher().encrypt("Trip 東京"), raw.getBlob(0));
            assertEquals("true", raw.getString(1));
        }
        // Turning encryption back on must leave the decoded fields as they were while plain, edits
        // included.
        for (int i = 0; i < 4; i++) assertEquals(plain.get(i).subList(0, 16), db.queryStamps("Stamp", null, null).get(i).subList(0, 16));
    }

    @Test
    public void backupAsksForStorageThenCopiesStampDbAndRestoreMergesByIdKeepingTheBackupsRows() throws Exception {
        // On a device getDataDirectory() is /data and /data/data/<package> the app's folder; here
        // a temporary folder whose data/<package> links to Robolectric's app folder.
        File appData = context.getDatabasePath("Stamp.db").getParentFile().getParentFile();
        File data = new File(appData.getParentFile(), "android-data");
        new File(data, "data").mkdirs();
        Files.createSymbolicLink(new File(data, "data/" + context.getPackageName()).toPath(), appData.toPath());
        // Environment.getDataDirectory() now returns the temporary folder, until @After restores
        // it.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        store(stamp("1", "Kept from backup", "20240101"), stamp("2", "Also from backup", "20240102"));
        openSettings();
        Preference backup = fragment.findPreference("settings_backup");
        Preference restore = fragment.findPreference("settings_restore");

        tap("settings_backup");
        // Without storage permission, backing up asks for write access and asks the user to retry.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(backup.getSummary().toString().endsWith(settings.getString(R.string.please_retry)));
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("settings_restore");
        // With permission but no backup file yet, restore reports that the file is not found.
        assertTrue(restore.getSummary().toString().endsWith(settings.getString(R.string.file_not_find)));

        tap("settings_backup");
        File copy = new File(Environment.getExternalStorageDirectory(), "Datestamp/datestamp.db");
        assertTrue(backup.getSummary().toString().endsWith(settings.getString(R.string.successed)));
        // The backup is a byte copy of Stamp.db, so the two lengths match.
        assertEquals(context.getDatabasePath("Stamp.db").length(), copy.length());

        // Rows 1 and 2 are overwritten after the backup, and row 3 exists only now.
        store(stamp("1", "Replaced", "20240105"), stamp("2", "Replaced too", "20240106"), stamp("3", "Added since", "20240107"));
        tap("settings_restore");
        assertTrue(restore.getSummary().toString().endsWith(settings.getString(R.string.successed)));
        // Restore keeps the backup's rows for ids it holds and keeps row 3, which the backup
        // lacks.
        assertEquals(Arrays.asList("Kept from backup", "Also from backup", "Added since"), new StampDatabase(context)
                .queryStamps("Stamp", null, null).stream().map(row -> row.get(2)).collect(Collectors.toList()));
    }
}
