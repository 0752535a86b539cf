/*
 * Shows a grid of radio stations and starts playback of the one tapped. When the view is created,
 * a cached copy of the station list is shown first. The first page selection runs refresh, which
 * fetches the list from a URL built from string resources. Each response goes through parseJSON,
 * which applies the genre filter and builds the genre list, then convertToRadioList, then
 * setFeedItems. setFeedItems fills the shared FeedAccount singleton with per-station arrays
 * indexed by grid position, and onItemClick reads those arrays back by the tapped position.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.iap.ParseReceipt;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.networking.models.Podcast;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.networking.models.Show;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;
import com.soundcloud.api.Http;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own item-click and pull-to-refresh listener, so taps on grid cells and swipe
 * gestures both come back to methods of this class.
 */
public class RadioGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private ProgressBar loadingBar;
	private LayoutInflater inflater = null;
	/**
	 * mRadioListURL is built once per view creation from a resource template. strOwnerDesignRadio
	 * keeps the grid design the current view was built with, so refresh can compare it with the
	 * stored preference.
	 */
	private String mRadioListURL, strOwnerDesignRadio;
	private GridView itemsGridView;
	private Button requestButton;
	private LoadBannerTask bannerAd;
	/**
	 * Set true in refresh before a fetch starts; it is read only by the scroll listener's
	 * end-of-grid check, which just logs.
	 */
	private boolean bRefreshing = false;
	private ExtendedViewPager pagerView = null;
	/**
	 * Set once the banner task has been started, so later scrolls do not start a second one, even
	 * after onResume has destroyed the banner.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Mirrors setUserVisibleHint; onResume does nothing beyond the superclass call while this is
	 * false.
	 */
	private boolean bVisible = false;
	/**
	 * True until the first onPageSelected, which uses it to run the initial network refresh
	 * exactly once.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Built by parseJSON with a leading "All" entry whose genreid is "0". It stays null until a
	 * response contains genres, and getRadioGenres returns an empty array in that case.
	 */
	private JSONArray jGenres = null;
	
	@Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
          // Get the view from radio_grid.xml
          View view = inflater.inflate(R.layout.radio_grid, container, false);

          // These views belong to the newly inflated layout, so they are looked up again each time
          // the view is recreated, for example after refresh detaches and reattaches the fragment.
          loadingBar = view.findViewById(R.id.listProgressBar);
          itemsGridView = view.findViewById(R.id.gridView);
          requestButton = view.findViewById(R.id.requestButtonLarge);

	      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

          // Design "1" selects the newer card style; any other value, including the "0" default,
          // keeps the plain grid.
          strOwnerDesignRadio = sharedPreferences.getString("OWNER_DESIGN_RADIO_GRID", "0");
          if (strOwnerDesignRadio.equals("1"))
          {
            // Set padding with margins applied
            int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
            // The margin is 10 dp converted to pixels and rounded. For example, at density 3.0, 10
            // * 3 + 0.5 = 30.5, which truncates to 30 px. That value is used for padding and for
            // both spacings.
            itemsGridView.setPadding(padding, padding, padding, padding);

            // Set vertical and horizontal spacing to create margins
            itemsGridView.setVerticalSpacing(padding);
            itemsGridView.setHorizontalSpacing(padding);

            // Allow items to draw into the padding area
            itemsGridView.setClipToPadding(false);

            // This background can still be replaced below, because the tableBgColor check runs
            // after this block.
            itemsGridView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.defaultRecyclerViewColor));
            // A fully transparent selector hides the default press highlight on the card style.
            itemsGridView.setSelector(new ColorDrawable(Color.parseColor("#00FFFFFF")));
          }

          // The large request button is configured and shown only when song requests are "Y" (any
          // case) and the request design is "1". Otherwise it keeps its visibility from the
          // layout.
          if (sharedPreferences.getString("OWNER_SONG_REQUESTS", "").equalsIgnoreCase("Y") && sharedPreferences.getString("OWNER_SONG_REQUESTS_DESIGN", "0").equals("1"))
          {
              String colorValue = sharedPreferences.getString("OWNER_SONG_REQUESTS_COLOR", "");
              String textValue = sharedPreferences.getString("OWNER_SONG_REQUESTS_TEXT", "");

              if (!textValue.isEmpty())
              {
                  requestButton.setText(textValue);
              }

              if (!colorValue.isEmpty())
              {
                  // The stored color has no leading '#', so "FF8800" becomes "#FF8800" before
                  // parsing.
                  requestButton.setBackgroundColor(Color.parseColor("#" + colorValue));
              }

              requestButton.setVisibility(View.VISIBLE);

              requestButton.setOnClickListener(v -> startActivity(new Intent(getContext(), SongRequestActivity.class)));
          }

		  // A non-empty tableBgColor resource wins over the design background set earlier.
		  if (!getResources().getString(R.string.tableBgColor).equals(""))
          {
              itemsGridView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));
          }

		  SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.ptr_layout);
		  swipeRefreshLayout.setOnRefreshListener(this);
		  
		  // The template's USERID and USERNAME placeholders are replaced with string resources.
		  // String.replace swaps every occurrence, not just the first.
		  mRadioListURL = getResources().getString(R.string.url_getRadioList);
		  mRadioListURL = mRadioListURL.replace("USERID", getResources().getString(R.string.userid));
		  mRadioListURL = mRadioListURL.replace("USERNAME", getResources().getString(R.string.username));
		  
		  // Inside the anonymous listener, "this" would be the listener, so the fragment is
		  // captured here for LoadBannerTask.
		  RadioGridFragment fragment = this;
		  itemsGridView.setOnScrollListener(new AbsListView.OnScrollListener() 
			  {  
				// Detect when user reaches the end of the grid and load the banner ad once scrolled past the first rows.
				  @Override
				  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				  {
					  // onScroll can fire before any adapter is set, that is, before the cache
					  // load or a fetch has reached setFeedItems.
					  if (itemsGridView.getAdapter() == null)
						  return;

					  // The last child is the bottom-most cell currently laid out.
					  View itemView = itemsGridView.getChildAt(itemsGridView.getChildCount() - 1);
					  
					  // The end counts as reached only when the last adapter position is visible
					  // and its cell's bottom fits inside the grid's height; reaching it only
					  // logs.
					  if (itemsGridView.getLastVisiblePosition() == itemsGridView.getAdapter().getCount() - 1 && itemView != null && itemView.getBottom() <= itemsGridView.getHeight()) 
					  {
						 if (!bRefreshing)
						 {
							 Log.i(getClass().getSimpleName(), "Load Next Set of Data");
						 }
					  }
					  
					  // The banner loads the first time position 4 or later is visible, meaning at
					  // least five items have been reached.
					  if (!bAdLoaded && itemsGridView.getLastVisiblePosition() > 3)
					  {
						  bannerAd = new LoadBannerTask(getActivity(), fragment);
						  bannerAd.execute();
						  bAdLoaded = true;
					  }
				  }
				  
				  @Override
				  public void onScrollStateChanged(AbsListView view, int scrollState) 
				  {

				  }
			  });
		  
		  // The cached list gives the grid content at once; the network fetch waits for the first
		  // onPageSelected.
		  loadCachedStations();
		  
          return view;
      }

    /**
     * Sets the action bar title from the TAB_RADIO preference, falling back to the tabRadioList
     * resource. It then runs the first refresh, logs an analytics event and starts slider
     * autoscroll when enabled.
     */
    public void onPageSelected(){
        Log.i(getClass().getSimpleName(),"onPageSelected: "+this.getClass().getCanonicalName());
        if(getActivity()!=null){

            String tabRadio = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TAB_RADIO",getString(R.string.tabRadioList));
            // A non-empty headerFont resource wraps the whole title in a TypefaceSpan; otherwise
            // the plain string is used.
            if(!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                SpannableString s = new SpannableString(tabRadio);
                s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The cast assumes the host activity is a BVActivity; any other host would throw
                // ClassCastException here.
                if (getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null)
                    Objects.requireNonNull(((BVActivity) getActivity()).getSupportActionBar()).setTitle(s);
            } else {
                if (getActivity() != null && ((BVActivity) getActivity()).getSupportActionBar() != null)
                    Objects.requireNonNull(((BVActivity) getActivity()).getSupportActionBar()).setTitle(tabRadio);
            }
        }
        // Only the first selection refreshes; later selections rely on pull-to-refresh.
        if(bFirstLoad) {
            refresh();
            bFirstLoad = false;
        }

        // Unlike the title code above, this uses requireContext, which throws
        // IllegalStateException when the fragment is not attached.
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_RADIOGRID));
        if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")){
            if(pagerView!=null)
                pagerView.startAutoscroll();
        }
    }

    /**
     * Mirrors the end of onPageSelected by stopping the slider when this page loses selection.
     */
    public void onPageUnselected(){
        Log.i(getClass().getSimpleName(),"onPageUnselected: "+this.getClass().getCanonicalName());
        if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")){
            if(pagerView!=null)
                pagerView.stopAutoscroll();
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();

        Log.i(getClass().getSimpleName(),"onResume");
		
		if (!bVisible)
			return;

		// If the stored in-app purchase product is active, the banner is destroyed and the field
		// cleared, so onPause and onDestroy skip it. Otherwise the banner is resumed.
		if (bannerAd != null)
		{
			// Only show Banner if the product has not been purchased
			if (ParseReceipt.isProductActive(requireActivity(), CommonFunctions.getPreferenceValue(requireActivity(), "IAP_PRODUCT_ID")))
			{
				bannerAd.onDestroy();
				bannerAd = null;
			}
			else
			{
				bannerAd.onResume();
			}
		}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String strMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
        if (strMiniPlayer == null)
            strMiniPlayer = "";

        // The mini player is enabled by either the bMiniPlayer resource or the OWNER_MINI_PLAYER
        // preference. It is reloaded only when the player service exists and reports an open
        // player.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strMiniPlayer.equalsIgnoreCase("Y"))
        {
            BVActivity bvActivity = (BVActivity) getActivity();

            if (bvActivity != null)
            {
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen())
                {
                    bvActivity.loadMiniPlayer(false, true);
                }
            }
        }

        if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) 
		{
   		    if (pagerView != null)
   			    pagerView.startAutoscroll();
        }
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
	{
        super.setUserVisibleHint(isVisibleToUser);

        // Only records the hint; onResume reads it on its next call.
        bVisible = isVisibleToUser;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    }
    
	/**
	 * Clears the shared station data, shows the loading state, rebuilds the view if the design
	 * preference changed, then starts the network fetch.
	 */
	public void refresh()
	{
        // With the radio array null and the stream array empty, a tap during the fetch hits
        // onItemClick's guard and returns. The slogan and description arrays are not cleared here.
        FeedAccount.getInstance().setRadioArray(null);
		FeedAccount.getInstance().setItemIDArray(new String[0]);
		FeedAccount.getInstance().setTitleArray(new String[0]);
		FeedAccount.getInstance().setStreamArray(new String[0]);
		FeedAccount.getInstance().setPicArray(new String[0]);

		// The view may already be gone, so each view is null-checked and any other failure is only
		// printed.
		try 
		{
			if (getView() != null)
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(true);

			if (loadingBar != null)
				loadingBar.setVisibility(View.VISIBLE);

			if (itemsGridView != null)
				itemsGridView.setEnabled(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Recreate the view if the radio grid design setting has changed
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This compares the design the current view was built with against the stored preference;
		// a difference means the layout must be rebuilt.
		String strTheme = pref.getString("OWNER_DESIGN_RADIO_GRID","");
		if (!isDetached() && !Objects.equals(strOwnerDesignRadio, strTheme))
		{
			try 
			{
				// Detaching and reattaching destroys and recreates the view, so onCreateView runs
				// again, including loadCachedStations. The commit throws IllegalStateException
				// once state has been saved, which is why a toast is shown instead.
				requireActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}
			catch (IllegalStateException ex)
			{
				ex.printStackTrace();
				Toast.makeText(requireContext(), "Could not update view", Toast.LENGTH_LONG).show();
			}
		}
		
	
		checkSlider();

		bRefreshing = true;
	    // The full response is parsed twice: once into a RetrieveFeedResponse stored on
	    // FeedAccount, and once into the filtered station list. A JSONException sends null to
	    // setFeedItems, which shows the "No Radio Stations" dialog.
	    RetrieveFeedTask task = new RetrieveFeedTask(result -> {
            try {
                RetrieveFeedResponse rResult = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(result);
                FeedAccount.getInstance().setFeedResponse(rResult);
                setFeedItems(convertToRadioList(parseJSON(result)));
            } catch (JSONException e) {
                e.printStackTrace();
                setFeedItems(null);
            }
        },getActivity(),"","","radiolist.json");
	    
	    task.execute(mRadioListURL);
	}

    /**
     * Each station key is read with getString, so a missing key throws. The catch then returns
     * null for the whole list, so one unreadable station discards every station and leads to the
     * dialog in setFeedItems.
     */
    private List<RadioStation> convertToRadioList(JSONArray stations){
        ArrayList<RadioStation> list = new ArrayList<RadioStation>();
        try {
            for (int i = 0; i< stations.length();i++){
                list.add(new RadioStation(
                        stations.getJSONObject(i).getString("rid"),
                        stations.getJSONObject(i).getString("name"),
                        stations.getJSONObject(i).getString("streamurl"),
                        stations.getJSONObject(i).getString("radio_image"),
                        stations.getJSONObject(i).getString("genreid"),
                        stations.getJSONObject(i).getString("slogan"),
                        stations.getJSONObject(i).getString("desc"),
                        stations.getJSONObject(i).getString("phone"),
                        stations.getJSONObject(i).getString("sm1_id"),
                        stations.getJSONObject(i).getString("sm1"),
                        stations.getJSONObject(i).getString("sm2_id"),
                        stations.getJSONObject(i).getString("sm2"),
                        stations.getJSONObject(i).getString("sm3_id"),
                        stations.getJSONObject(i).getString("sm3"),
                        stations.getJSONObject(i).getString("timezone"),
                        getShows(stations.getJSONObject(i))
                ));
            }
            return list;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not convert radio station JSONArray to RadioStation!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "shows" array is required, and getJSONArray throws if it is missing. Within each show
     * every key is optional: absent strings become "", absent day and firstshow flags become
     * false, and the podcast is null when the key is absent or JSON null.
     */
    private List<Show> getShows(JSONObject radioStation) throws JSONException {
        List<Show> shows = new ArrayList<>();
        JSONArray showArray = radioStation.getJSONArray("shows");
        for(int k =0; k < showArray.length();k++){
            JSONObject obj = showArray.getJSONObject(k);
            shows.add(new Show(
                    obj.has("showid")?obj.getString("showid"):"",
                    obj.has("show_name")?obj.getString("show_name"):"",
                    obj.has("picture")?obj.getString("picture"):"",
                    obj.has("start_time")?obj.getString("start_time"):"",
                    obj.has("end_time")?obj.getString("end_time"):"",
                    obj.has("monday") && obj.getBoolean("monday") ,
                    obj.has("tuesday") && obj.getBoolean("tuesday"),
                    obj.has("wednesday") && obj.getBoolean("wednesday"),
                    obj.has("thursday") && obj.getBoolean("thursday"),
                    obj.has("friday") && obj.getBoolean("friday"),
                    obj.has("saturday") && obj.getBoolean("saturday"),
                    obj.has("sunday") && obj.getBoolean("sunday"),
                    obj.has("description")?obj.getString("description"):"",
                    obj.has("sm1_id")?obj.getString("sm1_id"):"",
                    obj.has("sm1")?obj.getString("sm1"):"",
                    obj.has("sm2_id")?obj.getString("sm2_id"):"",
                    obj.has("sm2")?obj.getString("sm2"):"",
                    obj.has("sm3_id")?obj.getString("sm3_id"):"",
                    obj.has("sm3")?obj.getString("sm3"):"",
                    obj.has("firstshow") && obj.getBoolean("firstshow"),
                    obj.has("podcast") && !obj.isNull("podcast")?parsePodcast(obj.getJSONObject("podcast")):null
                ));
        }
        return shows;
    }

    /**
     * Every podcast key is optional and defaults to "".
     */
    private static Podcast parsePodcast(JSONObject obj) throws JSONException {
        return new Podcast(
                obj.has("id")?obj.getString("id"):"",
                obj.has("name")?obj.getString("name"):"",
                obj.has("url")?obj.getString("url"):"",
                obj.has("image")?obj.getString("image"):"",
                obj.has("audiosource")?obj.getString("audiosource"):""
                );
    }

    private JSONArray parseJSON(String result) throws JSONException {
        result = Http.formatJSON(result);
        // The top-level "response" object is required; getJSONObject throws JSONException if it is
        // absent.
        JSONObject jsonObject = new JSONObject(result).getJSONObject("response");

        final Activity activity = getActivity();
        // Without an activity the preferences cannot be read, so genre handling is skipped and the
        // unfiltered "radiolist" is returned.
        if (activity != null) 
        {
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	        // A selected genre of 0, the default, means no filter; the same id as the synthetic
	        // "All" entry.
	        int genreId = sharedPreferences.getInt("RADIO_GENRES_SELECTED", 0);
	        boolean bEnabledGenreStored = sharedPreferences.getBoolean("RADIO_GENRES", false);
	        boolean bEnabledGenre = false;
	
	        // Genres are rebuilt only when the response has a non-empty list. For example, server
	        // genres [Rock, Jazz] become [All, Rock, Jazz]. Without genres, jGenres keeps whatever
	        // an earlier response left there.
	        if (jsonObject.has("genres") && jsonObject.getJSONArray("genres").length() > 0)
	        {
	            bEnabledGenre = true;
	            
	            jGenres = new JSONArray();
	            JSONObject jObjAll = new JSONObject();
	       		jObjAll.put("genreid", "0");
	       		jObjAll.put("genre", "All");
	       		jObjAll.put("orderid", "0");
	       		jGenres.put(jObjAll);
	
	            for (int i = 0; i< jsonObject.getJSONArray("genres").length();i++)
	            {
	                JSONObject genre = jsonObject.getJSONArray("genres").getJSONObject(i);
	                jGenres.put(genre);
	            }
	        }
	        
	        // The RADIO_GENRES flag is written only when it changes. The options menu is then
	        // invalidated on the UI thread because this method can run from a task callback. A
	        // host that is not a MainActivity fails the cast inside the try, so the error is only
	        // printed.
	        if (bEnabledGenreStored != bEnabledGenre)
	        {
	            SharedPreferences.Editor editor = sharedPreferences.edit();
	            editor.putBoolean("RADIO_GENRES", bEnabledGenre);
	            editor.apply();
	            
	            activity.runOnUiThread(() ->
		        {
					try 
					{
						((MainActivity) activity).supportInvalidateOptionsMenu();
					} catch (Exception e) {
						e.printStackTrace();
					}
		        });
	        }     

            // Only stations whose non-empty genreid parses to the selected id are kept. For
            // example, with genre 3 selected, genreids "3", "" and "12" keep only the first
            // station.
            if (genreId > 0)
            {
                // Genre is selected so return stations for that genre only
                JSONArray jArrRadioList = jsonObject.getJSONArray("radiolist");
                JSONArray jArrRadioListMatched = new JSONArray();

                for (int i = 0; i < jArrRadioList.length(); i++)
                {
                    JSONObject jObj = jArrRadioList.getJSONObject(i);

                    String stationGenreId = jObj.getString("genreid");
                    int stationGenreIntId = 0;
                    if (!stationGenreId.equalsIgnoreCase(""))
                    {
                        stationGenreIntId = Integer.parseInt(stationGenreId);
                        if (stationGenreIntId == genreId)
                        {
                            jArrRadioListMatched.put(jObj);
                        }
                    }
                }

                return jArrRadioListMatched;
            }
		}

        return jsonObject.getJSONArray("radiolist");
    }

	/**
	 * Called by the SwipeRefreshLayout on a pull gesture; it shows the loading state before
	 * refresh repeats the same steps.
	 */
	@Override
	public void onRefresh() 
	{
		loadingBar.setVisibility(View.VISIBLE);
		itemsGridView.setEnabled(false);
		refresh();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
        Log.i(getClass().getSimpleName(),"onPause");
		// The banner follows the fragment's pause so its ad view pauses with the page.
		if (bannerAd != null)
			bannerAd.onPause();
		
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
   		{
   			if (pagerView != null)
   				pagerView.stopAutoscroll();
   	  	}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Destroying and clearing the banner here ends its lifetime with the fragment.
		if (bannerAd != null)
		{
			bannerAd.onDestroy();
			bannerAd = null;
		}
		
		if (getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
   		{
   			if (pagerView != null)
   				pagerView.stopAutoscroll();
   	  	}
	}
	    
	public void setFeedItems(List<RadioStation> stations)
	{
        // A null list means the response or one of its stations could not be read. That case
        // shows a dialog and an adapter with no rows, unlike an empty list, which shows one
        // placeholder row.
        if(stations == null){
            if (getActivity() != null)
                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("No Radio Stations")
                .setMessage("There are no Stations available at this time.")
                .setPositiveButton("OK", null)
                .show();
            loadingBar.setVisibility(View.INVISIBLE);
            itemsGridView.setEnabled(true);
            if (getView() != null)
			{
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);

				RadioGridRowAdapter adapter = new RadioGridRowAdapter(null);
				GridView gridView = getView().findViewById(R.id.gridView);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(this);
			}
            return;
        }
		// Fresh arrays sized to the list replace the old ones. All of them share the list's
		// indexing, so index i in every array describes station i and grid position i.
		int iSize = stations.size();

        FeedAccount.getInstance().setItemIDArray(new String[iSize]);
        FeedAccount.getInstance().setTitleArray(new String[iSize]);
        FeedAccount.getInstance().setSloganArray(new String[iSize]);
        FeedAccount.getInstance().setStreamArray(new String[iSize]);
        FeedAccount.getInstance().setPicArray(new String[iSize]);
        FeedAccount.getInstance().setDescriptionArray(new String[iSize]);

        FeedAccount.getInstance().setRadioArray(stations);

        // An exception for one station is printed and leaves that station's slots null; filling
        // continues with the next index.
        for (int i = 0; i < iSize; i++)
		{
            try
			{
                RadioStation station = stations.get(i);
                FeedAccount.getInstance().getItemIDArray()[i] = station.getRid();
                FeedAccount.getInstance().getTitleArray()[i] = station.getName();
                FeedAccount.getInstance().getSloganArray()[i] = station.getSlogan();
                FeedAccount.getInstance().getStreamArray()[i] = station.getStreamUrl();
                FeedAccount.getInstance().getPicArray()[i] = station.getRadioImageUrl();
                FeedAccount.getInstance().getDescriptionArray()[i] = station.getDesc();
			}
            catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	    
	    // The adapter is attached only while a view exists; otherwise only the shared arrays are
	    // updated.
	    if (getView() != null)
	    {
	    	RadioGridRowAdapter adapter = new RadioGridRowAdapter(stations);

			if (itemsGridView != null)
			{
				itemsGridView.setAdapter(adapter);
				itemsGridView.setOnItemClickListener(this);
				itemsGridView.setEnabled(true);
			}
	    }

		if (loadingBar != null)
			loadingBar.setVisibility(View.INVISIBLE);

		if (getView() != null)
		{
			((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
		}
	}

	/**
	 * Inflates a fresh cell per call without reusing convertView. getItem and getItemId both
	 * return the position itself; station data is reached through the list, not through getItem.
	 */
	public class RadioGridRowAdapter extends BaseAdapter 
	 {  
	    private List<RadioStation> radioStations;
	 
	    RadioGridRowAdapter(List<RadioStation> radioStations)
	   {
	        this.radioStations = radioStations;
		
			// The inflater is created once per fragment, from its activity.
			if(inflater == null && getActivity() != null)
	            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
		@Override
	    public int getCount() {
			if (radioStations != null)
			{
				// For example, 0 stations gives 1 placeholder row and 5 stations give 5 rows.
				return Math.max(radioStations.size(), 1);
			}
			
			return 0;
	    }
	 
		@Override
	    public Object getItem(int position) {
	        return position;
	    }
	 
		@Override
	    public long getItemId(int position) {
	        return position;
	    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View vi = null;

			try
			{
			    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The layout is chosen per cell from the current preference, so cells follow the
                // stored design even when the view was built with another one.
                String strGridDesign = sharedPreferences.getString("OWNER_DESIGN_RADIO_GRID", "0");

                // Inflate the Item Layout
                if (strGridDesign.equals("1"))
                {
                    vi = inflater.inflate(R.layout.radio_item_new, parent, false);
                } else {
                    vi = inflater.inflate(R.layout.radio_item, parent, false);
                }

				
				// The placeholder reads differently when a genre filter is active, so an empty
				// filtered result can be told apart from an empty station list.
				if (radioStations == null || radioStations.size() == 0)
				{
					int genre = 0;
					if (getActivity() != null)
						genre = sharedPreferences.getInt("RADIO_GENRES_SELECTED", 0);
					
					if (genre > 0)
					{
						vi = inflater.inflate(R.layout.no_radio_genre_listing_row, parent, false);
					}
					else
					{
						vi = inflater.inflate(R.layout.no_radio_listing_row, parent, false);
					}

					// Make the empty row span the full grid width
					vi.getLayoutParams().width = itemsGridView.getWidth();
					return vi;
				
				}

				ImageView thumb_image = vi.findViewById(R.id.thumbImageView); 
				
				// Stations with an empty image URL skip sizing and loading, so the image view
				// keeps its layout defaults.
				if (!radioStations.get(position).getRadioImageUrl().equals("")) 
				{
			        if (itemsGridView != null)
			        {
			        	// The logo height is half the grid width; for example, a 1080 px wide grid
			        	// gives 540 px.
			        	thumb_image.getLayoutParams().height = itemsGridView.getWidth() / 2;
			        }
					
					String strLogoUrl = radioStations.get(position).getRadioImageUrl();
	
					// First try and load from global cache
					Bitmap logoBitmap = FeedAccount.getInstance().getImage(strLogoUrl);
	
					// A cached bitmap is used directly. On a miss, the progress bar in the image's
					// parent is shown, and the download callback stores the bitmap under the URL
					// so later calls for the same logo hit the cache.
					if (logoBitmap != null) 
					{
						thumb_image.setImageBitmap(logoBitmap);
	
					} else if (!strLogoUrl.equalsIgnoreCase(""))
					{
						View view = (View) vi.findViewById(R.id.thumbImageView).getParent();
						if (view != null)
						{
							ProgressBar progressBar = view.findViewById(R.id.progressBar);
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}
	
						// Not in Cache so load via AsyncTask
						DownloadImageTask downloadImageTask = new DownloadImageTask(thumb_image,
								(v, bitmap) -> FeedAccount.getInstance().cacheImage(strLogoUrl, bitmap));
						downloadImageTask.execute(strLogoUrl);
					}
				}
				
				// This will apply the corner radius to the radio station logo for the new radio grid style
				if (strGridDesign.equals("1"))
				{
                    thumb_image.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // The rounded rectangle reaches 40 px below the view's bottom with a
                            // 40 px radius. Its lower corners therefore fall outside the clipped
                            // area, so only the top corners look rounded.
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight()+40, 40);
                        }
                    });
                    thumb_image.setClipToOutline(true);

                    RadioStation station = radioStations.get(position);
                    // The title is set only in the card design; the other layout keeps its default
                    // title text.
                    if (!station.getName().isEmpty())
                    {
                        TextView textView = vi.findViewById(R.id.titleTextView);
                        textView.setText(station.getName());
                    }
				}
				
			}
			catch (Exception e)
			{
				// On any exception the cell that was inflated so far is returned, or null if
				// inflation itself failed.
				e.printStackTrace();
			}
			return vi;
	    }

	 }
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	    List<RadioStation> stations = FeedAccount.getInstance().getRadioStations();
	    // Returns without acting when there are no stations or the stream array is empty, which is
	    // the case between refresh clearing FeedAccount and setFeedItems refilling it.
	    if(stations == null || stations.size() == 0 || stations.size() < position || FeedAccount.getInstance().getStreamArray() == null || FeedAccount.getInstance().getStreamArray().length == 0)
	    	return; 		
	    else
	    {
			Log.v(this.getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
			Log.v(this.getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
			Log.v(this.getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
			Log.v(this.getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);
	
			BVActivity bvActivity = (BVActivity) getActivity();
	
			String strMiniPlayer = "";
	
			// Save as last played station
			if (bvActivity != null)
			{
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(bvActivity);
				strMiniPlayer = prefs.getString("OWNER_MINI_PLAYER", "");
				if (strMiniPlayer == null)
					strMiniPlayer = "";
	
		        SharedPreferences.Editor editor = prefs.edit();
				// The tapped station's stream URL is saved as the last played station before
				// playback starts.
				editor.putString("LAST_PLAYED_RADIO_STATION_URL", FeedAccount.getInstance().getStreamArray()[position]);
		        editor.apply();
			}
	
			// Both FeedAccount indexes are set to the tapped position, which indexes the same
			// arrays setFeedItems filled.
			FeedAccount.getInstance().setRadioIndex(position);
			FeedAccount.getInstance().setSelectionIndex(position);
	
			// Don't start the music player activity if the mini player is enabled.
			if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || strMiniPlayer.equalsIgnoreCase("Y"))
			{
				// The music package's own FeedAccount is switched to listen-live with the same
				// position, so the mini player plays this station.
				com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
				com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);
	
				if (bvActivity != null)
					bvActivity.loadMiniPlayer(true, false);
	
			}
			else
			{
				// Without the mini player, the full player opens in listen-live mode.
				// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing player instance
				// in the task.
				startActivity(new Intent(bvActivity, MusicPlayerActivity.class)
						.putExtra("accttype", "listenlive")
						.putExtra("btnBack", "Radio Stations")
						.putExtra("origin", getClass().getSimpleName())
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
	    }
	 }

    private void checkSlider() {
    }

	public void scrollToTop()
	{
		// Scrolls the grid back to its first item; nothing happens before the view has been
		// created.
		if (itemsGridView != null)
			itemsGridView.smoothScrollToPosition(0);
	}

	public JSONArray getRadioGenres()
	{
		// Callers get an empty array before any genres are loaded; after that, they get the field
		// itself rather than a copy.
		if (jGenres == null)
			return new JSONArray();

		return jGenres;
	}

    public void loadCachedStations(){
        // An empty result means no cached list, and the grid is left as it is. If parseJSON
        // throws, the error is only printed. If conversion fails, convertToRadioList returns null
        // and setFeedItems still shows the dialog.
        LoadCachedFileTask task = new LoadCachedFileTask(result -> {
            try {
                if(!result.equalsIgnoreCase(""))
                    setFeedItems(convertToRadioList(parseJSON(result)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        },getActivity(),"radiolist.json");

        task.execute();
    }
}
