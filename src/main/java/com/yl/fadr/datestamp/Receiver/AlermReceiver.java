package com.yl.fadr.datestamp.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.boot.BootService;

import com.yl.fadr.datestamp.Service.BackgroundIntentService;

/**
 * Every stamp alarm targets this receiver, and so does the boot broadcast. A reminder goes to
 * BackgroundIntentService with the alarm's extras; after a reboot BootService schedules the alarms
 * again.
 */
public class AlermReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = "com.yl.fadr.datestamp.Receiver.receiver_notification";
        if (action.equals(intent.getAction())) {
            Intent service = new Intent(context, BackgroundIntentService.class);
            service.setAction(action);
            service.putExtras(intent);
            // From O on a background app starts it as a foreground service, which its
            // onStartCommand expects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent(context, BootService.class);
            service.setAction(action);
            context.startService(service);
        }
    }
}
