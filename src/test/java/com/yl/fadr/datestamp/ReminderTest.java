/*
 * Stores stamps that have a reminder on, then plays out each step through Robolectric shadows. The
 * earliest scheduled alarm's PendingIntent is sent, the service started by the receiver is run on
 * its worker looper, and the test reads the posted notification, the next scheduled alarm and the
 * stamp's Notification column. Helpers build reminder rows, pick due times far from the current
 * time of day and run the started service. Repeating reminders are expected at the first step that
 * is not in the past, and one-off reminders clear their flag.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.yl.fadr.datestamp.Receiver.AlermReceiver;
import com.yl.fadr.datestamp.Service.BackgroundIntentService;
import com.yl.fadr.datestamp.Widget.AppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.boot.BootService;
import app.stamp.StampDatabase;

/**
 * A stamp's alarm and the boot broadcast, delivered to AlermReceiver as the device
 * would, and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {
    /**
     * Builds a stamp row whose date is due formatted with pattern, so a 14-character pattern keeps
     * seconds and a 12-character one drops them. Field 9 is set to "true", and tests later read it
     * back through the Notification column. With a period such as "D7", "M1" or "Y1", field 13 is
     * also set to "true" and field 14 holds the period.
     */
    private static ArrayList<String> reminder(String id, String title, Calendar due, String pattern, String period) {
        ArrayList<String> stamp = stamp(id, title, new SimpleDateFormat(pattern).format(due.getTime()));
        stamp.set(9, "true");
        if (period != null) {
            stamp.set(13, "true");
            stamp.set(14, period);
        }
        return stamp;
    }

    /** About 12 hours from now at :20:45.001, moved by amount of field: never near now's time of day. */
    private static Calendar due(int field, int amount) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 12);
        due.set(Calendar.MINUTE, 20);
        due.set(Calendar.SECOND, 45);
        due.set(Calendar.MILLISECOND, 1);
        // The shift is applied after the time is fixed. For example, due(Calendar.DATE, -3) lands
        // about two and a half days in the past, still at :20:45.
        due.add(field, amount);
        return due;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private String flag(String id) {
        // Reads the Notification column of the stamp row with that id and returns the first match
        // as a string, such as "true" or "false".
        return new StampDatabase(context).getColumnValues("Stamp", "Notification", "id", id).get(0);
    }

    /** Runs the service AlermReceiver started, as the system does, through its worker thread. */
    private <T extends Service> T runStartedService(Class<T> type) {
        // Takes the last service start that was recorded and fails if it started a different
        // class, so each call checks which service the receiver chose.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Runs onStartCommand with flags 0 and startId 1. An IntentService only queues the intent
        // there and handles it on its own thread.
        T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread "IntentService[" plus the name given to it.
            // Idling that looper runs the queued onHandleIntent work, which would otherwise never
            // run in the test.
            if (looper.getThread().getName().equals("IntentService[" + type.getSimpleName() + "]")) {
                shadowOf(looper).idle();
            }
        }
        return service;
    }

    /** The earliest alarm goes off: its broadcast reaches AlermReceiver, which starts the service. */
    private BackgroundIntentService fireNextAlarm() throws Exception {
        // Sending the saved PendingIntent delivers the broadcast. idle() then lets the receiver
        // run and start the service.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        return runStartedService(BackgroundIntentService.class);
    }

    @Test
    public void alarmPostsReminderOpeningTheCardAndSchedulesTheNext() throws Exception {
        Calendar due = due(Calendar.DATE, -3);
        ArrayList<String> dentist = reminder("1", "Dentist", due, "yyyyMMddHHmmss", "D1");
        dentist.set(5, "Bring the card");
        store(dentist);

        BackgroundIntentService service = fireNextAlarm();

        // From O on the service must go foreground once started with startForegroundService.
        assertTrue(shadowOf(service).getLastForegroundNotificationId() != 0);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The stored date had seconds, so the notification text is expected with seconds in
        // slash-separated form.
        String when = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(due.getTime());
        assertEquals("Dentist", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(when, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded text is the date line, a newline and the stamp's description (field 5).
        assertEquals(when + "\nBring the card", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Opening the notification's content intent must show the card of the stamp it came from.
        CardInfoActivity card = Robolectric.buildActivity(CardInfoActivity.class, open).setup().get();
        assertEquals("Dentist", ((TextView) card.findViewById(R.id.cardInfo_title)).getText().toString());

        // One day at a time from the due date, the first reminder still ahead is today's or tomorrow's.
        ScheduledAlarm next = alarms().getNextScheduledAlarm();
        // Trace: due is about 2.5 days ago. Stepping one day gives about 1.5 days ago, then 0.5
        // days ago, then about 12 hours ahead, so three days are added.
        due.add(Calendar.DATE, 3);
        assertEquals(due.getTimeInMillis(), next.triggerAtTime);
        Intent nextIntent = shadowOf(next.operation).getSavedIntent();
        assertEquals(AlermReceiver.class.getName(), nextIntent.getComponent().getClassName());
        // The Date extra carries the next due time to the minute, without seconds.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").format(due.getTime()), nextIntent.getStringExtra("Date"));
        assertEquals("true", flag("1"));
    }

    @Test
    public void repeatStepsByDaysMonthsOrYearsKeepingTheTime() throws Exception {
        // Seconds differ from minutes, and only the 12-character date has none.
        Calendar weekly = due(Calendar.DATE, -10);
        Calendar monthly = due(Calendar.MONTH, -2);
        // Day 15 exists in every month, so adding months or years keeps the day and the expected
        // date never clamps to a month's end.
        monthly.set(Calendar.DATE, 15);
        monthly.set(Calendar.SECOND, 0);
        Calendar yearly = due(Calendar.YEAR, -3);
        yearly.set(Calendar.DATE, 15);
        // Each stamp's first alarm is already in the past, since due() moved each of them back.
        store(reminder("1", "Weekly", weekly, "yyyyMMddHHmmss", "D7"),
                reminder("2", "Monthly", monthly, "yyyyMMddHHmm", "M1"),
                reminder("3", "Yearly", yearly, "yyyyMMddHHmmss", "Y1"));

        // Three firings handle the three overdue alarms, one per stamp.
        for (int fired = 0; fired < 3; fired++) {
            fireNextAlarm();
        }

        long now = System.currentTimeMillis();
        Calendar[] expected = {weekly, monthly, yearly};
        int[] fields = {Calendar.DATE, Calendar.MONTH, Calendar.YEAR};
        int[] steps = {7, 1, 1};
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Each repeating stamp still has exactly one alarm after it fired.
        assertEquals(3, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            // The id extra runs "1" to "3", so subtracting one indexes the expected, fields and
            // steps arrays.
            int i = Integer.parseInt(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id")) - 1;
            // Mirrors the stepping the app is expected to do. For example, the weekly date at
            // about 9.5 days ago becomes 2.5 days ago, then 4.5 days ahead.
            while (expected[i].getTimeInMillis() < now) {
                expected[i].add(fields[i], steps[i]);
            }
            assertEquals(expected[i].getTime(), new Date(alarm.triggerAtTime));
            // Repeating stamps keep their flag on after firing.
            assertEquals("true", flag(String.valueOf(i + 1)));
        }
        // IntentService stops itself once its queue is empty; nothing stops it while a reminder
        // may still be queued.
        assertNull(shadowOf((Application) context).getNextStoppedService());
        // The last reminder shown opens its own stamp's card, not the first one's.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The title shown must match the Title extra in that same notification's content intent.
        assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("Title"));
    }

    @Test
    public void rewrittenStampsKeyTheirRemindersByTheirNewIds() {
        Calendar due = due(Calendar.DATE, 2);
        // A restore renumbers the rows: "Trip" becomes 1 and "Dentist" 2.
        store(stamp("4", "Trip", "20300101"), reminder("1", "Dentist", due, "yyyyMMddHHmmss", null));
        Intent remind = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // Dentist was stored under "1", but its alarm carries "2", its row id after the rewrite.
        assertEquals("2", remind.getStringExtra("id"));
        assertEquals("false", flag("1"));
        assertEquals("true", flag("2"));
        // The alarm of the stamp rewritten under that id carries its new title.
        store(stamp("1", "Trip", "20300101"), reminder("7", "Doctor", due, "yyyyMMddHHmmss", null));
        // Both stores leave a reminder stamp under id 2, so a single alarm remains, now carrying
        // the rewritten stamp's title.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("Doctor", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("Title"));
    }

    @Test
    public void oneOffReminderClearsItsFlagAndSchedulesNothing() throws Exception {
        // About 12 hours ago, so the one-off reminder is already overdue when it is stored.
        Calendar due = due(Calendar.DATE, -1);
        store(reminder("1", "Call mum", due, "yyyyMMddHHmm", null));

        fireNextAlarm();

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The date was stored without seconds, so the text shows minutes only.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(due.getTime()),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without a description there is no expanded text.
        assertNull(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals("false", flag("1"));
        // Without a period, nothing follows the reminder that fired.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSchedulesRemindersThatAreOnAndTheWidgetUpdate() {
        Calendar due = due(Calendar.DATE, 2);
        // Only the Dentist stamp has its flag on. The Trip stamp gets no reminder alarm after
        // boot.
        store(reminder("1", "Dentist", due, "yyyyMMddHHmmss", null), stamp("2", "Trip", "20300101"));
        // A reboot drops every alarm; the stamps' flags stay.
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancelAll();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot broadcast reaches AlermReceiver, which starts BootService rather than the
        // reminder service.
        runStartedService(BootService.class);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The two alarms are told apart by interval rather than by list order. The reminder is
        // one-shot (interval 0), and the widget update repeats.
        ScheduledAlarm reminder = scheduled.get(0).interval == 0 ? scheduled.get(0) : scheduled.get(1);
        ScheduledAlarm daily = scheduled.get(0).interval == 0 ? scheduled.get(1) : scheduled.get(0);
        assertEquals(due.getTimeInMillis(), reminder.triggerAtTime);
        Intent remind = shadowOf(reminder.operation).getSavedIntent();
        assertEquals(AlermReceiver.class.getName(), remind.getComponent().getClassName());
        assertEquals("Dentist", remind.getStringExtra("Title"));
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        assertEquals(24 * 60 * 60 * 1000L, daily.interval);
        Intent update = shadowOf(daily.operation).getSavedIntent();
        assertEquals(AppWidget.class.getName(), update.getComponent().getClassName());
        assertEquals("com.yl.fadr.datestamp.Widget.AppWidget.ACTION_AUTO_UPDATE_WIDGET", update.getAction());
    }
}
