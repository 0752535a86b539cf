/*
 * Shows the radio station list in a swipe-to-refresh ListView and starts playback when a row is
 * tapped. onCreateView configures the optional song-request button and builds the list URL from
 * resource placeholders. If the cache file exists, it also shows a cached copy. onPageSelected
 * triggers the first download, and later pulls go through refresh. Each successful parse reaches
 * setFeedItems, which stores the response and copies every station into FeedAccount's parallel
 * arrays. It then builds a ListingRowAdapter that reads those arrays, and onItemClick indexes the
 * same arrays to open either the mini player or MusicPlayerActivity.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class RadioListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ListView itemsListView;
    private ProgressBar loadingBar;
    private Button requestButton;
    /**
     * Set once per fragment, from the activity its first adapter is built with, then reused by
     * every adapter instance of this fragment.
     */
    private LayoutInflater inflater = null;

    /**
     * The same name is used to read the cached list in onCreateView and is passed to
     * RetrieveFeedTask in refresh.
     */
    public static final String cacheFilename = "radiolist.json";
    //URL to connect to get the radio list
    private String mRadioListURL;

    public RadioListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.radio_list, container, false);


        loadingBar = rootView.findViewById(R.id.listProgressBar);
        itemsListView = rootView.findViewById(R.id.listView);
        requestButton = rootView.findViewById(R.id.requestButtonLarge);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // The button keeps its layout state unless the owner flag is "Y" in any case and the
            // design is exactly "1"; an empty text or color preference keeps the layout's own text
            // or background.
            String showRequestButton = sharedPreferences.getString("OWNER_SONG_REQUESTS", "");
            String showRequestButtonDesign = sharedPreferences.getString("OWNER_SONG_REQUESTS_DESIGN", "0");
            if (showRequestButton.equalsIgnoreCase("Y")) {
                if (showRequestButtonDesign.equals("1")) {
                    String sColorSongReq = sharedPreferences.getString("OWNER_SONG_REQUESTS_COLOR", "");
                    String sTextSongReq = sharedPreferences.getString("OWNER_SONG_REQUESTS_TEXT", "");
                    if (!sTextSongReq.isEmpty()) {
                        requestButton.setText(sTextSongReq);
                    }
                    if (!sColorSongReq.isEmpty()) {
                        // The stored color has no leading '#', so one is prepended;
                        // Color.parseColor throws IllegalArgumentException for a malformed value,
                        // and nothing here catches it.
                        requestButton.setBackgroundColor(Color.parseColor("#" + sColorSongReq));
                    }
                    requestButton.setVisibility(View.VISIBLE);
                    requestButton.setOnClickListener(v -> startActivity(new Intent(getContext(), SongRequestActivity.class)));
                }
            }
        }

        // An empty tableBgColor resource leaves the layout's background; otherwise the string must
        // already be a full color value accepted by Color.parseColor.
        if (!getResources().getString(R.string.tableBgColor).equals("")){
            itemsListView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));
        }

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The resource template holds the literal placeholders USERID and USERNAME, each replaced
        // by its own string resource; refresh later downloads from the result.
        mRadioListURL = getResources().getString(R.string.url_getRadioList);
        mRadioListURL = mRadioListURL.replace("USERID", getResources().getString(R.string.userid));
        mRadioListURL = mRadioListURL.replace("USERNAME", getResources().getString(R.string.username));

        Log.v(this.getClass().getSimpleName(), "Radio List RSS URL:" + mRadioListURL);

        //See if a cache file already exists
        File file = new File(FeedAccount.getInstance().getSaveFileDir(), cacheFilename);
        // Showing the cached list here gives the screen content before any download completes.
        if (file.exists() && getActivity() != null) {
            InputStreamReader inputStream = null;
            // Read the cached radio list and show it
            try {
                // Lines are rejoined with newline characters before parsing; any read or parse
                // error is logged and the list stays empty until a download succeeds.
                inputStream = new InputStreamReader(getActivity().openFileInput(cacheFilename));
                BufferedReader streamReader = new BufferedReader(inputStream);
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr).append("\n");
                RetrieveFeedResponse retrieveFeedResponse = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(responseStrBuilder.toString());
                this.setFeedItems(retrieveFeedResponse);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the InputStreamReader also closes the stream from openFileInput beneath
                // it, which is the only resource the BufferedReader wraps.
                if (inputStream!=null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return rootView;
    }

    public void onPageSelected() {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        if(getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // The TAB_RADIO preference, when present, replaces the tabRadioList string
                // resource as the action bar title.
                ab.setTitle(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TAB_RADIO", getString(R.string.tabRadioList)));
            }
        }

        // The flag lives on the shared FeedAccount, so only the first selection downloads
        // automatically; later selections show what is already bound, and the user refreshes by
        // pulling.
        if(FeedAccount.getInstance().getFirstLoad()) {
            if(loadingBar != null)
                loadingBar.setVisibility(View.VISIBLE);
            refresh();
            FeedAccount.getInstance().setFirstLoad(false);
        }
        // requireContext throws IllegalStateException if the fragment is not attached when this
        // runs.
        CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_RADIOLIST));
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * Runs the download asynchronously; the listener parses the result and updates the list. A
     * failed download or parse shows the network error and stops the spinners; setFeedItems is
     * not called.
     */
    public void refresh(){
        RetrieveFeedTask.RetrieveFeedListener listener = result -> {
            //parse the downloaded radio list
            try {
                RetrieveFeedResponse retrieveFeedResponse = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(result);
                this.setFeedItems(retrieveFeedResponse);
            } catch (Exception e){
                e.printStackTrace();
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setTitle("Network Error")
                            .setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();
                }
                loadingBar.setVisibility(View.INVISIBLE);
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
                }
            }
        };
        // The two empty strings and the cache file name are passed positionally to
        // RetrieveFeedTask. mRadioListURL is only set in onCreateView, so refresh must not run
        // before the view is created.
        RetrieveFeedTask task = new RetrieveFeedTask(listener, getActivity(), "", "", cacheFilename);
        task.execute(mRadioListURL);
    }

    /**
     * called when the swipe layout is pulled down
     */
    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Stores the parsed radio list and shows it in the list view.
     */

    public void setFeedItems(RetrieveFeedResponse retrieveFeedResponse) {
        // The response is stored on FeedAccount even when its station list turns out to be empty.
        FeedAccount.getInstance().setFeedResponse(retrieveFeedResponse);
        List<RadioStation> radioStationsList = retrieveFeedResponse.getRadioList();
        ListView radioListView = null;
        // getView() is still null while onCreateView is running, so on the cached-file path
        // radioListView stays null and only itemsListView is bound.
        if (getView() != null) {
            radioListView = getView().findViewById(R.id.listView);
        }

        // An empty list leaves FeedAccount's arrays as they were. The adapter built below
        // therefore shows the previously loaded stations, or a single placeholder row when none
        // were ever loaded, because getCount returns 1 for a null title array.
        if (radioStationsList.isEmpty()) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Network Error")
                        .setMessage("Failed to connect to network. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);

            if (getView() != null) {
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                swipeRefreshLayout.setRefreshing(false);

                ListingRowAdapter rowAdapter;
                rowAdapter = new ListingRowAdapter(this.getActivity());
                if (radioListView != null) {
                    radioListView.setAdapter(rowAdapter);
                    radioListView.setOnItemClickListener(this);
                }
            }
        } else {
            //make the arrays the same size as the number of channels
            int iNumChannels = radioStationsList.size();
            // All six arrays get the same length so any valid position indexes each of them; the
            // station list itself is stored next to them.
            FeedAccount.getInstance().setItemIDArray(new String[iNumChannels]);
            FeedAccount.getInstance().setTitleArray(new String[iNumChannels]);
            FeedAccount.getInstance().setSloganArray(new String[iNumChannels]);
            FeedAccount.getInstance().setStreamArray(new String[iNumChannels]);
            FeedAccount.getInstance().setPicArray(new String[iNumChannels]);
            FeedAccount.getInstance().setDescriptionArray(new String[iNumChannels]);
            FeedAccount.getInstance().setRadioArray(radioStationsList);

            //copy each station's fields into the arrays
            for (int i = 0; i < iNumChannels; i++){
                // An exception for one station is logged and the loop continues, leaving that
                // index null in each array not yet filled for it.
                try{
                    RadioStation radioStation = radioStationsList.get(i);
                    FeedAccount.getInstance().getItemIDArray()[i] = radioStation.getRid();
                    FeedAccount.getInstance().getTitleArray()[i] = radioStation.getName();
                    FeedAccount.getInstance().getSloganArray()[i] = radioStation.getSlogan();
                    FeedAccount.getInstance().getStreamArray()[i] = radioStation.getStreamUrl();
                    FeedAccount.getInstance().getPicArray()[i] = radioStation.getRadioImageUrl();
                    FeedAccount.getInstance().getDescriptionArray()[i] = radioStation.getDesc();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            if (radioListView != null || itemsListView != null) {
                // The adapter copies the array references in its field initializers, so it must be
                // built after the loop; one adapter instance is shared when both list references
                // are set.
                ListingRowAdapter rowAdapter = new ListingRowAdapter(this.getActivity());
                if (radioListView != null) {
                    radioListView.setAdapter(rowAdapter);
                    radioListView.setOnItemClickListener(this);
                }
                if (itemsListView != null) {
                    itemsListView.setAdapter(rowAdapter);
                    itemsListView.setOnItemClickListener(this);
                    itemsListView.setEnabled(true);
                }
            }

            if (loadingBar != null){
                loadingBar.setVisibility(View.INVISIBLE);
            }
            if (getView() != null) {
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.ptr_layout);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }


    public class ListingRowAdapter extends BaseAdapter {
        /**
         * Read once at construction, so after setFeedItems allocates new arrays the list changes
         * only when a new adapter is set.
         */
        private String[] titleArray = FeedAccount.getInstance().getTitleArray();
        private String[] sloganArray = FeedAccount.getInstance().getSloganArray();
        private String[] imageURLArray = FeedAccount.getInstance().getPicArray();

        private ListingRowAdapter(Activity activity) {
            if (inflater == null)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null title array reports one row so getView can show the no-stations placeholder;
            // an empty array reports zero rows.
            if (titleArray!=null)
                return titleArray.length;
            else
                return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
            try {
                // A new row is inflated on every call; convertView is never reused.
                vi = inflater.inflate(R.layout.radio_listing_row, parent, false);
                TextView titleTextView = vi.findViewById(R.id.titleTextView);
                TextView sloganTextView = vi.findViewById(R.id.sloganTextView);

                //if the title array is empty we should return a basic None Found list item
                if (titleArray == null || titleArray.length == 0) {
                    vi  = inflater.inflate(R.layout.no_radio_listing_row, parent, false);
                }
                else { //otherwise populate the row with information from the arrays
                    titleTextView.setText(titleArray[position]);
                    // A null slogan throws NullPointerException, caught below, and the row comes
                    // back with only its title set.
                    if (!sloganArray[position].isEmpty()) {
                        sloganTextView.setVisibility(View.VISIBLE);
                        sloganTextView.setText(sloganArray[position]);
                    }

                    //load the full-size image instead of the small one
                    String url = imageURLArray[position].replace("-s.jpg", ".jpg");

                    ImageView thumbImageView = vi.findViewById(R.id.thumbImageView);
                    // The bitmap is cached under the full-size URL, the same key the download
                    // used.
                    DownloadImageTask.DownloadImageListener listener = (imageView, bitmap) -> FeedAccount.getInstance().cacheImage(url, bitmap);
                    DownloadImageTask downloadImageTask = new DownloadImageTask(thumbImageView, listener);
                    downloadImageTask.execute(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps do nothing until setFeedItems has filled the arrays with at least one station;
        // position then indexes every parallel array.
        if (FeedAccount.getInstance().getStreamArray() != null){
            if (FeedAccount.getInstance().getStreamArray().length != 0) {
                Log.v(this.getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
                Log.v(this.getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
                Log.v(this.getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
                Log.v(this.getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);

                // The cast throws ClassCastException if the host is not a BVActivity; a null
                // activity casts to null and skips the preference steps below.
                BVActivity activity = (BVActivity)getActivity();

                SharedPreferences prefs;
                String strMiniPlayer = "";
                if (activity != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    strMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
                    if (strMiniPlayer == null) {
                        strMiniPlayer = "";
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // Records the tapped stream URL in the default preferences before either
                    // playback path starts.
                    editor.putString("LAST_PLAYED_RADIO_STATION_URL", FeedAccount.getInstance().getStreamArray()[position]);
                    editor.apply();
                }

                // The selection index is set in both playback paths.
                FeedAccount.getInstance().setSelectionIndex(position);
                // Either the bMiniPlayer resource or the OWNER_MINI_PLAYER preference equal to "Y"
                // in any case picks the mini player; with no activity the preference stays empty
                // and only the resource counts.
                if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strMiniPlayer.equalsIgnoreCase("Y")) {

                    // The music FeedAccount is switched to live-listening mode and given the same
                    // position, so the mini player plays the tapped station.
                    com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
                    com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);
                    if (activity != null) {
                        activity.loadMiniPlayer(true, false);
                    }
                } else {
                    // Otherwise the full player opens with extras naming the account type, the
                    // back-button label and the origin class. FLAG_ACTIVITY_CLEAR_TOP brings an
                    // existing MusicPlayerActivity forward by clearing the activities above it.
                    Intent intent = new Intent(activity, MusicPlayerActivity.class);
                    intent.putExtra("accttype", "listenlive");
                    intent.putExtra("btnBack", "Radio Stations");
                    intent.putExtra("origin", this.getClass().getSimpleName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Scrolls the list back to the top
     */
    public void scrollToTop(){
        // Does nothing before onCreateView has set the list view.
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }
}
