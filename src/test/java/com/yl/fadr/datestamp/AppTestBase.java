package com.yl.fadr.datestamp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;

import org.robolectric.RuntimeEnvironment;

import app.stamp.CardAdapter;
import app.stamp.StampDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Starts each test as a new process would (no cards or activities left from earlier tests), runs AsyncTasks' background work when the main looper
 * is idle (as a device does, after the frame that follows execute()), and builds stamps through the
 * app's own database code.
 */
public abstract class AppTestBase {
    public static PausedExecutorService background = new PausedExecutorService();
    public Context context;
    public TimeZone deviceZone;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // Stamps are kept in UTC; the device clock is read in the same zone.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowPausedAsyncTask.overrideExecutor(background);
        CardAdapter.cards.clear();
        ReflectionHelpers.<ArraySet<?>>getStaticField(AppCompatDelegate.class, "sActiveDelegates").clear();
    }

    @After
    public void tearDownApp() {
        // Every screen installs CrashHandler, which would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        TimeZone.setDefault(deviceZone);
    }

    /**
     * A Stamp row in StampDatabaseHelper.COLUMNS order: id, Orders, Title, Date, TimeZone,
     * Description, Color, TextColor, Tag, Notification, Favorite, Bin, BinDate, Period, PeriodTime,
     * Lunar, Cipher. Tag and Description are "" when empty, as the adder stores them.
     */
    public static ArrayList<String> stamp(String id, String title, String date) {
        return new ArrayList<>(Arrays.asList(id, id, title, date, "UTC", "", "#008080", null, "",
                "false", "false", "false", null, "false", null, "false", "true"));
    }

    @SafeVarargs
    public final void store(ArrayList<String>... stamps) {
        new StampDatabase(context).rewriteStamps(new ArrayList<>(Arrays.asList(stamps)));
    }

    /**
     * Starts the app as the launcher does and returns the MainActivity that SetUpActivity opens.
     */
    public MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, launcher).setup().get();
        Intent next = shadowOf(setUp).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
