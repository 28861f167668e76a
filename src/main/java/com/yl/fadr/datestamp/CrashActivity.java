/*
 * Shows a crash report taken from the starting intent's extras as selectable text inside a
 * ScrollView, with an optional detail extra appended after a blank line.
 */
package com.yl.fadr.datestamp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the report CrashHandler sends after an uncaught exception.
 */
public class CrashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView report = new TextView(this);
        report.setTextIsSelectable(true);
        report.setText(getIntent().getStringExtra("crash_report"));
        String detail = getIntent().getStringExtra("crash_report_detail");
        // The detail extra is optional; when it is absent only the main report is shown.
        if (detail != null) {
            report.append("\n\n" + detail);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(report);
        setContentView(scrollView);
    }
}
