/*
 * Sets up the app's main screen in a fixed order. First the feed's save directory and the
 * database, then the layout (wrapped in the mini player panel when the string resource or the
 * OWNER_MINI_PLAYER preference says Y), then the owner's toolbar colour and the tabs read from the
 * cached blogs.xml. A FragmentPagerAdapter builds one fragment per tab and records each one in
 * pages, which onPageSelected and the genres menu use to reach the live fragments. When IAP is
 * enabled, the subscription screen opens at most once per IAP_AUTO_PROMPT_DAYS.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.iap.IAPActivity;
import com.lorrolor.iap.ParseReceipt;
import com.lorrolor.iap.StoreObserver;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.RadioGridFragment;
import com.lorrolor.radio.RadioListFragment;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's main screen: one pager page per tab entry of the cached Blogs XML.
 */
public class MainActivity extends BVActivity implements ViewPager.OnPageChangeListener {

    /**
     * Menu item id for the genres action, matched in onOptionsItemSelected.
     */
    private static final int MENU_GENRES = 1;

    /**
     * Each tab is a map holding type and title, plus url for web tabs. The list is filled once in
     * onCreate before the adapter is set, and its order is the page order.
     */
    private final List<Map<String, String>> tabs = new ArrayList<>();
    /**
     * Fragments keyed by page position, recorded as the adapter instantiates them.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private ViewPager pager;
    /**
     * Stays -1 until the first page is selected, so the first onPageSelected finds no previous
     * page.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the radio FeedAccount singleton this app's files dir path before the pages are
        // created.
        FeedAccount.getInstance().setSaveFileDir(getFilesDir().getAbsolutePath());
        createDatabase();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Either the build-time string or the owner's preference turns the mini player on, and the
        // comparison ignores case, so "y" counts too.
        boolean miniPlayer = getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || prefs.getString("OWNER_MINI_PLAYER", "").equalsIgnoreCase("Y");
        if (miniPlayer) {
            setContentView(R.layout.view_with_mini_player);
            ViewGroup layout = findViewById(R.id.sliding_layout);
            // The main layout is inflated into the sliding panel at index 0, ahead of the views
            // the panel layout already holds.
            layout.addView(LayoutInflater.from(this).inflate(R.layout.activity_main, layout, false), 0);
            // Called after the content is in place, so findViewById can reach the panel and its
            // button.
            initMiniPlayer();
        } else {
            setContentView(R.layout.activity_main);
        }

        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        // The owner's colour on the toolbar and status bar, as on the other screens.
        String primaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        if (primaryColor == null || primaryColor.isEmpty()) {
            // With no stored colour, falls back to the action bar colour resource read as a
            // string.
            primaryColor = getResources().getString(R.color.action_bar_bg_color);
        }
        try {
            // Every # is stripped and one is put back, so "3F51B5" and "#3F51B5" both parse; a
            // value Color.parseColor rejects is caught and leaves the default colours.
            primaryColor = primaryColor.replace("#", "");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + primaryColor)));
            getWindow().setStatusBarColor(Color.parseColor("#" + primaryColor));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadTabs();
        pager = findViewById(R.id.pager);
        // Keeps every tab's fragment alive, so the fragments in pages stay in use and each tab
        // keeps its state when the user swipes away.
        pager.setOffscreenPageLimit(tabs.size());
        pager.setAdapter(new TabsAdapter());
        pager.addOnPageChangeListener(this);
        // ViewPager does not call onPageSelected for the initial page, so it is called once after
        // the first layout, when the fragments exist; the listener removes itself so it runs only
        // that once.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onPageSelected(pager.getCurrentItem());
            }
        });

        if (getString(R.string.iap_enabled).equalsIgnoreCase("Y")) {
            // The StoreObserver singleton follows this activity's lifecycle.
            getLifecycle().addObserver(StoreObserver.getInstance(this));
            promptSubscription(prefs);
        }
    }

    /**
     * Tabs come from the cached blogs.xml; before one was cached the app shows the station list.
     */
    private void loadTabs() {
        File blogs = new File(getFilesDir(), "blogs.xml");
        if (blogs.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("blogs.xml")))) {
                StringBuilder xml = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    xml.append(line).append('\n');
                }
                for (Map<String, String> tab : RetrieveBlogsXML.parseTabs(xml.toString())) {
                    String type = tab.get("type");
                    // Tabs of any other type are dropped here, so getItem only ever sees these
                    // four types.
                    if ("radio".equals(type) || "radiolist".equals(type) || "radiogrid".equals(type) || "web".equals(type)) {
                        tabs.add(tab);
                    }
                }
            } catch (Exception e) {
                // A read or parse failure keeps the tabs added before it and falls through to the
                // default below.
                e.printStackTrace();
            }
        }
        // A missing or empty cache still gives one radio list page, so the pager always has at
        // least one page.
        if (tabs.isEmpty()) {
            Map<String, String> tab = new HashMap<>();
            tab.put("type", "radiolist");
            tab.put("title", getString(R.string.tabRadioList));
            tabs.add(tab);
        }
    }

    private void createDatabase() {
        SQLiteDatabase db = null;
        // Each non-blank line of the raw schema runs as one SQL statement, so a statement must fit
        // on a single line; this runs on every launch, and an exception ends the loop with the
        // later lines unrun.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.schema)))) {
            db = openOrCreateDatabase(getString(R.string.dbName), MODE_PRIVATE, null);
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    db.execSQL(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Closed in finally whether or not a statement failed.
                db.close();
            }
        }
    }

    private void promptSubscription(SharedPreferences prefs) {
        String productId = prefs.getString("IAP_PRODUCT_ID", "");
        long lastPrompt = prefs.getLong("IAP_LAST_PROMPT", 0);
        long now = System.currentTimeMillis();
        // Prompts only when a product id is set, the product is not active, and more than
        // IAP_AUTO_PROMPT_DAYS have passed since the last prompt; with no stored prompt lastPrompt
        // is 0, so that time test passes on the first check.
        if (!productId.isEmpty() && !ParseReceipt.isProductActive(this, productId)
                && now - lastPrompt > TimeUnit.DAYS.toMillis(IAPActivity.IAP_AUTO_PROMPT_DAYS)) {
            // The time is saved before the screen opens, so coming back here does not prompt again
            // straight away.
            prefs.edit().putLong("IAP_LAST_PROMPT", now).apply();
            startActivity(new Intent(this, IAPActivity.class));
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter() {
            // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the setUserVisibleHint calls to fragments as
            // pages change.
            super(getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Map<String, String> tab = tabs.get(position);
            // Every tab must carry a type, which loadTabs ensures; the default case is the radio
            // list page.
            switch (tab.get("type")) {
                case "radio":
                    return new RadioFragment();
                case "radiogrid":
                    return new RadioGridFragment();
                case "web":
                    return new WebFragment(tab.get("url"), tab.get("title"));
                default:
                    return new RadioListFragment();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Overridden to record the fragment the manager returns, which after a recreation is
            // the restored fragment rather than a new one from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).get("title");
        }
    }

    @Override
    public void onPageSelected(int position) {
        // On the first call currentPage is -1, so get returns null and no page is unselected.
        Fragment previous = pages.get(currentPage);
        // Only grid pages are told they were left, and selecting the page already shown does not
        // unselect it.
        if (position != currentPage && previous instanceof RadioGridFragment) {
            ((RadioGridFragment) previous).onPageUnselected();
        }
        currentPage = position;

        Fragment fragment = pages.get(position);
        Log.i(getClass().getSimpleName(), "onPageSelected: " + position);
        if (fragment instanceof RadioFragment) {
            ((RadioFragment) fragment).onPageSelected();
        } else if (fragment instanceof RadioListFragment) {
            ((RadioListFragment) fragment).onPageSelected();
        } else if (fragment instanceof RadioGridFragment) {
            ((RadioGridFragment) fragment).onPageSelected();
        } else if (fragment instanceof WebFragment) {
            ((WebFragment) fragment).onPageSelected();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Returns the instantiated grid page with the lowest position, since SparseArray keeps its
     * keys in ascending order, or null if there is none.
     */
    private RadioGridFragment getGridFragment() {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i) instanceof RadioGridFragment) {
                return (RadioGridFragment) pages.valueAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The genres action appears only when the RADIO_GENRES preference is true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RADIO_GENRES", false)) {
            menu.add(Menu.NONE, MENU_GENRES, Menu.NONE, R.string.genres).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RadioGridFragment grid = getGridFragment();
        // With no grid page instantiated yet, the item falls through to the default handling.
        if (item.getItemId() == MENU_GENRES && grid != null) {
            JSONArray genres = grid.getRadioGenres();
            String[] names = new String[genres.length()];
            for (int i = 0; i < genres.length(); i++) {
                // Each genre object supplies its name under "genre", and the dialog lists the
                // names in array order.
                names[i] = genres.optJSONObject(i).optString("genre");
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.genres)
                    .setItems(names, (dialog, which) -> {
                        // The choice is stored as RADIO_GENRES_SELECTED (a genre with genreid "12"
                        // stores 12), and then the grid is refreshed.
                        int genreId = Integer.parseInt(genres.optJSONObject(which).optString("genreid", "0"));
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RADIO_GENRES_SELECTED", genreId).apply();
                        grid.refresh();
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
