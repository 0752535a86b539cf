/*
 * Shows one web page in a WebFragment under a toolbar, and wires the back key and a refresh menu
 * item to the fragment's WebView. onCreate picks the URL and title from the intent extras "url"
 * and "title", falling back to string resources. It colours the action bar and status bar from the
 * stored "OWNER_PRIMARYCOLOR" preference or a default colour. It adds the fragment unless one was
 * restored, which onStart relies on when it calls onPageSelected on it.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class WebActivity extends BVActivity {

    private WebFragment webFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_toolbar);

        // Starts from the resource default; a non-null "url" extra replaces it.
        String url = this.getResources().getString(R.string.webUrl);

        if (this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras().getString("url") != null) {
                url = this.getIntent().getExtras().getString("url");
            }
        }

        // This title is only passed to the fragment; the toolbar shows the activity's own title.
        String title = this.getResources().getString(R.string.tabWeb);

        if (this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras().getString("title") != null) {
                title = this.getIntent().getExtras().getString("title");
            }
        }

        Toolbar myToolbar = findViewById(R.id.toolbarCommon);
        this.setSupportActionBar(myToolbar);
        ActionBar ab = this.getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(this.getTitle());

        // Set the color of the toolbar...
        // as per stored prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default makes a missing preference fall through to the resource colour below.
        String primaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");

        if (primaryColor == null || primaryColor.equalsIgnoreCase("")) {
            // Default..
            primaryColor = this.getResources().getString(R.color.action_bar_bg_color);
        }

        if (primaryColor != null && !primaryColor.equalsIgnoreCase("")) {
            try {
                // Strips any '#' and adds one back, so both "FF0000" and "#FF0000" parse to the
                // same colour.
                primaryColor = primaryColor.replace("#", "");
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + primaryColor)));

                Window window = this.getWindow();
                window.setStatusBarColor(Color.parseColor("#" + primaryColor));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The fragment is created in onCreate, so it exists by the time onStart calls
        // onPageSelected. A recreated activity keeps the one the FragmentManager restored.
        this.webFragment = (WebFragment) fragmentManager.findFragmentById(R.id.mainFrame);
        if (this.webFragment == null) {
            this.webFragment = new WebFragment(url, title);

            transaction.add(R.id.mainFrame, this.webFragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from the background, not only on first creation.
        this.webFragment.onPageSelected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView's history and finishes the activity once no earlier page is left.
        // The key is consumed even when the WebView is null, in which case nothing happens.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.webFragment.getWebView() != null)
            {
                if (this.webFragment.getWebView().canGoBack()) {
                    this.webFragment.getWebView().goBack();
                }
                else {
                    this.finish();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page and the home arrow closes the activity. Returning true
        // for every item means the superclass never handles a selection.
        if(item.getItemId() == R.id.action_refresh) {
            if (this.webFragment.getWebView() != null) {
                this.webFragment.getWebView().reload();
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

}
