/*
 * Shows stamp rows from StampDatabase in a RecyclerView through a CardAdapter, filtered by the
 * page named in the activity title: home, bin, favorites, or a tag page built from stored tags.
 * The title is the state every method shares; loading, swipe rules, the add button and the
 * empty-state view all compare it against string resources. LoadStampsTask copies the current
 * cards, queries off the UI thread, then diffs old against new on the UI thread. Add and edit
 * results come back through onActivityResult under request code 931 and settings under 537, while
 * swipes bin, restore, edit or delete rows directly.
 */
package com.yl.fadr.datestamp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.stamp.CardAdapter;
import app.stamp.RefreshStopper;
import app.stamp.StampDatabaseHelper;
import app.stamp.StampDatabase;
import app.cardlist.data.CrashHandler;
import app.cardlist.data.DiffCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.yl.fadr.datestamp.Receiver.AlermReceiver;
import com.yl.fadr.datestamp.Widget.AppWidget;
import com.yl.fadr.datestamp.Wrapper.GridLayoutManagerWrapper;
import com.yl.fadr.datestamp.Wrapper.LinearLayoutManagerWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered in onCreate as the drawer's item listener, so drawer taps reach
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Replaced whenever the layout menu or onCreate picks a card layout. Several methods cast it
     * to CardAdapter without an instanceof check, so it must always hold a CardAdapter.
     */
    public static RecyclerView.Adapter stampAdapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * stampPrefs keeps the "Sort" key read when the menu is built; layoutPrefs keeps "LayoutMain",
     * read by onCreate, the swipe callback and the menu.
     */
    public SharedPreferences stampPrefs, layoutPrefs;
    public StampDatabase database;
    /**
     * The list last shown, and the old side of showStamps's diff. It is null until the first load,
     * and LoadStampsTask assigns it from its background thread.
     */
    public ArrayList<ArrayList<String>> stamps = null;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set at the start of LoadStampsTask.onPreExecute and cleared as the last step of
     * onPostExecute; every caller except onCreate checks it before starting a load.
     */
    public boolean loading = false;
    /**
     * Its icon and click action change with the page, through updateFab and updateEmptyState.
     */
    public FloatingActionButton addButton;
    /**
     * Its size bounds the drawer ids treated as tag pages in onNavigationItemSelected.
     */
    public List<String> tags = new ArrayList<>();
    /**
     * Assigned in onCreateOptionsMenu and replaced each time the menu is rebuilt; null before the
     * first build.
     */
    public Menu optionsMenu;
    /**
     * Stays null until onCreateOptionsMenu runs. LoadStampsTask checks for null, but onNavigationItemSelected
     * and its delayed runnable do not.
     */
    public ContentLoadingProgressBar loadingBar;

    /**
     * Shows either the given rows (search results or test rows) or, when passed null, rows queried
     * for the current page, and animates the change. Unlike LoadStampsTask, it runs on the calling
     * thread and does not sort the rows.
     */
    public final void showStamps(ArrayList<ArrayList<String>> newStamps) {

        // Turned on here and left for the posted RefreshStopper at the end of the method.
        refreshLayout.setRefreshing(true);

        // for widget
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName widgetName = new ComponentName(getApplication(), AppWidget.class);
        // Ids of every placed instance of AppWidget; a fresh AppWidget object has onUpdate called
        // directly with them, so widgets are refreshed before the list changes.
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetName);

        //Send data to widget
        AppWidget myWidget = new AppWidget();
        myWidget.onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), widgetIds);

        // Held before stamps is reassigned, so the diff below can compare the previous list with
        // the new one.
        ArrayList<ArrayList<String>> oldStamps = stamps;
        // With null, the page comes from the title: bin rows, favorite rows, or, for any other
        // title including tag pages, every row not in the bin.
        if(newStamps == null){
            if(getTitle().equals(getString(R.string.datestamp_bin))) {
                stamps = database.queryStamps("Stamp", "Bin", "true");
            } else if(getTitle().equals(getString(R.string.datestamp_favorite))) {
                stamps = database.queryStamps("Stamp", "Favorite", "true");
            } else {
                stamps = database.queryStamps("Stamp", "Bin", "false");
            }
        } else stamps = newStamps;

        // The adapter gets the new rows before the diff is dispatched, so its data already matches
        // the list the update notifications describe.
        if (stampAdapter instanceof CardAdapter) {
            ((CardAdapter) stampAdapter).addCards(stamps);
        }

        // Find differences between old and new list.
        DiffCallback diffCallback = new DiffCallback(oldStamps, stamps);
        // Add the differences to the adapter.
        DiffUtil.calculateDiff(diffCallback, true).dispatchUpdatesTo(stampAdapter);

        // Refreshes the empty-state view for the new item count.
        reloadStamps();

        // With a delay of 0 the stopper runs on a later pass of the main looper, after this method
        // and the work it queued have returned.
        new Handler().postDelayed(new RefreshStopper(this), 0);

    }

    /**
     * Request 537 comes from the settings drawer item; 931 comes from the add button, the
     * add-new-stamp panel and the edit swipe. Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 537:
                switch (resultCode){ // returned from the settings
                    // 0 is the value of Activity.RESULT_CANCELED, the result when settings is left
                    // with back; the list is then cleared and reloaded after 100 ms. Other
                    // settings results do nothing.
                    case 0: {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped entirely while another load is running, so the list is
                                // not cleared under it.
                                if (!loading) {
                                    if (stampAdapter instanceof CardAdapter) {
                                        ((CardAdapter) stampAdapter).clearAll();}
                                    new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
                                }
                            }
                        }, 100);
                    }
                }
                break;

            case 931:
                switch (resultCode){
                    case 1: // stamp added
                        // The adder returns the new row's id as the string extra "id"; without it
                        // nothing is inserted, though the empty state is still refreshed.
                        if (!(data.getStringExtra("id") == null)) {
                            CardAdapter casi = (CardAdapter) stampAdapter;
                            // Column 0 of a row is its id, which is what the adapter's ids list
                            // holds and what the duplicate check below compares.
                            ArrayList<String> addedStamp = database.findFirstRow("id", data.getStringExtra("id"));
                            // If the id is already shown, the row is not added a second time.
                            if (!casi.ids.contains(addedStamp.get(0))) {
                                // The static card list, the ids list, the bound card and the
                                // insert notice are kept in step, with the new row placed last
                                // whatever the sort order until the next reload.
                                CardAdapter.cards.add(addedStamp);
                                casi.ids.add(addedStamp.get(0));
                                casi.populateCard(CardAdapter.cards.size() - 1, addedStamp);
                                casi.notifyItemRangeInserted(CardAdapter.cards.size() - 1, 1);
                            }
                        }
                        reloadStamps();
                        break;

                    case 2: // stamp edited
                        // Animations are off while the card is replaced, and the posted runnable
                        // puts a DefaultItemAnimator back on a later looper pass.
                        recyclerView.setItemAnimator(null);
                        // Adapter position sent by the edit swipe; 0 if the extra is missing.
                        int position = data.getIntExtra("Position", 0);
                        final String theId = data.getStringExtra("id");
                        ((CardAdapter) stampAdapter).updateCard(position, database.findFirstRow("id", theId));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                            }
                        }, 0);
                        break;

                    default:
                        // Other results return here, so the tag pages and the options menu are
                        // only updated after an add or an edit.
                        return;
                }
                // Tags may have been added or removed by the add or edit, so the drawer's tag
                // items are rebuilt from the database.
                updateTagPages();
                // An open search closes through its item, whose collapse handler reloads the list;
                // rebuilding the menu alone would close it and leave the list cleared. The item
                // calls that handler even when it is not expanded, so a closed one is left alone.
                MenuItem search = optionsMenu.findItem(R.id.action_search);
                if (search.isActionViewExpanded())
                    search.collapseActionView();
                // Makes the framework call onCreateOptionsMenu again, which reassigns optionsMenu
                // and re-marks the sort and layout items.
                invalidateOptionsMenu();
                break;
        }
    }
    /**
     * Builds the toolbar and drawer, opens the database, picks the card layout from preferences,
     * attaches swipe handling, wires refresh and the add button, then posts the first load. The
     * title is set to home here, and every page check reads it from then on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_main);

        CrashHandler.getInstance().install(getApplicationContext());

        Bundle extras = this.getIntent().getExtras();
        // finish() only schedules the close, so the rest of onCreate still runs and every view
        // below is set up even when the "secure" extra is missing or false.
        if(extras == null || !extras.getBoolean("secure")) finish();

        //Creates the app bar and drawer
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Links the toolbar's navigation icon to the drawer, so tapping it opens and closes
            // the drawer.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);

            // Sync the toggle indicator with the drawer state
            toggle.syncState();

            navigationView.setNavigationItemSelectedListener(this);
            // Home starts checked, matching the title set below.
            navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);

            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_subtitle)).setText("v3.4.5.191206");
            // This title is the page key that loading, swipes, the empty state and updateFab
            // compare against.
            setTitle(getString(R.string.datestamp_home));
        }

        // Opened here and opened again in every onResume.
        database = new StampDatabase(getApplicationContext());

        // loading bar
        loadingBar = (ContentLoadingProgressBar) findViewById(R.id.main_loading);
        // Shown at start; nothing else in this class hides it.
        loadingBar.show();

        //Initialize the SharedPreferences
        stampPrefs = getApplicationContext().getSharedPreferences("StampDatabase", Context.MODE_PRIVATE);
        // Sort and layout settings live in two separate preference files, "StampDatabase" and
        // "Datestamp".
        layoutPrefs = getApplicationContext().getSharedPreferences("Datestamp", Context.MODE_PRIVATE);

        {
            recyclerView = (RecyclerView) findViewById(R.id.main_view);
            recyclerView.setHasFixedSize(true);

            // "big" is the default and also the result for any unknown value, through the last
            // branch. Only "small" uses a two-column grid; every other value uses a single-column
            // list.
            String stampLayout = layoutPrefs.getString("LayoutMain", "big");
            //noinspection ResourceType
            if(stampLayout.equals("small")) {
                layoutManager = new GridLayoutManagerWrapper(this, 2);
                stampAdapter = new CardAdapter(this, R.layout.card_layout_small_v1, 2);
            } else if (stampLayout.equals("flat")) {
                layoutManager = new LinearLayoutManagerWrapper(this);
                stampAdapter = new CardAdapter(this, R.layout.card_layout_flat_v1);
            } else if (stampLayout.equals("oneLine")) {
                layoutManager = new LinearLayoutManagerWrapper(this);
                stampAdapter = new CardAdapter(this, R.layout.card_layout_oneline_v1);
            } else if (stampLayout.equals("clear")) {
                layoutManager = new LinearLayoutManagerWrapper(this);
                stampAdapter = new CardAdapter(this, R.layout.card_layout_clear_v1, 5);
            } else {
                layoutManager = new LinearLayoutManagerWrapper(this);
                stampAdapter = new CardAdapter(this, R.layout.card_layout_large_v2);
            }

            // Manager and adapter are set as a pair; the layout menu later replaces both the same
            // way.
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(stampAdapter);


            recyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen item views, so scrolling back a short way does not rebind
            // them.
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            recyclerView.setNestedScrollingEnabled(false);
        }

        {
            // The touch helper attaches to recyclerView, so the list must exist first;
            // refreshLayout and layoutPrefs are read only when touch callbacks fire, after the
            // rest of onCreate has run.
            setupSwipe();
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pulling the list down reloads as the options menu refresh item does.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Relies on optionsMenu having been built before the first pull.
                onOptionsItemSelected(optionsMenu.findItem(R.id.action_refresh));
            }
        });

        // Set up the add button
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        // The title is home at this point, so the button gets the handler that opens the adder.
        updateFab();

        addButton.setScaleType(ImageView.ScaleType.CENTER);
        final Animation scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        final Animation appearAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_show_fast);
        // The cast inside is valid for both layouts because GridLayoutManager extends
        // LinearLayoutManager; the list's current manager is read, as the layout menu sets a new one.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while item 0 is fully visible, so a pull in the
                // middle of the list scrolls it instead of reloading.
                refreshLayout.setEnabled(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition()==0);
                // A positive dy scrolls toward the end and hides the button; a zero or negative dy
                // shows it. The isShown checks stop each animation from restarting on every scroll
                // event.
                if (dy <= 0 && !addButton.isShown()) {
                    addButton.show();
                    addButton.startAnimation(appearAnimation);
                } else if (dy > 0 && addButton.isShown()) {
                    addButton.startAnimation(scaleDownAnimation);
                    addButton.hide();
                }
            }
        });

        // Panel that updateEmptyState shows on an empty home page; it opens the adder under
        // request 931, as the add button does.
        ConstraintLayout addNewStampLL = (ConstraintLayout) findViewById(R.id.add_new_stamp);
        addNewStampLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addIntent = new Intent(com.yl.fadr.datestamp.MainActivity.this, StampAdderActivity.class);
                startActivityForResult(addIntent, 931);
            }
        });

        // animation is true, so the loading text shows until the first load finishes.
        updateEmptyState(false, true);

        // Posted with delay 0, so the load starts after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A list that already has items goes through clearAll; an empty one goes through
                // clearData.
                if (stampAdapter instanceof CardAdapter) {
                    if ((stampAdapter.getItemCount()) > 0) {
                        ((CardAdapter) stampAdapter).clearAll();
                    } else {
                        ((CardAdapter) stampAdapter).clearData();
                    }
                }
                new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
            }
        }, 0);
    }

    /**
     * Inner, non-static task, so every step reads and writes the activity's fields. onPreExecute
     * locks the refresh controls, doInBackground copies the current cards and queries and sorts
     * new ones, and onPostExecute dispatches the diff and unlocks.
     */
    public class LoadStampsTask extends AsyncTask<Void, Integer, Void>{
        /**
         * Built with the activity and dismissed in onPostExecute only if it is showing.
         */
        public ProgressDialog progressDialog;
        /**
         * Copy of the adapter's rows taken before the query, used as the old side of the diff.
         */
        public ArrayList<ArrayList<String>> stampsCopy;

        public LoadStampsTask(com.yl.fadr.datestamp.MainActivity activity) {
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        public void onPreExecute() {
            // Set before anything else, so callers that check it skip starting a second load.
            loading = true;

            progressDialog.setMessage(getText(R.string.loading));
            // The null check covers loads that start before the options menu exists, such as the
            // one posted from onCreate.
            if (optionsMenu != null) optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            refreshLayout.setRefreshing(true);
            // Disabled so that a pull cannot start another load while this one runs.
            refreshLayout.setEnabled(false);

            // Shows the loading text in the empty-state view until the rows arrive.
            updateEmptyState(false, true);
            // Stops any fling, so the list is not scrolling while its contents are replaced.
            recyclerView.stopScroll();
        }

        @Override
        public Void doInBackground(Void... voids) {

            // Any RuntimeException from the widget update, copy or query is logged and dropped;
            // stamps then keeps its earlier value, and onPostExecute still runs.
            try {
                // for widget
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                ComponentName widgetName = new ComponentName(getApplication(), AppWidget.class);
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetName);

                //Send data to widget
                AppWidget myWidget = new AppWidget();
                // The widgets are refreshed from the worker thread before the query.
                myWidget.onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), widgetIds);

                // Each inner row is copied into a new list, so the snapshot keeps the old values
                // even if the adapter's rows change later.
                stampsCopy = new ArrayList<>();
                for (ArrayList<String> outerItem : ((CardAdapter) stampAdapter).getCards()) {
                    ArrayList<String> stamps = new ArrayList<>();
                    for (String elem : outerItem) {
                        stamps.add(elem);
                    }
                    stampsCopy.add(stamps);
                }

                // Four cases: bin, favorites and home each run a fixed query, and any other title
                // is taken as a tag name.
                ArrayList<ArrayList<String>> result;
                if(getTitle().equals(getString(R.string.datestamp_bin))) {
                    result = database.queryStamps("Stamp", "Bin", "true");
                } else if(getTitle().equals(getString(R.string.datestamp_favorite))) {
                    result = database.queryStamps("Stamp", "Favorite", "true");
                } else if(getTitle().equals(getString(R.string.datestamp_home))) {
                    result = database.queryStamps("Stamp", "Bin", "false");
                } else {
                    // Column and value are passed as null; the tag filter below then chooses among
                    // the rows returned.
                    result = database.queryStamps("Stamp", null, null);
                    // The rows are copied into temp because result is cleared and refilled below,
                    // and the loop has to read from a list that is not being changed.
                    ArrayList<ArrayList<String>> temp = new ArrayList<>();

                    for (ArrayList<String> outerItem : result) {
                        ArrayList<String> item = new ArrayList<>();
                        for (String elem : outerItem) {
                            item.add(elem);
                        }
                        temp.add(item);
                    }
                    result.clear();

                    // Keep only the stamps carrying the selected tag
                    for (ArrayList<String> item : temp) {
                        // Tags are stored as one string with a leading '#'. For example
                        // "#work#home" becomes ["", "work", "home"], and a stamp without tags
                        // stores "", which becomes [""].
                        List<String> tags = Arrays.asList(item.get(StampDatabaseHelper.COLUMNS.indexOf("Tag")).split("#"));
                        // An exact, case-sensitive match against the page title; the empty first
                        // element never matches a tag page, because updateTagPages creates no
                        // empty names.
                        if (tags.contains(getTitle().toString())) {
                            result.add(item);
                        }
                    }
                }

                // Sorted in place before being published; stamps is assigned last, so a failure
                // above leaves it unchanged.
                database.sortStamps(result);
                stamps = result;
            } catch(RuntimeException e){
                Log.e("MainActivity", "doInBackground: ", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid){
            // The rows reach the adapter here, with the diff that announces them, so no frame
            // drawn in between sees rows it was not told of.
            if (stampAdapter instanceof CardAdapter) {
                ((CardAdapter) stampAdapter).addCards(stamps);
            }
            // Find differences between old and new list.
            DiffCallback diffCallback = new DiffCallback(stampsCopy, stamps);
            // Add the differences to the adapter.
            DiffUtil.calculateDiff(diffCallback, true).dispatchUpdatesTo(stampAdapter);

            // Dismissed only if it is showing.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // Reverses onPreExecute's lock on the refresh controls.
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            if (optionsMenu != null) optionsMenu.findItem(R.id.action_refresh).setEnabled(true);

            // The drawer's tag items are rebuilt after every load, so new or removed tags appear.
            updateTagPages();

            reloadStamps();

            // Cleared last, so no other load can start before this diff has been dispatched.
            loading = false;
        }
    }

    /**
     * One drawer page per stored tag, with the ids 1..tags.size() that onNavigationItemSelected
     * takes as tag pages. Names drop the '#', as LoadStampsTask's tag filter compares them.
     */
    public void updateTagPages() {
        // Removal uses the old count, before tags is cleared below. With old tags ["work",
        // "home"], items 1 and 2 are removed.
        Menu drawerMenu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        for (int i = 1; i <= tags.size(); i++) {
            drawerMenu.removeItem(i);
        }
        // Must come after the removal loop, which reads the old size.
        tags.clear();
        for (String tag : database.getColumn("Stamp", "Tag")) {
            // A null column value adds no names. "#a#b" splits into "", "a" and "b"; the empty
            // part is skipped, and a name already seen on another stamp is kept only once, in
            // first-seen order.
            for (String name : tag == null ? new String[0] : tag.split("#")) {
                if (!name.isEmpty() && !tags.contains(name)) {
                    tags.add(name);
                }
            }
        }
        for (int i = 0; i < tags.size(); i++) {
            // Ids start at 1; onNavigationItemSelected treats 0 as not a tag. For example, tags
            // ["work", "home"] become item 1 "work" and item 2 "home".
            drawerMenu.add(Menu.NONE, i + 1, Menu.NONE, tags.get(i)).setCheckable(true);
        }
    }

    /**
     * Creates a swipe and drag callback whose rules depend on the page title and the layout, and
     * attaches it to the list. Home swipes edit or bin a card, bin-page swipes restore or delete
     * it, and drags reorder cards through the adapter.
     */
    public final void setupSwipe() {

        // "Card Editing" preferences pass the swiped card's fields to StampAdderActivity,
        // alongside the Position extra.
        SharedPreferences sptemp = getApplicationContext().getSharedPreferences("Card Editing", Context.MODE_PRIVATE);
        final SharedPreferences.Editor cardEditor = sptemp.edit();

        // Drag up/down (3), swipe left/right (12)
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(3, 12) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drags and swipes are allowed only on home and bin; favorites and tag pages
                // return 0, which turns both off.
                if(getTitle().equals(getString(R.string.datestamp_home)) || getTitle().equals(getString(R.string.datestamp_bin))) {
                    return super.getMovementFlags(recyclerView, viewHolder);
                } else return 0;

            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                String stampLayout = layoutPrefs.getString("LayoutMain", "big");
                // Swipes are also off in the favorites view and in the small grid layout, while
                // drags there still follow getMovementFlags.
                if(getTitle().equals(getString(R.string.datestamp_favorite)) || stampLayout.equals("small")) {
                    return 0;
                } else return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Swaps the two cards at their adapter positions; returning true lets the helper
                // go on moving the view.
                if (stampAdapter instanceof CardAdapter) {
                    ((CardAdapter) stampAdapter).swapCards(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // Read once, so the dialog and the posted runnables below all use the swiped
                // card's position.
                final int position = viewHolder.getAdapterPosition(); // real position

                // The cast requires every holder in the list to be a CardAdapter.CardViewHolder.
                CardAdapter.CardViewHolder holder = (CardAdapter.CardViewHolder) viewHolder;

                // Direction 4: swiped left, 8: swiped right
                if(getTitle().equals(getString(R.string.datestamp_home))) {
                    // The swiped card's own row, id first, whatever order the list is in.
                    ArrayList<String> val = CardAdapter.cards.get(position);

                    // Direction 4 is ItemTouchHelper.LEFT (edit) and 8 is RIGHT (bin); any other
                    // value returns without changes.
                    if (direction == 4) {

                        // Edit the card
                        cardEditor.putString("id", val.get(0));
                        // Column 0 is the id and column 2 the title. The date comes from the
                        // visible date text instead: "x y" is kept whole, while "x y z" keeps only
                        // "x".
                        cardEditor.putString("Title", val.get(2));
                        String [] time = holder.dateView.getText().toString().split(" ");
                        if(time.length == 2)
                            cardEditor.putString("Date", time[0]+" "+time[1]);
                        else cardEditor.putString("Date", time[0]);

                        cardEditor.putString("Description", holder.detailView.getText().toString());
                        // The color bar's background must be a ColorDrawable. The color is masked
                        // to its low 24 bits and printed as six uppercase hex digits, dropping the
                        // alpha, so 0xFF12AB34 becomes "12AB34".
                        String theColor = String.format("%06X", (0xFFFFFF & ((ColorDrawable) holder.colorBar.getBackground()).getColor()));
                        cardEditor.putString("Color", theColor);
                        // The position goes both into preferences and into the Position extra that
                        // onActivityResult reads back.
                        cardEditor.putInt("Position", position);
                        cardEditor.apply();
                        Intent addIntent = new Intent(com.yl.fadr.datestamp.MainActivity.this, StampAdderActivity.class);
                        addIntent.putExtra("Position", position);
                        startActivityForResult(addIntent, 931);

                        // After 100 ms the swiped card is marked changed, so it is redrawn in
                        // place rather than left swiped away; the return skips the shared
                        // reloadStamps at the end.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stampAdapter.notifyItemRangeChanged(position, 1, null);
                            }
                        }, 100);
                        return;

                    } else if(direction == 8) {
                        // Move the card to the bin
                        String id = val.get(0);
                        // Before binning, the notification and favorite flags are cleared and the
                        // alarm is cancelled; only then are Bin and BinDate written.
                        database.updateRowById("Stamp", id, "Notification", "false");
                        database.updateRowById("Stamp", id, "Favorite", "false");

                        //Retrieve the pending intent and alarm manager using the key
                        Intent receiverIntent = new Intent(getApplicationContext(), AlermReceiver.class);
                        receiverIntent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                        // The row id becomes the request code. AlarmManager.cancel removes only an
                        // alarm whose PendingIntent has the same request code and an equal Intent,
                        // with the same component and action. A non-numeric id throws
                        // NumberFormatException.
                        int rootid = Integer.valueOf(id);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), rootid, receiverIntent, 0);
                        AlarmManager alarmManager = (AlarmManager)getApplication().getSystemService(Context.ALARM_SERVICE);

                        //If found, then cancel the alarm using the required parameters
                        alarmManager.cancel(pendingIntent);

                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        // The date is written as eight digits, year then month then day, in the
                        // default time zone.
                        SimpleDateFormat sampleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String binDate = sampleDateFormat.format(cal.getTime());

                        database.updateRowById("Stamp", id, "Bin", "true");
                        database.updateRowById("Stamp", id, "BinDate", binDate);
                        if (stampAdapter instanceof CardAdapter) {
                            ((CardAdapter) stampAdapter).removeCard(position);
                        }
                    } else {
                        // Other directions change nothing and skip reloadStamps.
                        return;
                    }

                } else {
                    // Swipes happen only on home and bin, so this branch handles the bin page.
                    final ArrayList<String> val = CardAdapter.cards.get(position);

                    if (direction == 4) {

                        // Restore the card from the bin
                        database.updateRowById("Stamp", val.get(0), "Bin", "false");
                        // A restored stamp comes back with notifications off; no alarm is set
                        // again here.
                        database.updateRowById("Stamp", val.get(0), "Notification", "false");
                        if (stampAdapter instanceof CardAdapter) {
                            ((CardAdapter) stampAdapter).removeCard(position);
                        }

                    } else if (direction == 8) {

                        // Permanent delete asks first, and setCancelable(false) means the dialog
                        // can only be closed with its buttons.
                        AlertDialog.Builder builder = new AlertDialog.Builder(com.yl.fadr.datestamp.MainActivity.this);
                        builder.setMessage(getText(R.string.dialog_delete)).setCancelable(false).setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Retrieve the pending intent and alarm manager using the key
                                Intent receiverIntent = new Intent(getApplicationContext(), AlermReceiver.class);
                                receiverIntent.setAction("com.yl.fadr.datestamp.Receiver.receiver_notification");
                                // The same request code and intent as when binning, so the alarm
                                // found is the one scheduled for this stamp id.
                                int rootid = Integer.valueOf(val.get(0));
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), rootid, receiverIntent, 0);
                                AlarmManager alarmManager = (AlarmManager)getApplication().getSystemService(Context.ALARM_SERVICE);

                                //If found, then cancel the alarm using the required parameters
                                alarmManager.cancel(pendingIntent);

                                // The row is deleted by id on writeDb, then rows of the Widget
                                // table whose Title equals the stamp's title from column 2.
                                database.writeDb.delete("Stamp", "id = ?", new String[]{val.get(0)});
                                database.deleteRow("Widget", "Title",val.get(2));
                                if (stampAdapter instanceof CardAdapter) {
                                    ((CardAdapter) stampAdapter).removeCard(position);
                                }
                                dialog.dismiss();

                                reloadStamps();
                                invalidateOptionsMenu();
                            }
                        }).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'NO' Button
                                dialog.cancel();

                                // With No, the card is redrawn at its place instead of staying
                                // swiped away.
                                stampAdapter.notifyItemRangeChanged(position, 1, null);

                                reloadStamps();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                        // Returns here because both dialog buttons call reloadStamps themselves.
                        return;
                    } else {
                        return;
                    }
                }

                // Reached after a bin or a restore, so the empty state matches the shorter list.
                reloadStamps();
            }

            public Bitmap toBitmap(Drawable drawable) {
                // A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn
                // into a new ARGB_8888 bitmap of its intrinsic size, which must be positive in
                // both directions or createBitmap throws.
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }

                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }

            // Draws a colored background, an icon and a label under the card being swiped,
            // labelled bin or edit on home and delete or restore on the bin page. Drags get no
            // extra drawing, and super is called last.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Pixel inset at the top and bottom of the background, so it matches the card's
                // margins.
                final int THRESHOLD = 15;

                String stampLayout = layoutPrefs.getString("LayoutMain", "big");

                int offset = THRESHOLD;
                // The clear and oneLine layouts get no inset, so the background fills the row's
                // whole height.
                if (stampLayout.equals("clear") || stampLayout.equals("oneLine")) offset = 0;

                // Home page: bin or edit
                if(getTitle().equals(getString(R.string.datestamp_home))) {

                    View itemView = viewHolder.itemView;

                    // For a right swipe viewDX is -dX; for a left swipe it is -dX capped at half
                    // the row width. For example, on a 1000-wide row, dX = -700 gives 500.
                    float viewDX = Math.min(-dX, itemView.getWidth() / 2);
                    Paint p = new Paint();
                    p.setARGB(255, 255, 255, 255);
                    p.setTextSize(40);
                    p.setFakeBoldText(true);

                    // Swiping
                    if(actionState == 1) {

                        //If right
                        if (dX > 0) {
                            // Right swipe on home: the bin background covering the row, from 10 px
                            // left of it to 20 px short of its right edge.
                            ColorDrawable background = new ColorDrawable(getApplicationContext().getColor(R.color.colorRestore));
                            background.setBounds(itemView.getLeft() - 10, itemView.getTop() + offset, itemView.getRight() - 20, itemView.getBottom() - offset);
                            background.draw(c);

                            Paint paint = new Paint();
                            paint.setARGB(255, 255, 0, 0);
                            Bitmap icon = toBitmap(com.yl.fadr.datestamp.MainActivity.this.getDrawable(R.drawable.ic_archive));

                            // The icon sits 16 dp from the left and is centered vertically: with a
                            // 200-tall row and a 48-tall icon, it is 76 px below the row's top.
                            c.drawBitmap(icon,
                                    (float) itemView.getLeft() + dpToPx(16),
                                    itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                    paint);
                            String binLabel = getText(R.string.menu_bin).toString();
                            // The label starts 1 dp past the icon's right edge, since the icon
                            // begins at 16 dp. Its baseline is at the icon's bottom edge raised by
                            // 6 dp.
                            c.drawText(binLabel, (float) itemView.getLeft() + dpToPx(17) + icon.getWidth(), itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() + icon.getHeight()) / 2 - dpToPx(6), p);
                            viewHolder.itemView.setTranslationX(-viewDX);
                        }

                        //If left
                        else if (dX < 0) {
                            ColorDrawable background = new ColorDrawable(getApplicationContext().getColor(R.color.colorEdit));
                            background.setBounds(itemView.getLeft() + 20, itemView.getTop() + offset, itemView.getRight() + 10, itemView.getBottom() - offset);
                            background.draw(c);

                            Paint paint = new Paint();
                            paint.setARGB(255, 0, 255, 0);
                            Bitmap icon = toBitmap(com.yl.fadr.datestamp.MainActivity.this.getDrawable(R.drawable.ic_edit));

                            c.drawBitmap(icon,
                                    (float) itemView.getRight() - icon.getWidth() - dpToPx(16),
                                    itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                    paint);

                            // The label's width is measured so it can end just left of the icon: x
                            // = right − icon width − 19 dp − text width, which leaves 3 dp before
                            // the icon's left edge at 16 dp from the right.
                            Rect editTextRect = new Rect();
                            p.getTextBounds(getText(R.string.edit).toString(), 0, getText(R.string.edit).toString().length(), editTextRect);
                            String editLabel = getText(R.string.edit).toString();

                            c.drawText(editLabel, (float) itemView.getRight() - icon.getWidth() - dpToPx(19) - editTextRect.width(), itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() + icon.getHeight()) / 2 - dpToPx(6), p);
                            viewHolder.itemView.setTranslationX(viewDX);
                        }
                    }

                } else {
                    View itemView = viewHolder.itemView;

                    float viewDX = Math.min(-dX, itemView.getWidth() / 2);

                    Paint p = new Paint();
                    p.setARGB(255, 255, 255, 255);
                    p.setTextSize(40);
                    p.setFakeBoldText(true);

                    // Swiping
                    if(actionState == 1) {

                        //If right
                        if (dX > 0) {
                            // Right swipe on the bin page: the delete background runs from x = 0
                            // to 20 px past the finger, so it grows as the card moves.
                            ColorDrawable background = new ColorDrawable(getApplicationContext().getColor(R.color.colorDelete));
                            background.setBounds(0, itemView.getTop() + offset, (int) (itemView.getLeft() + dX + 20.0F), itemView.getBottom() - offset);
                            background.draw(c);

                            Paint paint = new Paint();
                            paint.setARGB(255, 255, 0, 0);
                            Bitmap icon = toBitmap(com.yl.fadr.datestamp.MainActivity.this.getDrawable(R.drawable.ic_delete));

                            c.drawBitmap(icon,
                                    (float) itemView.getLeft() + dpToPx(16),
                                    itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                    paint);
                            String deleteLabel = getText(R.string.delete).toString();
                            c.drawText(deleteLabel, (float) itemView.getLeft() + dpToPx(18) + icon.getWidth(), itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() + icon.getHeight()) / 2 - dpToPx(6), p);
                            viewHolder.itemView.setTranslationX(-viewDX);
                        }

                        //If left
                        else if (dX < 0) {
                            ColorDrawable background = new ColorDrawable(getApplicationContext().getColor(R.color.colorRestore));
                            // Left swipe: the left edge of the restore background follows the
                            // finger, 20 px past it.
                            background.setBounds((int) (itemView.getLeft() + dX + 20.0F), itemView.getTop() + offset, (int) (recyclerView.getRight() - 10 - dX), itemView.getBottom() - offset);
                            background.draw(c);

                            Paint paint = new Paint();
                            paint.setARGB(255, 0, 255, 0);
                            Bitmap icon = toBitmap(com.yl.fadr.datestamp.MainActivity.this.getDrawable(R.drawable.ic_restore));

                            c.drawBitmap(icon,
                                    (float) itemView.getRight() - icon.getWidth() - dpToPx(16),
                                    itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() - icon.getHeight()) / 2,
                                    paint);

                            Rect restoreTextRect = new Rect();
                            p.getTextBounds(getText(R.string.restore).toString(), 0, getText(R.string.restore).toString().length(), restoreTextRect);
                            String restoreLabel = getText(R.string.restore).toString();

                            c.drawText(restoreLabel, (float) itemView.getRight() - icon.getWidth() - dpToPx(19) - restoreTextRect.width(), itemView.getTop() + ((float) itemView.getBottom() - (float) itemView.getTop() + icon.getHeight()) / 2 - dpToPx(6), p);
                            viewHolder.itemView.setTranslationX(viewDX);
                        }
                    }

                }
                // The default helper drawing sets the card's translation to the dX it is given, so
                // the card moves a third of the finger's distance.
                super.onChildDraw(c, recyclerView, viewHolder, dX/3, dY, actionState, isCurrentlyActive);
            }

            public final int dpToPx(int dp) {
                // Uses the screen's physical horizontal dots per inch over 160 rather than the
                // density bucket, and rounds the result. For example, at xdpi 320, 16 dp gives 32
                // px.
                Resources r = getResources();
                return Math.round(r.getDisplayMetrics().xdpi / 160.0F * dp);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // While a card is dragged (2) or swiped (1), pull-to-refresh is off, so a vertical
                // finger move is not taken as a refresh. Any other state turns it back on.
                super.onSelectedChanged(viewHolder, actionState);
                // Dragging (2) or swiping (1)
                if (actionState == 2 || actionState == 1) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }
        };
        // A new helper is built on each call and attached to the current list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);

        // Attach the touch helper to the list
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    //Back button. Closes the drawer if open, otherwise sends the app to the background
    @Override
    public void onBackPressed() {
        // moveTaskToBack keeps the activity and its list alive instead of finishing it.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
        else moveTaskToBack(true);
    }

    //Create the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu, stores it in optionsMenu, wires search, and checks the sort and
        // layout items that match the saved preferences. It runs again after each
        // invalidateOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Later menu lookups in this class go through this reference.
        optionsMenu = menu;

        //Add search functionality
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        //Search (will work on the data)
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Expanding search hides the add controls and moves refresh to the overflow; collapsing
        // undoes that and reloads the page.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Refresh goes back to the action bar, the add button returns, and the empty state
                // shows loading until the reload below finishes.
                menu.findItem(R.id.action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                invalidateOptionsMenu();
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                findViewById(R.id.fab).startAnimation(AnimationUtils.loadAnimation(com.yl.fadr.datestamp.MainActivity.this, R.anim.move_down_back));
                ((TextView)findViewById(R.id.home_words_noSearch)).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.home_image)).setImageResource(R.drawable.ic_update);
                ((TextView)findViewById(R.id.home_word)).setText(R.string.loading);
                ((LinearLayout)findViewById(R.id.home_word_ll)).setVisibility(View.VISIBLE);
                // The keyboard is hidden using the search view's window token.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(item.getActionView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // The reload is posted and skipped if another load is running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!loading){
                            ((CardAdapter) stampAdapter).clearAll();
                            new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
                        }
                    }
                }, 0);
                // Returning true lets the item collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Returning true below lets the item expand.
                menu.findItem(R.id.action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                findViewById(R.id.fab).startAnimation(AnimationUtils.loadAnimation(com.yl.fadr.datestamp.MainActivity.this, R.anim.move_down));
                findViewById(R.id.fab).setVisibility(View.GONE);

                findViewById(R.id.add_new_stamp).setVisibility(View.GONE);

                return true;
            }
        });

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getText(R.string.search_hint));
        // Searchable settings are looked up for this activity's own component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        // Typing only clears the list and shows a hint; results are loaded on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String s) {
                // Each change, including deleting back to empty, clears the list.
                if (stampAdapter instanceof CardAdapter) {
                    ((CardAdapter) stampAdapter).clearAll();
                }

                // An empty query leaves the hint view as it was.
                if (s.length() > 0) {

                    TextView tv = (TextView) findViewById(R.id.home_words_noSearch);
                    String searchTag = " | ";
                    String searchHint = getText(R.string.press_to_search) + "\n\n(";
                    // Search field switches come from the "Settings" preferences and default to
                    // true.
                    SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
                    Boolean search_title = settings.getBoolean("search_title", true);
                    Boolean search_time = settings.getBoolean("search_time", true);
                    Boolean search_description = settings.getBoolean("search_description", true);
                    Boolean search_tag = settings.getBoolean("search_tag", true);

                    String searchInWords = (search_title ? getText(R.string.search_title)+" " : "") + (search_time ? getText(R.string.search_time)+" " : "") + (search_description ? getText(R.string.search_description)+" " : "") + (search_tag ? getText(R.string.search_tag) : "");
                    // Labels of the enabled fields are joined with " | " by replacing spaces. For
                    // example, title and tag enabled give "(Title | Tag)" after the
                    // press-to-search text; a space inside a label would also become " | ".
                    tv.setText(searchHint + searchInWords.trim().replaceAll(" ", searchTag)+")");
                    ((TextView)findViewById(R.id.home_words_noSearch)).setVisibility(View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A recognised test command is handled first; otherwise the search results go
                // through showStamps and are diffed against the previous list.
                if (!secretSearch(query)) {
                    showStamps(database.searchStamps("Stamp", query));
                }
                // false also lets the SearchView hide the keyboard.
                return false;
            }

        });

        // "Orders", and any unknown value, checks the default sort item.
        String sortType = stampPrefs.getString("Sort", "Orders");
        //noinspection ResourceType
        switch (sortType) {
            case "Date ASC":
                menu.findItem(R.id.action_sort).getSubMenu().findItem(R.id.action_sort_date).setChecked(true);
                break;
            case "Date DESC":
                menu.findItem(R.id.action_sort).getSubMenu().findItem(R.id.action_sort_date_descending).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_sort).getSubMenu().findItem(R.id.action_sort_default).setChecked(true);
                break;
        }

        // Reads the same "Datestamp" file as layoutPrefs; unknown values check "big", matching
        // onCreate's fallback.
        String layoutType = getApplicationContext().getSharedPreferences("Datestamp", Context.MODE_PRIVATE).getString("LayoutMain", "big");
        switch (layoutType) {
            case "small":
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_small).setChecked(true);
                break;
            case "big":
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_big).setChecked(true);
                break;
            case "flat":
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_flat).setChecked(true);
                break;
            case "oneLine":
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_oneLine).setChecked(true);
                break;
            case "clear":
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_clear).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_layout).getSubMenu().findItem(R.id.action_layout_big).setChecked(true);
                break;
        }

        return true;
    }

    /**
     * Sort items save a sort mode and reload the list. Layout items save the layout, replace the
     * manager and adapter, and reload. Refresh and delete-all do their own work, and any other
     * item causes no reload. The two flags decide whether the delayed reload at the end is posted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        SharedPreferences.Editor stampEditor = stampPrefs.edit();
        SharedPreferences.Editor layoutEditor = layoutPrefs.edit();

        // Every branch below sets reloadDefault to false; only the sort step and the layout flag
        // bring back a reload.
        boolean reloadDefault = true, rebuildAdapter = false;
        String sortMode = null;

        if (id == R.id.action_sort_default) sortMode = "Orders";
        else if (id == R.id.action_sort_date) sortMode = "Date ASC";
        else if (id == R.id.action_sort_date_descending) sortMode = "Date DESC";
        else if (id == R.id.action_layout_big) {
            layoutEditor.putString("LayoutMain", "big");
            layoutEditor.apply();
            item.setChecked(true);
            // The manager and adapter are replaced together; the new adapter is filled by the
            // reload posted at the end.
            recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
            stampAdapter = new CardAdapter(this, R.layout.card_layout_large_v2, 0);
            recyclerView.setAdapter(stampAdapter);
            rebuildAdapter = true;
            reloadDefault = false;
        }
        else if (id == R.id.action_layout_small) {
            layoutEditor.putString("LayoutMain", "small");
            layoutEditor.apply();
            item.setChecked(true);
            // A two-column grid, as onCreate builds for "small".
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            stampAdapter = new CardAdapter(this, R.layout.card_layout_small_v1, 2);
            recyclerView.setAdapter(stampAdapter);
            rebuildAdapter = true;
            reloadDefault = false;
        }
        else if (id == R.id.action_layout_flat) {
            layoutEditor.putString("LayoutMain", "flat");
            layoutEditor.apply();
            item.setChecked(true);
            recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
            stampAdapter = new CardAdapter(this, R.layout.card_layout_flat_v1, 0);
            recyclerView.setAdapter(stampAdapter);
            rebuildAdapter = true;
            reloadDefault = false;
        }
        else if (id == R.id.action_layout_oneLine) {
            layoutEditor.putString("LayoutMain", "oneLine");
            layoutEditor.apply();
            item.setChecked(true);
            recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
            stampAdapter = new CardAdapter(this, R.layout.card_layout_oneline_v1, 0);
            recyclerView.setAdapter(stampAdapter);
            rebuildAdapter = true;
            reloadDefault = false;
        }
        else if (id == R.id.action_layout_clear) {
            layoutEditor.putString("LayoutMain", "clear");
            layoutEditor.apply();
            item.setChecked(true);
            recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(this));
            stampAdapter = new CardAdapter(this, R.layout.card_layout_clear_v1, 5);
            recyclerView.setAdapter(stampAdapter);
            rebuildAdapter = true;
            reloadDefault = false;
        }
        else if (id == R.id.action_refresh){
            // The indicator and loading text show at once. A load starts only if none is running.
            refreshLayout.setRefreshing(true);
            updateEmptyState(false, true);
            if (!loading){
                ((CardAdapter) stampAdapter).clearAll();
                new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
            }
            // On a later looper pass the empty-state panel is hidden and the indicator stopped,
            // whether or not the load has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout)findViewById(R.id.home_word_ll)).setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
            }, 0);
            reloadDefault = false;
        }
        else if (id == R.id.action_deleteAll){

            // An empty list only shows the nothing-in-bin toast. The item is visible only on the
            // bin page.
            if (((CardAdapter) stampAdapter).getItemCount() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.action_deleteAll)
                        .setMessage(R.string.dialog_deleteAll)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {

                                // Every row with Bin set to true is deleted by its id, column 0.
                                List<ArrayList<String>> allStamps = database.filterStamps("Bin", "true");
                                for (ArrayList<String> stamp : allStamps) {
                                    database.writeDb.delete("Stamp", "id = ?", new String[]{stamp.get(0)});
                                }
                                ((CardAdapter) stampAdapter).clearAll();
                                reloadStamps();
                                Toast.makeText(getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();

                                // The dialog is dismissed 100 ms after the list has been cleared.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 100);
                            }

                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true);
                builder.show();

            } else {
                Toast.makeText(getApplicationContext(), getText(R.string.nothing_in_bin), Toast.LENGTH_SHORT).show();
            }
            reloadDefault = false;
        }
        else {
            reloadDefault = false;
            rebuildAdapter = false;
        }

        // Applied after the branches: the mode is saved, the item checked, and a reload is
        // requested in place of any layout rebuild.
        if (sortMode != null) {
            stampEditor.putString("Sort", sortMode);
            stampEditor.apply();
            item.setChecked(true);
            reloadDefault = true;
            rebuildAdapter = false;
        }

        // The reload is posted 100 ms later and skipped if a load is already running.
        if (rebuildAdapter || reloadDefault) {
            //Reset all the content
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loading) {
                        if (stampAdapter instanceof CardAdapter) {
                            ((CardAdapter) stampAdapter).clearAll();
                        }
                        new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
                    }
                }
            }, 100);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // A new StampDatabase object is created on each resume, replacing the one made in
        // onCreate.
        database = new StampDatabase(getApplicationContext());

        // The button's action is reset for the current page, and it animates in if it is visible.
        updateFab();
        if (addButton.isShown()) {
            Animation appearAnimation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.fab_show);
            addButton.startAnimation(appearAnimation);
        }

    }

    /**
     * Switches pages by changing the title. Home, bin and favorites act only when the page
     * actually changes, settings opens under request 537, and tag items use ids 1 to tags.size().
     * The add button hides at the start and is shown again only for pages that use it. Returning
     * true marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        boolean updated = false;

        final Animation scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        final Animation appearAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_show);

        addButton.startAnimation(scaleDownAnimation); // Scale down animation and disappear the button
        addButton.hide();

        if (id == R.id.nav_home) {
            if (!getTitle().equals(getString(R.string.datestamp_home))) {
                addButton.hide();
                setTitle(getText(R.string.datestamp_home));
                addButton.setImageResource(R.drawable.ic_fab_add);
                addButton.show();
                addButton.startAnimation(appearAnimation);
                updated = true;
            }
        } else if (id == R.id.nav_settings){
            Intent settingsIntent = new Intent(com.yl.fadr.datestamp.MainActivity.this, SettingsActivity.class);
            startActivityForResult(settingsIntent, 537);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            // Returning false leaves the settings item unchecked, so the current page stays
            // marked.
            return false;

        } else if (id == R.id.nav_bin){

            // The bin page has no add button, so it is only hidden.
            if (!getTitle().equals(getString(R.string.datestamp_bin))) {
                addButton.hide();
                setTitle(getText(R.string.datestamp_bin));
                updated = true;
            }

        } else if (id == R.id.nav_favorite){

            if (!getTitle().equals(getString(R.string.datestamp_favorite))) {
                addButton.hide();
                setTitle(getText(R.string.datestamp_favorite));
                addButton.setImageResource(R.drawable.ic_back);
                addButton.show();
                addButton.startAnimation(appearAnimation);
                updated = true;
            }

        } else if (id <= tags.size() && id != 0){
            addButton.hide();
            setTitle(item.getTitle());
            addButton.setImageResource(R.drawable.ic_back);
            addButton.show();
            addButton.startAnimation(appearAnimation);
            updated = true;
        }

        //Close the drawer shown
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        //Reset all the content for the selected page
        if(updated) {
            // After 100 ms the delete-all item is shown only if the new page is the bin.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionsMenu.findItem(R.id.action_deleteAll).setVisible(getTitle().equals(getString(R.string.datestamp_bin)));
                }
            }, 100);
            // The list is cleared, shown as loading and the search view collapsed. The item calls
            // its collapse handler, which reloads the page, whether or not the search view was open.
            if (stampAdapter instanceof CardAdapter) {
                ((CardAdapter) stampAdapter).clearAll();
            }
            // Shows the loading text while the page reloads.
            updateEmptyState(false, true);
            updateFab();
            optionsMenu.findItem(R.id.action_search).collapseActionView();
        }

        return true;
    }

    /**
     * Handles a query of the form "#(command arg)". "#(createfortest 5)" splits into
     * "#(createfortest" and "5)", giving the command "createfortest" and the count 5. Returns true
     * only when the command built its rows, so onQueryTextSubmit skips the normal search.
     */
    public final boolean secretSearch(String ss){
        // The length check comes first, so substring(0, 2) never runs on a string shorter than two
        // characters.
        if(ss.length() > 1 && ss.substring(0,2).equals("#(") && ss.substring(ss.length()-1).equals(")")){
            String [] order = ss.split(" ");
            if(order.length > 1) {
                switch (order[0].substring(2).toLowerCase()) {

                    case "createfortest": try {
                        // The trailing ")" is dropped before parsing. A non-number throws
                        // NumberFormatException and a negative count makes the ArrayList
                        // constructor throw; both are caught below.
                        int count = Integer.parseInt(order[1].substring(0, order[1].length()-1));
                        ArrayList<ArrayList<String>> newSubList = new ArrayList<ArrayList<String>>(count);
                        for(int i=0; i<count; i++) {
                            // Each test row has 17 empty columns, with fixed strings put in
                            // columns 5 and 6.
                            ArrayList<String> newSub = new ArrayList<String>(17);
                            for(int j=0; j<17; j++){
                                newSub.add("");
                            }
                            // Id and title are both the row index, so ids run from "0" to count−1.
                            newSub.set(0, String.valueOf(i));
                            newSub.set(2, String.valueOf(i));
                            newSub.set(5, "Don't swipe!");
                            newSub.set(6, "#008080");
                            newSubList.add(newSub);
                        }
                        if (stampAdapter instanceof CardAdapter) {
                            ((CardAdapter) stampAdapter).clearAll();
                        }
                        showStamps(newSubList);
                        return true;
                    } catch(Exception e) {
                        // After a failure the page is reloaded unless a load is running, and false
                        // lets the query run as a normal search.
                        Log.e("MainActivity", "secretSearch: ", e);
                        if (!loading){
                            new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    //Updates the empty-state view after the list changed
    public void reloadStamps(){
        // showAddStamp is true, so an empty home page can show the add panel; animation is false,
        // so no loading text is forced.
        updateEmptyState(true, false);
    }

    /**
     * Sets the add button's click action for the page. Home opens the adder under request 931. The
     * bin gets no action. Favorites and tag pages get a back action that switches to home, sets up
     * swipes again, and reloads.
     */
    public final void updateFab() {
        final Animation appearAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_show);
        final Animation scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        if (getTitle().equals(getString(R.string.datestamp_home))) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(scaleDownAnimation); // Scale down animation and disappear the button
                    Intent addIntent = new Intent(com.yl.fadr.datestamp.MainActivity.this, StampAdderActivity.class);
                    startActivityForResult(addIntent, 931);
                }
            });
        } else if (getTitle().equals(getString(R.string.datestamp_bin))) {
            // With no listener, taps on the button on the bin page do nothing.
            addButton.setOnClickListener(null);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(scaleDownAnimation);
                    // The title is changed first, so every page check below sees home.
                    setTitle(getText(R.string.datestamp_home));

                    setupSwipe();

                    // Called again after the title change, so the button now gets the home
                    // handler.
                    updateFab();
                    ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home).setChecked(true);
                    if (!loading){
                        ((CardAdapter) stampAdapter).clearAll();
                        new LoadStampsTask(com.yl.fadr.datestamp.MainActivity.this).execute();
                    }
                    addButton.hide();
                    addButton.setImageResource(R.drawable.ic_fab_add);
                    addButton.show();
                    addButton.startAnimation(appearAnimation);
                }
            });
        }
    }

    /**
     * Sets the empty-state text, image and add-button icon for the page, then shows the empty
     * state only when the adapter has no items. showAddStamp allows the add panel on an empty home
     * page. animation forces the loading text to show even when items are present.
     */
    public void updateEmptyState(boolean showAddStamp, boolean animation){

        LinearLayout emptyState = (LinearLayout) findViewById(R.id.home_word_ll);
        TextView emptyStateWord = (TextView) findViewById(R.id.home_word);
        ImageView emptyStateImage = (ImageView) findViewById(R.id.home_image);

        // The bin page changes only the text and image and leaves the add button as it was.
        if(getTitle().equals(getString(R.string.datestamp_bin))) {
            emptyStateWord.setText(R.string.nothing_in_bin);
            emptyStateImage.setImageResource(R.drawable.ic_bulb);
        } else if(getTitle().equals(getString(R.string.datestamp_favorite))) {
            emptyStateWord.setText(R.string.nothing_in_favorite);
            emptyStateImage.setImageResource(R.drawable.ic_bulb);
            addButton.hide();
            addButton.setImageResource(R.drawable.ic_back);
            addButton.show();
        } else if(getTitle().equals(getString(R.string.datestamp_home))) {
            // A literal backslash-n in the string resource becomes a real line break.
            emptyStateWord.setText(getString(R.string.nothing_in_home).replace("\\n", "\n"));
            emptyStateImage.setImageResource(R.drawable.ic_infinity);
            addButton.hide();
            addButton.setImageResource(R.drawable.ic_fab_add);
            addButton.show();
        } else {
            // Tag pages show the message, then the tag name on its own line.
            emptyStateWord.setText(getString(R.string.nothing_in_tag)+"\n"+getTitle());
            emptyStateImage.setImageResource(R.drawable.ic_bulb);
            addButton.hide();
            addButton.setImageResource(R.drawable.ic_back);
            addButton.show();
        }

        final ConstraintLayout addNewStampsLL = (ConstraintLayout) findViewById(R.id.add_new_stamp);
        Animation appearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        //noinspection ConstantConditions
        if ((((CardAdapter) stampAdapter).getItemCount()) == 0) {

            // Shown with a fade-in whenever the adapter holds no items.
            emptyState.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            emptyState.startAnimation(fadeInAnimation);

            // The add panel slides in only on home and only when showAddStamp is true, as after a
            // finished load through reloadStamps.
            if(getTitle().equals(getString(R.string.datestamp_home)) && showAddStamp) {
                addNewStampsLL.setVisibility(View.VISIBLE);
                addNewStampsLL.startAnimation(appearAnimation);
            } else addNewStampsLL.setVisibility(View.GONE);
        } else {
            // With items present, both the empty state and the add panel are hidden.
            emptyState.setVisibility(View.GONE);
            addNewStampsLL.setVisibility(View.GONE);
        }

        // Runs after the count check, so the loading text and image override whatever was set
        // above, even when the list has items.
        if (animation){
            emptyState.setVisibility(View.VISIBLE);
            emptyStateWord.setText(getText(R.string.loading));
            emptyStateImage.setImageResource(R.drawable.ic_update);
        }

    }


}
