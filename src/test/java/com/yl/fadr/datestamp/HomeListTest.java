/*
 * Exercises MainActivity's home list end to end. Stamps are stored through StampDatabase, the app
 * is launched, and cards are read back from the RecyclerView after forcing a layout. The helpers
 * open and save the adder and pass its result back to MainActivity by hand. They also call the
 * ItemTouchHelper callback directly for swipes and drags, select drawer pages and menu items, and
 * run delayed posts with later(). Each test checks what the cards show and also what the database,
 * alarms, preferences and toasts hold afterwards.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import app.stamp.StampDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest extends AppTestBase {

    /**
     * Views exist for a position only once laid out, so the list is measured and laid out at a
     * fixed 480×2000 px before each lookup. Positions beyond what fits in that area still return
     * null.
     */
    public static View card(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.main_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the adder from the FAB, as the home page does, and returns it.
     */
    public static StampAdderActivity openAdder(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        // The FAB starts the adder for a result. Robolectric only records the intent, so it is
        // replayed into a newly built adder.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StampAdderActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StampAdderActivity.class, intent).setup().get();
    }

    /**
     * Saves the adder and hands its result back to the home page.
     */
    public static void save(MainActivity main, StampAdderActivity adder) {
        // OK must finish the adder.
        adder.findViewById(R.id.stampAdder_fab_ok).performClick();
        assertTrue(adder.isFinishing());
        // Robolectric does not pass results between separately built activities, so the adder's
        // result code and intent are handed to MainActivity here. idle() then lets the background
        // work this triggers finish.
        shadowOf(main).receiveResult(new Intent(main, StampAdderActivity.class), shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
        idle();
    }


    /**
     * Runs what the screen posted with a delay (reloads wait up to 100 ms).
     */
    public static void later() {
        // Advances the main clock 200 ms, twice the longest posted wait. idle() then finishes the
        // background queries those posts start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idle();
    }

    public static List<String> titles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.main_view);
        // Every adapter item is fetched through card(), which lays the list out again. An item
        // beyond the 2000 px area would come back null and fail the read.
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(card(main, i), R.id.card_title);
        }
        return Arrays.asList(titles);
    }

    /**
     * The ItemTouchHelper callback that MainActivity attached to its list.
     */
    public static ItemTouchHelper.Callback touchCallback(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.main_view);
        // mCallback is private in ItemTouchHelper, so it is read by reflection.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // ItemTouchHelper is an ItemDecoration and attaching it adds it as one. Taking the last
        // decoration relies on none being added after it.
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1));
    }

    public static RecyclerView.ViewHolder holder(MainActivity main, int position) {
        // card() lays the list out first, so a holder exists at that position when it is looked
        // up.
        card(main, position);
        return ((RecyclerView) main.findViewById(R.id.main_view)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Ends a swipe the way ItemTouchHelper does: 4 is left, 8 is right.
     */
    public static void swipe(MainActivity main, int position, int direction) throws Exception {
        // The touch gesture is skipped and onSwiped is called directly, so the swipe directions
        // the callback allows are not checked.
        touchCallback(main).onSwiped(holder(main, position), direction);
        idle();
    }

    /**
     * Selects a drawer item as a tap would, then waits for the delayed reload.
     */
    public static void page(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        later();
    }

    public static void menu(MainActivity main, int id) {
        // clickMenuItem sends the item to the activity's options item handler; later() then waits
        // for any reload it posts.
        shadowOf(main).clickMenuItem(id);
        later();
    }

    @Test
    public void addStampShowsItsCard() {
        store(stamp("1", "Older", "20240210"));
        MainActivity main = launch();
        StampAdderActivity adder = openAdder(main);
        assertEquals("Add a stamp", adder.getSupportActionBar().getTitle().toString());
        ((EditText) adder.findViewById(R.id.stampAdder_title)).setText("Exam");
        ((EditText) adder.findViewById(R.id.stampAdder_detail)).setText("Room 4");
        adder.findViewById(R.id.stampAdder_datePicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so this is 31 January 2099.
        date.updateDate(2099, 0, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        adder.findViewById(R.id.stampAdder_timePicker).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With the date, 09:05 gives the stored 14-digit value 20990131090500 (yyyyMMddHHmmss).
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        adder.findViewById(R.id.stampAdder_color_12).performClick();
        ((Switch) adder.findViewById(R.id.stampAdder_favorite)).setChecked(true);
        ((EditText) adder.findViewById(R.id.stampAdder_tag)).setText("#school #exam");
        ((Switch) adder.findViewById(R.id.stampAdder_notification)).setChecked(true);
        save(main, adder);

        // A new stamp returns RESULT_FIRST_USER; an edit returns 2, as swipeLeftEditsTheStamp
        // checks.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(adder).getResultCode());
        ArrayList<String> row = new StampDatabase(context).findFirstRow("Title", "Exam");
        assertEquals("20990131090500", row.get(3));
        // stampAdder_color_12 is stored as #E53935. Tags are upper-cased with the space dropped:
        // #school #exam becomes #SCHOOL#EXAM.
        assertEquals("#E53935", row.get(6));
        assertEquals("#SCHOOL#EXAM", row.get(8));
        // Indexes 9 and 10 are Notification and Favorite, both switched on above; 16 (Cipher) also
        // comes out true.
        assertEquals("true", row.get(9));
        assertEquals("true", row.get(10));
        assertEquals("true", row.get(16));
        // The new card comes after the older stamp. Because a time was set, its date shows as
        // yyyy/MM/dd HH:mm.
        View card = card(main, 1);
        assertEquals("Exam", text(card, R.id.card_title));
        assertEquals("2099/01/31 09:05", text(card, R.id.card_date));
        assertEquals("Room 4", text(card, R.id.card_detail));
    }

    @Test
    public void emptyTitleIsRefused() {
        MainActivity main = launch();
        StampAdderActivity adder = openAdder(main);
        // Saving with no title shows a toast and leaves the adder open.
        adder.findViewById(R.id.stampAdder_fab_ok).performClick();
        assertEquals("Title can not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(!adder.isFinishing());
    }

    @Test
    public void cardShowsLunarDateTimeAgoTagsIconsAndColour() {
        // The first stamp is yellow, has two tags and has Favorite and Lunar on. The second is a
        // reminder at the end of 2099 with Notification on.
        ArrayList<String> lunar = stamp("1", "New year", "20240210");
        lunar.set(6, "#FDD835");
        lunar.set(8, "#HOLIDAY#FAMILY");
        lunar.set(10, "true");
        lunar.set(15, "true");
        ArrayList<String> reminder = stamp("2", "Call", "20991231235900");
        reminder.set(9, "true");
        store(lunar, reminder);
        MainActivity main = launch();

        View card = card(main, 0);
        assertEquals("甲辰年正月初一", text(card, R.id.card_date));
        // The elapsed count grows with the current date, so only a lower bound is checked.
        assertTrue(Integer.parseInt(text(card, R.id.card_time)) >= 2);
        assertEquals(main.getString(R.string.ago), text(card, R.id.card_suffix));
        TextView firstTag = (TextView) ((android.view.ViewGroup) card.findViewById(R.id.card_tag)).getChildAt(0).findViewById(R.id.tag_text);
        assertEquals("#HOLIDAY", firstTag.getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_favorite).getVisibility());
        // The first stamp's Notification field is false, so its icon is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.card_notification).getVisibility());
        assertEquals(0xFFFDD835, ((android.graphics.drawable.ColorDrawable) card.findViewById(R.id.card_color).getBackground()).getColor());
        // A light colour gets black text, a dark one white.
        assertEquals(0xFF000000, ((TextView) card.findViewById(R.id.card_title)).getCurrentTextColor());

        View other = card(main, 1);
        assertEquals("2099/12/31 23:59", text(other, R.id.card_date));
        // The 2099 reminder is far enough ahead to count in years and reads as later. Its default
        // #008080 is a dark colour, so the title is white.
        assertEquals(main.getString(R.string.years), text(other, R.id.card_unit));
        assertEquals(main.getString(R.string.later), text(other, R.id.card_suffix));
        assertEquals(View.VISIBLE, other.findViewById(R.id.card_notification).getVisibility());
        assertEquals(0xFFFFFFFF, ((TextView) other.findViewById(R.id.card_title)).getCurrentTextColor());
    }

    @Test
    public void repeatingStampStepsToItsNextDate() {
        ArrayList<String> yearly = stamp("1", "Anniversary", "20000315");
        // Index 13 turns Period on and 14 sets PeriodTime to Y1. The load moves the stored date to
        // 15 March of a coming year and writes it back.
        yearly.set(13, "true");
        yearly.set(14, "Y1");
        store(yearly);
        MainActivity main = launch();
        String stored = new StampDatabase(context).getColumnValues("Stamp", "Date", "id", "1").get(0);
        assertEquals("0315", stored.substring(4));
        java.util.Calendar now = java.util.Calendar.getInstance();
        int year = Integer.parseInt(stored.substring(0, 4));
        // Either year is accepted, since whether 15 March is still ahead depends on today.
        assertTrue(year == now.get(java.util.Calendar.YEAR) || year == now.get(java.util.Calendar.YEAR) + 1);
        // The same load shows the next date.
        assertEquals(year + "/03/15", text(card(main, 0), R.id.card_date));
        assertEquals(main.getString(R.string.later), text(card(main, 0), R.id.card_suffix));
    }

    @Test
    public void swipeLeftEditsTheStamp() throws Exception {
        ArrayList<ArrayList<String>> stamps = new ArrayList<>();
        // Thirty stamps make the list long enough to scroll. The first becomes a 2099 reminder,
        // and the second is renamed Dinner for the search at the end.
        for (int i = 1; i <= 30; i++) stamps.add(stamp("" + i, "Card " + i, "20240211"));
        stamps.set(0, stamp("1", "Draft", "20990210080000"));
        stamps.get(0).set(9, "true");
        stamps.get(1).set(2, "Dinner");
        new StampDatabase(context).rewriteStamps(stamps);
        // A touch screen, as a phone's: no card takes focus and scrolls the list (which hides the add button).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = launch();
        // A left swipe on a home card opens the adder in edit mode, filled from that stamp.
        swipe(main, 0, 4);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        StampAdderActivity editor = Robolectric.buildActivity(StampAdderActivity.class, intent).setup().get();
        assertEquals("Edit a stamp", editor.getSupportActionBar().getTitle().toString());
        EditText title = editor.findViewById(R.id.stampAdder_title);
        assertEquals("Draft", title.getText().toString());
        assertEquals("2099/02/10", ((TextView) editor.findViewById(R.id.stampAdder_datePicker)).getText().toString());
        assertTrue(((Switch) editor.findViewById(R.id.stampAdder_notification)).isChecked());
        title.setText("Final");
        save(main, editor);
        // An edit returns result code 2, unlike the RESULT_FIRST_USER of a new stamp.
        assertEquals(2, shadowOf(editor).getResultCode());
        later();
        assertEquals("Final", text(card(main, 0), R.id.card_title));
        assertEquals("Final", new StampDatabase(context).getColumnValues("Stamp", "Title", "id", "1").get(0));
        // The reminder now carries the new title.
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        // The rescheduled alarm's PendingIntent carries the new title in its Title extra.
        assertEquals("Final", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("Title"));

        // With no search open, an edit further down updates its card where it stands: the list
        // is not reloaded and keeps its place.
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) main.findViewById(R.id.main_view)).getLayoutManager();
        // Position 22 goes to the top and position 25 below it is edited. The first visible
        // position, recorded after the swipe, must be unchanged after saving.
        layout.scrollToPositionWithOffset(22, 0);
        swipe(main, 25, 4);
        int shown = layout.findFirstVisibleItemPosition();
        editor = Robolectric.buildActivity(StampAdderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.stampAdder_title)).setText("Edited");
        save(main, editor);
        later();
        View edited = card(main, 25);
        assertEquals(shown, layout.findFirstVisibleItemPosition());
        assertEquals("Edited", text(edited, R.id.card_title));

        // An edit made from a search result ends as closing the search by hand: no hint, the add
        // button back and the whole list.
        MenuItem search = main.optionsMenu.findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Dinner", true);
        idle();
        // The query matches only stamp 2 (Dinner), so it is at position 0 of the filtered list.
        swipe(main, 0, 4);
        editor = Robolectric.buildActivity(StampAdderActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.stampAdder_title)).setText("Dinner out");
        save(main, editor);
        later();
        // All 30 stamps are back, and the edited one sits at its usual position 1.
        assertEquals(30, main.stampAdapter.getItemCount());
        assertEquals("Dinner out", text(card(main, 1), R.id.card_title));
        assertEquals(View.GONE, main.findViewById(R.id.home_words_noSearch).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void binRestoreDeleteAndDeleteAll() throws Exception {
        ArrayList<String> reminder = stamp("1", "Dentist", "20991231235900");
        reminder.set(9, "true");
        store(reminder, stamp("2", "Trip", "20240210"), stamp("3", "Party", "20240211"));
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        // Storing a stamp with Notification on already schedules its alarm, before any screen
        // opens.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        MainActivity main = launch();
        // The swiped card is the one binned, also when the list is a search's.
        MenuItem search = main.optionsMenu.findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Party", true);
        idle();
        // The right swipe at position 0 of the search result bins stamp 3 (Party), not stamp 1,
        // which is first in the full list.
        swipe(main, 0, 8);
        StampDatabase database = new StampDatabase(context);
        assertEquals("true", database.getColumnValues("Stamp", "Bin", "id", "3").get(0));
        search.collapseActionView();
        // Refresh reloads the home list, which now holds stamps 1 and 2; two right swipes at
        // position 0 bin both.
        menu(main, R.id.action_refresh);
        swipe(main, 0, 8);
        swipe(main, 0, 8);
        // Binning the reminder also cancels its alarm.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, main.stampAdapter.getItemCount());
        assertEquals("true", database.getColumnValues("Stamp", "Bin", "id", "1").get(0));

        page(main, R.id.nav_bin);
        assertEquals(main.getString(R.string.datestamp_bin), main.getTitle().toString());
        // The bin lists all three in stored order. A left swipe restores a stamp and a right swipe
        // asks to delete it for good.
        assertEquals(Arrays.asList("Dentist", "Trip", "Party"), titles(main));
        swipe(main, 0, 4);
        assertEquals("false", database.getColumnValues("Stamp", "Bin", "id", "1").get(0));
        // After Dentist is restored, Trip is at position 0; the confirmed right swipe deletes its
        // row.
        swipe(main, 0, 8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(database.getColumnValues("Stamp", "Title", "id", "2").isEmpty());
        assertEquals(Arrays.asList("Party"), titles(main));

        // Delete all empties the bin but keeps the restored Dentist, so one row remains. A second
        // try finds the bin empty and only shows a toast.
        menu(main, R.id.action_deleteAll);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later();
        assertEquals(1, database.queryStamps("Stamp", null, null).size());
        menu(main, R.id.action_deleteAll);
        assertEquals(main.getString(R.string.nothing_in_bin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteAndTagPagesAndBackHome() {
        ArrayList<String> favourite = stamp("1", "Wedding", "20240210");
        favourite.set(10, "true");
        favourite.set(8, "#FAMILY");
        ArrayList<String> work = stamp("2", "Launch", "20240211");
        work.set(8, "#WORK#FAMILY");
        store(favourite, work, stamp("3", "Plain", "20240212"));
        MainActivity main = launch();

        page(main, R.id.nav_favorite);
        assertEquals(Arrays.asList("Wedding"), titles(main));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // A tag's drawer item id is 1 plus its index in main.tags, so the id is worked out rather
        // than taken from resources.
        MenuItem family = drawer.getMenu().findItem(1 + main.tags.indexOf("FAMILY"));
        assertEquals("FAMILY", family.getTitle().toString());
        page(main, family.getItemId());
        assertEquals("FAMILY", main.getTitle().toString());
        assertEquals(Arrays.asList("Wedding", "Launch"), titles(main));
        // On a filtered page, the FAB brings back the home page with all three stamps.
        main.findViewById(R.id.fab).performClick();
        later();
        assertEquals(main.getString(R.string.datestamp_home), main.getTitle().toString());
        assertEquals(3, titles(main).size());

        // A tag saved in the adder has its page at once.
        StampAdderActivity adder = openAdder(main);
        ((EditText) adder.findViewById(R.id.stampAdder_title)).setText("Flight");
        ((EditText) adder.findViewById(R.id.stampAdder_tag)).setText("#travel");
        save(main, adder);
        // The new tag is upper-cased to TRAVEL and gets its drawer item as soon as the adder's
        // result is handled.
        assertEquals("TRAVEL", drawer.getMenu().findItem(1 + main.tags.indexOf("TRAVEL")).getTitle().toString());
    }

    @Test
    public void searchShowsHintAndMatchesEnabledFields() {
        ArrayList<String> tagged = stamp("1", "Concert", "20240210");
        tagged.set(8, "#MUSIC");
        tagged.set(5, "front row");
        store(tagged, stamp("2", "Dinner", "20240211"));
        MainActivity main = launch();
        MenuItem item = main.optionsMenu.findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // An unsubmitted query only shows the hint listing the searched fields; submitting it runs
        // the search.
        search.setQuery("music", false);
        TextView hint = main.findViewById(R.id.home_words_noSearch);
        assertTrue(hint.isShown());
        assertTrue(hint.getText().toString().contains("Title | Time | Description | Tag"));
        // The lower-case query matches the stored tag #MUSIC.
        search.setQuery("music", true);
        idle();
        assertEquals(Arrays.asList("Concert"), titles(main));

        // With search_description off, text found only in the description no longer matches.
        context.getSharedPreferences("Settings", 0).edit().putBoolean("search_description", false).commit();
        search.setQuery("front", true);
        idle();
        assertEquals(0, titles(main).size());

        // This query gives three cards titled 0, 1 and 2 rather than a text match.
        search.setQuery("#(createfortest 3)", true);
        idle();
        assertEquals(Arrays.asList("0", "1", "2"), titles(main));
    }

    @Test
    public void sortOrdersAreAppliedAndRemembered() {
        store(stamp("1", "Future", "20300101"), stamp("2", "Past", "20100101"), stamp("3", "Middle", "20200101"));
        MainActivity main = launch();
        // With no sort chosen, the list keeps stored order (ids 1, 2, 3); the date sorts then
        // order by Date both ways.
        assertEquals(Arrays.asList("Future", "Past", "Middle"), titles(main));
        menu(main, R.id.action_sort_date);
        assertEquals(Arrays.asList("Past", "Middle", "Future"), titles(main));
        menu(main, R.id.action_sort_date_descending);
        assertEquals(Arrays.asList("Future", "Middle", "Past"), titles(main));
        // A fresh launch restores the saved sort and checks its menu item.
        MainActivity again = launch();
        assertEquals(Arrays.asList("Future", "Middle", "Past"), titles(again));
        assertTrue(again.optionsMenu.findItem(R.id.action_sort_date_descending).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
    public void everyLayoutShowsCardsAndIsRemembered() {
        ArrayList<String> holiday = stamp("1", "Holiday", "20240210");
        holiday.set(5, "Beach house by the sea");
        holiday.set(8, "#SUMMER#FAMILY#TRIP#BEACH");
        store(holiday);
        MainActivity main = launch();
        // Every layout must still show the card with its title laid out. Small is chosen last and
        // is a two-span grid, which a new launch restores.
        for (int id : new int[]{R.id.action_layout_flat, R.id.action_layout_oneLine, R.id.action_layout_clear,
                R.id.action_layout_big, R.id.action_layout_small}) {
            menu(main, id);
            assertEquals(Arrays.asList("Holiday"), titles(main));
            // A width above 0 shows the title got real space; measuring text this way needs native
            // graphics.
            assertTrue(card(main, 0).findViewById(R.id.card_title).getWidth() > 0);
        }
        assertTrue(((RecyclerView) main.findViewById(R.id.main_view)).getLayoutManager() instanceof GridLayoutManager);
        MainActivity again = launch();
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) again.findViewById(R.id.main_view)).getLayoutManager()).getSpanCount());
        assertTrue(again.optionsMenu.findItem(R.id.action_layout_small).isChecked());
        assertEquals(Arrays.asList("Holiday"), titles(again));
    }

    @Test
    public void refreshFromMenuAndByPullingDown() throws Exception {
        MainActivity main = launch();
        // The stamp is stored after launch, so only a refresh can show it.
        store(stamp("1", "Late", "20240210"));
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The query ends and a frame draws before the result is handed over.
        background.runAll();
        // This layout gives the drawn frame that the handover waits for; later() then delivers the
        // result.
        card(main, 0);
        later();
        assertEquals(Arrays.asList("Late"), titles(main));

        store(stamp("1", "Late", "20240210"), stamp("2", "Later", "20240211"));
        SwipeRefreshLayout refresh = main.findViewById(R.id.main_refreshLayout);
        // mListener is private, so the pull-to-refresh listener is fetched by reflection.
        // setRefreshing(true) mirrors a real pull, and the spinner must be off once the load ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        later();
        assertEquals(Arrays.asList("Late", "Later"), titles(main));
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void dragWritesTheNewOrder() throws Exception {
        // Eleven stamps: the default order, and the order a drag writes, count past 9.
        ArrayList<ArrayList<String>> stamps = new ArrayList<>();
        List<String> order = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            stamps.add(stamp(String.valueOf(i), "Stamp " + i, "20240210"));
            order.add("Stamp " + i);
        }
        new StampDatabase(context).rewriteStamps(stamps);
        MainActivity main = launch();
        // CardAdapter.cards is a static list, so the loaded order can be read without going
        // through views.
        assertEquals(order, StampRulesTest.titles(app.stamp.CardAdapter.cards));
        RecyclerView list = main.findViewById(R.id.main_view);
        // Moving position 0 onto 1 swaps the first two and writes their Orders at once: stamp 1
        // gets 1 and stamp 2 gets 0.
        touchCallback(main).onMove(list, holder(main, 0), holder(main, 1));
        StampDatabase database = new StampDatabase(context);
        assertEquals("1", database.getColumnValues("Stamp", "Orders", "id", "1").get(0));
        assertEquals("0", database.getColumnValues("Stamp", "Orders", "id", "2").get(0));
        // The relaunch loads from the database, so the swapped order shows that it was stored.
        launch();
        order.set(0, "Stamp 2");
        order.set(1, "Stamp 1");
        assertEquals(order, StampRulesTest.titles(app.stamp.CardAdapter.cards));
    }

}
