/*
 * Adds a new stamp or edits an existing one: a title with an optional date, time and seconds, a
 * colour, a favourite flag, tags, a repeat period, a lunar date and a notification. onCreate reads
 * the "Card Editing" preferences, and a non-empty id there selects edit mode (mode 2): the form is
 * filled from that Stamp row and the hand-off keys are cleared. Otherwise it runs in add mode
 * (mode 1). The listeners keep two hidden text views as the working values, the solar date as
 * yyyy/MM/dd and the time as HH:mm. The OK button strips their separators, inserts or updates the
 * row, and then calls setNotificationAlarm while the form still exists. It hands back the id and
 * list position through setResult, with the mode as result code, while Cancel hands back code 0.
 */
package com.yl.fadr.datestamp;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;

import app.stamp.StampDatabase;
import app.stamp.StampDatabaseHelper;
import app.cardlist.data.CrashHandler;
import app.cardlist.data.DateLabel;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yl.fadr.datestamp.Receiver.AlermReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The result code sent back to the caller is 1 after adding, 2 after editing and 0 after
 * cancelling.
 */
public class StampAdderActivity extends AppCompatActivity {

    /**
     * Schedules or cancels the broadcast alarm for one stamp and stores the Notification flag on
     * its row, encrypted or plain as the row keeps it. `date` must be yyyyMMddHHmm, optionally followed by ss. The switch is
     * looked up in the activity's layout, so this has to run before the activity finishes.
     */
    public static void setNotificationAlarm(StampAdderActivity activity, String title, String date, String description, String id){

        // The switch is read from the live layout, so the arm or cancel decision follows whatever
        // the form shows when OK is pressed.
        Switch notificationSwitch=activity.findViewById(R.id.stampAdder_notification);
        Context context=activity.getApplicationContext();

        // The row's cipher state is read before the update, so the Notification flag below is
        // written in the same form as the rest of that row.
        String cipher=new StampDatabase(context).cipherOf(id);

        // This opens its own connection to Stamp.db at version 1, separate from StampDatabase. It
        // is closed at the end of the method on both branches.
        SQLiteOpenHelper helper=new StampDatabaseHelper(context,"Stamp.db",null,1);
        SQLiteDatabase writableDb=helper.getWritableDatabase();
        helper.getReadableDatabase();

        // The action string plus the AlermReceiver component identify this alarm. The extras carry
        // what the receiver needs to build its notification for this stamp.
        Intent intent=new Intent(activity, AlermReceiver.class);
        intent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
        intent.putExtra("Target","com.yl.fadr.datestamp.Receiver.receiver_notification");
        intent.putExtra("Title",title);
        intent.putExtra("Date",date);
        intent.putExtra("Description",description);
        intent.putExtra("id",id);

        // The receiver is reached through the application context, so the alarm does not depend on
        // this activity staying alive.
        AlarmManager alarmManager=(AlarmManager)activity.getApplicationContext().getSystemService(ALARM_SERVICE);

        // Date is stored as yyyyMMddHHmm with optional ss
        Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
        // The fields are read by fixed position. For example, "202403151830" gives year 2024,
        // month index 2 (Calendar months start at 0, so March), day 15 and 18:30. "20240315183045"
        // also sets 45 seconds.
        calendar.set(Calendar.YEAR,Integer.parseInt(date.substring(0,4)));
        calendar.set(Calendar.MONTH,Integer.parseInt(date.substring(4,6))-1);
        calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(date.substring(6,8)));
        calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(date.substring(8,10)));
        calendar.set(Calendar.MINUTE,Integer.parseInt(date.substring(10,12)));
        // Only a 14-character string carries seconds. Anything of 12 characters gets second 0.
        if(date.length()>12)calendar.set(Calendar.SECOND,Integer.parseInt(date.substring(12,14)));
        else calendar.set(Calendar.SECOND,0);
        // The millisecond field is fixed here so the trigger time does not inherit the
        // milliseconds of the moment Calendar.getInstance ran.
        calendar.set(Calendar.MILLISECOND,1);

        // The id must be a decimal integer string; Integer.valueOf throws NumberFormatException
        // otherwise.
        int s=Integer.valueOf(id);

        // The stamp id is the request code, so each stamp gets its own PendingIntent. cancel()
        // matches on request code, action and component, not on the extras, and
        // FLAG_UPDATE_CURRENT gives an edited stamp's PendingIntent its new extras.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(activity.getApplicationContext(),s,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Arming needs both conditions. onCreate and the date-time cancel button keep the
        // notification row hidden until a time exists, so a date-only stamp takes the else branch
        // even if the switch is on.
        if(notificationSwitch.isChecked()&&notificationSwitch.getVisibility()==View.VISIBLE){
            // RTC fires at wall-clock time without waking the device. A later call with the same
            // PendingIntent replaces the earlier alarm.
            alarmManager.set(AlarmManager.RTC,calendar.getTimeInMillis(),pendingIntent);

            ContentValues values=new ContentValues();
            values.put("Notification",StampDatabase.storedForm(cipher,"true"));
            writableDb.update("Stamp",values,"id = ?",new String[]{ id });
            values.clear();
            Toast.makeText(activity.getApplicationContext(),"Notification set!",Toast.LENGTH_SHORT).show();
        }else{
            ContentValues values=new ContentValues();
            values.put("Notification",StampDatabase.storedForm(cipher,"false"));
            writableDb.update("Stamp",values,"id = ?",new String[]{ id });
            values.clear();

            // Cancelling with an equal PendingIntent removes any alarm set earlier for this stamp
            // id. When none was set, it does nothing.
            alarmManager.cancel(pendingIntent);
        }
        helper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fade transition is applied when this activity opens.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        setContentView(R.layout.activity_stamp_adder_bar);


        CrashHandler crashHandler=CrashHandler.getInstance();
        crashHandler.install(getApplicationContext());

        // "Settings" holds the show_lunar and show_second flags. They decide whether the lunar row
        // and the seconds field can appear.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        final StampDatabase database=new StampDatabase(getApplicationContext());

        final int mode;

        // dateStoreView keeps the chosen solar date as yyyy/MM/dd, and an empty text means no
        // date. The OK button, the pickers and the lunar listener all read it.
        TextView dateStoreView=findViewById(R.id.stampAdder_date_store);
        dateStoreView.setText("");
        Calendar calendar= Calendar.getInstance(TimeZone.getDefault());
        Button datePickerButton = (Button) findViewById(R.id.stampAdder_datePicker);
        datePickerButton.setPaintFlags(datePickerButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        // timeStoreView keeps HH:mm the same way, and an empty text means no time.
        TextView timeStoreView=findViewById(R.id.stampAdder_time_store);
        timeStoreView.setText("");
        final Button timePickerButton = (Button) findViewById(R.id.stampAdder_timePicker);
        timePickerButton.setPaintFlags(timePickerButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        final View colorPicker=(View)findViewById(R.id.stampAdder_colorPicker_viewer);
        final EditText title=(EditText)findViewById(R.id.stampAdder_title);
        final EditText detail=(EditText)findViewById(R.id.stampAdder_detail);
        final Switch notification=(Switch)findViewById(R.id.stampAdder_notification);
        final LinearLayout notificationLl=(LinearLayout)findViewById(R.id.stampAdder_notification_ll);
        // The notification row starts hidden and is shown only once a time is known: in edit mode
        // for a timed date, or after the time picker returns.
        notificationLl.setVisibility(View.GONE);
        final TextView  datetimeCancel=(TextView)findViewById(R.id.stampAdder_datetime_cancel);

        Switch favoriteSwitch=(Switch)findViewById(R.id.stampAdder_favorite);
        final ImageView favoriteOff=(ImageView)findViewById(R.id.stampAdder_favorite_off);
        final ImageView favoriteOn=(ImageView)findViewById(R.id.stampAdder_favorite_on);

        // c is the one Calendar that the date and time pickers write into and open from. A picked
        // date stays in it when the time is picked later.
        final Calendar c=calendar;

        final EditText tagEt=(EditText)findViewById(R.id.stampAdder_tag);
        final LinearLayout tags=(LinearLayout)findViewById(R.id.stampAdder_tag_ll);

        final LinearLayout periodLl=(LinearLayout)findViewById(R.id.stampAdder_period_ll);
        // The period row starts hidden and appears once a solar date is set.
        periodLl.setVisibility(View.GONE);
        final Switch periodSwitch=(Switch)findViewById(R.id.stampAdder_period_switch);
        final EditText period=(EditText)findViewById(R.id.stampAdder_period);
        final Spinner spinner=(Spinner)findViewById(R.id.stampAdder_period_unit);

        final LinearLayout secondLl=(LinearLayout)findViewById(R.id.stampAdder_second_ll);
        final EditText second=(EditText)findViewById(R.id.stampAdder_second);

        LinearLayout lunarLl=(LinearLayout)findViewById(R.id.stampAdder_lunar_ll);
        Boolean show=settings.getBoolean("show_lunar",false);
        if(show)
        lunarLl.setVisibility(View.VISIBLE);
        else lunarLl.setVisibility(View.GONE);
        final Switch lunarSwitch=findViewById(R.id.stampAdder_lunar);
        final EditText lunarEt=findViewById(R.id.stampAdder_lunar_et);
        // The lunar input stays hidden until the lunar switch is on.
        lunarEt.setVisibility(View.INVISIBLE);
        DateLabel defaultLabel=new DateLabel();
        // The hint is the fresh DateLabel's year, month and day, zero-padded as yyyy/MM/dd, which
        // is the format the lunar text watcher expects.
        lunarEt.setHint(String.format("%04d",defaultLabel.year)+"/"+String.format("%02d",defaultLabel.month)+"/"+String.format("%02d",defaultLabel.day));

        Animation slideDown=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down_2);
        final Animation slideUp=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up_2);

        // tagName holds the "#NAME" strings currently shown as chips, without duplicates. The save
        // step concatenates it, so it decides which tags are stored.
        final ArrayList<String> tagName=new ArrayList<>();

        final int position;
        String passToId;

        // There are ten swatches. The selected one shows the pillow drawable and the rest show the
        // dot. colorPicker's background holds the chosen colour that the OK button reads.
        final ArrayList<ImageView> colors=new ArrayList<>();
        colors.add((ImageView)findViewById(R.id.stampAdder_color_11));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_12));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_13));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_14));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_15));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_21));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_22));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_23));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_24));
        colors.add((ImageView)findViewById(R.id.stampAdder_color_25));

        // A click resets every swatch to a dot, marks the clicked one, and copies its tint's
        // default colour into colorPicker.
        View.OnClickListener color = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(ImageView colorView:colors){
                    colorView.setImageResource(R.drawable.show_color_dot);
                }
                ((ImageView)view).setImageResource(R.drawable.show_color_pillow);
                colorPicker.setBackgroundColor(ImageViewCompat.getImageTintList((ImageView)view).getDefaultColor());
            }
        };

        for(ImageView colorView:colors){
            colorView.setOnClickListener(color);
        }


        // "Card Editing" is the hand-off from the caller: id, Title, Description and Position
        // describe the stamp to edit. An empty or missing id means add mode.
        SharedPreferences card_editing=getApplicationContext().getSharedPreferences("Card Editing",MODE_PRIVATE);
        SharedPreferences.Editor editor=card_editing.edit();

        final String previousTitle;
        if(!card_editing.getString("id","").equals("")){

            // mode is 2 here and 1 in add mode. It is also used directly as the result code on OK.
            mode=2;

            passToId=card_editing.getString("id",null);
            previousTitle=card_editing.getString("Title","");
            title.setText(card_editing.getString("Title",""));
            detail.setText(card_editing.getString("Description",""));
            position=card_editing.getInt("Position",0);

            // getColumnValues returns a list, and get(0) expects the stamp row to exist. Date
            // holds "" or yyyyMMdd, or yyyyMMddHHmm with optional ss.
            String cipherDate=database.getColumnValues("Stamp","Date","id",passToId).get(0);
            String cipherColor=database.getColumnValues("Stamp","Color","id",passToId).get(0);
            // A stored colour such as "#3366CC" becomes the preview background. Only a swatch
            // whose tint equals it exactly is marked, so an unmatched colour leaves every swatch
            // as a dot.
            if(cipherColor!=null) {
                colorPicker.setBackgroundColor(Color.parseColor(cipherColor));
                for (ImageView colorView:colors) {
                    if (ImageViewCompat.getImageTintList(colorView).getDefaultColor() == Color.parseColor(cipherColor)) {
                        colorView.setImageResource(R.drawable.show_color_pillow);
                        break;
                    }
                }
            }

            ArrayList<String>favoriteStatus=database.getColumnValues("Stamp","Favorite","id",passToId);
            if(favoriteStatus.get(0).equals("true")){
                favoriteOff.setVisibility(View.GONE);
                favoriteOn.setVisibility(View.VISIBLE);
                favoriteSwitch.setChecked(true);
            }else{
                favoriteOff.setVisibility(View.VISIBLE);
                favoriteOn.setVisibility(View.GONE);
                favoriteSwitch.setChecked(false);
            }


            // A date-only value of up to 8 characters fills just the date. For example, "20240315"
            // shows "2024/03/15" and reveals the period row. Lengths from 9 to 11 match neither
            // branch and leave the date empty.
            if(cipherDate.length()>0&&cipherDate.length()<=8){
                StringBuilder dateStringPlain= new StringBuilder();
                dateStringPlain.append(cipherDate.substring(0,4)).append("/");
                dateStringPlain.append(cipherDate.substring(4,6)).append("/");
                datePickerButton.setText(dateStringPlain.append(cipherDate.substring(6,8)).toString());
                StringBuilder dateStringStore=new StringBuilder();
                dateStringStore.append(cipherDate.substring(0,4)).append("/");
                dateStringStore.append(cipherDate.substring(4,6)).append("/");
                dateStoreView.setText(dateStringStore.append(cipherDate.substring(6,8)).toString());
                periodLl.setVisibility(View.VISIBLE);
            }
            else if(cipherDate.length()>=12){
                StringBuilder builder= new StringBuilder();
                builder.append(cipherDate.substring(0,4)).append("/");
                builder.append(cipherDate.substring(4,6)).append("/");
                datePickerButton.setText(builder.append(cipherDate.substring(6,8)).toString());
                StringBuilder builder0=new StringBuilder();
                builder0.append(cipherDate.substring(0,4)).append("/");
                builder0.append(cipherDate.substring(4,6)).append("/");
                dateStoreView.setText(builder0.append(cipherDate.substring(6,8)).toString());

                StringBuilder timeBuilder=new StringBuilder();
                timeBuilder.append(cipherDate.substring(8,10)).append(":");
                timePickerButton.setText(timeBuilder.append(cipherDate.substring(10,12)).toString());
                StringBuilder timeBuilder0=new StringBuilder();
                timeBuilder0.append(cipherDate.substring(8,10)).append(":");
                timeStoreView.setText(timeBuilder0.append(cipherDate.substring(10,12)).toString());

                // The seconds field appears only with show_second on, and it is filled only when a
                // 14-character value carries seconds.
                Boolean showSecond=settings.getBoolean("show_second",false);
                if(showSecond){
                    secondLl.setVisibility(View.VISIBLE);
                    if(cipherDate.length()>13){
                        second.setText(cipherDate.substring(12,14));
                    }
                }

                // A timed stamp shows the notification row. The switch reflects the stored
                // Notification flag, which must read "true" to be checked.
                notificationLl.setVisibility(View.VISIBLE);
                periodLl.setVisibility(View.VISIBLE);
                if(database.getColumnValues("Stamp","Notification","id",passToId).get(0).equals("true")) notification.setChecked(true);
                else notification.setChecked(false);
            }
            // Tags are stored concatenated, such as "#WORK#HOME". Splitting on ASCII or full-width
            // '#' gives ["", "WORK", "HOME"], and the first piece is skipped. The watcher on tagEt
            // is attached later, so setText here does not re-run it, and this loop builds the
            // chips itself without uppercasing or a limit.
            String tagString=database.getColumnValues("Stamp","Tag","id",passToId).get(0);
            if(tagString!=null){
                String[] temp=tagString.split("[#＃]");
                tagName.clear();

                String rep="";
                LayoutInflater layoutInflater=LayoutInflater.from(getApplicationContext());
                tags.removeAllViews();
                if(temp.length>1) {
                    for (int i = 1; i < temp.length; i++) {
                        StringBuilder hashBuilder = new StringBuilder();
                        hashBuilder.append("#").append(temp[i].trim());
                        rep=rep+hashBuilder.toString()+" ";
                        if(!tagName.contains(hashBuilder.toString())){
                            View layout=layoutInflater.inflate(R.layout.layout_tag_v1,tags,false);
                            ((TextView)layout.findViewById(R.id.tag_text)).setText(hashBuilder.toString());
                            tags.addView(layout);
                            tagName.add(hashBuilder.toString());
                        }
                    }
                }
                // The input gets the tags back separated by spaces, for example "#WORK #HOME ".
                tagEt.setText(rep);
            }

            // PeriodTime is a unit letter followed by a number. For example, "M3" selects spinner
            // item 1 and puts "3" in the field. D selects 0 and Y selects 2. Any other letter
            // turns the switch back off. The period switch listener is attached later, so
            // visibility is set by hand here.
            ArrayList<String> periodStatus=database.getColumnValues("Stamp","Period","id",passToId);
            if(periodStatus.get(0).equals("true")){
                periodSwitch.setChecked(true);
                period.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);

                String periodSetting=database.getColumnValues("Stamp","PeriodTime","id",passToId).get(0);
                String unit=periodSetting.substring(0,1);
                if(unit.equals("D")) spinner.setSelection(0);
                else if(unit.equals("M")) spinner.setSelection(1);
                else if(unit.equals("Y")) spinner.setSelection(2);
                else{
                    periodSwitch.setChecked(false);
                    period.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                }
                String value=periodSetting.substring(1);
                period.setText(value);
            }

            // This is restored only when the lunar row is enabled and a date was loaded. The
            // stored solar date is turned back into a label for the button. The period row is
            // hidden and unchecked, as it is whenever lunar is on. The lunar switch listener is
            // attached later, so checking it here does not run that listener.
            if(show){
                ArrayList<String> lunarStatus=database.getColumnValues("Stamp","Lunar","id",passToId);
                if(lunarStatus.get(0).equals("true") && dateStoreView.getText().length()>0){
                    lunarSwitch.setChecked(true);
                    lunarEt.setVisibility(View.VISIBLE);

                    String[] dateStrings=dateStoreView.getText().toString().split("/");
                    Calendar calendar1=Calendar.getInstance();
                    calendar1.set(Integer.parseInt(dateStrings[0]),Integer.parseInt(dateStrings[1])-1,Integer.parseInt(dateStrings[2]));
                    DateLabel dateLabel=DateLabel.fromCalendar(calendar1);
                    datePickerButton.setText(dateLabel.format());

                    periodLl.setVisibility(View.GONE);
                    periodSwitch.setChecked(false);
                }
            }

            // The hand-off keys are cleared so the next opening without a fresh id starts in add
            // mode.
            editor.putString("id","");
            editor.putString("Title","");
            editor.putString("Description","");
            editor.putString("Date","");
            editor.putString("Color","");
            editor.apply();
        }else{
            // Add mode starts with no id and the first swatch selected. Only the id key is
            // cleared.
            mode=1;
            position=0;
            previousTitle="";
            passToId=null;
            editor.putString("id","");
            editor.apply();

            colorPicker.setBackgroundColor(ImageViewCompat.getImageTintList(colors.get(0)).getDefaultColor());
            colors.get(0).setImageResource(R.drawable.show_color_pillow);
        }

        // id is the final copy the listeners capture, and it is null in add mode.
        final String id=passToId;

        Toolbar toolbar=(Toolbar)findViewById(R.id.stampAdder_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(mode==1?R.string.add_a_datestamp:R.string.edit_a_datestamp);

        final LinearLayout tagInputLl=tags;
        // The picked date goes into c. The button shows either the lunar label or yyyy/MM/dd,
        // while dateStoreView always gets the solar yyyy/MM/dd. The period row slides in on the
        // first date unless lunar is on.
        DatePickerDialog.OnDateSetListener onDateSetListener=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                c.set(Calendar.YEAR,year);
                c.set(Calendar.MONTH,month);
                c.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                if(lunarSwitch.isChecked()){
                    DateLabel label=DateLabel.fromCalendar(c);
                    datePickerButton.setText((label.format()));
                }else{
                    datePickerButton.setText(sdf.format(c.getTime()));
                }
                SimpleDateFormat sdf0=new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
                dateStoreView.setText(sdf.format(c.getTime()));
                if(periodLl.getVisibility()==View.GONE&&!lunarSwitch.isChecked()) {
                    periodLl.setVisibility(View.VISIBLE);
                    periodLl.startAnimation(slideDown);
                }
            }
        };
        // In edit mode with a stored date, the dialog opens on it by parsing fixed positions. For
        // example, "2024/03/15" gives 2024, month index 2 and day 15. Otherwise it opens on c,
        // which holds now or the last pick.
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dpd;
                if(mode!=1&&!dateStoreView.getText().toString().matches("")) {
                    dpd = new DatePickerDialog(StampAdderActivity.this, onDateSetListener,
                            Integer.parseInt(dateStoreView.getText().toString().substring(0,4)),
                            Integer.parseInt(dateStoreView.getText().toString().substring(5,7))-1,
                            Integer.parseInt(dateStoreView.getText().toString().substring(8,10))
                    );
                }else {
                    dpd = new DatePickerDialog(StampAdderActivity.this, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
                dpd.show();
            }
        });


        // The picked time goes into c and both views as HH:mm in 24-hour form. The first time pick
        // reveals the notification row, and the seconds field too when show_second is on.
        TimePickerDialog.OnTimeSetListener onTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY,hourOfDay);
                c.set(Calendar.MINUTE,minute);

                SimpleDateFormat sdf=new SimpleDateFormat("HH:mm", Locale.getDefault());
                timePickerButton.setText(sdf.format(c.getTime()));
                SimpleDateFormat sdf0=new SimpleDateFormat("HHmm",Locale.getDefault());
                timeStoreView.setText(sdf.format(c.getTime()));

                if(notificationLl.getVisibility()==View.GONE){
                    notificationLl.setVisibility(View.VISIBLE);
                    notificationLl.startAnimation(slideDown);
                }
                if(settings.getBoolean("show_second",false)&&secondLl.getVisibility()==View.GONE){
                    secondLl.setVisibility(View.VISIBLE);
                }
            }
        };
        // A time is refused until a date exists, because the OK button drops the time when there
        // is no date. The dialog opens on the stored "HH:mm", read by fixed positions, or on c.
        View.OnClickListener onTimeClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog tpd;
                if(dateStoreView.getText().toString().length()==0){
                    Toast.makeText(getApplicationContext(),"Please select date first",Toast.LENGTH_SHORT).show();

                }else {
                    if (mode != 1 && !timeStoreView.getText().toString().matches("")) {
                        tpd = new TimePickerDialog(StampAdderActivity.this, onTimeSetListener,
                                Integer.parseInt(timeStoreView.getText().toString().substring(0, 2)),
                                Integer.parseInt(timeStoreView.getText().toString().substring(3, 5)), true
                        );
                    } else tpd = new TimePickerDialog(StampAdderActivity.this, onTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                    tpd.show();
                }
            }
        };
        timePickerButton.setOnClickListener(onTimeClickListener);
        second.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Seconds of 60 or more are cleared. For example, "75" becomes "". An empty field
                // is saved as "00".
                if(!editable.toString().equals("")&&Integer.parseInt(editable.toString())>=60) second.setText("");
            }
        });
        datetimeCancel.setClickable(true);
        // Clearing the date and time hides every row that depends on them and unchecks their
        // switches. The button text is reset before lunarSwitch is unchecked, so the lunar
        // listener skips its own date reset.
        datetimeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateStoreView.setText("");
                timeStoreView.setText("");
                datePickerButton.setText(getText(R.string.pick_a_date));
                timePickerButton.setText(getText(R.string.pick_a_time));
                notificationLl.setVisibility(View.GONE);
                notificationLl.startAnimation(slideUp);
                notification.setChecked(false);
                periodSwitch.setChecked(false);
                periodLl.setVisibility(View.GONE);
                periodLl.startAnimation(slideUp);
                period.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                secondLl.setVisibility(View.GONE);
                lunarSwitch.setChecked(false);
                lunarEt.setVisibility(View.INVISIBLE);
            }
        });
        // The two favourite icons are swapped so exactly one of them is visible, following the
        // switch.
        CompoundButton.OnCheckedChangeListener favoriteListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    favoriteOff.setVisibility(View.GONE);
                    favoriteOn.setVisibility(View.VISIBLE);
                }else{
                    favoriteOff.setVisibility(View.VISIBLE);
                    favoriteOn.setVisibility(View.GONE);
                }
            }
        };
        favoriteSwitch.setOnCheckedChangeListener(favoriteListener);

        tagEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
                // The chips are rebuilt from scratch on every edit. Names are trimmed and
                // uppercased before the duplicate check, so "#work #Work #home" gives #WORK and
                // #HOME. Tags past the fifth distinct one never reach tagName and so are not
                // saved.
                String temp[]=charSequence.toString().split("[#＃]");
                tagName.clear();
                LayoutInflater layoutInflater=LayoutInflater.from(getApplicationContext());
                tagInputLl.removeAllViews();
                if(temp.length>1) {
                    // At most five distinct tags are shown
                    int count = 0;
                    for (int i = 1; i < temp.length; i++) {
                        if (count < 5) {
                            String nameString = temp[i].trim().toUpperCase();
                            StringBuilder hashBuilder = new StringBuilder();
                            hashBuilder.append("#").append(nameString);
                            if (!tagName.contains(hashBuilder.toString())) {
                                View layout = layoutInflater.inflate(R.layout.layout_tag_v1, tagInputLl, false);
                                ((TextView) layout.findViewById(R.id.tag_text)).setText(hashBuilder.toString());
                                tagInputLl.addView(layout);
                                tagName.add(hashBuilder.toString());
                                count++;
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The period switch only shows or hides the number field and the unit spinner, keeping
        // their layout space when hidden.
        CompoundButton.OnCheckedChangeListener onPeriodCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    period.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                }else{
                    period.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                }
            }
        };
        periodSwitch.setOnCheckedChangeListener(onPeriodCheckedChangeListener);

        final TextView tempDate=dateStoreView;
        // Turning lunar on with a date already picked converts the stored solar date into a label
        // for the hint and the button, and turns off the period. Turning it off clears the lunar
        // text and also drops the picked date, so a date typed as lunar is not kept as solar.
        CompoundButton.OnCheckedChangeListener onLunarCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    lunarEt.setVisibility(View.VISIBLE);
                    if(!datePickerButton.getText().equals(getText(R.string.pick_a_date))){
                        String[] s=tempDate.getText().toString().split("/");
                        Calendar calendar=Calendar.getInstance();
                        calendar.set(Calendar.YEAR,Integer.parseInt(s[0]));
                        calendar.set(Calendar.MONTH,Integer.parseInt(s[1])-1);
                        calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(s[2]));
                        DateLabel label=DateLabel.fromCalendar(calendar);
                        lunarEt.setHint(String.format("%04d",label.year)+"/"+String.format("%02d",label.month)+"/"+String.format("%02d",label.day));
                        datePickerButton.setText(label.format());

                        periodLl.setVisibility(View.GONE);
                        periodSwitch.setChecked(false);
                    }
                }else{
                    Animation animation=AnimationUtils.loadAnimation(StampAdderActivity.this,R.anim.scale_down);
                    lunarEt.startAnimation(animation);
                    lunarEt.setVisibility(View.INVISIBLE);
                    lunarEt.setText("");
                    if(!datePickerButton.getText().equals(getText(R.string.pick_a_date))){
                        dateStoreView.setText("");
                        datePickerButton.setText(getText(R.string.pick_a_date));
                    }
                }
            }
        };
        lunarSwitch.setOnCheckedChangeListener(onLunarCheckedChangeListener);

        // Input is acted on only when it is exactly 10 characters that split into three parts on
        // '/', such as "2024/01/15". The button shows the lunar label at once.
        lunarEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
                String str=charSequence.toString();
                if(str.length()==10){
                    String[] strs=str.split("/");
                    if(strs.length==3){
                        DateLabel label=new DateLabel();
                        label.year=Integer.parseInt(strs[0]);
                        label.month=Integer.parseInt(strs[1]);
                        label.day=Integer.parseInt(strs[2]);
                        datePickerButton.setText(label.format());

                        // Convert the typed lunar date to the solar date kept in dateStoreView
                        int year=label.year,month=label.month,day=label.day;
                        boolean isLeap=label.leap;
                        DateLabel dateLabel=new DateLabel();
                        // Years outside 1850 to 2150 throw from inside this text listener.
                        if(year<1850||year>2150){
                            throw new DateLabel.InvalidYearException("LunarYear must in (1850,2150)");
                        }else{
                            dateLabel.year=year;
                            dateLabel.month=month;
                            dateLabel.day=day;
                            // The table row is the year minus 1850. Column 0 gives the leap month,
                            // where 0 means none. A month after the leap month, or the leap month
                            // itself when flagged, reads one column further. Each entry is split
                            // as month = v/100 and day = v%100, so 210 would mean month index 1
                            // and day 10. Adding day-1 then moves to the requested lunar day.
                            int first_day_in_year_month=DateLabel.lunarTable[year-1850][month];
                            dateLabel.leapMonth=DateLabel.lunarTable[year-1850][0];
                            if(dateLabel.leapMonth!=0&&(month>dateLabel.leapMonth||(month==dateLabel.leapMonth&&isLeap))) {
                                first_day_in_year_month = DateLabel.lunarTable[year - 1850][month+1];
                            }
                            dateLabel.calendar.set(Calendar.YEAR,year);
                            dateLabel.calendar.set(Calendar.MONTH,first_day_in_year_month/100-1);
                            dateLabel.calendar.set(Calendar.DAY_OF_MONTH,first_day_in_year_month%100);
                            dateLabel.calendar.add(Calendar.DAY_OF_MONTH,day-1);
                            dateLabel.setDate(dateLabel.calendar.get(Calendar.YEAR),dateLabel.calendar.get(Calendar.MONTH),dateLabel.calendar.get(Calendar.DAY_OF_MONTH));
                            Calendar c=dateLabel.calendar;
                            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());
                            // Only dateStoreView receives the solar result, so saving and the date
                            // picker use the converted date, not the typed one.
                            dateStoreView.setText(sdf.format(c.getTime()));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        final Animation onPressOk= AnimationUtils.loadAnimation(this, R.anim.scale_down);
        final Animation shakeAnimation=AnimationUtils.loadAnimation(this,R.anim.shake);
        final String s=id;
        final String finalPreviousTitle = previousTitle;
        ((FloatingActionButton)findViewById(R.id.stampAdder_fab_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title is required, and an empty one shakes the button and shows a toast
                // without saving.
                StampDatabase database=new StampDatabase(getApplicationContext());
                String alertTitle=title.getText().toString();
                if(alertTitle.length()!=0)  {
                    view.startAnimation(onPressOk);
                    // The separators are stripped: "2024/03/15" becomes "20240315" and "18:30"
                    // becomes "1830". A time without a date is dropped. Seconds default to "00",
                    // one digit is padded ("7" becomes "07"), and they are empty when there is no
                    // time. That gives "", "20240315" or "20240315183007".
                    String dateString=dateStoreView.getText().toString().replace("/","");
                    String timeString=timeStoreView.getText().toString().replace(":","");
                    if(dateString.length()==0) timeString="";
                    String secondString=second.getText().toString().equals("")?"00":(second.getText().toString().length()<2?("0"+second.getText().toString()):second.getText().toString());
                    secondString=timeString.equals("")?"":secondString;

                    String id0=s;
                    // The mask drops alpha, so 0xFF3366CC becomes "#3366CC". The cast expects the
                    // background to have come from setBackgroundColor.
                    String colorString=String.format("#%06X", (0xFFFFFF & ((ColorDrawable) colorPicker.getBackground()).getColor())).replace("###","#").replace("##","#");


                    // Add mode inserts the encrypted title, date, description and colour with
                    // Cipher "true". It then takes the highest id as the new row's id, and every
                    // later update in this handler uses that id.
                    if(mode==1) {
                        String titleText=title.getText().toString();
                        String date=dateString+timeString+secondString;
                        String detailText=detail.getText().toString();
                        ContentValues values=new ContentValues();
                        values.put("Title",database.crypto.encrypt(titleText));
                        values.put("Date",database.crypto.encrypt(date));
                        values.put("Description",database.crypto.encrypt(detailText));
                        values.put("Color",database.crypto.encrypt(colorString));
                        values.put("Cipher","true");
                        database.writeDb.insert("Stamp",null,values);
                        values.clear();
                        Cursor cursor=database.writeDb.rawQuery("SELECT id from Stamp order by id DESC limit 1",null);
                        if (cursor != null && cursor.moveToFirst()) {
                            id0 = cursor.getString(0);
                            cursor.close();
                        }
                    }else{
                        // Edit mode writes through setRowField. Widget rows matched by the old
                        // title get the new date, colour and title, so a rename also reaches them.
                        database.setRowField("Stamp",id0,"Date",dateString+timeString+secondString);
                        database.setRowField("Stamp",id0,"Description",detail.getText().toString());
                        database.setRowField("Stamp",id0,"Color",colorString);
                        database.setRowField("Stamp",id0,"Title",title.getText().toString());
                        if(database.rowExists("Widget","Title",finalPreviousTitle)){
                            database.updateField("Widget","Title",finalPreviousTitle,"Date",dateString+timeString+secondString);
                            database.updateField("Widget","Title",finalPreviousTitle,"Color",colorString);
                            database.updateField("Widget","Title",finalPreviousTitle,"Title",title.getText().toString());
                        }
                    }
                    // These updates run in both modes. Orders is set to the row's own id.
                    database.updateRowById("Stamp",id0,"TimeZone", TimeZone.getDefault().getID());
                    database.updateRowById("Stamp",id0,"Favorite",favoriteSwitch.isChecked()?"true":"false");
                    database.updateRowById("Stamp",id0,"Orders",id0);

                    // Tags are joined with no separator, for example "#WORK#HOME", which is the
                    // form the edit-mode split reads back.
                    String tags="";
                    for(String tag:tagName) {
                        tags=tags+tag;
                    }
                    database.updateRowById("Stamp",id0,"Tag",tags);

                    // An alarm is possible only with a full date and time (8 + 4 characters).
                    // Otherwise the stored flag is just set to false.
                    if((dateString+timeString).length()==12){
                        setNotificationAlarm(StampAdderActivity.this,title.getText().toString(),dateString+timeString+secondString,detail.getText().toString(),id0);
                    }else database.setNotification(id0,"false");

                    if(periodSwitch.isChecked()){
                        int pos=spinner.getSelectedItemPosition();
                        // The unit prefix comes from the string array at the spinner position and
                        // is put before the typed number. Edit mode reads its first character back
                        // as D, M or Y.
                        String value=getResources().getStringArray(R.array.stampAdder_period_values)[pos];
                        database.updateRowById("Stamp",id0,"Period","true");
                        database.updateRowById("Stamp",id0,"PeriodTime",value+period.getText().toString());
                    }else
                    {
                        database.updateRowById("Stamp",id0,"Period","false");
                    }

                    // Lunar is stored only together with a date, so an empty date is never flagged
                    // lunar.
                    if(lunarSwitch.isChecked()&&dateString.length()>0){
                        database.updateRowById("Stamp",id0,"Lunar","true");
                    }else{
                        database.updateRowById("Stamp",id0,"Lunar","false");
                    }

                    // The caller gets the row id and the list position from the hand-off, with
                    // result code 1 or 2.
                    Intent intent=new Intent();
                    intent.putExtra("id",id0);
                    intent.putExtra("Position",position);
                    setResult(mode,intent);

                    // finish() comes after setNotificationAlarm, because that method reads the
                    // notification switch from this activity's layout.
                    finish();
                }
                else{
                    view.startAnimation(shakeAnimation);
                    Toast.makeText(getApplicationContext(),"Title can not be empty.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        final Animation onPressCancel=onPressOk;
        // The cancel button slides up 190 pixels into place over 500 ms when the screen opens.
        ImageButton fabCancel=(FloatingActionButton)findViewById(R.id.stampAdder_fab_cancel);
        Animation cancel=new TranslateAnimation(0,0,190,0);
        cancel.setDuration(500);
        fabCancel.startAnimation(cancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns code 0 with the original id (null in add mode) and writes
                // nothing. In edit mode the hand-off keys were already cleared in onCreate.
                view.startAnimation(onPressCancel);
                Intent intent=new Intent();
                intent.putExtra("id",s);
                intent.putExtra("Position",position);
                setResult(0,intent);
                finish();
            }
        });
    }
}
