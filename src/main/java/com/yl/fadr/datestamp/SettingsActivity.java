/*
 * Hosts the settings fragment and tells its caller whether settings changed, as result code 10
 * with extra "change" true, or 0 with false. The flag comes from the "change" key of the
 * "Settings" preferences in onCreate, and the key is reset to false at once so the next opening
 * starts from false. Both back and the toolbar arrow lead into finish(), which sets the result.
 */
package com.yl.fadr.datestamp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.cardlist.data.CrashHandler;
import app.settings.SettingsFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    public SharedPreferences preferences;
    public boolean changed;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // The result is set before super.onBackPressed() runs so it is in place if the activity
        // finishes there.
        if (changed) {
            intent.putExtra("change", true);
            setResult(10, intent);
        } else {
            intent.putExtra("change", false);
            setResult(0, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {

        Intent intent = new Intent();

        if (changed) {
            intent.putExtra("change", true);
            setResult(10, intent);
        } else {
            intent.putExtra("change", false);
            setResult(0, intent);
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        setContentView(R.layout.activity_settings);

        CrashHandler.getInstance().install(getApplicationContext());

        preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // changed holds only what was stored before this activity opened; later writes to the key
        // are not read back here.
        changed = preferences.getBoolean("change", false);
        editor.putBoolean("change", false);
        editor.apply();

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getFragmentManager() is the framework manager, so SettingsFragment is a framework
        // Fragment placed in settings_container.
        getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }
}
