/*
 * Entry screen that applies the saved night-mode setting and optionally asks for a password before
 * opening MainActivity. When the stored lock flag doesn't match, it goes straight to openMain.
 * Otherwise the user's input is encrypted with AesCipher and compared with the stored value, from
 * the Enter key or the done button, both through forwardPasswordResult. openMain upgrades and
 * encrypts the database according to the saved version code, registers the notification channel
 * and starts MainActivity with the "secure" extra.
 */
package com.yl.fadr.datestamp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;

import app.stamp.StampDatabase;
import app.cardlist.data.CrashHandler;
import app.cardlist.data.AesCipher;

public class SetUpActivity extends Activity {
    public final String logTag = SetUpActivity.class.getName();

    public ContentLoadingProgressBar loadingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().install(getApplicationContext());

        //Theme load
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("Settings", MODE_PRIVATE);

        boolean nightMode = preferences.getBoolean("night_mode", false);
        int nightModeStatus = nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        // Set before setContentView so that this layout is inflated in the chosen mode.
        AppCompatDelegate.setDefaultNightMode(nightModeStatus);
        setContentView(R.layout.activity_set_up);


        loadingBar = findViewById(R.id.setUp_loading);
        loadingBar.hide();

        final AesCipher cipher = new AesCipher();

        // The lock is active only when the stored flag equals the compared value. If nothing is
        // stored, the default never matches and the lock screen is skipped.
        boolean verySt = preferences.getString("very_et", "sd").equals("ds");

        if (!verySt) {
            openMain();
            return;
        }

        ConstraintLayout principle_CL = findViewById(R.id.setUp_CL);
        principle_CL.setVisibility(View.VISIBLE);
        principle_CL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background closes the screen without unlocking.
                finish();
            }
        });

        TextView version = findViewById(R.id.setUp_version);
        final String vString = "v3.4.5.191206";
        version.setText(vString);

        ImageView lock = findViewById(R.id.setUp_lock);
        Drawable lock_icon = getDrawable(R.drawable.ic_lock);
        lock.setImageDrawable(lock_icon);

        // The stored value is compared with the encrypted input, so the plain password is never
        // read from preferences.
        final String expected = preferences.getString("very", "datestamp");

        final EditText editText = findViewById(R.id.setUp_password);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checks only on key down, so one Enter press triggers one check. Returning false
                // lets the EditText still handle the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String s = editText.getText().toString();
                    forwardPasswordResult(SetUpActivity.this, (new String(cipher.encrypt(s))).equals(expected));
                }
                return false;
            }
        });

        ImageButton done = (ImageButton) findViewById(R.id.setUp_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = editText.getText().toString();
                boolean verificationResult = (new String(cipher.encrypt(s))).equals(expected);
                forwardPasswordResult(SetUpActivity.this, verificationResult);
            }
        });

    }

    public static void forwardPasswordResult(final SetUpActivity activity, final boolean passed) {
        activity.onPasswordChecked(passed);
    }

    /**
     * On success, openMain runs on the UI thread and finishes this screen. On failure, the done
     * button shakes and input stays open.
     */
    public final void onPasswordChecked(final boolean passed) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        ImageView lock = (ImageView) findViewById(R.id.setUp_lock);
        ImageButton done = (ImageButton) findViewById(R.id.setUp_done);
        if (passed) {
            loadingBar.show();
            lock.setImageResource(R.drawable.ic_unlock);
            openMain();
            loadingBar.hide();
        } else {
            done.startAnimation(shake);
        }
    }

    public final void openMain() {
        //Code for Database Update
        //對type較舊的資料庫進行更新.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE);
        // Defaults to -1 when the key has never been written, so a first launch counts as oldest.
        int versionCode = preferences.getInt("version_code", -1);
        final int DB_VERSION = 18;
        StampDatabase sdb = new StampDatabase(getApplicationContext());
        // With -1 the upgrade runs and 18 is stored. On later launches 18 >= 18 is still true, so
        // the upgrade runs again each time.
        if (DB_VERSION >= versionCode) {
            //Open database with update.
            sdb.dbHelper.onUpgrade(sdb.writeDb, 1, 2);  //db.version from 1 to 2

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("version_code", DB_VERSION);
            editor.apply();
        }

        // Uses the version read before the update above, so first launches (-1) and stored values
        // up to 10 run encryptAll. A failure is only logged, and startup goes on.
        if (versionCode <= 10)
            try {
                sdb.encryptAll();
                Log.i(logTag, "Database encrypt SUCCESS!");
            } catch (Exception e) {
                Log.e(logTag, "Database encrypt ERROR!", e);
                e.printStackTrace();
            }

        Context context = getApplicationContext();
        // channel ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0(API 26)
            String CHANNEL_NAME = context.getString(R.string.channelName);
            String CHANNEL_DESCRIPTION = context.getString(R.string.channelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("Datestamp_remind", CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // 在系統註冊
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives "secure" = true on both the locked and unlocked paths.
        intent.putExtra("secure", true);
        startActivity(intent);
        // Back from the home list leaves the app, not this screen.
        finish();
    }

}
//* SetUpActivity.java *//
