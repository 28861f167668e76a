/*
 * Shows one saved card in detail and lets the user share or save a screenshot of it and set
 * colours or a background image. onCreate reads the card's date, lunar flag and tags from
 * StampDatabase by the "id" extra and takes the rest from the extras. It formats the date, asks
 * TimeAgoFormatter for the elapsed-time parts, and hides each section that has no data. The colour
 * panel's seek bars and buttons share the public view fields, and the panel's listener objects are
 * given this activity. onActivityResult loads the chosen background image into backgroundBitmap
 * and switches the panel into its "image selected" state.
 */
package com.yl.fadr.datestamp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.stamp.ClearTextListener;
import app.stamp.ColorRestoreListener;
import app.stamp.FlagToggleListener;
import app.stamp.HideViewListener;
import app.stamp.ImagePickListener;
import app.stamp.StampDatabase;
import app.stamp.ThemeColorListener;
import app.cardlist.data.CrashHandler;
import app.cardlist.data.DateLabel;
import app.cardlist.data.TimeAgoFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class CardInfoActivity extends AppCompatActivity {
    public SeekBar redSeekBar, greenSeekBar, blueSeekBar, textColorSeekBar;
    public TextView colorTextPreview;
    public ImageView colorPreview;
    public ConstraintLayout cardLayout;
    public LinearLayout colorPickerLayout;
    public TextView timeText, timeUnitText, timeSuffixText, timeDetailText, descriptionText, titleText, dateText;
    public ImageView titleIcon, dateIcon, descriptionIcon, shareButton, saveButton;
    public LinearLayout showLowestLayout;
    public Switch showLowestSwitch, fullScreenSwitch;
    public ImageView backgroundImage, pickBackgroundButton, cancelBackgroundButton;
    public TextView backgroundText;
    /**
     * Stays null until a picked image decodes in onActivityResult.
     */
    public Bitmap backgroundBitmap = null;
    public boolean fullScreen = false;
    public Toolbar toolbar;

    /**
     * Recolours the preview swatch from the three channel bars.
     */
    public SeekBar.OnSeekBarChangeListener colorChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only reacts to drags by the user, not to setProgress calls from code. Each channel's
            // progress becomes two hex digits, e.g. red 255, green 128, blue 0 gives "#FF8000".
            if (b) {
                int mColor = Color.parseColor(new StringBuilder("#")
                        .append(String.format("%02X", redSeekBar.getProgress()))
                        .append(String.format("%02X", greenSeekBar.getProgress()))
                        .append(String.format("%02X", blueSeekBar.getProgress())).toString());
                colorPreview.setColorFilter(mColor);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * Grey-scale text colour from a single bar.
     */
    public SeekBar.OnSeekBarChangeListener textColorChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The same two hex digits are used for all three channels, so progress 64 gives
            // "#404040", a mid-dark grey; again only for user drags.
            if (b) {
                String seekBarProgress = String.format("%02X", seekBar.getProgress());
                int textColor = Color.parseColor("#" + seekBarProgress + seekBarProgress + seekBarProgress);
                colorTextPreview.setTextColor(textColor);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the slide animation applies to this activity's
        // entry.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        setContentView(R.layout.activity_card_info_bar);

        CrashHandler.getInstance().install(getApplicationContext());

        setVisible(true);
        redSeekBar = findViewById(R.id.colorPicker_r);
        greenSeekBar = findViewById(R.id.colorPicker_g);
        blueSeekBar = findViewById(R.id.colorPicker_b);
        textColorSeekBar = findViewById(R.id.colorPicker_colorText);
        colorPreview = findViewById(R.id.colorPicker_display);
        colorTextPreview = findViewById(R.id.colorPicker_display_colorText);
        cardLayout = findViewById(R.id.cardInfo_CL);
        titleIcon = findViewById(R.id.cardInfo_title_img);
        dateIcon = findViewById(R.id.cardInfo_date_img);
        descriptionIcon = findViewById(R.id.cardInfo_description_img);
        showLowestLayout = findViewById(R.id.colorPicker_showLowest_ll);
        // Hidden by default; shown below only when the elapsed-time unit is coarser than the
        // date's precision.
        showLowestLayout.setVisibility(View.GONE);
        showLowestSwitch = findViewById(R.id.colorPicker_showLowest);

        StampDatabase sdb = new StampDatabase(getApplicationContext());

        RelativeLayout whole = findViewById(R.id.cardInfo_whole);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Defaults keep every later equals/length check non-null when there are no extras or
        // fields.
        boolean isLunar = false;
        String id = null, title = "", date = "", processedDate = "", description = "", time = "", unit = "", suffix = "";
        if (bundle != null) {
            id = bundle.getString("id", null);

            title = bundle.getString("Title", "");

            // The date comes from the database row, not the extras, as a digit string: characters
            // 0–3 year, 4–5 month, 6–7 day, and optionally 8–9 hour and 10–11 minute plus two more
            // digits.
            date = sdb.getColumnValues("Stamp", "Date", "id", id).get(0);

            description = bundle.getString("Description", "");
            time = bundle.getString("Time", "");
            unit = bundle.getString("Unit", "");
            suffix = bundle.getString("Suffix", "");

            // Fewer than 8 characters means there is no full date, so the raw value is shown as it
            // is.
            if (date.length() >= 8) {   //該條卡片有日期資訊
                String processedHour = "";
                // The two digits after the minutes are appended as ":xx" only when they are not
                // "00".
                if (date.length() >= 13 && !date.substring(12, 14).equals("00"))
                    processedHour = new StringBuilder(":").append(date.substring(12, 14)).toString();

                //Is Lunar?
                String isLunarStr = sdb.getColumnValues("Stamp", "Lunar", "id", id).get(0);
                // A missing lunar value leaves isLunar false, so the Gregorian form is used.
                if (isLunarStr != null) {
                    isLunar = isLunarStr.equals("true");
                }

                Calendar cal_date = Calendar.getInstance();
                // Calendar months are zero-based, hence the minus one on the month digits.
                cal_date.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));

                DateLabel lunarCalendarDate = DateLabel.of(cal_date);

                String processedDateDate;
                // Gregorian dates are shown as "yyyy/MM/dd"; lunar ones use DateLabel's own text.
                if (!isLunar)
                    processedDateDate = new StringBuilder()
                            .append(date.substring(0, 4)).append("/")
                            .append(date.substring(4, 6)).append("/")
                            .append(date.substring(6, 8)).toString();
                else
                    processedDateDate = lunarCalendarDate.format();

                String processedDateTime = "";
                // The time part is added only when the string carries more than the 8 date digits,
                // e.g. "yyyyMMddHHmm" becomes "yyyy/MM/dd HH:mm".
                if (date.length() > 8)
                    processedDateTime = new StringBuilder(" ")
                            .append(date.substring(8, 10)).append(":")
                            .append(date.substring(10, 12))
                            .append(processedHour).toString();
                processedDate = new StringBuilder(processedDateDate)
                        .append(processedDateTime).toString();
            } else {
                processedDate = date;
            }
        } else {
            // finish() does not stop the rest of onCreate, which goes on with the empty defaults.
            finish();
        }

        // 背景 RelativeLayout 按一下, 輪盤隱藏
        whole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // colorPickerLayout is assigned later in onCreate, before any click can arrive.
                colorPickerLayout.setVisibility(View.GONE);
            }
        });
        //---------------------------

        String timeDetail = "";
        // The date's separators are stripped before it is passed, so the formatter gets plain
        // digits. The result's index 0 is either the sentinel "ERROR" or the amount; 1 is the
        // unit, 2 the suffix and 4 the detail text. Index 3 is not read here.
        ArrayList<String> times = new TimeAgoFormatter(getApplicationContext()).describe(date.replace("/", "").replace(":", "").replace(" ", ""), id);
        if (!times.get(0).equals("ERROR")) {
            time = times.get(0);
            unit = times.get(1);
            suffix = times.get(2);
            timeDetail = times.get(4);
            // Date-only cards are finest in days and timed cards in minutes; any other unit shows
            // the option row.
            if((date.length() == 8 && !unit.equals(getString(R.string.days))) || (date.length() > 8 && !unit.equals(getString(R.string.minutes)))){showLowestLayout.setVisibility(View.VISIBLE);}
            else showLowestLayout.setVisibility(View.GONE);
        } else {
            //NO date
            dateIcon.setVisibility(View.GONE);
            findViewById(R.id.cardInfo_date).setVisibility(View.GONE);
            showLowestLayout.setVisibility(View.GONE);
        }

        /*----Title---*/
        titleText = findViewById(R.id.cardInfo_title);
        LinearLayout Title = findViewById(R.id.cardInfo_title_LL);
        //--- 卡片標題 ---
        if (!title.equals("")) {   //If title exsits.
            Title.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            Title.setVisibility(View.GONE);
        }

        /*----Date---*/
        dateText = findViewById(R.id.cardInfo_date);
        LinearLayout Data = findViewById(R.id.cardInfo_date_LL);

        //---卡片日期---
        if (!processedDate.equals("")) {
            Data.setVisibility(View.VISIBLE);
            // The single space between date and time is doubled to widen the gap on screen.
            dateText.setText(processedDate.replace(" ", "  "));
        } else {
            Data.setVisibility(View.GONE);
        }

        /*----Description---*/
        descriptionText = findViewById(R.id.cardInfo_description);
        LinearLayout Description = findViewById(R.id.cardInfo_description_LL);
        //---卡片描述---
        if (!description.equals("")) {   //If description exsits.
            Description.setVisibility(View.VISIBLE);
            descriptionText.setText(description);
        } else {
            Description.setVisibility(View.GONE);
        }

        /*----Time---*/
        timeText = findViewById(R.id.cardInfo_time);
        timeUnitText = findViewById(R.id.cardInfo_time_unit);
        timeSuffixText = findViewById(R.id.cardInfo_time_suffix);
        timeDetailText = findViewById(R.id.cardInfo_time_detail);
        timeDetailText.setVisibility(View.GONE);
        LinearLayout Time = findViewById(R.id.cardInfo_time_LL);
        //---卡片時間---
        if (!time.equals("\uD83D\uDE48")) { //monkey
            Time.setVisibility(View.VISIBLE);
            timeText.setText(time);
            timeUnitText.setText(unit);
            timeSuffixText.setText(suffix);
            timeDetailText.setText(timeDetail);    //處理天時v1.-----------------
        } else {
            Time.setVisibility(View.INVISIBLE);
        }

        //Tag LinearLayout
        LinearLayout tagLayout = findViewById(R.id.cardInfo_tag);

        ArrayList<String> tag_str_data;
        String tag_str = null;

        // If the query fails or returns an empty list, get(0) throws, the exception is caught and
        // tag_str stays null, so the tag row is hidden.
        try{
            tag_str_data = sdb.getColumnValues("Stamp", "Tag", "id", id);
            tag_str = tag_str_data.get(0);
        }
        catch (RuntimeException e){
            e.printStackTrace();
        }

        //如果該卡片有標籤, 顯示在資訊視窗, 沒有就不顯示.
        if (!(tag_str == null)) {
            tagLayout.setVisibility(View.VISIBLE);
            // The description row is made visible even when the description is empty, whenever
            // tags exist.
            Description.setVisibility(View.VISIBLE);
            //Card Tag---
            String[] tags = tag_str.split("[#＃]");
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Clears chips from any earlier fill before adding new ones.
            tagLayout.removeAllViews();
            if (tags.length > 1) {
                for (int j = 1; j < tags.length; j++) {
                    String actualTag = new StringBuilder("#").append(tags[j].trim()).toString();
                    // Inflated with attachToRoot false so that addView below attaches each chip
                    // exactly once.
                    View view = inflater.inflate(R.layout.layout_tag_v1, tagLayout, false);
                    TextView tag_tv = view.findViewById(R.id.tag_text);
                    tag_tv.setText(actualTag);
                    tagLayout.addView(view);
                }
            }
        }
        else
            tagLayout.setVisibility(View.GONE);

        toolbar = findViewById(R.id.cardInfo_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView colorPickerBtn = findViewById(R.id.cardInfo_colorPicker);

        //---卡片分享---
        shareButton = findViewById(R.id.cardInfo_share);
        // Captures the whole card as a PNG and offers it to other apps through the share chooser.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The buttons and colour panel are hidden so they are left out of the captured
                // image. Afterwards only the buttons are shown again; the panel stays closed.
                colorPickerBtn.setVisibility(View.GONE);
                colorPickerLayout.setVisibility(View.GONE);
                shareButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                String tempPngName = "share_stamp.png";
                // Lets the receiving app read the content URI without holding storage permission.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A fixed name in the app's cache directory, so each share overwrites the previous
                // image.
                File path_External = new File(getApplicationContext().getCacheDir(), tempPngName);

                Uri contentUri = null;

                Log.d(getClass().getSimpleName(), path_External.getAbsolutePath());
                // FileProvider needs this authority string to match a provider declared in the
                // manifest, or getUriForFile throws.
                contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.yl.fadr.datestamp.CardInfoActivity", path_External);

                try {
                    whole.setDrawingCacheEnabled(true);
                    // The cache bitmap is copied before the cache is disabled, because disabling
                    // it discards the cached bitmap.
                    Bitmap bmp = Bitmap.createBitmap(whole.getDrawingCache());
                    whole.setDrawingCacheEnabled(false);
                    FileOutputStream out = new FileOutputStream(path_External);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable tr) {
                    // A failed write is only logged; the chooser still opens with the URI.
                    tr.printStackTrace();
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));

                colorPickerBtn.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
            }
        });

        //---------------------------

        saveButton = findViewById(R.id.cardInfo_save);   //save image file
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without write permission this click only requests it (request code 256) and
                // returns, so the image is saved on a later tap.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat
                            .requestPermissions(CardInfoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 256);
                    return;
                }
                colorPickerBtn.setVisibility(View.GONE);
                colorPickerLayout.setVisibility(View.GONE);
                shareButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);

                Calendar calendar = Calendar.getInstance();
                // The current time in milliseconds makes each saved file name unique.
                String time = String.valueOf(calendar.getTimeInMillis());

                File file = new File(Environment.getExternalStorageDirectory(),
                        Environment.DIRECTORY_DOWNLOADS + '/' + "Datestamp_" + time + ".png");
                try {
                    whole.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(whole.getDrawingCache());
                    whole.setDrawingCacheEnabled(false);
                    FileOutputStream out = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    // Shows the full path of the saved file.
                    Toast.makeText(getApplicationContext(), getString(R.string.successed) + '\n' +
                            getString(R.string.path) + file.getPath(), Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                colorPickerBtn.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
            }
        });

        //取色吐司
        colorPickerLayout = findViewById(R.id.colorPicker_ll);
        colorPickerLayout.setVisibility(View.GONE);

        // The colour, background and full-screen controls below are wired to listener objects that
        // are each given this activity.
        colorPickerBtn.setOnClickListener(new ColorRestoreListener(this));

        fullScreenSwitch = findViewById(R.id.colorPicker_fullScreen);
        fullScreenSwitch.setText(getText(R.string.fullScreen) + " - " + getText(R.string.recommended));
        backgroundImage = findViewById(R.id.cardInfo_bg);
        pickBackgroundButton = findViewById(R.id.colorPicker_bg_iv);
        cancelBackgroundButton = findViewById(R.id.colorPicker_bg_cancel_iv);
        backgroundText = findViewById(R.id.colorPicker_bg_tv);

        pickBackgroundButton.setOnClickListener(new ImagePickListener(this));
        cancelBackgroundButton.setOnClickListener(new ClearTextListener(this));
        // The full-screen switch is visible only while the pick button is hidden, that is, once an
        // image has been chosen.
        fullScreenSwitch.setVisibility(pickBackgroundButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        fullScreenSwitch.setOnCheckedChangeListener(new FlagToggleListener(this));

        //根據 seekBar 數值計算顏色值, 顯示在textView
        redSeekBar.setOnSeekBarChangeListener(colorChangeListener);
        greenSeekBar.setOnSeekBarChangeListener(colorChangeListener);
        blueSeekBar.setOnSeekBarChangeListener(colorChangeListener);
        textColorSeekBar.setOnSeekBarChangeListener(textColorChangeListener);

        Button color_cancel = findViewById(R.id.colorPicker_cancel);
        color_cancel.setOnClickListener(new HideViewListener(this));

        Button color_ok = findViewById(R.id.colorPicker_ok);
        color_ok.setOnClickListener(new ThemeColorListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent selectedOther) {
        super.onActivityResult(requestCode, resultCode, selectedOther);
        // Only this request code with RESULT_OK is handled; cancelled or other results are
        // ignored.
        if (requestCode == 6811 && resultCode == RESULT_OK) {
            try {
                // A null Intent here throws NullPointerException, which is caught below.
                Uri uri = selectedOther.getData();
                InputStream stream = getContentResolver().openInputStream(uri);
                backgroundBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // Switches the panel to the "selected" state: the pick button is replaced by the
                // cancel button and the full-screen switch appears.
                backgroundText.setText(R.string.image_selected);
                pickBackgroundButton.setVisibility(View.GONE);
                cancelBackgroundButton.setVisibility(View.VISIBLE);
                fullScreenSwitch.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "Something wrong", Toast.LENGTH_LONG).show();
                fullScreenSwitch.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), "Null", Toast.LENGTH_LONG).show();
                fullScreenSwitch.setVisibility(View.GONE);
            }
        }
    }

}
//* CardInfoActivity.java *//
