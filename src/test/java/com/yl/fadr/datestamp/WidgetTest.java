/*
 * Drives the home-screen widget in Robolectric's widget host. Stamps are seeded, widgets are
 * created, and the screen, the settings activity or a system broadcast changes them; the test then
 * reads the host's views and the database's widget rows. Widget rows link a widget id to a stamp's
 * title and date along with the colour and text size. Counts are whole days, measured in each
 * stamp's own zone.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yl.fadr.datestamp.Widget.AppWidget;
import com.yl.fadr.datestamp.Widget.WidgetSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.stamp.StampDatabase;

/**
 * The home-screen widget in Robolectric's widget host, its settings screen, and the
 * broadcasts the system sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {
    /**
     * Eight-digit day format, matching the date strings the stamps store.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static String today(String zone, long plusDays) {
        // Today's date in the given zone shifted by plusDays, e.g. today("UTC", -3) is three UTC
        // days ago.
        return LocalDate.now(ZoneId.of(zone)).plusDays(plusDays).format(DAY);
    }

    private static ArrayList<String> stamp(String id, String title, String date, String zone) {
        // Same as the base stamp but with column 4, the zone, set.
        ArrayList<String> stamp = stamp(id, title, date);
        stamp.set(4, zone);
        return stamp;
    }

    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) host().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The broadcast the system sends a provider for its widgets, e.g. after they are bound. */
    private void systemUpdate(int... widgetIds) {
        // Addressed explicitly to AppWidget so the provider receives it; idle() lets the delivery
        // run before the views are read.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, AppWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
        idle();
    }

    private ArrayList<ArrayList<String>> rows() {
        // Widget rows; the tests read entry 3 as the colour, 4 as the text size and 5 as the
        // widget id.
        return new StampDatabase(context).getWidgets();
    }

    @Test
    public void placedWidgetIsSetUpInSettingsAndRedrawnDaily() throws Exception {
        // A date with a time part, 0930, three UTC days back.
        ArrayList<String> trip = stamp("2", "Trip", today("UTC", -3) + "0930");
        trip.set(5, "Flights at 9");
        trip.set(6, "#FFC107");
        ArrayList<String> binned = stamp("4", "Old", "20200101");
        binned.set(11, "true");
        // Someday has an empty date and Old is binned, so only Exam and Trip reach the spinner.
        store(stamp("1", "Exam", today("UTC", 5)), trip, stamp("3", "Someday", ""), binned);
        int id = host().createWidget(AppWidget.class, R.layout.widget_layout_v2);
        // A widget with no row yet shows the prompt.
        assertEquals("Click to set a stamp", text(id, R.id.widget_1));

        host().getViewFor(id).findViewById(R.id.widget_1).performClick();
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, open).setup().get();
        Spinner list = settings.findViewById(R.id.widgetSettings_list);
        // Only stamps with a date, out of the bin, are offered.
        assertEquals(2, list.getCount());
        // The framework's own path: the choice is reported once the row is laid out, as on a
        // device (Robolectric's setSelection(int) reports it before, with no row view).
        list.setSelection(1, true);
        // Lets the pending selection callback run before the fields are filled in.
        idle();
        ((EditText) settings.findViewById(R.id.widgetSettings_textSize)).setText("20");
        ((EditText) settings.findViewById(R.id.widgetSettings_backgroundColor)).setText("000000");
        ((EditText) settings.findViewById(R.id.widgetSettings_backgroundOpacity)).setText("50");
        settings.findViewById(R.id.widgetSettings_save).performClick();
        idle();

        assertTrue(settings.isFinishing());
        View widget = host().getViewFor(id);
        TextView title = widget.findViewById(R.id.widget_1);
        TextView count = widget.findViewById(R.id.widget_2);
        TextView label = widget.findViewById(R.id.widget_3);
        assertEquals("Trip", title.getText().toString());
        // Trip is three days back, so the count is 3 and the label is days ago.
        assertEquals("3", count.getText().toString());
        assertEquals("days ago", label.getText().toString());
        // The title bar takes the stamp's colour, dark text on a light one.
        assertEquals(0xFFFFC107, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        // A half-transparent black background, with white text over it.
        ImageView background = widget.findViewById(R.id.widget_ll);
        // Opacity 50 is half of 255, 127.5, stored as 127 or 0x7F. The same alpha on the black
        // colour gives the filter 0x7F000000.
        assertEquals(0x7F, background.getImageAlpha());
        assertEquals(new PorterDuffColorFilter(0x7F000000, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
        assertEquals(Color.WHITE, count.getCurrentTextColor());
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, settings.getResources().getDisplayMetrics()),
                label.getTextSize(), 0.01f);

        // Renaming the stamp and moving its date in the editor carries the widget along; the daily
        // alarm redraws it.
        MainActivity main = launch();
        // 4 is the value of ItemTouchHelper.LEFT. The swipe starts the editor for a result, whose
        // intent is built next.
        HomeListTest.swipe(main, HomeListTest.titles(main).indexOf("Trip"), 4);
        StampAdderActivity editor = Robolectric.buildActivity(StampAdderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.stampAdder_title)).setText("Trip home");
        editor.findViewById(R.id.stampAdder_datePicker).performClick();
        LocalDate moved = LocalDate.now(ZoneId.of("UTC")).plusDays(2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based.
        date.updateDate(moved.getYear(), moved.getMonthValue() - 1, moved.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        HomeListTest.save(main, editor);
        ScheduledAlarm daily = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats every 24 hours.
        assertEquals(24 * 60 * 60 * 1000L, daily.interval);
        // From the next midnight on: one already past would fire at once, again and again.
        assertEquals(LocalDate.now(ZoneId.of("UTC")).plusDays(1).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli() + 1, daily.triggerAtTime);
        // Sending the alarm's PendingIntent and idling redraws the widget from the edited stamp.
        daily.operation.send();
        idle();
        assertEquals("Trip home", text(id, R.id.widget_1));
        // The date moved two days ahead, so the count is 2 and the label is days later.
        assertEquals("2", text(id, R.id.widget_2));
        assertEquals("days later", text(id, R.id.widget_3));
    }

    @Test
    public void dayCountIsWholeDaysInTheStampsZoneAcrossMidnightAndDaylightSaving() {
        // The device's clocks went back 10 days ago and go forward in 10 days: today is on
        // standard time, UTC+0.
        LocalDate today = LocalDate.now(ZoneId.of("UTC"));
        LocalDate forward = today.plusDays(10);
        LocalDate back = today.minusDays(10);
        // The start date falls after the end date, so summer time wraps around the year end. Today
        // is outside it, on UTC+0, while dates 11 days away lie inside it, on UTC+1. A millisecond
        // division would then see 11 days minus an hour and give 10.
        TimeZone.setDefault(new SimpleTimeZone(0, "Daylight", forward.getMonthValue() - 1, forward.getDayOfMonth(), 0,
                2 * 3600000, back.getMonthValue() - 1, back.getDayOfMonth(), 0, 2 * 3600000, 3600000));
        // title, zone, date, count shown, label
        String[][] cases = {
                {"Tonight", "UTC", today("UTC", 0) + "2359", "Today", ""},
                {"Last night", "UTC", today("UTC", -1) + "2359", "1", "days ago"},
                {"Next midnight", "UTC", today("UTC", 1) + "0000", "1", "days later"},
                // Their days always differ, so each is 'Today' only in its own zone.
                {"Line Islands", "Pacific/Kiritimati", today("Pacific/Kiritimati", 0), "Today", ""},
                {"Baker Island", "Etc/GMT+12", today("Etc/GMT+12", 0), "Today", ""},
                {"After spring", "UTC", today("UTC", 11), "11", "days later"},
                {"Before autumn", "UTC", today("UTC", -11), "11", "days ago"},
        };
        ArrayList<ArrayList<String>> stamps = new ArrayList<>();
        // One widget per case, so each count is drawn independently.
        int[] ids = host().createWidgets(AppWidget.class, R.layout.widget_layout_v2, cases.length);
        for (int i = 0; i < cases.length; i++) {
            stamps.add(stamp(String.valueOf(i + 1), cases[i][0], cases[i][2], cases[i][1]));
            // Each widget row stores its case's title and date under its own widget id.
            new StampDatabase(context).insertWidget(cases[i][0], cases[i][2], "#008080", String.valueOf(ids[i]));
        }
        // Replaces the stored stamps with these rows, so each stamp's zone is the one its widget
        // counts in.
        new StampDatabase(context).rewriteStamps(stamps);

        // A single update broadcast for all ids draws every widget.
        systemUpdate(ids);

        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], text(ids[i], R.id.widget_1));
            // The case title is the failure message, naming which case broke.
            assertEquals(cases[i][0], cases[i][3], text(ids[i], R.id.widget_2));
            assertEquals(cases[i][0], cases[i][4], text(ids[i], R.id.widget_3));
        }
    }

    @Test
    public void removingWidgetDropsOnlyItsRow() {
        store(stamp("1", "Exam", today("UTC", 5)));
        // Two widgets share one stamp, so deleting one must not touch the other's row.
        int[] ids = host().createWidgets(AppWidget.class, R.layout.widget_layout_v2, 2);
        for (int id : ids) {
            new StampDatabase(context).insertWidget("Exam", today("UTC", 5), "#008080", String.valueOf(id));
        }

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, AppWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        idle();

        assertEquals(1, rows().size());
        // The remaining row belongs to the second widget.
        assertEquals(String.valueOf(ids[1]), rows().get(0).get(5));
    }

    @Test
    public void settingsKeepTextSizeFrom12To32AndTurnOpacityIntoAlpha() {
        store(stamp("1", "Exam", today("UTC", 5)));
        int id = host().createWidget(AppWidget.class, R.layout.widget_layout_v2);
        StampDatabase db = new StampDatabase(context);
        // The older "##RRGGBB" form of an opaque colour.
        db.insertWidget("Exam", today("UTC", 5), "##008080", String.valueOf(id));
        db.updateField("Widget", "WidgetId", String.valueOf(id), "TextSize", "16");
        db.updateField("Widget", "WidgetId", String.valueOf(id), "BackgroundColor", "#ff336699");
        // Draws with the saved size, 16 sp, before the settings screen is opened.
        systemUpdate(id);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()),
                ((TextView) host().getViewFor(id).findViewById(R.id.widget_3)).getTextSize(), 0.01f);
        // size typed, opacity typed, size saved, colour saved
        String[][] cases = {
                {"40", "5", "16", "#0c336699"},
                {"32", "150", "32", "#ff336699"},
        };
        // Typed size 40 is outside 12 to 32, so the saved 16 stays. Opacity 5 is 5 percent of 255,
        // 12.75, stored as 12 or 0x0c, replacing the alpha byte while 336699 stays. In the second
        // case, 32 is accepted as the upper bound and 150 gives the full alpha ff.
        for (String[] c : cases) {
            host().getViewFor(id).findViewById(R.id.widget_1).performClick();
            Intent open = shadowOf((Application) context).getNextStartedActivity();
            WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, open).setup().get();
            ((EditText) settings.findViewById(R.id.widgetSettings_textSize)).setText(c[0]);
            ((EditText) settings.findViewById(R.id.widgetSettings_backgroundOpacity)).setText(c[1]);
            settings.findViewById(R.id.widgetSettings_save).performClick();
            idle();
            // Entry 4 is the saved size and entry 3 the saved colour.
            assertEquals(c[2], rows().get(0).get(4));
            assertEquals(c[3], rows().get(0).get(3));
        }
        // Reopened and cancelled, the settings leave the saved colour as it was.
        host().getViewFor(id).findViewById(R.id.widget_1).performClick();
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        Robolectric.buildActivity(WidgetSettingsActivity.class, open).setup().get().findViewById(R.id.widgetSettings_cancel).performClick();
        idle();
        // Cancel writes nothing, so the colour from the last save remains.
        assertEquals("#ff336699", rows().get(0).get(3));
    }
}
