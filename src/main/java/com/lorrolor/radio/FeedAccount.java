/*
 * Holds app-wide radio state in one eagerly created instance reached through getInstance. That
 * state is the parsed feed response, the station list, and six parallel per-station arrays that
 * RadioListFragment.setFeedItems fills index by index. It also holds the selection and first-load
 * flags, a bitmap cache keyed by URL, and a per-key JSONArray map. The header date and URL strings
 * and the play/pause button are static, so they are shared apart from the instance.
 * shouldUpdateHeader keeps the last header date in SharedPreferences and reports whether a
 * strictly later one has arrived. The remaining members are plain accessors with no validation or
 * copying.
 */
package com.lorrolor.radio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageButton;

import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.RetrieveFeedResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class FeedAccount {

    /**
     * Created at class load, so getInstance never returns null and every caller shares the same
     * fields; the private constructor prevents any other instance.
     */
    private static FeedAccount ourInstance = new FeedAccount();
    private Context baseContext;
    private PendingIntent crashIntent;
    private String saveFileDir;
    private String strJsonKey;
    private String strJsonKeyPlayer;
    /**
     * Keyed lookup of JSON arrays, created lazily by setTrackArrayDict, so it stays null until the
     * first non-empty key is stored.
     */
    private Map<String, JSONArray> dJsonArray;
    private List<RadioStation> radioStations;
    /**
     * itemIDArray through streamArray are parallel: setFeedItems allocates all six with the
     * station count and fills index i from station i, so one position refers to the same station
     * in each array.
     */
    private String[] itemIDArray;
    private String[] descriptionArray;
    private String[] titleArray;
    private String[] sloganArray;
    private String[] picArray;
    private String[] streamArray;
    private static String sHeaderDate = "";
    private static String sHeaderURL = "";
    private String userid = "";
    private String username = "";
    private String streamurl = "";
    private String itemID = "";
    private String itemName = "";
    private String strCurrentImage;
    private String strCurrentTitle;
    private RetrieveFeedResponse retrieveFeedResponse ;
    private int radioIndex = 0;
    private String currentSingleStationShowImage = "";

    /**
     * Maps an image URL to its downloaded bitmap; nothing here removes entries, and caching the
     * same URL again replaces the earlier bitmap.
     */
    private HashMap<String, Bitmap> imageCacheMap = new HashMap<>();

    private List<Map<String, String>> feedItems;
    /**
     * Stays -1 until a station row is tapped; onItemClick then stores the tapped list position.
     */
    private int selectionIndex = -1;
    /**
     * Starts true so the first onPageSelected triggers a download; that call sets it false, and
     * because the instance is shared, later page selections skip the automatic refresh.
     */
    private boolean firstLoad = true;

    public static void setHeaderDate(String s){
        sHeaderDate = s;
    }
    public static String getHeaderDate(){
        return sHeaderDate;
    }
    public static void setHeaderURL(String s){
        sHeaderURL = s;
    }
    public static String getHeaderURL(){
        return sHeaderURL;
    }

    /**
     * Static, so the button reference is shared independently of the instance; it is null until
     * setRadioPlayBtn is called.
     */
    private static ImageButton playPauseButton = null;
    public static ImageButton getRadioPlayBtn(){
        return playPauseButton;
    }
    public static void setRadioPlayBtn(ImageButton btn){
        playPauseButton = btn;
    }


    public static FeedAccount getInstance(){
        return ourInstance;
    }

    private FeedAccount(){}

    /**
     * Builds the header feed address from the current userid and username joined by a dash; both
     * default to empty strings, so calling this before the setters yields a file name of just the
     * dash.
     */
    public String refreshHeaderURL(){
        return "https://www.feedhost.example/xml/blogs/" + userid + "-" + username + ".xml";
    }

    public void cacheImage(String url, Bitmap bm){
        // Recreates the map when it is null, so caching does not fail on a missing map.
        if (imageCacheMap == null){
            imageCacheMap = new HashMap<>();
        }
        imageCacheMap.put(url, bm);
    }

    /**
     * Returns null both for an unknown URL and when the map is null, so a caller cannot tell a
     * cache miss from an absent cache.
     */
    public Bitmap getImage(String url){
        if (imageCacheMap != null ) {
            return imageCacheMap.get(url);
        } else {
            return null;
        }
    }

    /**
     * Returns false without touching preferences when context is null. On the first call the
     * stored value is absent and reads as "none"; newDate is then saved without parsing and the
     * method returns true. Later calls parse both dates and save newDate only when it is strictly
     * later. An equal or older date returns false and keeps the stored value.
     */
    public boolean shouldUpdateHeader(Context context, String newDate)throws ParseException{
        if (context == null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);

        String storedDate = prefs.getString("lastheaderupdateradio", "none");

        if (storedDate .equalsIgnoreCase("none")) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastheaderupdateradio", newDate);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }else{
            // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
            // rolling them into the next year.
            SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
            simpleDateFormatter.setLenient(false);

            SimpleDateFormat simpleDateFormatterShort = new SimpleDateFormat("M/d/yyyy", Locale.US);
            simpleDateFormatterShort.setLenient(false);

            Log.v(this.getClass().getSimpleName(),"Compare Dates.  Stored = " + storedDate + ". New = " + newDate);

            try {
                Date storedDateObject;
                Date newDateObject;

                // The stored value picks one pattern for both strings: longer than 10 characters
                // means month/day/year with time and AM/PM marker, otherwise month/day/year only.
                // A new date that cannot be read with that pattern throws ParseException.
                if (storedDate.length() > 10){
                    storedDateObject = simpleDateFormatter.parse(storedDate);
                }else{
                    storedDateObject = simpleDateFormatterShort.parse(storedDate);
                }

                //the new date is parsed with the same format as the stored one
                if (storedDate.length() > 10){
                    newDateObject = simpleDateFormatter.parse(newDate);
                }else{
                    newDateObject = simpleDateFormatterShort.parse(newDate);
                }

                if (newDateObject.after(storedDateObject)) {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("lastheaderupdateradio", newDate);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            return false;
        }
    }

    //getters
    public String getSaveFileDir(){
        return saveFileDir;
    }
    public String getStreamURL(){
        return streamurl;
    }
    public String getItemID(){
        return itemID;
    }
    public String getItemName(){
        return itemName;
    }
    public String[] getItemIDArray(){
        return itemIDArray;
    }
    public String[] getDescriptionArray(){ return descriptionArray; }
    public String[] getTitleArray(){ return titleArray; }
    public String[] getSloganArray(){ return sloganArray; }
    public String[] getPicArray(){ return picArray; }
    public String[] getStreamArray(){ return streamArray; }
    public List<Map<String,String>> getFeedItems(){
        return feedItems;
    }
    public int getSelectionIndex(){
        return selectionIndex;
    }
    public boolean getFirstLoad(){
        return firstLoad;
    }
    public Context getBaseContext(){
        return baseContext;
    }
    public PendingIntent getCrashIntent(){
        return crashIntent;
    }
    public String getJsonKey(){
        return strJsonKey;
    }
    public String getJsonKeyPlayer(){
        return strJsonKeyPlayer;
    }
    /**
     * Returns null for a null or empty key, while the map is still null, or for a key that was
     * never stored.
     */
    public JSONArray getTrackArrayDict(String s) {
        if (dJsonArray != null && (s != null && !s.equalsIgnoreCase(""))){
            return dJsonArray.get(s);
        }else{
            return null;
        }
    }
    public String getCurrentSingleStationShowImage(){return currentSingleStationShowImage;}

    //setters
    public void setSaveFileDir(String s){
        saveFileDir = s;
    }
    public void setUserID(String s){
        userid = s;
    }
    public void setUsername(String s){
        username = s;
    }
    public void setStreamURL(String s){
        streamurl = s;
    }
    public void setItemID(String s){
        itemID = s;
    }
    public void setItemName(String s){
        itemName = s;
    }
    public void setFeedItems(List<Map<String,String>> m){
        feedItems = m;
    }
    public void setSelectionIndex(int i){selectionIndex = i; }
    public void setFirstLoad(boolean b){
        firstLoad = b;
    }
    public void setItemIDArray(String[] sArray){
        itemIDArray = sArray;
    }
    public void setDescriptionArray(String[] descArray){
        descriptionArray = descArray;
    }
    public void setTitleArray(String[] titleArray){
        this.titleArray = titleArray;
    }
    public void setSloganArray(String[] sloganArray){
        this.sloganArray = sloganArray;
    }
    public void setPicArray(String[] picArray){
        this.picArray = picArray;
    }
    public void setStreamArray(String[] streamArray){
        this.streamArray = streamArray;
    }
    public void setBaseContext(Context c){
        baseContext = c;
    }
    public void setCrashIntent(PendingIntent p){
        crashIntent = p;
    }
    public void setJsonKey(String s){
        this.strJsonKey = s;
    }
    public void setJsonKeyPlayer(String s){
        this.strJsonKeyPlayer = s;
    }
    /**
     * Null or empty keys are ignored silently; a repeated key replaces its previous array, and a
     * null jArr is stored as the value.
     */
    public void setTrackArrayDict(String s, JSONArray jArr) {
        if (s != null && !s.equalsIgnoreCase("")){
            if (dJsonArray == null){
                dJsonArray = new HashMap<>();
            }

            dJsonArray.put(s, jArr);
        }
    }
    public void setFeedResponse(RetrieveFeedResponse retrieveFeedResponse){
        this.retrieveFeedResponse = retrieveFeedResponse;
    }
    public void setRadioArray(List<RadioStation> radioStations){
        this.radioStations = radioStations;
    }
    public List<RadioStation> getRadioStations() {
        return radioStations;
    }
    public RetrieveFeedResponse getRetrieveFeedResponse(){
        return this.retrieveFeedResponse;
    }
    public void setRadioIndex(int i){
        this.radioIndex = i;
    }
    public int getRadioIndex(){
        return radioIndex;
    }

    public String getCurrentImage() {
        return strCurrentImage;
    }

    public void setCurrentImage(String strCurrentImage) {
        this.strCurrentImage = strCurrentImage;
    }

    public String getCurrentTitle() {
        return strCurrentTitle;
    }

    public void setCurrentTitle(String strCurrentTitle) {
        this.strCurrentTitle = strCurrentTitle;
    }

    public void setCurrentSingleStationShowImage(String strShowImage){this.currentSingleStationShowImage = strShowImage;}

}
