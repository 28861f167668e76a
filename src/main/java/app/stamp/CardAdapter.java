/*
 * Binds a static list of card rows to RecyclerView card views, where each row is a list of string
 * columns whose column 0 is the id used to update the Stamp table. addCards and updateCard put raw
 * rows into the list and call populateCard. populateCard appends six derived columns, moves past
 * repeating dates forward and saves them, and replaces the raw date and the two icon flags with
 * display text and visibility numbers. onBindViewHolder reads those columns, and where reading or
 * parsing one throws, it rebuilds the value from the date column through TimeAgoFormatter.
 * swapCards writes the new list order back to the database.
 */
package app.stamp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.common.text.util.DateParser;
import app.cardlist.data.DateLabel;
import app.cardlist.data.TimeAgoFormatter;

import com.yl.fadr.datestamp.CardInfoActivity;
import com.yl.fadr.datestamp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {
    /**
     * Static, so every adapter instance and every holder click listener share one list. Columns
     * are read by fixed index: 0 id, 2 title, 3 date, 5 description, 6 color, 8 tags, 9 and 10
     * icon flags, 13 and 14 repeat flag and spec, 15 date-label flag, 16 cipher flag, and 17-22
     * derived values.
     */
    public static ArrayList<ArrayList<String>> cards = new ArrayList();
    /**
     * Relative-luminance cut-off: bar colors darker than this get white text, and lighter ones get
     * black.
     */
    public final double contrastThreshold = 0.3;
    public Context context;
    /**
     * Ids of the rows this instance added, which addCards uses to skip duplicates; unlike cards,
     * each instance has its own.
     */
    public List<String> ids;
    public int layoutId;
    public TimeAgoFormatter timeAgoFormatter;
    /**
     * Set to the parent in onCreateViewHolder; grid mode 2 reads its width while binding, so an
     * earlier onCreateViewHolder call must have set it.
     */
    public ViewGroup recyclerView;
    public SharedPreferences settings;
    /**
     * Default 0. Mode 2 is the square grid that hides an empty unit and suffix, and mode 5 turns
     * off automatic text color.
     */
    public int viewMode = 0;

    /**
     * Looks up the card's views once per inflated layout and opens the detail screen on tap.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView dateView;
        public TextView detailView;
        public ImageView favoriteIcon;
        public LinearLayout colorBar;
        public ImageView notificationIcon;
        public LinearLayout outlineLayout;
        public TextView unitView;
        public TextView suffixView;
        public LinearLayout tagContainer;
        public TextView timeView;
        public TextView titleView;

        public CardViewHolder(View view, final Context context) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.home_card);
            this.titleView = (TextView) view.findViewById(R.id.card_title);
            this.dateView = (TextView) view.findViewById(R.id.card_date);
            this.detailView = (TextView) view.findViewById(R.id.card_detail);
            this.timeView = (TextView) view.findViewById(R.id.card_time);
            this.unitView = (TextView) view.findViewById(R.id.card_unit);
            this.suffixView = (TextView) view.findViewById(R.id.card_suffix);
            this.colorBar = (LinearLayout) view.findViewById(R.id.card_color);
            this.notificationIcon = (ImageView) view.findViewById(R.id.card_notification);
            this.outlineLayout = (LinearLayout) view.findViewById(R.id.home_card_outline);
            this.favoriteIcon = (ImageView) view.findViewById(R.id.card_favorite);
            this.tagContainer = (LinearLayout) view.findViewById(R.id.card_tag);
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen gets the texts as they are displayed, so the date is the
                    // formatted label and not the raw digits; only the id comes from the row.
                    Intent intent = new Intent(context, CardInfoActivity.class);
                    intent.putExtra("Title", CardViewHolder.this.titleView.getText().toString());
                    intent.putExtra("Date", CardViewHolder.this.dateView.getText().toString());
                    intent.putExtra("Description", CardViewHolder.this.detailView.getText().toString());
                    intent.putExtra("Time", CardViewHolder.this.timeView.getText().toString());
                    intent.putExtra("Unit", CardViewHolder.this.unitView.getText().toString());
                    intent.putExtra("Suffix", CardViewHolder.this.suffixView.getText().toString());
                    // getAdapterPosition maps the tapped holder to its current row in the static
                    // list, so the id still matches after moves and removals.
                    intent.putExtra("id", CardAdapter.cards.get(CardViewHolder.this.getAdapterPosition()).get(0));
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Uses view mode 0; context is replaced by the parent's context once onCreateViewHolder runs.
     */
    public CardAdapter(Context context, int layoutId) {
        this.viewMode = 0;
        this.layoutId = layoutId;
        this.ids = new ArrayList();
        this.viewMode = 0;
        this.context = context;
        this.timeAgoFormatter = new TimeAgoFormatter(this.context);
        // The Settings preferences supply use_day, notification_icon and auto_textColor, which are
        // read each time a card is populated or bound.
        this.settings = this.context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Same as the other constructor, but with a chosen view mode.
     */
    public CardAdapter(Context context, int layoutId, int viewMode) {
        this.viewMode = 0;
        this.layoutId = layoutId;
        this.viewMode = viewMode;
        this.ids = new ArrayList();
        this.context = context;
        this.timeAgoFormatter = new TimeAgoFormatter(this.context);
        this.settings = this.context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Fills the derived columns of a card row: 3 display date, 9 notification icon visibility,
     * 10 favorite icon visibility, 17-19 time/unit/suffix, 20 auto text color, 21-22 unit/suffix visibility.
     * Repeating dates that already passed are moved forward and saved.
     */
    public final void populateCard(int position, ArrayList<String> content) {
        String endingMsg;
        int visibility;
        boolean bool;
        Context context = this.context;
        int step = 1;
        // A new helper is opened on every call and closed at the end; only the writable handle is
        // used, to save an advanced repeating date.
        SQLiteOpenHelper helper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
        SQLiteDatabase w = helper.getWritableDatabase();
        helper.getReadableDatabase();
        String seconds = "";
        // Six blank entries are appended so that the derived columns exist. A raw row of 17
        // columns gets them at indices 17-22, and set(21) and set(22) below need at least 17
        // columns to start with. Populating the same row twice appends six more.
        cards.get(position).add("");
        cards.get(position).add("");
        cards.get(position).add("");
        cards.get(position).add("");
        cards.get(position).add("");
        cards.get(position).add("");
        // From the raw date in column 3 and the id, describe gives: 0 the count or ERROR, 1 the
        // unit, 2 the suffix, 3 extra label text (the string null when there is none), and 5 the
        // count in days or the today text.
        ArrayList<String> describe = this.timeAgoFormatter.describe(content.get(3), content.get(0));
        cards.get(position).set(21, String.valueOf(View.VISIBLE));
        cards.get(position).set(22, String.valueOf(View.VISIBLE));
        // An ERROR count leaves no number to show, so the else branch stores a placeholder and
        // hides the notification icon.
        if (!describe.get(0).equals("ERROR")) {
            // Repeating cards. Column 14 holds a unit letter followed by an optional step count:
            // for example, M3 steps three months and Y steps one year. A remainder that is not a
            // number makes Integer.valueOf throw.
            if (content.get(13) != null && content.get(13).equals("true")) {
                String string = content.get(3);
                String str = content.get(14);
                String substring = str.substring(0, 1);
                if (str.length() > 1) {
                    step = Integer.valueOf(str.substring(1));
                }
                Calendar instance = Calendar.getInstance();
                // The first eight digits are yyyyMMdd, and the month is reduced by one because
                // Calendar months start at 0; for example, 20240315 sets 2024, 2, 15.
                instance.set(Integer.parseInt(content.get(3).substring(0, 4)), Integer.parseInt(content.get(3).substring(4, 6)) - 1, Integer.parseInt(content.get(3).substring(6, 8)));
                String pattern;
                // Length 12 adds hours and minutes, and length 14 adds seconds as well. The chosen
                // pattern writes the advanced date back in the same length it was read.
                if (content.get(3).length() == 12) {
                    DateParser.setField(content.get(3), 8, 10, instance, Calendar.HOUR_OF_DAY);
                    DateParser.setField(content.get(3), 10, 12, instance, Calendar.MINUTE);
                    pattern = "yyyyMMddHHmm";
                } else if (content.get(3).length() == 14) {
                    DateParser.setField(content.get(3), 8, 10, instance, Calendar.HOUR_OF_DAY);
                    DateParser.setField(content.get(3), 10, 12, instance, Calendar.MINUTE);
                    DateParser.setField(content.get(3), 12, 14, instance, Calendar.SECOND);
                    pattern = "yyyyMMddHHmmss";
                } else {
                    pattern = "yyyyMMdd";
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                // Step the repeating date forward (Y: years, M: months, else days) until it is no longer past
                for (ArrayList<String> next = describe; next.get(2).equals(this.context.getString(R.string.ago)); next = this.timeAgoFormatter.describe(string, content.get(0))) {
                    // Any unit letter other than Y or M steps by days.
                    instance.add(substring.equals("Y") ? Calendar.YEAR : substring.equals("M") ? Calendar.MONTH : Calendar.DATE, step);
                    // Example: 20200115 with spec Y, while the current date is mid-2024, steps to
                    // 20210115, 20220115, 20230115, 20240115 and then 20250115. There the suffix
                    // stops being the ago text and the loop ends.
                    string = simpleDateFormat.format(instance.getTime());
                }
                // The update runs even when the loop made no step, writing the unchanged date
                // back.
                String id = content.get(0);
                ContentValues contentValues = new ContentValues();
                // The advanced date is saved to the Date column of the matching id, in the form
                // its Cipher flag (column 16) gives.
                contentValues.put("Date", StampDatabase.storedForm(content.get(16), string));
                w.update("Stamp", contentValues, "id = ?", new String[]{id});
                contentValues.clear();
                // The card shows the next date and its count on this load.
                content.set(3, string);
                describe = this.timeAgoFormatter.describe(string, id);
            }
            // Days are shown instead when the use_day setting is on and the unit is months or
            // years, or when the unit is empty. A day count equal to the today text gets no unit
            // or suffix.
            if ((this.settings.getBoolean("use_day", false) && (describe.get(1).equals(this.context.getString(R.string.months)) || describe.get(1).equals(this.context.getString(R.string.years)))) || describe.get(1).equals("")) {
                cards.get(position).set(17, describe.get(5));
                if (cards.get(position).get(17).equals(this.context.getString(R.string.today))) {
                    cards.get(position).set(18, "");
                    cards.get(position).set(19, "");
                } else {
                    cards.get(position).set(18, this.context.getString(R.string.days));
                    cards.get(position).set(19, describe.get(2));
                }
            } else {
                cards.get(position).set(17, describe.get(0));
                cards.get(position).set(18, describe.get(1));
                cards.get(position).set(19, describe.get(2));
            }
            // Column 9 still holds the stored flag here, and a null flag counts as false. The icon
            // also needs the notification_icon setting, which defaults to true.
            String str = content.get(9);
            if (str == null) {
                str = "false";
            }
            bool = this.settings.getBoolean("notification_icon", true);
            if (str.equals("true") && bool) {
                // onBind passes these straight to setVisibility.
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
        } else {
            // In grid mode 2 the unit and suffix are hidden by storing GONE in columns 21-22.
            // Elsewhere they stay VISIBLE, with empty text.
            cards.get(position).set(17, "🙈");
            if (this.viewMode == 2) {
                cards.get(position).set(21, String.valueOf(View.GONE));
                cards.get(position).set(22, String.valueOf(View.GONE));
            } else {
                cards.get(position).set(18, "");
                cards.get(position).set(19, "");
            }
            visibility = View.GONE;
        }
        // Column 9 now holds a visibility number instead of the flag, which onBindViewHolder
        // parses with Integer.parseInt.
        cards.get(position).set(9, String.valueOf(visibility));
        String date;
        // Text appended after the date: nothing when describe gives the string null, two spaces in
        // grid mode 2, otherwise a dash between spaces.
        if (describe.get(3).equals("null")) {
            date = "";
        } else if (this.viewMode == 2) {
            date = "  " + describe.get(3);
        } else {
            date = " - " + describe.get(3);
        }
        // value is the raw date, already advanced if the card repeats; it is parsed again here to
        // build the label.
        String value = content.get(3);
        if (value.length() >= 8) {
            // Column 15 set to true shows the day through DateLabel.format instead of the numeric
            // form; null or any other value means numeric.
            if (content.get(15) == null || !content.get(15).equals("true")) {
                bool = false;
            } else {
                bool = true;
            }
            Calendar instance2 = Calendar.getInstance();
            instance2.set(Integer.parseInt(content.get(3).substring(0, 4)), Integer.parseInt(content.get(3).substring(4, 6)) - 1, Integer.parseInt(content.get(3).substring(6, 8)));
            DateLabel of = DateLabel.of(instance2);
            StringBuilder builderAppendPart;
            // Eight digits give a date only. For example, 20240315 is cut into 2024, 03 and 15
            // with the separators passed to appendPart, followed by the trailing text.
            if (value.length() == 8) {
                builderAppendPart = new StringBuilder();
                if (bool) {
                    endingMsg = of.format();
                } else {
                    DateParser.appendPart(content.get(3), 0, 4, builderAppendPart, "/");
                    DateParser.appendPart(value, 4, 6, builderAppendPart, "/");
                    endingMsg = value.substring(6, 8);
                }
                builderAppendPart.append(endingMsg);
                endingMsg = builderAppendPart.append(date).toString();
            } else if (content.get(3).length() == 12) {
                builderAppendPart = new StringBuilder();
                if (bool) {
                    builderAppendPart.append(of.format());
                    builderAppendPart.append(" ");
                    DateParser.appendPart(value, 8, 10, builderAppendPart, ":");
                } else {
                    DateParser.appendPart(value, 0, 4, builderAppendPart, "/");
                    DateParser.appendPart(value, 4, 6, builderAppendPart, "/");
                    DateParser.appendPart(value, 6, 8, builderAppendPart, " ");
                    DateParser.appendPart(value, 8, 10, builderAppendPart, ":");
                }
                builderAppendPart.append(value.substring(10, 12));
                endingMsg = builderAppendPart.append(date).toString();
            } else if (value.length() == 14) {
                builderAppendPart = new StringBuilder();
                if (bool) {
                    builderAppendPart.append(of.format());
                    builderAppendPart.append(" ");
                    DateParser.appendPart(value, 8, 10, builderAppendPart, ":");
                } else {
                    DateParser.appendPart(value, 0, 4, builderAppendPart, "/");
                    DateParser.appendPart(value, 4, 6, builderAppendPart, "/");
                    DateParser.appendPart(value, 6, 8, builderAppendPart, " ");
                    DateParser.appendPart(value, 8, 10, builderAppendPart, ":");
                }
                builderAppendPart.append(value.substring(10, 12));
                // Seconds are shown only when they are not 00, so 20240315093000 shows no seconds
                // while 20240315093005 shows 05.
                if (!value.substring(12, 14).equals("00")) {
                    seconds = DateParser.separator(":").append(value.substring(12, 14)).toString();
                }
                builderAppendPart.append(seconds);
                endingMsg = builderAppendPart.append(date).toString();
            } else {
                endingMsg = "- - - - -";
            }
        } else {
            endingMsg = "- - - - -";
        }
        // From here on, column 3 holds the display label rather than the raw date, so populating
        // the same row again would parse the label.
        cards.get(position).set(3, endingMsg);
        // Column 20 stores the auto_textColor setting (default true) as text, for onBindViewHolder
        // to read.
        if (this.settings.getBoolean("auto_textColor", true)) {
            endingMsg = "true";
        } else {
            endingMsg = "false";
        }
        cards.get(position).set(20, endingMsg);
        // Column 10 turns from the favorite flag into a visibility number, in the same way as
        // column 9.
        endingMsg = content.get(10);
        if (endingMsg == null || !endingMsg.equals("true")) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        cards.get(position).set(10, String.valueOf(visibility));
        helper.close();
    }

    /**
     * Applies a populated row to a recycled holder. Each try block reads the stored derived
     * columns. If reading or Integer.parseInt throws, for example when column 9 or 10 still holds
     * true or false, the catch rebuilds the value from the date column and the settings.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardViewHolder holder = (CardViewHolder) viewHolder;
        Context context = holder.itemView.getContext();
        // Title, date column and description are read once; content[1] is the date string that
        // every fallback below uses.
        final String[] content = new String[]{cards.get(position).get(2), cards.get(position).get(3), cards.get(position).get(5)};
        if (this.viewMode == 2) {
            // Grid mode 2 makes each card a square whose side is half the RecyclerView's width.
            holder.outlineLayout.setLayoutParams(new LinearLayout.LayoutParams(((RecyclerView) this.recyclerView).getWidth() / 2, ((RecyclerView) this.recyclerView).getWidth() / 2));
        }
        // Default bar color, used when column 6 is null or empty.
        String color = "#008080";
        if (cards.get(position).get(6) != null && cards.get(position).get(6).length() != 0) {
            // A doubled ## is collapsed to # and the value is cut to seven characters. So ##FF8800
            // and #FF880080 both become #FF8800; the length check uses the value before
            // collapsing.
            String replace = cards.get(position).get(6).replace("##", "#");
            if (cards.get(position).get(6).length() > 7) {
                replace = replace.substring(0, 7);
            }
            color = replace;
        }
        holder.colorBar.setBackgroundColor(Color.parseColor(color));
        // A null tags column hides the container; any non-null value shows it, even one that
        // yields no tags.
        String str = cards.get(position).get(8);
        if (str != null) {
            holder.tagContainer.setVisibility(View.VISIBLE);
            // Tags are split on both the ASCII and the full-width number sign, and the text before
            // the first sign is dropped. So #work #home gives two tags, built from work and home.
            String[] split = str.split("[#＃]");
            LayoutInflater from = LayoutInflater.from(context);
            // Old tag views are removed first because holders are reused for other rows.
            holder.tagContainer.removeAllViews();
            if (split.length > 1) {
                for (int i = 1; i < split.length; i++) {
                    String tag = DateParser.separator("#").append(split[i].trim()).toString();
                    View inflate = from.inflate(R.layout.layout_tag_v1, holder.tagContainer, false);
                    ((TextView) inflate.findViewById(R.id.tag_text)).setText(tag);
                    holder.tagContainer.addView(inflate);
                }
            }
        } else {
            holder.tagContainer.setVisibility(View.GONE);
        }
        try {
            // Column 10 is a visibility number after populateCard. If it still holds the raw flag,
            // parseInt throws and the flag decides instead.
            holder.favoriteIcon.setVisibility(Integer.parseInt(cards.get(position).get(10)));
        } catch (java.lang.Exception e) {
            if (cards.get(position).get(10) == null || !cards.get(position).get(10).equals("true")) {
                holder.favoriteIcon.setVisibility(View.GONE);
            } else {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            }
        }
        holder.titleView.setText(content[0]);
        holder.detailView.setText(content[2]);
        try {
            // If reading column 3 throws, the catch rebuilds the label from content[1]. Like
            // populateCard, it may also advance a past repeating date and save it.
            holder.dateView.setText(cards.get(position).get(3));
        } catch (java.lang.Exception e2) {
            ArrayList<String> describe = this.timeAgoFormatter.describe(content[1], cards.get(position).get(0));
            SQLiteOpenHelper helper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
            SQLiteDatabase w = helper.getWritableDatabase();
            helper.getReadableDatabase();
            if (!describe.get(0).equals("ERROR") && cards.get(position).get(13) != null && cards.get(position).get(13).equals("true")) {
                String string = content[1];
                String str3 = cards.get(position).get(14);
                String substring = str3.substring(0, 1);
                // Same repeat spec as in populateCard: the first letter is the unit, the rest is
                // the step, default 1.
                int intValue = str3.length() > 1 ? Integer.valueOf(str3.substring(1)) : 1;
                Calendar instance = Calendar.getInstance();
                instance.set(Integer.parseInt(content[1].substring(0, 4)), Integer.parseInt(content[1].substring(4, 6)) - 1, Integer.parseInt(content[1].substring(6, 8)));
                if (content[1].length() == 12) {
                    DateParser.setField(content[1], 8, 10, instance, Calendar.HOUR_OF_DAY);
                    DateParser.setField(content[1], 10, 12, instance, Calendar.MINUTE);
                    str3 = "yyyyMMddHHmm";
                } else {
                    str3 = "yyyyMMdd";
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(str3);
                while (describe.get(2).equals(context.getString(R.string.ago))) {
                    instance.add(substring.equals("Y") ? Calendar.YEAR : substring.equals("M") ? Calendar.MONTH : Calendar.DATE, intValue);
                    string = simpleDateFormat.format(instance.getTime());
                    describe = this.timeAgoFormatter.describe(string, cards.get(position).get(0));
                }
                // Saves the advanced date under the row id, in the form that the row's column 16
                // gives.
                String id = cards.get(position).get(0);
                ContentValues contentValues = new ContentValues();
                contentValues.put("Date", StampDatabase.storedForm(cards.get(position).get(16), string));
                w.update("Stamp", contentValues, "id = ?", new String[]{id});
                contentValues.clear();
            }
            String append;
            // Same trailing-text rule as in populateCard.
            if (describe.get(3).equals("null")) {
                append = "";
            } else if (this.viewMode == 2) {
                append = "  " + describe.get(3);
            } else {
                append = " - " + describe.get(3);
            }
            if (content[1].length() >= 8) {
                // Column 15 chooses the DateLabel form, as in populateCard.
                boolean lunar = cards.get(position).get(15) != null && cards.get(position).get(15).equals("true");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.parseInt(content[1].substring(0, 4)), Integer.parseInt(content[1].substring(4, 6)) - 1, Integer.parseInt(content[1].substring(6, 8)));
                DateLabel of = DateLabel.of(calendar);
                StringBuilder builder = new StringBuilder();
                if (content[1].length() == 8) {
                    if (lunar) {
                        builder.append(of.format());
                    } else {
                        DateParser.appendPart(content[1], 0, 4, builder, "/");
                        DateParser.appendPart(content[1], 4, 6, builder, "/");
                        builder.append(content[1].substring(6, 8));
                    }
                    holder.dateView.setText(builder.append(append).toString());
                } else if (content[1].length() == 12) {
                    if (lunar) {
                        builder.append(of.format());
                        builder.append(" ");
                        DateParser.appendPart(content[1], 8, 10, builder, ":");
                    } else {
                        DateParser.appendPart(content[1], 0, 4, builder, "/");
                        DateParser.appendPart(content[1], 4, 6, builder, "/");
                        DateParser.appendPart(content[1], 6, 8, builder, " ");
                        DateParser.appendPart(content[1], 8, 10, builder, ":");
                    }
                    builder.append(content[1].substring(10, 12));
                    holder.dateView.setText(builder.append(append).toString());
                } else if (content[1].length() == 14) {
                    String seconds;
                    if (lunar) {
                        builder.append(of.format());
                        builder.append(" ");
                        DateParser.appendPart(content[1], 8, 10, builder, ":");
                    } else {
                        DateParser.appendPart(content[1], 0, 4, builder, "/");
                        DateParser.appendPart(content[1], 4, 6, builder, "/");
                        DateParser.appendPart(content[1], 6, 8, builder, " ");
                        DateParser.appendPart(content[1], 8, 10, builder, ":");
                    }
                    builder.append(content[1].substring(10, 12));
                    // Seconds are appended only when they are not 00.
                    seconds = content[1].substring(12, 14).equals("00") ? "" : DateParser.separator(":").append(content[1].substring(12, 14)).toString();
                    builder.append(seconds);
                    holder.dateView.setText(builder.append(append).toString());
                } else {
                    holder.dateView.setText("- - - - -");
                }
            } else {
                holder.dateView.setText("- - - - -");
            }
        }
        // populateCard stored the count, unit, suffix and notification visibility. parseInt on
        // column 9 throws when it still holds the flag, which sends binding to the catch.
        try {
            holder.timeView.setText(cards.get(position).get(17));
            holder.unitView.setText(cards.get(position).get(18));
            holder.suffixView.setText(cards.get(position).get(19));
            holder.notificationIcon.setVisibility(Integer.parseInt(cards.get(position).get(9)));
        } catch (java.lang.Exception e) {
            int visibility;
            ArrayList<String> describe2 = this.timeAgoFormatter.describe(content[1], cards.get(position).get(0));
            // The catch recomputes columns 17-19 into the row using populateCard's use_day rule,
            // and derives the icon visibility from the flag in column 9.
            if (!describe2.get(0).equals("ERROR")) {
                if ((this.settings.getBoolean("use_day", false) && (describe2.get(1).equals(this.context.getString(R.string.months)) || describe2.get(1).equals(this.context.getString(R.string.years)))) || describe2.get(1).equals("")) {
                    cards.get(position).set(17, describe2.get(5));
                    if (cards.get(position).get(17).equals(this.context.getString(R.string.today))) {
                        cards.get(position).set(18, "");
                        cards.get(position).set(19, "");
                    } else {
                        cards.get(position).set(18, this.context.getString(R.string.days));
                        cards.get(position).set(19, describe2.get(2));
                    }
                } else {
                    cards.get(position).set(17, describe2.get(0));
                    cards.get(position).set(18, describe2.get(1));
                    cards.get(position).set(19, describe2.get(2));
                }
                String notificationIcon = cards.get(position).get(9);
                if (notificationIcon == null) {
                    notificationIcon = "false";
                }
                boolean showIcon = this.settings.getBoolean("notification_icon", true);
                if (notificationIcon.equals("true") && showIcon) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            } else {
                // With an ERROR count, the placeholder is set directly on the view, and grid mode
                // 2 hides the unit and suffix.
                holder.timeView.setText("🙈");
                if (this.viewMode == 2) {
                    holder.unitView.setVisibility(View.GONE);
                    holder.suffixView.setVisibility(View.GONE);
                } else {
                    holder.unitView.setText("");
                    holder.suffixView.setText("");
                }
                visibility = View.GONE;
            }
            holder.notificationIcon.setVisibility(visibility);
        }
        try {
            // Column 21 holds the visibility chosen in populateCard. Without it, an empty unit is
            // GONE in grid mode 2 and INVISIBLE elsewhere, where it keeps its space in the layout.
            holder.unitView.setVisibility(Integer.parseInt(cards.get(position).get(21)));
        } catch (java.lang.Exception e) {
            String unit = this.timeAgoFormatter.describe(content[1], cards.get(position).get(0)).get(1);
            if (unit == null || unit.equals("")) {
                if (this.viewMode == 2) {
                    holder.unitView.setVisibility(View.GONE);
                } else {
                    holder.unitView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.unitView.setVisibility(View.VISIBLE);
            }
        }
        try {
            // Same rule for the suffix, using column 22 or describe's suffix.
            holder.suffixView.setVisibility(Integer.parseInt(cards.get(position).get(22)));
        } catch (java.lang.Exception e) {
            String suffix = this.timeAgoFormatter.describe(content[1], cards.get(position).get(0)).get(2);
            if (suffix == null || suffix.equals("")) {
                if (this.viewMode == 2) {
                    holder.suffixView.setVisibility(View.GONE);
                } else {
                    holder.suffixView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.suffixView.setVisibility(View.VISIBLE);
            }
        }
        // Automatic contrast needs column 20 to be true and any mode except 5. Example: the
        // default #008080 has a luminance of about 0.17, below 0.3, so the title, date and detail
        // turn white.
        if (cards.get(position).get(20).equals("true") && this.viewMode != 5) {
            if (ColorUtils.calculateLuminance(Color.parseColor(color)) < this.contrastThreshold) {
                holder.titleView.setTextColor(Color.WHITE);
                holder.dateView.setTextColor(Color.WHITE);
                holder.detailView.setTextColor(Color.WHITE);
            } else {
                holder.titleView.setTextColor(Color.BLACK);
                holder.dateView.setTextColor(Color.BLACK);
                holder.detailView.setTextColor(Color.BLACK);
            }
        } else {
            // Otherwise the title color from the app resources is used.
            holder.titleView.setTextColor(context.getColor(R.color.colorTitle));
            holder.dateView.setTextColor(context.getColor(R.color.colorTitle));
            holder.detailView.setTextColor(context.getColor(R.color.colorTitle));
        }
        // Grid mode 2 always keeps the date in the title color, overriding the contrast choice.
        if (this.viewMode == 2) {
            holder.dateView.setTextColor(context.getColor(R.color.colorTitle));
        }
    }

    public void removeCard(int i) {
        // The id is dropped first, while the row is still at index i to read it from, and then the
        // row itself; the database is not changed here.
        this.ids.remove(cards.get(i).get(0));
        cards.remove(i);
        notifyItemRangeRemoved(i, 1);
    }

    /**
     * Empties the shared list and the id list and redraws everything; clearData does the same
     * without notifying.
     */
    public void clearAll() {
        cards.clear();
        this.ids.clear();
        notifyDataSetChanged();
    }

    /**
     * After swapping in memory, rewrites Orders for every row with its new index, encrypted or
     * plain as the row keeps it, so the stored order matches the list. This is one update per card.
     */
    public void swapCards(int fromPosition, int toPosition) {
        Collections.swap(cards, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        Context context = this.context;
        SQLiteOpenHelper helper = new StampDatabaseHelper(context, "Stamp.db", null, 1);
        SQLiteDatabase w = helper.getWritableDatabase();
        helper.getReadableDatabase();
        // Example: swapping rows 0 and 2 of three writes Orders 0, 1 and 2 to the ids now at those
        // indices. Every row is rewritten, not just the two that moved.
        for (int index = 0; index < cards.size(); index++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Orders", StampDatabase.storedForm(cards.get(index).get(16), String.valueOf(index)));
            w.update("Stamp", contentValues, "id = ?", new String[]{cards.get(index).get(0)});
            contentValues.clear();
        }
        helper.close();
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so every instance reports the same size.
        return cards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        // context and recyclerView are reset from the parent each time a holder is created, so
        // later binds and click intents use the parent's context.
        this.context = parent.getContext();
        this.recyclerView = parent;
        return new CardViewHolder(inflate, this.context);
    }

    /**
     * The new row must be raw, because populateCard appends six columns and turns column 3 into a
     * label. Payload 1 marks a partial change, which binding handles through the two-argument
     * onBindViewHolder.
     */
    public void updateCard(int position, ArrayList<String> content) {
        cards.set(position, content);
        populateCard(position, content);
        Integer payload = 1;
        notifyItemRangeChanged(position, 1, payload);
    }

    /**
     * A null list adds nothing. Rows whose id is already in ids are skipped, including a second
     * row with the same id in one call, because each id is added as its row goes in.
     */
    public void addCards(ArrayList<ArrayList<String>> values) {
        ArrayList<String> copy;
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (!this.ids.contains(values.get(i).get(0))) {
                    // Each row is copied before the six derived columns are appended, so the
                    // caller's inner lists keep their size; the strings themselves are shared.
                    copy = new ArrayList<>();
                    for (String v : values.get(i)) {
                        copy.add(v);
                    }
                    cards.add(copy);
                    this.ids.add(copy.get(0));
                    populateCard(cards.size() - 1, copy);
                }
            }
        }
    }

    public void clearData() {
        // Like clearAll, but no change is announced to the RecyclerView.
        cards.clear();
        this.ids.clear();
    }

    public ArrayList<ArrayList<String>> getCards() {
        // Returns a new outer list holding the same row objects, so edits to a row show in the
        // adapter, while adding or removing rows in the copy does not.
        ArrayList<ArrayList<String>> arrayList = new ArrayList();
        Iterator it = cards.iterator();
        while (it.hasNext()) {
            arrayList.add((ArrayList) it.next());
        }
        return arrayList;
    }
}
