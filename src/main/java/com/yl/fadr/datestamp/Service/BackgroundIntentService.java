/*
 * Turns a reminder intent into a posted notification and, for periodic stamps, schedules the next
 * reminder. On Android O and later, onStartCommand puts the service in the foreground before the
 * base class queues the intent for onHandleIntent on its worker thread, which ends with
 * stopForeground. onHandleIntent builds a notification from the Title, Date, Description and id
 * extras that opens CardInfoActivity, and turns the stamp's notification flag in StampDatabase
 * off. When the stamp's Period column is "true", it steps the date forward by PeriodTime, sets an
 * alarm broadcast to AlermReceiver with the new date, and turns the flag back on.
 */
package com.yl.fadr.datestamp.Service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.stamp.StampDatabase;
import app.cardlist.data.TimeAgoFormatter;

import com.yl.fadr.datestamp.CardInfoActivity;
import com.yl.fadr.datestamp.R;
import com.yl.fadr.datestamp.Receiver.AlermReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundIntentService extends IntentService {

    /**
     * The name given to IntentService labels its worker thread, where queued intents run one at a
     * time in onHandleIntent.
     */
    public BackgroundIntentService() {
        super("BackgroundIntentService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {

        // The rescheduled alarm intent below carries this same action, so a periodic stamp's next
        // reminder comes back with it.
        String TargetAction = "com.yl.fadr.datestamp.Receiver.receiver_notification";

        // Only the reminder action is handled. Any other intent is passed over.
        if (intent != null && TargetAction.equals(intent.getAction())) {

            StampDatabase stampDatabase = new StampDatabase(this);

            // With no extras nothing is posted or rescheduled; only the foreground stop at the end
            // runs.
            Bundle receivedbundle = intent.getExtras();

            if (receivedbundle != null) {

                String mTitle = receivedbundle.getString("Title", "");
                String mDate = receivedbundle.getString("Date", "");
                // Seconds are shown only when the date has them at positions 12-13 and they are
                // not "00"; otherwise the display stops at minutes.
                String Timecolumn = mDate.length() < 13 || mDate.substring(12,14).equals("00") ? "" : ":" + mDate.substring(12,14);
                // Slices the compact yyyyMMddHHmm[ss] string into "yyyy/MM/dd HH:mm" plus the
                // optional seconds; this display form goes to the notification and
                // CardInfoActivity.
                String TimeAndDate = mDate.substring(0,4) + "/" + mDate.substring(4,6) + "/" + mDate.substring(6,8) + " "
                        + mDate.substring(8,10) + ":" + mDate.substring(10,12) + Timecolumn;

                String mDescription = receivedbundle.getString("Description", "");

                String _id = receivedbundle.getString("id", null);

                Intent notificationIntent;

                notificationIntent = new Intent(this, CardInfoActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                notificationIntent.putExtra("Title", mTitle);
                notificationIntent.putExtra("Date", TimeAndDate);
                notificationIntent.putExtra("Description", mDescription);
                notificationIntent.putExtra("id", _id);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);

                notificationBuilder.setContentTitle(mTitle);
                notificationBuilder.setContentText(TimeAndDate);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                notificationBuilder.setTicker(mTitle);
                notificationBuilder.setAutoCancel(true);
                // Every reminder uses request code 999 for the same target, so they share one
                // PendingIntent; FLAG_UPDATE_CURRENT swaps in this stamp's extras, so a tap opens
                // the latest reminder's stamp.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 999, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Only a non-empty description adds the expanded style, with date and description
                // on separate lines.
                if (!mDescription.equals("")) {

                    NotificationCompat.BigTextStyle noti = new NotificationCompat.BigTextStyle();

                    noti.bigText(TimeAndDate + "\n" + mDescription);

                    notificationBuilder.setStyle(noti);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                    notificationBuilder.setChannelId("Datestamp_remind");

                Notification notification = notificationBuilder.build();

                // Notification id 0 is fixed, so each new reminder replaces the previous one
                // instead of adding another.
                notificationManager.notify(0, notification);

                // The flag goes off first and comes back on only once a next alarm is set, so a
                // non-periodic stamp, or one that describe() reports as ERROR, ends with it off.
                stampDatabase.setNotification(_id, "false");

                String Period = stampDatabase.getColumnValues("Stamp", "Period", "id", _id).get(0);

                if (Period != null && Period.equals("true")) {

                    TimeAgoFormatter timeAgoFormatter = new TimeAgoFormatter(this);
                    // Only entry 0 ("ERROR" or "now") and entry 2 (compared with R.string.ago) of
                    // describe()'s result are read.
                    ArrayList<String> Formated = timeAgoFormatter.describe(mDate, _id);

                    if (!Formated.get(0).equals("ERROR")) {

                        String PeriodValue = stampDatabase.getColumnValues("Stamp", "PeriodTime", "id", _id).get(0);
                        // PeriodTime is a one-letter unit and a count: "Y" adds years, "M" months,
                        // any other letter days, so "M3" steps three months a pass.
                        String PeriodUnit = PeriodValue.substring(0, 1);
                        int PeriodNumber = Integer.valueOf(PeriodValue.substring(1));

                        Calendar calendar = Calendar.getInstance();

                        int birthYear = Integer.parseInt(mDate.substring(0, 4));
                        int birthMonth = Integer.parseInt(mDate.substring(4, 6));
                        int birthDate = Integer.parseInt(mDate.substring(6, 8));

                        String DateFormat = "yyyyMMdd";

                        // Calendar months are zero-based, so the stored month 1-12 is shifted down
                        // by one.
                        calendar.set(birthYear, birthMonth-1, birthDate);

                        // Dates of 12 or more characters keep hour and minute. An 8-character date
                        // keeps the current clock time from getInstance().
                        if (mDate.length() >= 12) {
                            DateFormat = "yyyyMMddHHmm";
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mDate.substring(8, 10)));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(mDate.substring(10, 12)));
                        }

                        String outputDate = mDate;
                        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);

                        boolean atFuture;

                        atFuture = Formated.get(2).equals(getString(R.string.ago));

                        // Each pass adds one period and re-describes the result until it is
                        // neither ago nor now. Example: a stamp ten days ago with "D7" is three
                        // days ago after one pass and four days ahead after the second, where the
                        // loop stops.
                        while (atFuture || Formated.get(0).equals("now")) {

                            if (PeriodUnit.equals("Y"))
                                calendar.add(Calendar.YEAR, PeriodNumber);
                            else if (PeriodUnit.equals("M"))
                                calendar.add(Calendar.MONTH, PeriodNumber);
                            else
                                calendar.add(Calendar.DATE,PeriodNumber);

                            // outputDate keeps the 8- or 12-digit shape chosen above, so seconds
                            // are dropped; it becomes the next alarm's Date.
                            outputDate = sdf.format(calendar.getTime());
                            Formated = timeAgoFormatter.describe(outputDate, _id);

                            atFuture = Formated.get(2).equals(getString(R.string.ago));
                        }

                        // Seconds come back from the original date when it is longer than 13
                        // characters, else zero.
                        calendar.set(Calendar.SECOND,mDate.length() > 13 ? Integer.parseInt(mDate.substring(12,14)) : 0);
                        calendar.set(Calendar.MILLISECOND,1);

                        Intent alerm_intent = new Intent(this, AlermReceiver.class);

                        alerm_intent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                        String receiver_Target = "com.yl.fadr.datestamp.Receiver.receiver_notification";
                        alerm_intent.putExtra("Target", receiver_Target);
                        alerm_intent.putExtra("Title", mTitle);
                        alerm_intent.putExtra("Date", outputDate);
                        alerm_intent.putExtra("Description", mDescription);
                        alerm_intent.putExtra("id", _id);

                        // The row id as request code gives each stamp its own alarm. Setting an
                        // alarm with an equal PendingIntent replaces the earlier one, and
                        // FLAG_UPDATE_CURRENT gives that PendingIntent this alarm's extras.
                        PendingIntent sender = PendingIntent.getBroadcast(this, Integer.parseInt(_id), alerm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager appAlerm_Manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake the device; a sleeping device
                        // gets the alarm when it next wakes.
                        appAlerm_Manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);

                        stampDatabase.setNotification(_id, "true");

                    }
                }
            }
        }

        // IntentService stops itself once no intent is queued; stopping here would drop a
        // reminder that fired meanwhile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String CHANNEL_ONE_ID = "Datestamp_remind";
            Notification notification = new Notification.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(CHANNEL_ONE_ID)
                    .build();

            // This fixed id differs from the reminders' 0, so the two notifications do not replace
            // each other.
            startForeground(1111111111, notification);
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
