/*
 * Robolectric tests of the app's date rules: the time-ago formatter, the lunar calendar labels,
 * typing a lunar date in the adder, filtering and searching stored rows, sort order, and which
 * touch moves cards allow. Most tests seed rows with store(stamp(...)) and then query a
 * StampDatabase or launch MainActivity. A row is a list of strings indexed by column position. As
 * these tests use them, 2 is the title, 4 the zone, 5 the description, 8 the tag, 10 the favourite
 * flag, 11 the bin flag and 15 the lunar flag. The static helpers fromNow and titles are shared
 * with the other test classes.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.cardlist.data.DateLabel;
import app.cardlist.data.TimeAgoFormatter;
import app.stamp.StampDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StampRulesTest extends AppTestBase {

    /**
     * Now in UTC moved by amount of field, formatted with pattern.
     */
    public static String fromNow(int field, int amount, String pattern) {
        // Both the calendar and the formatter work in UTC, so the result is UTC wall time shifted
        // by amount. For example, fromNow(Calendar.DATE, -1, "yyyyMMdd") is yesterday's UTC date
        // as eight digits. The pattern picks which input form the code under test receives.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(field, amount);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    @Test
    public void timeAgoPicksTheUnitAndTheDirection() {
        // describe looks up stamp id "1", so a row with that id must exist first; its zone column
        // decides where the difference is measured.
        store(stamp("1", "Any", "20240210"));
        TimeAgoFormatter formatter = new TimeAgoFormatter(context);
        String ago = context.getString(R.string.ago), later = context.getString(R.string.later);
        // describe returns a list whose first three entries are count, unit and direction. A date
        // five years ahead gives "5", years, later, and the slash form yyyy/MM/dd is read as well.
        assertEquals(Arrays.asList("5", context.getString(R.string.years), later),
                formatter.describe(fromNow(Calendar.YEAR, 5, "yyyyMMdd"), "1").subList(0, 3));
        assertEquals(Arrays.asList("4", context.getString(R.string.months), ago),
                formatter.describe(fromNow(Calendar.MONTH, -4, "yyyy/MM/dd"), "1").subList(0, 3));
        assertEquals(Arrays.asList("1", context.getString(R.string.days), ago),
                formatter.describe(fromNow(Calendar.DATE, -1, "yyyyMMdd"), "1").subList(0, 3));
        // With a time part, entry 4 holds a finer breakdown closed by a parenthesis, ending in the
        // minutes unit and the direction.
        ArrayList<String> hours = formatter.describe(fromNow(Calendar.HOUR_OF_DAY, 5, "yyyyMMddHHmm"), "1");
        assertEquals(Arrays.asList(context.getString(R.string.hours), later), hours.subList(1, 3));
        assertTrue(hours.get(4).endsWith(context.getString(R.string.minutes) + " " + later + ")"));
        ArrayList<String> minutes = formatter.describe(fromNow(Calendar.MINUTE, -30, "yyyyMMddHHmmss"), "1");
        assertEquals(Arrays.asList(context.getString(R.string.minutes), ago), minutes.subList(1, 3));
        // A date equal to today's UTC date puts the today word at entry 5.
        assertEquals(context.getString(R.string.today), formatter.describe(fromNow(Calendar.DATE, 0, "yyyyMMdd"), "1").get(5));
        // A four-digit string matches none of the accepted lengths, so entry 0 is the literal
        // ERROR.
        assertEquals("ERROR", formatter.describe("2024", "1").get(0));
    }

    @Test
    public void timeAgoCountsWholeDaysAcrossDaylightSaving() {
        store(stamp("1", "Any", "20240210"));
        // The device's clocks went forward 10 days ago and go back in 10 days.
        LocalDate today = LocalDate.now(ZoneId.of("UTC"));
        LocalDate forward = today.minusDays(10), back = today.plusDays(10);
        // Arguments: raw offset 0; summer time starts on the exact day of month given (day-of-week
        // 0 means exact date) at 02:00 and ends likewise; one hour is saved. Months are
        // zero-based, hence the minus one. Today lies inside summer time, UTC+1, and both dates 11
        // days away lie outside it.
        TimeZone.setDefault(new SimpleTimeZone(0, "Daylight", forward.getMonthValue() - 1, forward.getDayOfMonth(), 0,
                2 * 3600000, back.getMonthValue() - 1, back.getDayOfMonth(), 0, 2 * 3600000, 3600000));
        TimeAgoFormatter formatter = new TimeAgoFormatter(context);
        // A plain millisecond division across that one-hour shift would see 11 days minus an hour
        // and truncate to 10. The formatter must report 11 in both directions.
        assertEquals("11", formatter.describe(fromNow(Calendar.DATE, 11, "yyyyMMdd"), "1").get(0));
        assertEquals("11", formatter.describe(fromNow(Calendar.DATE, -11, "yyyyMMdd"), "1").get(0));
    }

    @Test
    public void timeAgoNamesAnotherTimeZone() {
        ArrayList<String> row = stamp("1", "Abroad", "20240210");
        // Picks a zone that differs from the device default, whichever that is, so the stamp's own
        // zone has to be named.
        row.set(4, TimeZone.getDefault().getID().equals("Asia/Kolkata") ? "America/New_York" : "Asia/Kolkata");
        store(row);
        String label = new TimeAgoFormatter(context).describe("20240210", "1").get(3);
        // 10 February is winter in New York, so its short name is EST rather than EDT.
        assertTrue(label, label.equals("IST") || label.equals("EST"));
    }

    @Test
    public void lunarLabelsOfKnownDays() {
        // Only year, month and day are set; the time of day stays at the current time.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.FEBRUARY, 10);
        // Both of and fromCalendar turn a solar day into a lunar one, whose year, month and day
        // fields hold the lunar date.
        DateLabel newYear = DateLabel.of(day);
        assertEquals(Arrays.asList(2024, 1, 1), Arrays.asList(newYear.year, newYear.month, newYear.day));
        assertEquals("甲辰年正月初一", newYear.format());
        day.set(2024, Calendar.FEBRUARY, 9);
        assertEquals("癸卯年臘月三十", DateLabel.fromCalendar(day).format());
        day.set(2023, Calendar.MARCH, 22);
        // 22 March 2023 opens the leap month that follows the second month, so leap is set and
        // leapMonth is 2.
        DateLabel leap = DateLabel.of(day);
        assertTrue(leap.leap);
        assertEquals(2, leap.leapMonth);
        assertEquals("癸卯年閏二月初一", leap.format());
        // After the leap month the numbering goes on with the third month.
        day.set(2023, Calendar.APRIL, 20);
        assertEquals("癸卯年三月初一", DateLabel.of(day).format());
        day.set(2023, Calendar.NOVEMBER, 13);
        assertEquals("癸卯年十月初一", DateLabel.of(day).format());
        day.set(2023, Calendar.DECEMBER, 15);
        assertEquals("癸卯年冬月初三", DateLabel.of(day).format());
        day.set(2024, Calendar.MARCH, 1);
        assertEquals("甲辰年正月廿一", DateLabel.of(day).format());

        // The table is indexed by year minus 1850. For 2023, entry 0 is the leap month, 2. The
        // values 322 and 420 match the first days asserted above for the leap month and the third
        // month, written as month times 100 plus day. 2024 has no leap month, so its entry 0 is 0.
        int[] row2023 = DateLabel.lunarTable[2023 - 1850];
        assertEquals(2, row2023[0]);
        assertEquals(Arrays.asList(122, 220, 322, 420, 1311), Arrays.asList(row2023[1], row2023[2], row2023[3], row2023[4], row2023[13]));
        assertEquals(0, DateLabel.lunarTable[2024 - 1850][0]);
    }

    @Test
    public void typedLunarDateBecomesTheSolarDateAndIsSaved() {
        // Turns on the lunar option the adder uses below; it is committed before the activity is
        // launched.
        context.getSharedPreferences("Settings", 0).edit().putBoolean("show_lunar", true).commit();
        MainActivity main = launch();
        StampAdderActivity adder = HomeListTest.openAdder(main);
        ((EditText) adder.findViewById(R.id.stampAdder_title)).setText("Festival");
        ((Switch) adder.findViewById(R.id.stampAdder_lunar)).setChecked(true);
        // The third month of 2023 comes after its leap second month.
        ((EditText) adder.findViewById(R.id.stampAdder_lunar_et)).setText("2023/03/01");
        // Setting the lunar text converts it at once into the stored solar date. The leap second
        // month of 2023 pushes the third month's first day to 20 April.
        assertEquals("2023/04/20", ((TextView) adder.findViewById(R.id.stampAdder_date_store)).getText().toString());
        // Years outside the table are refused with the adder's own message.
        EditText lunar = adder.findViewById(R.id.stampAdder_lunar_et);
        // The conversion runs inside setText, so the exception for a year outside the table
        // propagates out of setText into assertThrows.
        assertEquals("LunarYear must in (1850,2150)", assertThrows(DateLabel.InvalidYearException.class, () -> lunar.setText("1700/01/01")).getMessage());
        ((EditText) adder.findViewById(R.id.stampAdder_lunar_et)).setText("2024/01/15");
        // The first lunar day of 2024 is 10 February, so the fifteenth is 14 days later, 24
        // February.
        assertEquals("2024/02/24", ((TextView) adder.findViewById(R.id.stampAdder_date_store)).getText().toString());
        HomeListTest.save(main, adder);
        // Column 15 of the saved row records the lunar entry, and the card then shows the lunar
        // label in place of the solar date.
        assertEquals("true", new StampDatabase(context).findFirstRow("Title", "Festival").get(15));
        assertEquals("甲辰年正月十五", HomeListTest.text(HomeListTest.card(main, 0), R.id.card_date));
    }

    @Test
    public void encryptedRowsAreFilteredAndSearchedByEnabledFields() {
        // Rows written by store come back under Cipher true, unlike the plain row inserted below.
        ArrayList<String> binned = stamp("1", "Old plan", "20240210");
        binned.set(11, "true");
        binned.set(8, null);
        ArrayList<String> favourite = stamp("2", "Plan B", "20250101");
        favourite.set(10, "true");
        favourite.set(8, "#WORK");
        favourite.set(5, "Plan B details");
        ArrayList<String> unset = stamp("3", "Lunch", "20240301");
        // A null bin flag and, above, a null tag check how missing values are matched.
        unset.set(11, null);
        unset.set(5, "plan the menu");
        store(binned, favourite, unset);
        StampDatabase database = new StampDatabase(context);
        // A plain row, its values stored as UTF-8 blobs.
        ContentValues plain = new ContentValues();
        // Every value of this row is stored as a UTF-8 byte array except Cipher, which is the
        // string false; the queries below must read both forms.
        for (String[] field : new String[][]{{"Orders", "4"}, {"Title", "Plain plan"}, {"Date", "20240101"}, {"Tag", ""},
                {"Description", ""}, {"Bin", "true"}, {"Favorite", "true"}}) {
            plain.put(field[0], field[1].getBytes(StandardCharsets.UTF_8));
        }
        plain.put("Cipher", "false");
        database.writeDb.insert("Stamp", null, plain);
        // Results come newest date first. Both the binned stored row and the plain row match.
        assertEquals(Arrays.asList("Old plan", "Plain plan"), titles(database.queryStamps("Stamp", "Bin", "true")));
        // Lunch, whose bin flag is null, is listed with the rows that are not binned.
        assertEquals(Arrays.asList("Plan B", "Lunch"), titles(database.queryStamps("Stamp", "Bin", "false")));
        assertEquals(Arrays.asList("Plan B", "Plain plan"), titles(database.queryStamps("Stamp", "Favorite", "true")));
        assertEquals(Arrays.asList("Plan B"), titles(database.queryStamps("Stamp", "Tag", "#WORK")));
        // A row with no tag is passed over; each row is matched and written in its own form.
        assertEquals("Plan B", database.findFirstRow("Tag", "#WORK").get(2));
        assertTrue(database.rowExists("Stamp", "Title", "Plan B") && database.rowExists("Stamp", "Title", "Plain plan")
                && database.rowExists("Stamp", "id", "2"));
        // Only rows whose Cipher is false are updated, so only the plain row's description
        // changes. getColumn lists rows in insertion order, which puts that row at position 3.
        database.updateField("Stamp", "Cipher", "false", "Description", "Plain notes");
        assertEquals("Plain notes", database.getColumn("Stamp", "Description").get(3));
        assertEquals(Arrays.asList("Old plan", "Plain plan"), titles(database.filterStamps("Bin", "true")));
        // Cipher true and false split the three stored rows from the plain one.
        assertEquals(Arrays.asList("Old plan", "Plan B", "Lunch"), titles(database.filterStamps("Cipher", "true")));
        assertEquals(Arrays.asList("Plain plan"), titles(database.filterStamps("Cipher", "false")));
        assertEquals("Plain plan", database.getColumn("Stamp", "Title").get(3));
        // The plain row is removed so the searches below see only the three stored rows.
        database.writeDb.delete("Stamp", "Cipher = ?", new String[]{"false"});

        // A stamp matching two fields is listed once per field.
        assertEquals(Arrays.asList("Old plan", "Plan B", "Plan B", "Lunch"), titles(database.searchStamps("Stamp", "lan")));
        // Matching ignores case and includes binned rows. "lan" hits the titles Old plan and Plan
        // B and the descriptions of Plan B and Lunch; "work" hits the tag #WORK; "2025" hits the
        // date.
        assertEquals(Arrays.asList("Plan B"), titles(database.searchStamps("Stamp", "work")));
        assertEquals(Arrays.asList("Plan B"), titles(database.searchStamps("Stamp", "2025")));
        context.getSharedPreferences("Settings", 0).edit().putBoolean("search_title", false)
                .putBoolean("search_time", false).commit();
        // With title and time search off, "lan" is left with the description matches only, and
        // "2025" finds nothing.
        assertEquals(Arrays.asList("Plan B", "Lunch"), titles(database.searchStamps("Stamp", "lan")));
        assertEquals(0, database.searchStamps("Stamp", "2025").size());
    }

    @Test
    public void sortOrdersPutNullsFirstAndReverseForDescending() {
        // The null date checks where undated rows sort.
        ArrayList<String> undated = stamp("3", "Undated", null);
        store(stamp("1", "B", "20200101"), stamp("2", "A", "20100101"), undated);
        StampDatabase database = new StampDatabase(context);
        // With no Sort preference the order is newest date first, with the null date last.
        assertEquals(Arrays.asList("B", "A", "Undated"), titles(database.filterStamps(null, null)));
        context.getSharedPreferences("StampDatabase", 0).edit().putString("Sort", "Date ASC").commit();
        // Date ASC puts the null first, since SQLite sorts NULL below every value; DESC reverses
        // the whole order, so it goes last.
        assertEquals(Arrays.asList("Undated", "A", "B"), titles(database.filterStamps(null, null)));
        context.getSharedPreferences("StampDatabase", 0).edit().putString("Sort", "Date DESC").commit();
        // queryStamps follows the same Sort preference as filterStamps.
        assertEquals(Arrays.asList("B", "A", "Undated"), titles(database.queryStamps("Stamp", null, null)));
    }

    @Test
    public void favouritesAndTagPagesLockCardsAndTheGridHasNoSwipe() throws Exception {
        ArrayList<String> favourite = stamp("1", "Star", "20240210");
        favourite.set(10, "true");
        store(favourite);
        MainActivity main = launch();
        RecyclerView list = main.findViewById(R.id.main_view);
        ItemTouchHelper.Callback callback = HomeListTest.touchCallback(main);
        // getMovementFlags packs drag directions into bits 16 to 23 and swipe directions into bits
        // 8 to 15; the shifts and masks below pick them out.
        int home = callback.getMovementFlags(list, HomeListTest.holder(main, 0));
        assertEquals(ItemTouchHelper.UP | ItemTouchHelper.DOWN, (home >> 16) & 0xFF);
        // On the home list, cards drag up and down and swipe left and right.
        assertEquals(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, (home >> 8) & 0xFF);
        HomeListTest.menu(main, R.id.action_layout_small);
        // In the small grid layout the swipe bits are 0.
        assertEquals(0, (callback.getMovementFlags(list, HomeListTest.holder(main, 0)) >> 8) & 0xFF);
        HomeListTest.page(main, R.id.nav_favorite);
        // On the favourites page the whole value is 0, so cards can neither be dragged nor swiped.
        assertEquals(0, callback.getMovementFlags(list, HomeListTest.holder(main, 0)));
    }

    /**
     * Maps rows to their titles (entry 2) in order. The fixed-size list from Arrays.asList
     * compares equal to any list with the same items.
     */
    public static List<String> titles(List<ArrayList<String>> rows) {
        String[] titles = new String[rows.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = rows.get(i).get(2);
        }
        return Arrays.asList(titles);
    }
}
