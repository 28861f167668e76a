package com.yl.fadr.datestamp.Service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import b.h.d.d;
import b.h.d.e;
import b.h.d.f;
import b.h.d.g;
import b.h.d.h;
import b.h.d.i;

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
     * IntentService uses this name for its worker thread.
     */
    public BackgroundIntentService() {
        super("BackgroundIntentService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {

        String TargetAction = "com.yl.fadr.datestamp.Receiver.receiver_notification";

        // Only the reminder action is handled. Any other intent goes straight to stopping the
        // service.
        if (intent != null && TargetAction.equals(intent.getAction())) {

            StampDatabase stampDatabase = new StampDatabase(this);

            Bundle receivedbundle = intent.getExtras();

            if (receivedbundle != null) {

                String mTitle = receivedbundle.getString("Title", "");
                String mDate = receivedbundle.getString("Date", "");
                // Date is read as yyyyMMddHHmm with two optional seconds digits. yyyyMMddHHmm
                // becomes "yyyy/MM/dd HH:mm", and a 14-character value adds ":ss" unless ss is
                // "00". Fewer than 12 characters throws on the substrings below.
                String Timecolumn = mDate.length() < 13 || mDate.substring(12,14).equals("00") ? "" : ":" + mDate.substring(12,14);
                String TimeAndDate = mDate.substring(0,4) + "/" + mDate.substring(4,6) + "/" + mDate.substring(6,8) + " "
                        + mDate.substring(8,10) + ":" + mDate.substring(10,12) + Timecolumn;

                String mDescription = receivedbundle.getString("Description", "");

                // The id keys the Stamp row and is later parsed as the alarm request code, so it
                // must be a numeric string.
                String _id = receivedbundle.getString("id", null);

                Intent notificationIntent;

                notificationIntent = new Intent(this, CardInfoActivity.class);
                // An existing CardInfoActivity is brought forward and any activities above it are
                // closed.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                notificationIntent.putExtra("Title", mTitle);
                // The card screen receives the formatted date, not the raw digits.
                notificationIntent.putExtra("Date", TimeAndDate);
                notificationIntent.putExtra("Description", mDescription);
                notificationIntent.putExtra("id", _id);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                f notificationBuilder = new f(this);
                notificationBuilder.N.icon = R.drawable.ic_notification_icon;

                notificationBuilder.d = f.a(mTitle);
                notificationBuilder.e = f.a(TimeAndDate);
                notificationBuilder.l = 2;
                notificationBuilder.D = 0;
                notificationBuilder.N.tickerText = f.a(mTitle);
                // Bit 0x10 is read back below as the auto-cancel flag.
                notificationBuilder.N.flags |= 16;
                notificationBuilder.f = PendingIntent.getActivity(this, 999, notificationIntent, 0);

                // The expanded text style is only added when there is a description. Otherwise the
                // notification shows only the title and time.
                if (!mDescription.equals("")) {

                    e noti = new e();

                    noti.e = f.a(TimeAndDate + "\n" + mDescription);

                    notificationBuilder.a(noti);
                }

                // On O and later the notification needs a channel. This id matches the one used in
                // onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                    notificationBuilder.I = "Datestamp_remind";

                // Build the platform notification from the fields of the compat builder
                final ArrayList<String> arrayList;
                final Bundle bundle;

                arrayList = new ArrayList<String>();
                bundle = new Bundle();

                Notification.Builder notificationbuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationbuilder = new Notification.Builder(notificationBuilder.a, notificationBuilder.I);
                } else {
                    notificationbuilder = new Notification.Builder(notificationBuilder.a);
                }
                // Flag bits map to setters: 0x2 ongoing, 0x8 alert once, 0x10 auto-cancel, 0x80
                // full-screen high priority.
                notificationbuilder.setWhen(notificationBuilder.N.when).setSmallIcon(notificationBuilder.N.icon, notificationBuilder.N.iconLevel).setContent(notificationBuilder.N.contentView).setTicker(notificationBuilder.N.tickerText, notificationBuilder.h).setVibrate(notificationBuilder.N.vibrate).setLights(notificationBuilder.N.ledARGB, notificationBuilder.N.ledOnMS, notificationBuilder.N.ledOffMS).setOngoing((notificationBuilder.N.flags & 0x2) != 0).setOnlyAlertOnce((notificationBuilder.N.flags & 0x8) != 0).setAutoCancel((notificationBuilder.N.flags & 0x10) != 0).setDefaults(notificationBuilder.N.defaults).setContentTitle(notificationBuilder.d).setContentText(notificationBuilder.e).setContentInfo(notificationBuilder.j).setContentIntent(notificationBuilder.f).setDeleteIntent(notificationBuilder.N.deleteIntent).setFullScreenIntent(notificationBuilder.g, (notificationBuilder.N.flags & 0x80) != 0).setLargeIcon(notificationBuilder.i).setNumber(notificationBuilder.k).setProgress(notificationBuilder.r, notificationBuilder.s, notificationBuilder.t);
                notificationbuilder.setSubText(notificationBuilder.p).setUsesChronometer(notificationBuilder.n).setPriority(notificationBuilder.l);

                for (d action : notificationBuilder.b) {
                    Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.f, action.g, action.h);
                    i[] remoteInputs = action.b;
                    if (remoteInputs != null) {
                        RemoteInput[] platformInputs = new RemoteInput[remoteInputs.length];
                        if (remoteInputs.length > 0) {
                            // RemoteInput conversion is not supported here
                            i remoteInput = remoteInputs[0];
                            throw null;
                        }
                        for (RemoteInput input : platformInputs) {
                            actionBuilder.addRemoteInput(input);
                        }
                    }
                    Bundle actionExtras;
                    if (action.a != null) {
                        actionExtras = new Bundle(action.a);
                    }
                    else {
                        actionExtras = new Bundle();
                    }
                    // Each value is stored in the action extras on every release. The matching
                    // setter is called only where the platform has it: N for generated replies, P
                    // for semantic action.
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", action.c);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        actionBuilder.setAllowGeneratedReplies(action.c);
                    }
                    actionExtras.putInt("android.support.action.semanticAction", action.e);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        actionBuilder.setSemanticAction(action.e);
                    }
                    actionExtras.putBoolean("android.support.action.showsUserInterface", action.a());
                    actionBuilder.addExtras(actionExtras);
                    notificationbuilder.addAction(actionBuilder.build());
                }
                // This bundle is only used before N. From N on, setExtras takes the builder extras
                // directly.
                if (notificationBuilder.B != null) {
                    bundle.putAll(notificationBuilder.B);
                }
                RemoteViews remoteViews = notificationBuilder.F;
                RemoteViews remoteViews2 = notificationBuilder.G;
                notificationbuilder.setShowWhen(notificationBuilder.m);
                notificationbuilder.setLocalOnly(notificationBuilder.x).setGroup(notificationBuilder.u).setGroupSummary(notificationBuilder.v).setSortKey(notificationBuilder.w);
                // Captured here to emulate group alert behavior on releases before O.
                int groupAlertBehavior = notificationBuilder.M;
                notificationbuilder.setCategory(notificationBuilder.A).setColor(notificationBuilder.C).setVisibility(notificationBuilder.D).setPublicVersion(notificationBuilder.E).setSound(notificationBuilder.N.sound, notificationBuilder.N.audioAttributes);
                for (final String person : notificationBuilder.O) {
                    notificationbuilder.addPerson(person);
                }
                RemoteViews headsUpViews = notificationBuilder.H;
                if (notificationBuilder.c.size() > 0) {
                    Bundle carExtensions = notificationBuilder.a().getBundle("android.car.EXTENSIONS");
                    if (carExtensions == null) {
                        carExtensions = new Bundle();
                    }
                    final Bundle invisibleActions = new Bundle();
                    for (int index = 0; index < notificationBuilder.c.size(); ++index) {
                        invisibleActions.putBundle(Integer.toString(index), h.a(notificationBuilder.c.get(index)));
                    }
                    carExtensions.putBundle("invisible_actions", invisibleActions);
                    notificationBuilder.a().putBundle("android.car.EXTENSIONS", carExtensions);
                    bundle.putBundle("android.car.EXTENSIONS", carExtensions);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationbuilder.setExtras(notificationBuilder.B).setRemoteInputHistory(notificationBuilder.q);
                    RemoteViews customContentView = notificationBuilder.F;
                    if (customContentView != null) {
                        notificationbuilder.setCustomContentView(customContentView);
                    }
                    RemoteViews customBigContentView = notificationBuilder.G;
                    if (customBigContentView != null) {
                        notificationbuilder.setCustomBigContentView(customBigContentView);
                    }
                    RemoteViews customHeadsUpView = notificationBuilder.H;
                    if (customHeadsUpView != null) {
                        notificationbuilder.setCustomHeadsUpContentView(customHeadsUpView);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationbuilder.setBadgeIconType(notificationBuilder.J).setShortcutId(notificationBuilder.K).setTimeoutAfter(notificationBuilder.L).setGroupAlertBehavior(notificationBuilder.M);
                    if (notificationBuilder.z) {
                        notificationbuilder.setColorized(notificationBuilder.y);
                    }
                    // With a channel id set, per-notification sound, default flags, lights and
                    // vibration are cleared, leaving alerting to the channel.
                    if (!TextUtils.isEmpty(notificationBuilder.I)) {
                        notificationbuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                    }
                }
                g style = notificationBuilder.o;
                if (style != null) {
                    // The cast assumes any style set is the one assigned above. Another style type
                    // would throw ClassCastException.
                    e textStyle = (e) style;
                    // Building the style with the platform builder attaches it to that builder.
                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationbuilder).setBigContentTitle(textStyle.b).bigText(textStyle.e);
                    if (textStyle.d) {
                        bigTextStyle.setSummaryText(textStyle.c);
                    }
                }
                int sdkVersion = Build.VERSION.SDK_INT;
                Notification notification;
                // Leaving this block early skips the final muting. Group alert behavior is
                // emulated below O: 0 alerts all. 2 mutes a group summary (0x200). 1 falls through
                // to mute a grouped child that is not a summary. The two masks clear the default
                // sound (bit 1) and default vibration (bit 2).
                build:
                {
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        notification = notificationbuilder.build();
                    }
                    else {
                        if (sdkVersion >= Build.VERSION_CODES.N) {
                            notification = notificationbuilder.build();
                            if (groupAlertBehavior == 0) {
                                break build;
                            }
                            if (notification.getGroup() != null && (notification.flags & 0x200) != 0 && groupAlertBehavior == 2) {
                                notification.sound = null;
                                notification.vibrate = null;
                                notification.defaults &= 0xFFFFFFFE;
                                notification.defaults &= 0xFFFFFFFD;
                            }
                            if (notification.getGroup() == null || (notification.flags & 0x200) != 0 || groupAlertBehavior != 1) {
                                break build;
                            }
                        }
                        else {
                            // Before N, extras and custom views are placed straight on the built
                            // Notification.
                            notificationbuilder.setExtras(bundle);
                            notification = notificationbuilder.build();
                            if (remoteViews != null) {
                                notification.contentView = remoteViews;
                            }
                            if (remoteViews2 != null) {
                                notification.bigContentView = remoteViews2;
                            }
                            if (headsUpViews != null) {
                                notification.headsUpContentView = headsUpViews;
                            }
                            if (groupAlertBehavior == 0) {
                                break build;
                            }
                            if (notification.getGroup() != null && (notification.flags & 0x200) != 0 && groupAlertBehavior == 2) {
                                notification.sound = null;
                                notification.vibrate = null;
                                notification.defaults &= 0xFFFFFFFE;
                                notification.defaults &= 0xFFFFFFFD;
                            }
                            if (notification.getGroup() == null || (notification.flags & 0x200) != 0 || groupAlertBehavior != 1) {
                                break build;
                            }
                        }
                        notification.sound = null;
                        notification.vibrate = null;
                        notification.defaults &= 0xFFFFFFFE;
                        notification.defaults &= 0xFFFFFFFD;
                    }
                }
                RemoteViews contentView = notificationBuilder.F;
                if (contentView != null) {
                    notification.contentView = contentView;
                }
                if (style != null) {
                    notificationBuilder.o.a();
                }
                if (style != null) {
                    Bundle notificationExtras = notification.extras;
                }

                // A fixed id 0 means each reminder replaces the one shown before.
                notificationManager.notify(0, notification);

                // The flag is cleared first and set back to "true" only once a next alarm is
                // scheduled.
                stampDatabase.setNotification(_id, "false");

                // get(0) needs the row to exist. An empty result throws.
                String Period = (String) stampDatabase.getColumnValues("Stamp", "Period", "id", _id).get(0);

                if (Period != null && Period.equals("true")) {

                    TimeAgoFormatter timeAgoFormatter = new TimeAgoFormatter(this);
                    ArrayList<String> Formated = timeAgoFormatter.describe(mDate, _id);

                    if (!Formated.get(0).equals("ERROR")) {

                        String PeriodValue = (String) stampDatabase.getColumnValues("Stamp", "PeriodTime", "id", _id).get(0);
                        // PeriodTime is a unit letter followed by a number. "Y1" adds a year and
                        // "M3" adds three months. Any other letter adds that many days. A
                        // non-numeric rest throws.
                        String PeriodUnit = PeriodValue.substring(0, 1);
                        int PeriodNumber = Integer.valueOf(PeriodValue.substring(1));

                        Calendar calendar = Calendar.getInstance();

                        int birthYear = Integer.parseInt(mDate.substring(0, 4));
                        int birthMonth = Integer.parseInt(mDate.substring(4, 6));
                        int birthDate = Integer.parseInt(mDate.substring(6, 8));

                        String DateFormat = "yyyyMMdd";

                        // Calendar months are zero-based, so "03" becomes index 2.
                        calendar.set(birthYear, birthMonth-1, birthDate);

                        // Only exactly 12-character dates keep hour and minute. For other lengths
                        // the time of day stays at the current clock time from getInstance().
                        if (mDate.length() == 12) {
                            DateFormat = "yyyyMMddHHmm";
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mDate.substring(8, 10)));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(mDate.substring(10, 12)));
                        }

                        String outputDate = mDate;
                        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat);

                        boolean atFuture;

                        atFuture = Formated.get(2).equals(getString(R.string.ago));

                        // The period is added until the date is no longer reported as past or
                        // "now", so the next alarm lands in the future.
                        while (atFuture || Formated.get(0).equals("now")) {

                            if (PeriodUnit.equals("Y"))
                                calendar.add(Calendar.YEAR, PeriodNumber);
                            else if (PeriodUnit.equals("M"))
                                calendar.add(Calendar.MONTH, PeriodNumber);
                            else
                                calendar.add(Calendar.DATE,PeriodNumber);

                            // The next alarm's Date uses the same pattern the loop built it with.
                            outputDate = sdf.format(calendar.getTime());
                            Formated = timeAgoFormatter.describe(outputDate, _id);

                            atFuture = Formated.get(2).equals(getString(R.string.ago));
                        }

                        calendar.set(Calendar.SECOND,mDate.length() > 13 ? Integer.parseInt(mDate.substring(10,12)) : 0);
                        calendar.set(Calendar.MILLISECOND,1);

                        Intent alerm_intent = new Intent(this, AlermReceiver.class);

                        // The action equals the one checked at the top of onHandleIntent.
                        alerm_intent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                        String receiver_Target = "com.yl.fadr.datestamp.Receiver.receiver_notification";
                        alerm_intent.putExtra("Target", receiver_Target);
                        alerm_intent.putExtra("Title", mTitle);
                        alerm_intent.putExtra("Date", outputDate);
                        alerm_intent.putExtra("Description", mDescription);
                        alerm_intent.putExtra("id", _id);

                        // The row id as request code gives each stamp its own alarm. Setting an
                        // alarm with an equal PendingIntent replaces the earlier one.
                        PendingIntent sender = PendingIntent.getBroadcast(this, Integer.parseInt(_id), alerm_intent, 0);

                        AlarmManager appAlerm_Manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // RTC does not wake the device. A due alarm fires when the device next
                        // wakes.
                        appAlerm_Manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);

                        stampDatabase.setNotification(_id, "true");

                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            stopForeground(true);
        else
            stopSelf();

        stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On O and later the service must call startForeground soon after being started this way.
        // The id must be nonzero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String CHANNEL_ONE_ID = "Datestamp_remind";
            Notification notification = new Notification.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(CHANNEL_ONE_ID)
                    .build();

            startForeground(1111111111, notification);
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
