/*
 * Hosts a full-size WebView for a host that calls onPageSelected when this page is shown. The URL
 * and title travel in the fragment arguments. onPageSelected sets the action bar title and,
 * through loadOnce, loads the URL at most once per created view. onCreateView catches up when
 * selection happened before the view existed.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * A page showing one URL in a WebView. Links open inside the WebView. The URL is loaded the first
 * time the page is selected, not when the fragment is created.
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private WebView webView;
    /**
     * bSelected stays true once set, so every view created later loads its URL at once; bLoaded
     * tracks only the current WebView.
     */
    private boolean bSelected = false;
    private boolean bLoaded = false;

    /**
     * Used by the FragmentManager when it recreates the fragment; url and title come from the
     * arguments.
     */
    public WebFragment() {
    }

    public WebFragment(String url, String title) {
        Bundle args = new Bundle();
        // Keeping the values in the arguments bundle lets them survive when the system recreates
        // the fragment through the empty constructor.
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        setArguments(args);
    }

    private String getUrl() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_URL);
    }

    private String getTitle() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_TITLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A new WebView starts blank, so the flag is cleared even if an earlier view had loaded
        // the page.
        bLoaded = false;
        if (bSelected) {
            loadOnce();
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference makes loadOnce do nothing until the next view is created.
        webView = null;
        super.onDestroyView();
    }

    public WebView getWebView() {
        return webView;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        bSelected = true;
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            String title = getTitle();
            if (ab != null && title != null) {
                ab.setTitle(title);
            }
        }
        loadOnce();
    }

    private void loadOnce() {
        String url = getUrl();
        // When called before onCreateView, this does nothing and only leaves bSelected for
        // onCreateView to act on.
        if (webView != null && !bLoaded && url != null && !url.isEmpty()) {
            webView.loadUrl(url);
            bLoaded = true;
        }
    }
}
