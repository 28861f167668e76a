/*
 * Re-arms notification alarms for saved stamps when it receives the notification action. It reads
 * the Title, Date, Description, Notification and id columns of the Stamp table as separate lists.
 * For each row whose Notification value is "true", it builds a broadcast intent for AlermReceiver
 * carrying that row's values and sets an RTC alarm at the time parsed from the row's date string.
 * If the table holds at least one stamp, AppWidget is asked to schedule its daily update. The
 * service stops itself at the end even when the intent is null or carries another action.
 */
package app.boot;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import app.stamp.StampDatabase;

import com.yl.fadr.datestamp.Receiver.AlermReceiver;
import com.yl.fadr.datestamp.Widget.AppWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class BootService extends IntentService {

    public BootService() {
        super("BootService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String broad = intent.getAction();
            if ("com.yl.fadr.datestamp.Receiver.receiver_notification".equals(broad))
            {
                final StampDatabase stampDatabase = new StampDatabase(BootService.this);

                // Fetch all items from each column to use notification.
                ArrayList<String> titleList = stampDatabase.getColumn("Stamp","Title");
                ArrayList<String> dateList= stampDatabase.getColumn("Stamp","Date");
                ArrayList<String> descriptionList = stampDatabase.getColumn("Stamp","Description");
                ArrayList<String> notificationList = stampDatabase.getColumn("Stamp","Notification");
                ArrayList<String> idList = stampDatabase.getColumn("Stamp","id");


                // The index i is used in all five lists, so they must have the same length and the
                // same row order.
                for(int i=0; i<notificationList.size(); i++)
                    if(notificationList.get(i).equals("true"))
                    {
                        // Bundle each data for initialization.
                        String alermDate = dateList.get(i);
                        Intent intentBroad = new Intent(BootService.this,AlermReceiver.class);
                        intentBroad.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                        intentBroad.putExtra("Target", "com.yl.fadr.datestamp.Receiver.receiver_notification");
                        intentBroad.putExtra("Title",titleList.get(i));
                        intentBroad.putExtra("Date",alermDate);
                        intentBroad.putExtra("Description",descriptionList.get(i));
                        intentBroad.putExtra("id",idList.get(i));

                        // use AlarmManager to schedule notification.
                        AlarmManager alermManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Calendar alermCalendar = Calendar.getInstance(TimeZone.getDefault());

                        // The date string is read by position: characters 0-3 are the year, 4-5
                        // the month, 6-7 the day, 8-9 the hour and 10-11 the minute. One is
                        // subtracted from the month because Calendar months start at zero. A
                        // string shorter than 12 characters throws here, and nothing in this
                        // method catches it.
                        alermCalendar.set(Calendar.YEAR, Integer.parseInt(alermDate.substring(0,4)));
                        alermCalendar.set(Calendar.MONTH,Integer.parseInt(alermDate.substring(4,6))-1);
                        alermCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(alermDate.substring(6,8)));
                        alermCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(alermDate.substring(8,10)));
                        alermCalendar.set(Calendar.MINUTE,Integer.parseInt(alermDate.substring(10,12)));
                        // Seconds are read only when the string is longer than 13 characters, as
                        // in a 14-digit yyyyMMddHHmmss value; otherwise they are set to 0.
                        alermCalendar.set(Calendar.SECOND,alermDate.length()>13?Integer.parseInt(alermDate.substring(12,14)):0);
                        alermCalendar.set(Calendar.MILLISECOND, 1);

                        // use idList.get(i) as REQUEST_CODE, for distinct notification included in PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(BootService.this,Integer.valueOf(idList.get(i)),intentBroad,0);
                        // RTC does not wake the device, so the broadcast arrives at or after the
                        // set time once the device is awake.
                        alermManager.set(AlarmManager.RTC,alermCalendar.getTimeInMillis(),pendingIntent);
                    }

                // The widget's daily update is scheduled only when the table has at least one row.
                if(stampDatabase.queryStamps("Stamp", null, null).size() >= 1)
                {
                    AppWidget widget = new AppWidget();
                    widget.scheduleDailyUpdate(BootService.this);
                }
            }
        }

        // Finally close the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }else{
            stopSelf();
        }
        BootService.this.stopService(intent);
    }
}
