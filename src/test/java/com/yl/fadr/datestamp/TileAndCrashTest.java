/*
 * Checks the quick-settings tile and the crash handler. The tile test drives the service through
 * the system's calls, then follows the click to the adder. The crash test builds a /data tree in a
 * temporary folder and points Environment at it through a shadow. It then raises an uncaught
 * exception while a SecurityManager turns the handler's exit into an exception. Finally it checks
 * the pruned logs, the database backup and the report screen opened by the handler's intent.
 */
package com.yl.fadr.datestamp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.service.quicksettings.Tile;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yl.fadr.datestamp.Service.QSTile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import app.cardlist.data.CrashHandler;

/**
 * The quick-settings tile, and the crash report after an uncaught exception.
 */
@RunWith(RobolectricTestRunner.class)
public class TileAndCrashTest extends AppTestBase {

    /**
     * Holds the /data tree for the crash test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    /** The device's /data, kept in a temporary folder instead of the host's. */
    @Implements(Environment.class)
    public static class ShadowDataDirectory extends ShadowEnvironment {
        /**
         * Set by the test before the handler runs, and read statically by the shadowed
         * getDataDirectory.
         */
        static File data;

        @Implementation
        protected static File getDataDirectory() {
            return data;
        }
    }

    @Test
    public void tileIsInactiveWithItsIconAndClickOpensTheAdder() {
        // The system binds the tile, adds it, shows it, and the user taps it.
        QSTile tile = Robolectric.buildService(QSTile.class).create().get();
        // Called in the order the system uses, before the tile's state and icon are read.
        tile.onTileAdded();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(R.drawable.ic_fab_add, tile.getQsTile().getIcon().getResId());

        tile.onClick();

        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(StampAdderActivity.class.getName(), open.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as this service.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the adder from the sent intent checks that it opens.
        Robolectric.buildActivity(StampAdderActivity.class, open).setup();
    }

    @Test
    @Config(shadows = ShadowDataDirectory.class)
    public void uncaughtExceptionWritesLogBacksUpDatabaseAndShowsReport() throws Exception {
        // Set before launch so the handler sees this folder as /data.
        ShadowDataDirectory.data = device.newFolder("data");
        File app = new File(ShadowDataDirectory.data, "data/com.yl.fadr.datestamp");
        File logs = new File(app, "CrashLog");
        assertTrue(logs.mkdirs());
        // Six empty old logs show how many the handler keeps.
        for (int i = 0; i < 6; i++) {
            assertTrue(new File(logs, "crash-old-" + i + ".txt").createNewFile());
        }
        store(stamp("1", "Birthday", "20240210"));
        // The database where the device keeps it.
        File database = new File(app, "databases/Stamp.db");
        assertTrue(database.getParentFile().mkdirs());
        // Copies the database to its path under /data, the file the handler backs up.
        Files.copy(context.getDatabasePath("Stamp.db").toPath(), database.toPath());
        shadowOf((Application) context).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Clearing the singleton makes launch install a new handler.
        CrashHandler.instance = null; // a new process
        launch(); // every screen installs the handler

        SecurityManager system = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException, so the handler's
        // exit can be observed without ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Thread main = Thread.currentThread();
        try {
            // What the JVM does with an exception nothing caught on the main thread.
            main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom für 生日"));
            fail("the handler should end the process");
        } catch (SecurityException exit) {
            // The handler exits with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // Restored in finally, so later tests run with the original manager and no leftover
            // handler.
            System.setSecurityManager(system);
            CrashHandler.instance = null;
        }

        // One of the old logs is kept, and the new one is written.
        File[] written = logs.listFiles();
        // Of the six old logs and the new one, two files remain: one empty old log and the written
        // report.
        assertEquals(2, written.length);
        // listFiles gives no order, so the non-empty file is taken as the new log.
        File log = written[0].length() > 0 ? written[0] : written[1];
        // Decoded as UTF-8; the assertions match only the ASCII start of the message.
        String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("versionName=3.4.5.191206"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Datestamp").listFiles();
        assertEquals(1, backups.length);
        // The backup on external storage must be byte for byte the database file.
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(backups[0].toPath()));

        Intent sent = shadowOf((Application) context).getNextStartedActivity();
        // After writing, the handler starts the report screen with this action.
        assertEquals("com.yl.fadryl.datestamp.SEND_LOG", sent.getAction());
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, sent).setup().get();
        // The report's content view is a ScrollView whose first child is the TextView.
        ScrollView page = (ScrollView) ((ViewGroup) crash.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) page.getChildAt(0)).getText().toString();
        assertTrue(text.startsWith("java.lang.IllegalStateException: boom"));
        // The log follows, as it was written.
        assertTrue(text.endsWith("\n\n" + report));
    }
}
