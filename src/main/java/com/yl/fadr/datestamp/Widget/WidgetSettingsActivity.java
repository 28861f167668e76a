/*
 * Lets the user choose which stamp a widget shows, its label text size (12 to 32) and its
 * background color with opacity. Extras sent by AppWidget seed the hints and two hidden store
 * views: one holds the text size, the other an 8-hex-digit AARRGGBB string. Each edit rewrites
 * those stores. Choosing a stamp in the spinner writes the title, date and color to the widget's
 * row straight away. Save writes the stores into the Widget row for this widget id and reruns
 * AppWidget.onUpdate for all widgets. A RuntimeException during setup shows an error toast and
 * closes the screen.
 */
package com.yl.fadr.datestamp.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.stamp.StampDatabase;

import androidx.appcompat.app.AppCompatActivity;

import com.yl.fadr.datestamp.R;

import java.util.ArrayList;

public class WidgetSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        try {
            final TextView textSizeStore;
            final TextView backgroundColorStore;
            textSizeStore = findViewById(R.id.widgetSettings_textSize_store); // keeps the chosen text size, just for recording
            backgroundColorStore = findViewById(R.id.widgetSettings_backgroundColor_store);
            // Fully transparent white until widget extras replace it. The watchers below rely on
            // this string having at least 8 characters.
            backgroundColorStore.setText("00ffffff"); //default transparent
            final EditText textSize;
            final EditText backgroundOpacity;
            final TextView hashTag;
            final EditText backgroundColor;
            final Button cancel;
            final Button save;
            textSize = findViewById(R.id.widgetSettings_textSize);
            backgroundOpacity = findViewById(R.id.widgetSettings_backgroundOpacity);
            hashTag = findViewById(R.id.widgetSettings_hash);
            backgroundColor = findViewById(R.id.widgetSettings_backgroundColor);
            cancel = findViewById(R.id.widgetSettings_cancel);
            save = findViewById(R.id.widgetSettings_save);
            String title = "";
            String widgetId = "";
            final String currentWidgetId;

            // get the title info in the home screen widget
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                title = extras.getString("Title", "");
                // The default applies only when the key is missing. AppWidget may send an empty
                // string, which stays empty here, and the spinner listener later maps it to "12".
                String textSize_string = extras.getString("TextSize", "12");
                textSizeStore.setText(textSize_string);
                textSize.setHint(textSize_string);

