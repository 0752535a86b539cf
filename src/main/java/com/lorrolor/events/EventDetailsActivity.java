/*
 * Shows one event, chosen by a key and index held in FeedAccount, as a fixed sequence of list
 * rows, and lets the user dial, browse, map, share or add it to the calendar. onCreate picks a
 * plain or mini-player layout, colors the toolbar, loads the event JSON and attaches
 * ListViewRowAdapter. The adapter and onItemClick read the same listOrder keys, so a row position
 * maps to the same key when drawing and when clicking. Each row fills itself from one or more
 * "event_*" fields, or falls back to a blank row when a needed field is missing or empty. The
 * adapter is an inner class and shares the event, the inflater, the list view and the maps helper
 * with the activity.
 */
package com.lorrolor.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsActivity extends BVActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Event object at selectionIndex in the feed array. It stays null when the array is null, and
	 * the adapter then draws a single blank row.
	 */
	private JSONObject jsonEvent;
	/**
	 * Set by this activity's adapter from this activity.
	 */
	private LayoutInflater inflater=null;
	/**
	 * Key naming which FeedAccount array holds the events. It is read once in onCreate.
	 */
	private String strKey;
	private int selectionIndex = 0;
	/**
	 * Title and site URL passed to ShareItem. sPermalink stays null when the event has no
	 * "event_site".
	 */
	private String sTitle;
	private String sPermalink;
	/**
	 * When true, getView paints the background of every returned row black, fallback rows
	 * included.
	 */
	private boolean bDarkTheme = false;
	private ListView mListView;
	/**
	 * Row sequence for the list: getView draws, and onItemClick acts on, the key at each position.
	 * Reordering keys here changes both at once. A new key needs a case in each switch, or it
	 * renders as the blank row and ignores clicks.
	 */
	private ArrayList<String> listOrder = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String sMiniPlayerFromOwner = settings.getString("OWNER_MINI_PLAYER", "");
		if (sMiniPlayerFromOwner == null)
		    sMiniPlayerFromOwner = "";
		
		// The mini player is off only when neither the bMiniPlayer resource nor the owner's
		// OWNER_MINI_PLAYER setting equals "Y", in any letter case. Otherwise the details layout
		// is nested inside the sliding layout.
		if(!getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && !sMiniPlayerFromOwner.equalsIgnoreCase("Y")) {
			setContentView(R.layout.event_details);
		}
		else {
			setContentView(R.layout.view_with_mini_player);
			
			SlidingUpPanelLayout layout = findViewById(R.id.sliding_layout);
			// Inflated with the sliding layout as parent for layout params but not attached, then
			// added as child 0. This way the findViewById lookup for the list below works in both
			// layout paths.
			View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.event_details, layout, false);
			view.setId(1996);
			layout.addView(view, 0);
		}
		
    	// Filled before the adapter is built further down. getCount returns its size, 11 rows.
    	listOrder.add("image");
		listOrder.add("desc");
		listOrder.add("action");
		listOrder.add("map");
		listOrder.add("address");
		listOrder.add("start");
		listOrder.add("end");
		listOrder.add("price");
		listOrder.add("phone");
		listOrder.add("site");
		listOrder.add("calendar");
		
		Toolbar toolbar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		// Non-null here because setSupportActionBar was just given the toolbar.
		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);		
			
		// The owner's color overrides the app's action bar color resource. A missing or empty
		// setting falls back to the resource.
		String sPrimaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");
		if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);		
		}
	    if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) { // non blank
			try {
		    	// Any "#" is stripped and one is put back, so "FF5722" and "#FF5722" parse to the
		    	// same color. Unparseable text throws, is caught, and leaves the default toolbar
		    	// and status bar colors.
		    	sPrimaryColor = sPrimaryColor.replace("#", "");
				ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));
				Window window = this.getWindow();	
				window.setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		setTitle("Events");
		
		// The event to show is identified only by the key and index held in the FeedAccount
		// singleton at creation time.
		strKey = FeedAccount.getInstance().getJsonKey();
		selectionIndex = FeedAccount.getInstance().getSelectionIndex();

		try {
		    // A missing "event_title", an out-of-range index or any other failure here shows an
		    // error dialog and returns early. The list then gets no adapter and the mini player is
		    // not set up.
		    JSONArray jArray = FeedAccount.getInstance().getTrackArrayDict(strKey);
			if(jArray != null) {
				jsonEvent = jArray.getJSONObject(selectionIndex);
				if (jsonEvent != null) {
                    sTitle = jsonEvent.getString("event_title");
					if (jsonEvent.has("event_site"))
						sPermalink = jsonEvent.getString("event_site");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            AlertDialog alertDlg = new AlertDialog.Builder(this).create();
    		alertDlg.setTitle("Error");
    		alertDlg.setMessage("Unable to load this content. Please try again later.");
    		alertDlg.setButton("OK", (DialogInterface.OnClickListener)null);
    		alertDlg.show();
            return;
		}
	    
        // The adapter receives the same event object. A null event yields a one-row blank list.
        ListViewRowAdapter adapter=new ListViewRowAdapter(this, jsonEvent);
        mListView = findViewById(R.id.listView);
        mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		
		// Same mini-player test as above. The panel is loaded only when a media service exists and
		// reports its player open.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || sMiniPlayerFromOwner.equalsIgnoreCase("Y")) {
			initMiniPlayer();
			
			if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}
		
		// Records the visit with the class name and the events-detail analytics label.
		CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_EVENTSDETAIL));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // This local is the menu inflater; it shadows the layout inflater field.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.events_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home) { //Handles the Title Bar Icon Click
	    	finish();
	    }
		
		if(item.getItemId() == R.id.shareButtonMenu) { 
			
			// The share image is optional. It stays null when the event has no "event_image" or
			// the lookup throws, and Share is then called with a null bitmap.
			Bitmap bmImage = null;   
			try {
				if(jsonEvent.has("event_image"))
	            	bmImage = FeedAccount.getInstance().getImage((jsonEvent.getString("event_image")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
 		    ShareItem share = new ShareItem(this);
 		    share.setCustomCaption(getResources().getString(R.string.shareVideoCaption), getResources().getString(R.string.shareVideoCaptionMaxLength));
            share.Share(sTitle, sPermalink, bmImage);    
        }
		
		// Returns true for every item, so items neither branch handles are still reported as
		// consumed.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position is mapped to a key through listOrder. Only phone, site and address clicks
		// do anything; other keys fall through the switch.
		switch(listOrder.get(position)){
			case "phone":
				Intent intentDial = new Intent(Intent.ACTION_VIEW);
				try {
					intentDial.setData(Uri.parse("tel://" + jsonEvent.getString("event_phone")));			
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intentDial);
				break;
			case "site":
				Intent intentWeb = new Intent(Intent.ACTION_VIEW);
				try {
					String sWebURL = jsonEvent.getString("event_site");					
					if(!sWebURL.contains("http://") && !sWebURL.contains("https://"))
						sWebURL = "http://" + sWebURL;
					
					intentWeb.setData(Uri.parse(sWebURL));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(intentWeb);
				break;
			case "address":
				try {
					// With no location, an empty string is passed, which opens the general maps
					// page.
					if(jsonEvent.has("event_location"))
						launchGoogleMaps(jsonEvent.getString("event_location"));
					else
						launchGoogleMaps("");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}
	
	public void launchGoogleMaps(String sAddress) {
		// Uri.encode escapes spaces and reserved characters. For example, the query text "a & b"
		// is sent as a%20%26%20b and cannot break the query string apart.
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		// An empty or null address opens the maps home page. Any other text is URL-encoded as the
		// search query.
		if(sAddress == null || sAddress.equalsIgnoreCase(""))
			myIntent.setData(Uri.parse("https://www.google.com/maps/"));
		else
			myIntent.setData(Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(sAddress)));
	    startActivity(myIntent);
	}
	
/**
 * Being an inner class lets it use the activity's listOrder, inflater, mListView, launchGoogleMaps
 * and startActivity. It keeps its own reference to the event it was given.
 */
public class ListViewRowAdapter extends BaseAdapter {
	
		private Activity activity;
		private JSONObject jsonEvent;
		
		/**
		 * Fills the shared inflater field only if it is still null, so the first adapter sets it
		 * and any later one reuses it.
		 */
		public ListViewRowAdapter(Activity a, JSONObject json) {
			activity = a;
			jsonEvent = json;
			if(inflater==null)
				inflater= (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// With no event the list shows one blank row; otherwise it shows one row per listOrder
			// key.
			if(jsonEvent == null)
				return 1;
			else
				return listOrder.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Rows carry no data object; the position itself identifies the row.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows passed through here stop acting as list items. Only the address row and a filled
		 * phone or site row skip it, and those are the keys onItemClick handles.
		 */
		private void setDisabled(View view){
			view.setEnabled(false);
			view.setOnClickListener(null);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = null;
			
			try {
				
				// The blank row is inflated first as the fallback. A null event or an unmatched
				// key returns it, and an exception partway through returns whatever view was built
				// so far. convertView is never reused, so every call inflates fresh views.
				view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
				
				if(jsonEvent == null)
					return view;
				
				switch(listOrder.get(position)) {
					case "image":
						// DownloadImageTask loads the image into the view asynchronously. With no
						// image URL the row keeps an empty image view. Tapping the image opens its
						// URL, and this row is never passed to setDisabled.
						view=inflater.inflate(R.layout.event_details_row_image, parent, false);
						
						if(jsonEvent.has("event_image") && !(jsonEvent.getString("event_image")).equalsIgnoreCase("")){
                            String sImageURL = jsonEvent.getString("event_image");
							ImageView logoImage = view.findViewById(R.id.logoImageView);
							new DownloadImageTask(logoImage).execute(sImageURL);
							logoImage.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View view) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW);
									myIntent.setData(Uri.parse(sImageURL));
								    startActivity(myIntent);
								}
							});
						}
						
						break;
					case "desc":
						view=inflater.inflate(R.layout.event_details_row_desc, parent, false);
						// Expects text in the pattern weekday, day, month name, year, 24-hour time
						// and zone, in US English. Text that does not match throws ParseException,
						// which the outer catch logs, so the row returns without its description
						// filled.
						if(jsonEvent.has("event_start") && !(jsonEvent.getString("event_start")).equalsIgnoreCase("")) {
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
							Date date = sdf.parse(jsonEvent.getString("event_start"));
							
							// Reuses the parsed date to fill the month abbreviation and the day
							// number in the date block.
							sdf = new SimpleDateFormat("MMM", Locale.US);
							TextView monthTextView = view.findViewById(R.id.monthTextView);
							monthTextView.setText(sdf.format(date));
							sdf = new SimpleDateFormat("d", Locale.US);
							TextView dayTextView = view.findViewById(R.id.dayTextView);
							dayTextView.setText(sdf.format(date));
						}
						
						// Show the "more" link only when the description runs past 5 lines
						if(jsonEvent.has("event_desc")) {
							final TextView moreTextView = view.findViewById(R.id.moreTextView);
							final TextView title = view.findViewById(R.id.descriptionTextView);
							title.setText(jsonEvent.getString("event_desc"));
							// Line count is only known after layout, so the check is posted to run
							// once the text has been laid out.
							title.post(new Runnable() {
								@Override
									public void run() {
									Log.v(getClass().getSimpleName(), "Description Line Count = " + title.getLineCount());
									if(title.getLineCount() > 5) {
										moreTextView.setVisibility(View.VISIBLE);
									}
								}
							});

							// Hide the date field and the divider line when reading the full description
							final LinearLayout dateBackground = view.findViewById(R.id.dateBackground);
							final View dividerLine = view.findViewById(R.id.dividerLine);
							moreTextView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
                                    Log.i(getClass().getSimpleName(), "Show Full Description");
                                    dateBackground.setVisibility(View.GONE);
                                    dividerLine.setVisibility(View.GONE);
									moreTextView.setVisibility(View.GONE);
									// Raises the cap to 200 lines so the full text shows.
									// Descriptions longer than that are still cut off.
									title.setMaxLines(200);
								}
							});
						}
						
						// The desc row is always disabled, whether or not a description was
						// present.
						setDisabled(view);
						
						break;
					case "action":
						view=inflater.inflate(R.layout.event_details_row_action, parent, false);
						// The button needs both a label and a target URL. If either is missing or
						// empty, the row becomes the blank row.
						if(jsonEvent.has("event_action") && !(jsonEvent.getString("event_action")).equalsIgnoreCase("")
								&& jsonEvent.has("event_action_site") && !(jsonEvent.getString("event_action_site")).equalsIgnoreCase("")){
                            Button actionButton = view.findViewById(R.id.btnAction);
                            actionButton.setText(jsonEvent.getString("event_action"));
                            actionButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW);
									try {
										// The URL is read again from the event at click time.
										myIntent.setData(Uri.parse(jsonEvent.getString("event_action_site")));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									startActivity(myIntent);
								}
							});
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						setDisabled(view);
						
						break;
					case "map":
						view=inflater.inflate(R.layout.event_details_row_map, parent, false);
						if(jsonEvent.has("event_location") && !(jsonEvent.getString("event_location")).equalsIgnoreCase("")){
                            String sAddress = jsonEvent.getString("event_location");
                            
                            // Coordinates start at 0 and stay 0 if geocoding throws or finds
                            // nothing; get(0) on an empty list throws. Zero coordinates select the
                            // address-centered map below.
                            double latitude = 0;
							double longitude = 0;
							
							try {
	                            // Asks for at most one match for the location text.
	                            final List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocationName(sAddress,1);
	
	                       	 	Address address = addresses.get(0);
	                       	 	
	                            latitude = address.getLatitude();
	                            longitude = address.getLongitude();
	                            
	                            Log.i(getClass().getSimpleName(), "Latitude = " + latitude + " / Longitude = " + longitude);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
                            String sMapImageURL = "";
							// A geocoded point gets a red marker. Otherwise the map is centered on
							// the UTF-8 URL-encoded address, and so is any point whose latitude or
							// longitude is exactly 0. The image is the list's current pixel width
							// by 200, at scale 2.
							if(latitude != 0 && longitude != 0) {
								sMapImageURL = "http://maps.googleapis.com/maps/api/staticmap?key=YOUR_STATIC_MAPS_API_KEY&scale=2&sensor=false&zoom=18&size=" + mListView.getWidth() + "x200&markers=size:mid|color:red|" + latitude + "," + longitude;
							}
							else {
								sMapImageURL = "http://maps.googleapis.com/maps/api/staticmap?key=YOUR_STATIC_MAPS_API_KEY&scale=2&sensor=false&zoom=18&size=" + mListView.getWidth() + "x200&center=" + URLEncoder.encode(sAddress, "UTF-8");
							}
                            
                            Log.i(getClass().getSimpleName(), "Map Image URL = " + sMapImageURL);
                            
                            ImageView mapImage = view.findViewById(R.id.mapImageView);
                            new DownloadImageTask(mapImage).execute(sMapImageURL);
                            // Copied into a final local for the listener. Tapping the map opens
                            // the same text through launchGoogleMaps.
                            final String strLocation = sAddress;
                            mapImage.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View view) {
									launchGoogleMaps(strLocation);
								}
							});
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						setDisabled(view);
						
						break;
					case "address":
						// This row is never passed to setDisabled, so its clicks reach
						// onItemClick, which opens the location in maps.
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						if(jsonEvent.has("event_location") && !(jsonEvent.getString("event_location")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("Addr:");
							((TextView) view.findViewById(R.id.valueTextView)).setText(jsonEvent.getString("event_location"));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						break;
					case "start":
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						if(jsonEvent.has("event_start") && !(jsonEvent.getString("event_start")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("Start:");
							
							// Parses with the same input pattern as the desc row and reformats
							// with "MMM d - h:mm a z". A 24-hour 19:30 shows as 7:30 PM, in the
							// formatter's default (device) time zone rather than the zone in the
							// source text.
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
							Date date = sdf.parse(jsonEvent.getString("event_start"));
							
							sdf = new SimpleDateFormat("MMM d - h:mm a z", Locale.US);
							((TextView) view.findViewById(R.id.valueTextView)).setText(sdf.format(date));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						setDisabled(view);
						
						break;
					case "end":
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						if(jsonEvent.has("event_end") && !(jsonEvent.getString("event_end")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("End:");
							
							// Same parse and display as the start row, applied to "event_end".
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
							Date date = sdf.parse(jsonEvent.getString("event_end"));
							
							sdf = new SimpleDateFormat("MMM d - h:mm a z", Locale.US);
							((TextView) view.findViewById(R.id.valueTextView)).setText(sdf.format(date));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						setDisabled(view);
						
						break;
					case "price":
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						// Price text is shown exactly as stored; no number formatting is applied.
						if(jsonEvent.has("event_price") && !(jsonEvent.getString("event_price")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("Price:");
							((TextView) view.findViewById(R.id.valueTextView)).setText(jsonEvent.getString("event_price"));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						setDisabled(view);
						
						break;
					case "phone":
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						// A filled phone row stays enabled so onItemClick can dial it. Only the
						// blank fallback is disabled.
						if(jsonEvent.has("event_phone") && !(jsonEvent.getString("event_phone")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("Phone:");
							((TextView) view.findViewById(R.id.valueTextView)).setText(jsonEvent.getString("event_phone"));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
							setDisabled(view);
						}
						
						break;
					case "site":
						view=inflater.inflate(R.layout.event_details_row_fields, parent, false);
						// As with phone, a filled site row stays enabled so onItemClick can open
						// it in a browser.
						if(jsonEvent.has("event_site") && !(jsonEvent.getString("event_site")).equalsIgnoreCase("")) {
							((TextView) view.findViewById(R.id.labelTextView)).setText("Website:");
							((TextView) view.findViewById(R.id.valueTextView)).setText(jsonEvent.getString("event_site"));
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
							setDisabled(view);
						}
						
						break;
					case "calendar":
						view=inflater.inflate(R.layout.event_details_row_calendar, parent, false);
						
						// The calendar button needs a start date. Without one, the row becomes the
						// blank row.
						if (jsonEvent.has("event_start") && !(jsonEvent.getString("event_start")).equalsIgnoreCase("")) {
							
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
							final Date eventStartDate = sdf.parse(jsonEvent.getString("event_start"));
							Button calendarButton = view.findViewById(R.id.btnAddToCalendar);
							
							Date now = new Date();
							
							// The start date is compared with the device clock when the row is
							// drawn. An event that has already started shows the eventsPassed text
							// on a disabled button.
							if (now.after(eventStartDate)) {
								calendarButton.setText(activity.getResources().getString(R.string.eventsPassed));
								calendarButton.setEnabled(false);
							}
							else {
								calendarButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
									        // Title and description default to empty. The location
									        // uses "event_location" first, then "event_phone", and
									        // is empty if both are missing.
									        String sTitle = (jsonEvent.has("event_title")) ? jsonEvent.getString("event_title") : "";
									        String sDescription = (jsonEvent.has("event_desc")) ? jsonEvent.getString("event_desc") : "";
									        String sLocation = "";
									        if(jsonEvent.has("event_location") && !(jsonEvent.getString("event_location")).equalsIgnoreCase(""))
									        	sLocation = jsonEvent.getString("event_location");
									        else if(jsonEvent.has("event_phone") && !(jsonEvent.getString("event_phone")).equalsIgnoreCase(""))
									        	sLocation = jsonEvent.getString("event_phone");
									        // The end time is the parsed "event_end" when present
									        // and non-empty. Otherwise it is the start plus
									        // 3,600,000 ms, so a 19:00 start ends at 20:00.
									        long lEndTime = 0;
									        if(jsonEvent.has("event_end") && !(jsonEvent.getString("event_end")).equalsIgnoreCase("")) {
												SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
												lEndTime = sdf.parse(jsonEvent.getString("event_end")).getTime();
									        }
									        else {
									        	lEndTime = eventStartDate.getTime() + 3600000; // 1 hour
									        }
									        
									        // The values go to whatever activity handles
									        // ACTION_INSERT on the calendar events URI, as
									        // prefilled extras; nothing is written to the calendar
									        // from here.
									        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
									            .putExtra(CalendarContract.Events.TITLE, sTitle) 
									            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStartDate.getTime())
									            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, lEndTime)
									            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
									            .putExtra(CalendarContract.Events.DESCRIPTION, sDescription)
									            .putExtra(CalendarContract.Events.EVENT_LOCATION, sLocation);
									        
									        startActivity(intent);
									        
									    } catch (JSONException e) {
				                            // JSON errors show a data-problem dialog. Any other
				                            // failure, such as an unparseable end date or no app
				                            // handling the intent, shows the generic calendar
				                            // error.
				                            AlertDialog alertDlg = new AlertDialog.Builder(activity).create();
				                      		alertDlg.setTitle("Error");
				                      		alertDlg.setMessage("There's a problem with the data in this event.  Please report this to issue so we can fix it.");
				                      		alertDlg.setButton("OK", (DialogInterface.OnClickListener) null);
				                      		alertDlg.show();
									        e.printStackTrace();
									    } catch (Exception e) {
				                            AlertDialog alertDlg = new AlertDialog.Builder(activity).create();
				                      		alertDlg.setTitle("Error");
				                      		alertDlg.setMessage("Unable to add this event to your calendar.");
				                      		alertDlg.setButton("OK", (DialogInterface.OnClickListener) null);
				                      		alertDlg.show();
									        e.printStackTrace();
									    }
									}
								});
							}
						}
						else {
							view = inflater.inflate(R.layout.event_details_row_blank, parent, false);
						}
						
						break;
				};
				
				// Runs after every case, so fallback blank rows are darkened too.
				if(bDarkTheme) {
					view.setBackgroundColor(Color.BLACK);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
