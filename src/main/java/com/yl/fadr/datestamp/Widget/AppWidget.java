/*
 * Drives a home-screen widget that shows one stamp's title, how many days lie between today and
 * the stamp's date, and whether that date is today, past or ahead. Widget rows from
 * StampDatabase.getWidgets() hold title, date, color, background color, text size and widget id at
 * indexes 0 to 5. A row with a null widget id is claimed by the first widget that renders it.
 * onUpdate builds each widget's RemoteViews, wires taps to SetUpActivity and
 * WidgetSettingsActivity, and schedules a repeating alarm. That alarm's broadcast comes back
 * through onReceive, which reruns onUpdate for every widget of this provider. onDeleted and
 * onDisabled cancel the alarm and remove Widget rows.
 */
package com.yl.fadr.datestamp.Widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.graphics.ColorUtils;

import app.stamp.StampDatabase;
import app.stamp.StampDatabaseHelper;

import com.yl.fadr.datestamp.R;
import com.yl.fadr.datestamp.SetUpActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class AppWidget extends AppWidgetProvider {

    /**
     * A result of ColorUtils.calculateLuminance below 0.3 gets white text; 0.3 or above gets black or the stamp color.
     */
    public final double luminanceThreshold = 0.3;

    /**
     * Runs for each batch of removed widgets. It cancels the shared daily alarm and deletes each
     * removed widget's row from the Widget table.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SQLiteOpenHelper stampDbHelper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
        SQLiteDatabase writeDb = stampDbHelper.getWritableDatabase();
        stampDbHelper.getReadableDatabase();

        final String ACTION_AUTO_UPDATE = "com.yl.fadr.datestamp.Widget.AppWidget.ACTION_AUTO_UPDATE_WIDGET";

        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction(ACTION_AUTO_UPDATE);


        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same action match the PendingIntent built in scheduleDailyUpdate,
        // so this cancels the one daily alarm shared by all widgets. It comes back only when
        // onUpdate next renders a widget that has a row.
        alarm.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));


        for (int appWidgetId : appWidgetIds) {
            // Also cancels any broadcast registered with the widget id as its request code.
            alarm.cancel(PendingIntent.getBroadcast(context, appWidgetId, intent, 0));
            String widgetIdString = String.valueOf(appWidgetId);
            // Deletes every Widget row whose WidgetId equals this id. Rows still unclaimed (null
            // id) are kept.
            writeDb.delete("Widget", "WidgetId = ?", new String[]{widgetIdString});

        }
        stampDbHelper.close();

    }

    /**
     * Runs once the last widget is gone. It cancels the daily alarm and empties the Widget table.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        final String ACTION_AUTO_UPDATE = "com.yl.fadr.datestamp.Widget.AppWidget.ACTION_AUTO_UPDATE_WIDGET";


        Intent updateIntent = new Intent(context, AppWidget.class);
        updateIntent.setAction(ACTION_AUTO_UPDATE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(PendingIntent.getBroadcast(context, 0, updateIntent, 0));

        SQLiteOpenHelper stampDbHelper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
        SQLiteDatabase writeDb = stampDbHelper.getWritableDatabase();
        stampDbHelper.getReadableDatabase();

        writeDb.delete("Widget", null, null);
        // VACUUM rebuilds the database file so the space freed by the delete is given back.
        writeDb.execSQL("VACUUM");
        stampDbHelper.close();
    }

    /**
     * Renders each widget id on its own: it starts from the "Click to set a stamp" defaults and
     * then looks for the first Widget row that is unclaimed or carries this id.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            String widgetIdString = String.valueOf(appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_v2);


            // try to set default value for first instance
            views.setTextViewText(R.id.widget_1, "Click to set a stamp");
            views.setTextViewText(R.id.widget_2,"");
            views.setTextViewText(R.id.widget_3,"");

            // get widget information from data base
            String title = ""; // title
            String color = ""; // color
            String backgroundColor = ""; // background color
            String textSize = ""; // text size
            // A new StampDatabase is opened for each widget and closed after that widget's views
            // are pushed.
            StampDatabase stampDb = new StampDatabase(context);
            ArrayList<ArrayList<String>> widgets = stampDb.getWidgets(); // get all widget info, create one list per row
            // i is declared outside the loop. After a break it points at the matched row, and
            // otherwise it ends equal to widgets.size(), which the fallback below tests.
            int i = 0;
            if (widgets.size() != 0) { // not empty
                for (i = 0; i < widgets.size(); i++) {
                    // check if widget is put by current widget
                    if (widgets.get(i).get(5) == null || widgets.get(i).get(5).equals(widgetIdString)) {
                        // last saved stamp
                        if (widgets.get(i).size() != 0) {
                            try {
                                title = widgets.get(i).get(0); // title
                                // Index 5 is the row's WidgetId. When it is null, this widget
                                // claims the row. The update matches on Title, so every Widget row
                                // with this title gets this id.
                                String setColor = widgets.get(i).get(5);
                                if (setColor == null) {
                                    // set current appWidgetId to this widget
                                    ContentValues values = new ContentValues();
                                    values.put("WidgetId", widgetIdString);
                                    stampDb.writeDb.update("Widget", values, "Title = ?", new String[]{title});
                                    values.clear();
                                }

                                // get this stamp's time zone (id ) for updating and calculating
                                String tZId = stampDb.getColumnValues("Stamp", "TimeZone", "Title", title).get(0);
                                Calendar localDate = Calendar.getInstance(TimeZone.getTimeZone(tZId));

                                String pattern;
                                // Dates are stored as 8 characters (yyyyMMdd) or longer with a
                                // time. A longer value keeps its first 8 characters plus "0000",
                                // so the stamp is compared as midnight and the row list now holds
                                // a 12-character date.
                                if (widgets.get(i).get(1).length() != 8) { // have time
                                    String notTime = widgets.get(i).get(1).substring(0, 8);
                                    notTime = notTime + "0000";
                                    widgets.get(i).set(1, notTime);
                                    pattern = "yyyyMMddHHmm";
                                } else {
                                    pattern = "yyyyMMdd";
                                }
                                // calculate the date remaining
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                                NumberFormat formatter = new DecimalFormat("00");

                                String yearToday = String.valueOf(localDate.get(Calendar.YEAR));

                                String monthTodayString = String.valueOf(formatter.format(localDate.get(Calendar.MONTH) + 1)); // month start from 0
                                String dayToday = String.valueOf(formatter.format(localDate.get(Calendar.DATE)));
                                String todayString = yearToday+monthTodayString+dayToday;
                                // Today's string gets the same "0000" suffix, so it parses with
                                // the same 12-character pattern as the stamp.
                                if (widgets.get(i).get(1).length() == 12) {
                                    todayString = todayString+"0000";
                                }
                                Date today = simpleDateFormat.parse(todayString);
                                Date stampDate = simpleDateFormat.parse(widgets.get(i).get(1));
                                long diffDays = stampDate.getTime() - today.getTime();
                                // Both are midnights, so only a daylight-saving change between them
                                // leaves an hour over or short; rounding drops it. A stamp five days
                                // ahead gives 432,000,000 ms / 86,400,000 = 5.
                                int daydiff = (int) Math.round((double) diffDays / (3600 * 24 * 1000));
                                views.setTextViewText(R.id.widget_1, title);
                                // The label beside the number carries the direction, so only the
                                // magnitude is shown.
                                views.setTextViewText(R.id.widget_2, String.valueOf(Math.abs(daydiff)));
                                color = widgets.get(i).get(2).replace("##", "#FF"); // color, "##RRGGBB" read as opaque
                                // An empty color leaves the title's look unchanged and falls back
                                // to teal for the day-count text below. A malformed color makes
                                // parseColor throw into the catch.
                                if (color.length() != 0) {
                                    views.setInt(R.id.widget_1, "setBackgroundColor", Color.parseColor(color));
                                    if (ColorUtils.calculateLuminance(Color.parseColor(color)) < luminanceThreshold) {
                                        views.setTextColor(R.id.widget_1, Color.WHITE);
                                    } else {
                                        views.setTextColor(R.id.widget_1, Color.BLACK);
                                    }
                                } else {
                                    color = "#FF008080";
                                }
                                int viewId;
                                String dateString;
                                // On the day itself, the "today" text replaces the number 0 in
                                // widget_2, and widget_3 keeps its empty default.
                                if (daydiff == 0) {
                                    dateString = context.getString(R.string.today);
                                    viewId = R.id.widget_2;
                                } else {
                                    if (daydiff < 0) {
                                        dateString = context.getString(R.string.days_ago);
                                    } else {
                                        dateString = context.getString(R.string.days_later);
                                    }
                                    viewId = R.id.widget_3;
                                }

                                views.setTextViewText(viewId, dateString);
                                backgroundColor = widgets.get(i).get(3); // background color

                                // apply the widget background color (#AARRGGBB)
                                if (!TextUtils.isEmpty(backgroundColor) && backgroundColor.length() == 9) {
                                    views.setInt(R.id.widget_ll, "setColorFilter", Color.parseColor(backgroundColor));
                                    views.setInt(R.id.widget_ll, "setImageAlpha", Color.alpha(Color.parseColor(backgroundColor)));
                                    // A dark background gets white count and label text. Otherwise
                                    // they take the stamp color, or teal when the stamp has none.
                                    if (ColorUtils.calculateLuminance(Color.parseColor(backgroundColor)) < luminanceThreshold) {
                                        views.setTextColor(R.id.widget_2, Color.WHITE);
                                        views.setTextColor(R.id.widget_3, Color.WHITE);
                                    } else {
                                        views.setTextColor(R.id.widget_2, Color.parseColor(color));
                                        views.setTextColor(R.id.widget_3, Color.parseColor(color));
                                    }
                                    // The "#" is dropped so the settings screen receives 8 hex
                                    // digits, alpha first.
                                    backgroundColor = backgroundColor.replace("#", "");
                                }
                                textSize = widgets.get(i).get(4); // text size
                                if (!TextUtils.isEmpty(textSize)) {
                                    // Only the label text is resized, in sp. A non-numeric value
                                    // throws into the catch.
                                    views.setTextViewTextSize(R.id.widget_3, TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(textSize));
                                }
                            } catch (Exception e) {
                                // the background color is not passed on after a failure
                                backgroundColor = "";
                                e.printStackTrace();
                            }
                        } else {
                            views.setTextViewText(R.id.widget_2, "plz select stamp in settings first"); // if not stamp, show this while touch settings icon
                        }
                        // jump to setting page if touch the settings icon
                        Intent intent = new Intent(context, SetUpActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                        views.setOnClickPendingIntent(R.id.widget_2, pendingIntent);

                        // jump to widget settings page if touch the widget title
                        Intent widgetSettings = new Intent(context, WidgetSettingsActivity.class);
                        widgetSettings.putExtra("passThis", "YES");
                        widgetSettings.putExtra("Title", title);
                        widgetSettings.putExtra("TextSize", textSize);
                        widgetSettings.putExtra("BackgroundColor", backgroundColor);
                        widgetSettings.putExtra("WidgetId", widgetIdString);
                        // PendingIntents that differ only in extras are treated as equal. A random
                        // request code keeps each widget's settings intent, with its own WidgetId
                        // and Title, from reusing another's.
                        pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), widgetSettings, 0);
                        views.setOnClickPendingIntent(R.id.widget_1, pendingIntent);

                        // Rescheduling with the same request code and action replaces the existing
                        // alarm rather than adding another.
                        scheduleDailyUpdate(context);
                        break;
                    }
                }
            }
            // if no widget is put by current widget, set default value
            if (i == widgets.size() || widgets.size() == 0) {
                views.setTextViewText(R.id.widget_1, "Click to set a stamp");
                views.setTextViewText(R.id.widget_2, "");
                views.setTextViewText(R.id.widget_3, "");
                Intent widgetSettings = new Intent(context, WidgetSettingsActivity.class);
                widgetSettings.putExtra("passThis", "NO");
                widgetSettings.putExtra("WidgetId", widgetIdString);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), widgetSettings, 0);
                views.setOnClickPendingIntent(R.id.widget_1, pendingIntent);
            }
            // update information on RemoteViews
            appWidgetManager.updateAppWidget(appWidgetId, views);
            stampDb.dbHelper.close();

        }
    }


    /**
     * Sets the shared alarm that broadcasts the auto-update action once a day, starting just after
     * the coming local midnight.
     */
    public void scheduleDailyUpdate(Context context) {
        // updating at the beginning of the day
        long time;

        // use alarm manager to update the stamp
        final String ACTION_AUTO_UPDATE = "com.yl.fadr.datestamp.Widget.AppWidget.ACTION_AUTO_UPDATE_WIDGET";

        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction(ACTION_AUTO_UPDATE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The device's default zone is used here, not the stamp's zone used for the day count.
        Calendar midnight = Calendar.getInstance(TimeZone.getDefault());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // The next midnight: a start time already past would fire at once, and the update it
        // brings would schedule it again. Then every 86,400,000 ms (24 h). RTC does not wake the device.
        midnight.set(Calendar.MILLISECOND, 1);
        midnight.add(Calendar.DATE, 1);
        time = midnight.getTimeInMillis();

        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarm.setRepeating(AlarmManager.RTC, time, 24 * 60 * 60 * 1000, pending);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // the first widget is put
    }

    /**
     * super dispatches the standard widget broadcasts first. onUpdate then runs again for every
     * id, which is how the custom alarm action, ignored by super, refreshes the widgets. With no
     * widgets left, ids is empty and nothing is drawn.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidget.class));
        this.onUpdate(context,
                AppWidgetManager.getInstance(context),
                ids);
    }


}
