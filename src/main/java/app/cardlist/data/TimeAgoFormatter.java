/*
 * describe strips separators from a stamp date, looks up the stamp's time zone in the Stamp table
 * by id, and reads the current wall-clock time in that zone. It measures the gap in minutes,
 * hours, calendar days, months and years. It then fills the result with the largest unit that
 * passes its threshold, direction words from resources, and extra detail in slots 4 and 5. Any
 * exception, such as a missing row or an unparsable string, sets slot 0 to "ERROR" and leaves the
 * other slots at their defaults.
 */
package app.cardlist.data;

import android.content.Context;

import app.stamp.StampDatabase;

import com.yl.fadr.datestamp.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// this class is used to calculate the time distance between CurrentDate and itemDate
// the result ArrayList<String> are arranged like below :
//  [0][1][2][3][4][5]
// ["(num)","(unit)","after(later)","timezone","(more precise result for an hour ago)","Days From Now"]
public class TimeAgoFormatter{
    public Context context;

    public TimeAgoFormatter(Context context){
        super();
        this.context = context;
    }

    public ArrayList<String> describe(String DateString, String IndexNum){
        // Removing "/", ":" and spaces leaves 14 digits for "yyyy/MM/dd HH:mm:ss", 12 for
        // "yyyy/MM/dd HH:mm" and 8 for "yyyy/MM/dd".
        String stampDateString = DateString.replaceAll("[/: ]","");

        ArrayList<String> resultString  = new ArrayList<>();
        resultString.add("");               // [0]
        resultString.add("");               // [1]
        resultString.add("");               // [2]
        // Slot 3 keeps the text "null" when the stamp's zone has the same display name as the
        // device zone.
        resultString.add("null");           // [3]
        resultString.add("");               // [4]
        resultString.add("");               // [5]

        StampDatabase stampDatabase = new StampDatabase(context);
        try {
            // Takes the TimeZone value of the first row whose id equals IndexNum; an empty list
            // makes get(0) throw, which ends in "ERROR".
            ArrayList<String> timeZoneList = stampDatabase.getColumnValues("Stamp","TimeZone","id",IndexNum);
            String timezoneString = timeZoneList.get(0);
            TimeZone timeZone = TimeZone.getTimeZone(timezoneString);
            Calendar mainCalendar = Calendar.getInstance(timeZone);
            String currentTimeZoneName = timeZone.getDisplayName();
            String defaultTimeZoneName = TimeZone.getDefault().getDisplayName();

            // if two DisplayName of TimeZone are different, show the stamp's TimeZone name.
            if (!currentTimeZoneName.equals(defaultTimeZoneName)) {
                // if TimeZone's DisplayName is composited of two or more words, take Acronym instead. i.g. Indian Standard Time -> IST
                if (currentTimeZoneName.split(" ").length != 1) {
                    String acronymString = "";
                    String[] zoneList = currentTimeZoneName.split(" ");
                    // A repeated space yields an empty word, and substring(0, 1) on it throws,
                    // which also ends in "ERROR".
                    for (String item : zoneList) {
                        acronymString += item.substring(0, 1).toUpperCase();
                    }
                    resultString.set(3, acronymString);
                } else {
                    resultString.set(3, currentTimeZoneName);
                }
            }

            boolean isDateOnly = false;
            // if DateString is only "yyyy/MM/dd"
            if (stampDateString.length() == 8) {
                // Midnight is appended so that date-only stamps parse with the same yyyyMMddHHmm
                // pattern.
                stampDateString += "0000";
                isDateOnly = true;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            // Pads to two digits, so month 3 becomes "03".
            DecimalFormat df = new DecimalFormat("00");
            // just in case, fill up 00s for every value of date.
            String currentTimeString = String.valueOf(mainCalendar.get(Calendar.YEAR)) + df.format((mainCalendar.get(Calendar.MONTH)+1)) + df.format(mainCalendar.get(Calendar.DAY_OF_MONTH));

            // if target time include hours and minutes, compare down to the minute and drop seconds.
            if(stampDateString.length() >= 12)
            {
                currentTimeString += df.format(mainCalendar.get(Calendar.HOUR_OF_DAY)) + df.format(mainCalendar.get(Calendar.MINUTE));
                // A 14-digit stamp is cut to 12 digits, dropping the seconds so both strings parse
                // at minute precision.
                if(stampDateString.length() == 14)
                    stampDateString = stampDateString.substring(0,12);
            }
            else
            {
                // Reached only for digit counts below 12 other than 8, because 8-digit stamps were
                // already padded to 12. Date-only stamps therefore compare midnight against the
                // actual current hour and minute.
                currentTimeString += "0000";
            }


            // Both strings are parsed in the default zone, while the current digits come from the
            // stamp's zone, so the difference is a difference of wall-clock readings.
            Date currentDate = sdf.parse(currentTimeString);
            Date stampDate = sdf.parse(stampDateString);

            int minutesDiff = (int)Math.ceil((stampDate.getTime() - currentDate.getTime()) / (double)(60*1000));
            // Ceiling rounds toward positive infinity: a stamp 150 minutes ahead gives 2.5, so 3
            // hours, while 150 minutes behind gives -2.5, so -2 hours.
            int hoursDiff = (int)Math.ceil((stampDate.getTime() - currentDate.getTime()) / (double)(60*60*1000));

            // Zeroing both times to midnight makes daysDiff count calendar dates. For example,
            // 23:50 against 00:10 the next day gives 1, although only 20 minutes separate them.
            currentDate.setHours(0);
            currentDate.setMinutes(0);
            currentDate.setSeconds(0);
            stampDate.setHours(0);
            stampDate.setMinutes(0);
            stampDate.setSeconds(0);
            // Both are midnights, so only a daylight-saving change between them leaves an hour
            // over or short; rounding drops it.
            int daysDiff = (int)Math.round((stampDate.getTime() - currentDate.getTime()) / (double)(24*60*60*1000));

            // Uses only the year and month digits and ignores days. For example, a stamp in May of
            // next year against a current month index of 2 (March) gives 12 + 5 - 2 - 1 = 14.
            int monthsDiff = ( Integer.parseInt(stampDateString.substring(0,4)) - mainCalendar.get(Calendar.YEAR))*12 + Integer.parseInt(stampDateString.substring(4,6)) - mainCalendar.get(Calendar.MONTH)-1;
            // Whole years of the month count, so December to January a year on is 13 months, not 2 years.
            int yearsDiff = monthsDiff / 12;

            // Words for past and future.
            String agoResultString = context.getResources().getString(R.string.ago);
            String laterResultString = context.getResources().getString(R.string.later);

            String xDaysBeforeResult = "";
            // Timed stamps get the exact minute gap and date-only stamps the day gap. The
            // direction word always follows the sign of minutesDiff, so 150 minutes ahead gives
            // "(150 minutes later)" with the resource words.
            if(!isDateOnly)
                xDaysBeforeResult = "(" + String.valueOf(Math.abs(minutesDiff)) + " " + (context.getText(R.string.minutes)) + " " + (minutesDiff > 0 ? laterResultString : agoResultString) + ")";
            else
                xDaysBeforeResult = "(" + String.valueOf(Math.abs(daysDiff)) + " " + (context.getText(R.string.days)) + " " + (minutesDiff > 0 ? laterResultString : agoResultString) + ")";

            // Slot 5 holds the unsigned day gap, or the "today" string when the dates match.
            resultString.set(5, String.valueOf(Math.abs(daysDiff)).equals("0")?context.getString(R.string.today):String.valueOf(Math.abs(daysDiff)));

            // Determine which information should show up.
            if (Math.abs(yearsDiff) > 1)
            {
                // Each threshold is "more than one", so 13 months gives yearsDiff 1 and falls to
                // the months branch, and a one-month gap falls through to days.
                resultString.set(0, String.valueOf(Math.abs(yearsDiff)));
                resultString.set(1, (context.getResources().getString(R.string.years)));
                agoResultString = yearsDiff > 0 ? laterResultString : agoResultString;
            }
            else if (Math.abs(monthsDiff) > 1)
            {
                resultString.set(0, String.valueOf(Math.abs(monthsDiff)));
                resultString.set(1, (context.getResources().getString(R.string.months)));
                agoResultString = monthsDiff > 0 ? laterResultString : agoResultString; //确定是未来或者是过去
            }
            else if (Math.abs(daysDiff) > 1)
            {
                // The day branch returns early; slot 4 is filled only for timed stamps.
                resultString.set(0, String.valueOf(Math.abs(daysDiff)));
                resultString.set(1, (context.getResources().getString(R.string.days)));
                agoResultString = daysDiff > 0 ? laterResultString : agoResultString;
                resultString.set(2, agoResultString);

                if (!isDateOnly)
                    resultString.set(4, xDaysBeforeResult);
                return resultString;
            }
            else if (Math.abs(daysDiff) == 1 && isDateOnly)
            {
                // A gap of exactly one day is shown as days only for date-only stamps; timed
                // stamps one day apart fall through to hours or minutes.
                resultString.set(0, String.valueOf(Math.abs(daysDiff)));
                resultString.set(1, (context.getResources().getString(R.string.days)));
                agoResultString = daysDiff > 0 ? laterResultString : agoResultString;
                resultString.set(2, agoResultString);
                return resultString;
            }
            else if (Math.abs(hoursDiff) > 1 && !isDateOnly)
            {
                // Requires a ceiling-rounded gap beyond one hour; smaller gaps go to the minutes
                // branch.
                resultString.set(0, String.valueOf(Math.abs(hoursDiff)));
                resultString.set(1, (context.getResources().getString(R.string.hours)));
                agoResultString = hoursDiff > 0 ? laterResultString : agoResultString;
            }
            else if (Math.abs(minutesDiff) > 0 && !isDateOnly)
            {
                // Returns without filling slot 4.
                resultString.set(0, String.valueOf(Math.abs(minutesDiff)));
                resultString.set(1, (context.getResources().getString(R.string.minutes)));
                agoResultString = minutesDiff > 0 ? laterResultString : agoResultString;
                resultString.set(2, agoResultString);
                return resultString;
            }
            else
            {
                // Reached for a zero-minute gap, or for a date-only stamp dated today, giving
                // "now" with an empty unit and direction.
                resultString.set(0, "now");
                resultString.set(1, "");
                resultString.set(2, "");
                return resultString;
            }

            // Only the year, month and hour branches reach this point; for date-only stamps, slot
            // 4 then holds the days form.
            resultString.set(2, agoResultString);
            resultString.set(4, xDaysBeforeResult);

        } catch (Exception ex) {
            // The exception is discarded, and the remaining slots keep whatever they held when it
            // was thrown.
            resultString.set(0, "ERROR");
        }

        return resultString;
    }
}