                // The default applies only when the key is absent. An empty string from the widget
                // makes substring throw, and the outer catch shows the error toast.
                String backgroundColor_string = extras.getString("BackgroundColor", "ffffffff").replace("#", "");
                String opacity = backgroundColor_string.substring(0, 2);
                // Alpha byte to percent with integer division: "80" is 128, and 128*100/255 = 50.
                opacity = String.valueOf(Integer.parseInt(opacity, 16)*100/ 255); // return an opacity range from 0 to 100
                backgroundOpacity.setHint(opacity);
                backgroundColorStore.setText(backgroundColor_string);
                // show the color and allow user to customize it
                backgroundColor_string = backgroundColor_string.substring(2, backgroundColor_string.length());
                backgroundColor.setHint(backgroundColor_string);
                widgetId = extras.getString("WidgetId", null);
            }
            currentWidgetId = widgetId;

            final Spinner list;
            final TextView list_hint;
            list_hint = findViewById(R.id.widgetSettings_list_hint);

            list = findViewById(R.id.widgetSettings_list);

            //list of stamp titles available
            final StampDatabase stampDb = new StampDatabase(getApplicationContext());
            // The query takes rows whose Bin column is "false". Rows whose column 14 is "true" are
            // dropped, and a null there counts as kept.
            ArrayList<ArrayList<String>> originStampArrayList = stampDb.queryStamps("Stamp", "Bin", "false");
            final ArrayList<ArrayList<String>> stampArrayList = new ArrayList<>();
            for (int i = 0; i < originStampArrayList.size(); i++) {
                Log.i("WidgetSettingsActivity", "onCreate: "+originStampArrayList.get(i));
                if (originStampArrayList.get(i).get(14) == null || !originStampArrayList.get(i).get(14).equals("true")) {
                    stampArrayList.add(originStampArrayList.get(i));
                }
            }

            // Maps spinner positions to row indexes in stampArrayList, keeping only stamps with a
            // non-empty date (index 3). With dates only in rows 0 and 2, it holds [0, 2] and count
            // is 2, so position 1 means row 2. Entries past count stay unused.
            final int[] stampArrayListIndex = new int[stampArrayList.size()];

            int count = 0;
            int selection = 0;
            for (int i = 0; i < stampArrayList.size(); i++) {
                if (stampArrayList.get(i).get(3).length() != 0) {
                    stampArrayListIndex[count] = i;
                    count++;
                }
            }
            String[] listTitle = new String[count];
            for (int i = 0; i < listTitle.length; i++) {
                listTitle[i] = stampArrayList.get(stampArrayListIndex[i]).get(2);
                // Preselects the widget's current stamp. With duplicate titles the last match
                // wins, and with no match position 0 is used.
                if (listTitle[i].equals(title)) {
                    selection = i;
                }
            }

            // With no selectable stamp, every Widget row is removed, not just this widget's.
            if (listTitle.length == 0) { //No valid stamp
                list_hint.setText(getText(R.string.no_valid_stamp));
                list.setEnabled(false);
                stampDb.writeDb.delete("Widget", null, null);
                stampDb.writeDb.execSQL("VACUUM");
            } else if (listTitle.length == 1) {// Only 1 stamp is valid, will be selected by default
                list_hint.setText(stampArrayList.get(stampArrayListIndex[selection]).get(2));
                list.setEnabled(false);
            } else {
                list_hint.setText(getText(R.string.select_stamp));
                list.setEnabled(true);
            }
            //fill the dropdown list
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, listTitle);
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            //insert the case if there is no last widget setting
            // ,pre-select from the entire stamp list
            if (!stampDb.rowExists("Widget", "WidgetId", currentWidgetId)) {
                stampDb.insertWidget(stampArrayList.get(stampArrayListIndex[selection]).get(2) //title
                        , stampArrayList.get(stampArrayListIndex[selection]).get(3)   //date
                        , stampArrayList.get(stampArrayListIndex[selection]).get(6) //color
                        , currentWidgetId);
                //save the widget settings
                stampDb.updateField("Widget", "WidgetId", currentWidgetId, "TextSize", textSizeStore.getText().toString());
                stampDb.updateField("Widget", "WidgetId", currentWidgetId, "BackgroundColor", "#" + backgroundColorStore.getText().toString());
            }
            // after customizing the widget, save any change
            list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long dummyId) {
                    ((TextView) view).setTextColor(getColor(R.color.colorTitle));
                    ((TextView) view).setTextSize(14);
                    // The chosen stamp is written at once, so it stays even if the user later taps
                    // Cancel.
                    if (!stampDb.rowExists("Widget", "WidgetId", currentWidgetId)) {
                        stampDb.insertWidget(stampArrayList.get(stampArrayListIndex[position]).get(2)
                                , stampArrayList.get(stampArrayListIndex[position]).get(3)
                                , stampArrayList.get(stampArrayListIndex[position]).get(6)
                                , currentWidgetId);
                    } else {
                        stampDb.updateField("Widget", "WidgetId", currentWidgetId, "Title", stampArrayList.get(stampArrayListIndex[position]).get(2));
                        stampDb.updateField("Widget", "WidgetId", currentWidgetId, "Date", stampArrayList.get(stampArrayListIndex[position]).get(3));
                        stampDb.updateField("Widget", "WidgetId", currentWidgetId, "Color", stampArrayList.get(stampArrayListIndex[position]).get(6));
                    }
                    // Empty stores fall back to size "12" and opaque white "#ffffffff".
                    stampDb.updateField("Widget", "WidgetId", currentWidgetId, "TextSize", textSizeStore.getText().toString().equals("") ? "12" : textSizeStore.getText().toString());
                    stampDb.updateField("Widget", "WidgetId", currentWidgetId, "BackgroundColor", backgroundColorStore.getText().toString().equals("") ? "#ffffffff" : "#" + backgroundColorStore.getText().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            list.setSelection(selection, true);

            textSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On gaining focus, a typed size outside 12 to 32 is cleared and the hint
                    // shows the range. Non-numeric text is left as is. The value reaches the store
                    // only on Save.
                    if (hasFocus) {
                        try {
                            int textSizeInt = Integer.parseInt(textSize.getText().toString());
                            if (textSizeInt > 32 || textSizeInt < 12) {
                                textSize.setText("");
                                textSize.setHint("range from 12 to 32");
                            }
                        } catch (NumberFormatException e) {
                            // empty, ignore this error since has set it
                        }
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });

            backgroundOpacity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // An empty field throws here and the catch leaves the store unchanged.
                        int opacity = Integer.parseInt(backgroundOpacity.getText().toString());
                        // Clamping through setText runs this watcher again. Both passes read the
                        // clamped text, so the store ends with the clamped alpha.
                        if (opacity > 100) {
                            backgroundOpacity.setText("100");
                        } else if (opacity < 0) {
                            backgroundOpacity.setText("0");
                        }
                        String opacityHex = backgroundOpacity.getText().toString();
                        // Percent to alpha byte: 50 gives 50*255/100 = 127, which is "7f". 5 gives
                        // 12, which is "c" and is padded to "0c" on the next line.
                        opacityHex = Integer.toHexString(opacityHex.length() != 0 ? Integer.parseInt(opacityHex) *255 / 100 : 0); // return 16 base String
                        opacityHex = opacityHex.length() == 1 ? "0" + opacityHex : opacityHex; // turn to 00-ff base string, saving in String
                        // The new alpha replaces the first two characters, and the RRGGBB part
                        // (characters 2 to 8) is kept.
                        backgroundColorStore.setText(opacityHex + backgroundColorStore.getText().toString().substring(2, 8)); // store the opacity (alpha) to front
                    } catch (NumberFormatException e) {
                        // empty, ignore this error since has set it
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            backgroundOpacity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });


            backgroundColor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String colorHex = backgroundColor.getText().toString();
                    // Only a full 6-digit value is applied. The "#" glyph previews the color, and
                    // the store keeps its alpha with the new RGB.
                    if (colorHex.length() == 6) {
                        hashTag.setTextColor(Color.parseColor("#" + colorHex)); // let hash tag change following typing colorHex
                        backgroundColorStore.setText(backgroundColorStore.getText().toString().substring(0, 2) + colorHex);
                    } else {
                        hashTag.setTextColor(getColor(R.color.colorText)); // if the text is deleted to less than 6 characters, keep the hash tag back to regular color

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            backgroundColor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            // Closes without writing the text size or background, though a stamp chosen in the
            // spinner is already saved.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A size outside 12 to 32, or non-numeric text, leaves the stored size as
                        // it was.
                        int textSizeInt = Integer.parseInt(textSize.getText().toString());
                        if (textSizeInt <= 32 && textSizeInt >= 12) {
                            textSizeStore.setText(textSize.getText().toString());
                        }
                    } catch (NumberFormatException e) {
                        // empty, ignore this error since has set it
                    }
                    StampDatabase stampDb = new StampDatabase(getApplicationContext());
                    stampDb.updateField("Widget", "WidgetId", currentWidgetId, "TextSize", textSizeStore.getText().toString());
                    stampDb.updateField("Widget", "WidgetId", currentWidgetId, "BackgroundColor", "#" + backgroundColorStore.getText().toString());

                    // refresh all widgets so the new settings show up
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
                    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), AppWidget.class));
                    // Calling onUpdate directly redraws every widget of the provider at once and
                    // also reschedules the daily alarm.
                    AppWidget myWidget = new AppWidget();
                    myWidget.onUpdate(WidgetSettingsActivity.this.getApplicationContext(),
                            AppWidgetManager.getInstance(getApplicationContext()),
                            ids);
                    finish();


                }
            });

            final ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.widgetSettings_layout);

            // A tap on the screen's background closes it like Cancel.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, "ERROR!\nPlease recreate this widget", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
