package app.cardlist.data;

import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;

import java.util.Calendar;

/**
 * The Chinese lunar date of a solar day. year is the lunar year (numbered as the solar year its
 * first month starts in), month 1 to 12, day 1 to 30; leap tells a leap month, leapMonth is the
 * month the lunar year repeats (0 when none).
 */
public class DateLabel {

    /**
     * One row per lunar year 1850..2150. Column 0 is the leap month (0 when none); column m is the
     * solar MMDD on which lunar month m starts, read in solar year `year`, so a start past December
     * counts on (1301 is January 1 of the next year). A leap month takes the column right after the
     * month it repeats, and the months after it move one column on.
     */
    public static final int[][] lunarTable = new int[301][];

    static {
        for (int i = 0; i < lunarTable.length; i++) {
            lunarTable[i] = row(1850 + i);
        }
    }

    public static final String[] stems = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    public static final String[] branches = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    public static final String[] months = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "臘"};
    public static final String[] digits = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public int year, month, day;
    public boolean leap;
    public int leapMonth;
    public Calendar calendar = Calendar.getInstance();

    /**
     * Today's lunar date.
     */
    public DateLabel() {
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static DateLabel of(Calendar solar) {
        DateLabel label = new DateLabel();
        label.setDate(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH), solar.get(Calendar.DAY_OF_MONTH));
        return label;
    }

    public static DateLabel fromCalendar(Calendar solar) {
        return of(solar);
    }

    /**
     * Sets the solar day (month as in Calendar, from 0) and computes its lunar date.
     */
    public void setDate(int solarYear, int solarMonth, int solarDay) {
        calendar.set(solarYear, solarMonth, solarDay);
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(solarYear, solarMonth, solarDay);
        ChineseCalendar chinese = new ChineseCalendar(TimeZone.GMT_ZONE);
        chinese.setTimeInMillis(utc.getTimeInMillis());
        year = chinese.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
        month = chinese.get(ChineseCalendar.MONTH) + 1;
        day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        leapMonth = (year >= 1850 && year <= 2150 ? lunarTable[year - 1850] : row(year))[0];
    }

    /**
     * For example 甲辰年正月初一, or 甲辰年閏四月三十 in a leap month.
     */
    public String format() {
        StringBuilder text = new StringBuilder()
                .append(stems[Math.floorMod(year - 4, 10)]).append(branches[Math.floorMod(year - 4, 12)]).append("年");
        if (leap) {
            text.append("閏");
        }
        text.append(months[month - 1]).append("月");
        if (day <= 10) {
            text.append("初").append(digits[day - 1]);
        } else if (day < 20) {
            text.append("十").append(digits[day - 11]);
        } else if (day == 20 || day == 30) {
            text.append(digits[day / 10 - 1]).append("十");
        } else {
            text.append("廿").append(digits[day - 21]);
        }
        return text.toString();
    }

    /**
     * The lunarTable row of one lunar year.
     */
    public static int[] row(int lunarYear) {
        int[] row = new int[14];
        ChineseCalendar chinese = new ChineseCalendar(TimeZone.GMT_ZONE);
        chinese.clear();
        chinese.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + 2637);
        chinese.set(ChineseCalendar.MONTH, 0);
        chinese.set(ChineseCalendar.DAY_OF_MONTH, 1);
        Calendar solar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        for (int column = 1; chinese.get(ChineseCalendar.EXTENDED_YEAR) == lunarYear + 2637; column++) {
            if (chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
                row[0] = chinese.get(ChineseCalendar.MONTH) + 1;
            }
            solar.setTimeInMillis(chinese.getTimeInMillis());
            row[column] = ((solar.get(Calendar.YEAR) - lunarYear) * 12 + solar.get(Calendar.MONTH) + 1) * 100
                    + solar.get(Calendar.DAY_OF_MONTH);
            chinese.add(ChineseCalendar.MONTH, 1);
        }
        return row;
    }

    public static class InvalidYearException extends RuntimeException {
        public InvalidYearException(String message) {
            super(message);
        }
    }
}
