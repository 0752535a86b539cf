/*
 * Runs a single-station live radio screen. It builds the player view from stored owner
 * preferences, fetches the station list, takes the stream URL, name and image of the first
 * station, and starts MediaPlayerService with this fragment registered as the controller's
 * delegate. The service's callbacks for loading, playing, pause, stop, error and metadata come
 * back into setLoading, the play/pause image and the title view, and each metadata change adds a
 * timestamped title to recentlyPlayedMap. Setup is lazy: setUserVisibleHint calls setupRadio once,
 * and setupRadio plays through loadCurrentTrack only when the bAutoPlayRadio resource is "Y". The
 * header link and its freshness come from XML, read either from the cached blogs.xml file or from
 * a network check in RefreshHeaderTask.
 */
package com.lorrolor.radio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveBlogsXML;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.music.RecentlyPlayedActivity;
import com.lorrolor.music.RecordMessageActivity;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.RetrieveFeedResponse;
import com.lorrolor.networking.models.Show;
import com.lorrolor.sr.SongRequestActivity;
import com.lorrolor.util.extenstion.GetCurrentPlayingShowKt;
import com.lorrolor.util.extenstion.ParseRetrieveFeedResponseKt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the delegate for three callback sources: the cached-file loader (blogs.xml), the media
 * player service's playback events and the blogs XML refresh that refreshSettings starts.
 */
public class RadioFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate,
        MediaPlayerService.MediaPlayerServiceDelegate, RetrieveBlogsXML.RetrieveBlogsXMLDelegate {

    /**
     * Used as both the connect and the read timeout of the header check, in milliseconds: 20 s
     * becomes 20000 ms.
     */
    private static final int timeoutSeconds = 20;
    /**
     * The notification id this fragment cancels on pause, end, stop, error and destroy.
     */
    public static final int NOTIFICATION_ID = 10;
    /**
     * Starts empty. The feed callbacks set it from preferences and then from the first station's
     * name. updateMetadata uses it as the title when the metadata is blank.
     */
    private String mStreamName = "";
    /**
     * Set by parseHeaderURL from the link attribute. The album image click listener reads this
     * field when the click happens, so a later parse changes where an earlier listener goes.
     */
    private String strHeaderLink;
    private ImageView albumImageView;
    private ProgressBar loadingBar;
    private ImageButton playPauseButton;
    /**
     * The last station bitmap, taken from the cached radio_photo.jpg or from Glide. It is passed
     * to updateSongImage as the fallback artwork.
     */
    private Bitmap imgRadioStation;
    /**
     * Becomes true right after setUserVisibleHint runs setupRadio, which stops that method from
     * running setup again.
     */
    private boolean isRadioSetUp = false;
    /**
     * Set when a visible hint arrives that cannot start setup. onCreateView replays the hint if
     * setup has still not run.
     */
    private boolean isStreamPending = false;
    private LoadBannerTask bannerAd;
    /**
     * Created anew by each loadCurrentTrack call. updateSeekBarProgress posts its one-second ticks
     * here, so that method depends on loadCurrentTrack having run first.
     */
    private Handler handler;
    /**
     * Keys are System.currentTimeMillis at the moment a title changed and values are the titles.
     * Two titles stored in the same millisecond keep only the second. startMediaPlayer clears the
     * map when a new non-empty stream is loaded.
     */
    private HashMap<Long, String> recentlyPlayedMap = new HashMap<>();
    /**
     * Cleared at the start of loadCurrentTrack and set by startMediaPlayer. onCreateView shows the
     * cached image only while it is false.
     */
    private Boolean isLoadUrlStreamSuccess = false;
    private Button requestButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the resource user id and name on the FeedAccount singleton before any feed or
        // header code reads them.
        super.onCreate(savedInstanceState);
        FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
        View view = inflater.inflate(R.layout.listen_live_large, container, false);
        // Default shared preferences, where the server settings have been saved under OWNER_ keys.
        // They decide the request button, the recording button and the player colours.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView tv = view.findViewById(R.id.titleTextViewPlayerRadio);
        if (tv != null) {
            tv.setText(mStreamName);
            tv.setSelected(true);
        }
        loadingBar = view.findViewById(R.id.listProgressBarRadio);
        albumImageView = view.findViewById(R.id.albumImageViewRadio);
        playPauseButton = view.findViewById(R.id.playPauseButtonRadio);
        requestButton = view.findViewById(R.id.requestButtonLarge);

        // Defaults are "" and "0", so the request button is set up only when OWNER_SONG_REQUESTS
        // equals "Y" in any case and the design value is exactly "1". Otherwise it keeps the
        // visibility the layout gives it.
        String sr = sp.getString("OWNER_SONG_REQUESTS", "");
        String srDesign = sp.getString("OWNER_SONG_REQUESTS_DESIGN", "0");
        if (sr.equalsIgnoreCase("Y") && srDesign.equals("1")) {
            String requestButtonColor = sp.getString("OWNER_SONG_REQUESTS_COLOR", "");
            String requestButtonText = sp.getString("OWNER_SONG_REQUESTS_TEXT", "");

            if (!requestButtonText.isEmpty()) {
                requestButton.setText(requestButtonText);
            }
            if (!requestButtonColor.isEmpty()) {
                // The colour is stored without its hash, so "FF5722" becomes "#FF5722" for
                // Color.parseColor.
                String color = "#" + requestButtonColor;
                requestButton.setBackgroundColor(Color.parseColor(color));
            }
            requestButton.setVisibility(View.VISIBLE);
            requestButton.setOnClickListener(v -> startActivity(new Intent(getContext(), SongRequestActivity.class)));
        }

        FeedAccount.setRadioPlayBtn(playPauseButton);
        // Shows the image that cacheRadioStationImage wrote after an earlier Glide load, so the
        // screen has artwork before the network answers. When the image is shown, the cached
        // blogs.xml is also loaded, and loadCachedFileComplete parses it to restore the header
        // link.
        if (getActivity().getFileStreamPath("radio_photo.jpg").exists()) {
            FileInputStream in = null;
            try {
                in = getActivity().openFileInput("radio_photo.jpg");
                // BitmapFactory.decodeStream returns null when the file cannot be decoded, and
                // setting a null bitmap leaves the image view empty.
                imgRadioStation = BitmapFactory.decodeStream(in);
                if (albumImageView != null && !isLoadUrlStreamSuccess) {
                    albumImageView.setImageBitmap(imgRadioStation);
                    LoadCachedFileTask task = new LoadCachedFileTask(this, getActivity(), "blogs.xml");
                    task.execute();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Keeps a reference to the fragment because inside the anonymous listener `this` is the
        // listener, and the delegate check needs the fragment.
        RadioFragment fragment = this;
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles play and pause only when a service exists, is prepared and still reports
                // this fragment as its delegate. In every other case, such as after another player
                // took the service, the station list is fetched again and a fresh stream starts.
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(fragment)) {
                    MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                } else {
                    loadCurrentTrack();
                }
            }
        });
        // A tap anywhere on the top frame behaves like a tap on the play/pause button.
        view.findViewById(R.id.topFrame).setOnClickListener(this::btnTopFrame_onClick);

        // Covers a visible hint that came while the fragment was not yet added: replaying it here
        // lets setupRadio run now that the fragment is attached.
        if (isStreamPending && !isRadioSetUp) {
            this.setUserVisibleHint(true);
        }

        try {
            String color = sp.getString("OWNER_MUSIC_PLAYER_COLOR", "");

            // An empty preference falls back to the action bar colour resource with its hash
            // removed, so both paths give a bare hex string for the "#" prefix below.
            if (color != null && color.equalsIgnoreCase("")) {
                color = getResources().getString(R.string.action_bar_bg_color).replace("#", "");
            }
            // Gradient from the player color down to a darker shade of it
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor("#" + color), hsv);
            // Halving the HSV value keeps hue and saturation and darkens the colour, for example a
            // value of 0.8 becomes 0.4.
            hsv[2] *= 0.5f;
            int darkColor = Color.HSVToColor(hsv);
            View surroundingView = view.findViewById(R.id.musicPlayerBackgroundRadio);
            if (surroundingView != null) {
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#" + color), darkColor});
                shape.setCornerRadius(0);
                surroundingView.setBackground(shape);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton recentlyPlayedActivity = view.findViewById(R.id.recentlyPlayedActivityButtonRadio);
        ImageButton recordMessageActivity = view.findViewById(R.id.recordMessageActivityButtonRadio);
        TextView programScheduleButton = view.findViewById(R.id.program_schedule_button_single);

        // The history map goes to the recently played screen as a serializable HashMap extra,
        // together with the stream name and the single-station flag.
        if (recentlyPlayedActivity != null) {
            recentlyPlayedActivity.setVisibility(View.VISIBLE);
            recentlyPlayedActivity.setOnClickListener(v -> {
                Log.d(getClass().getSimpleName(), recentlyPlayedMap.size() + recentlyPlayedMap.toString());
                startActivity(new Intent(getActivity(), RecentlyPlayedActivity.class)
                        .putExtra("recentlyPlayedList", recentlyPlayedMap)
                        .putExtra("isSingleStation", true)
                        .putExtra("streamName", mStreamName));
            });
        }

        if (recordMessageActivity != null) {
            String sRecordingStr = sp.getString("OWNER_RADIO_RECORDING", "");
            // The record-message button appears only when OWNER_RADIO_RECORDING is "Y" in any
            // case. Otherwise it is removed from the layout with GONE.
            if (sRecordingStr.equalsIgnoreCase("Y")) {
                recordMessageActivity.setVisibility(View.VISIBLE);
                recordMessageActivity.setOnClickListener(v -> startActivity(new Intent(getActivity(), RecordMessageActivity.class)
                        .putExtra("isSingleStation", true)));
            } else {
                recordMessageActivity.setVisibility(View.GONE);
            }
        }

        // The schedule button is always shown and always opens the schedule in single-station
        // mode.
        programScheduleButton.setVisibility(View.VISIBLE);
        programScheduleButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), RadioProgramScheduleActivity.class);
            intent.putExtra("isSingleStation", true);
            getActivity().startActivity(intent);
        });

        return view;
    }

    /**
     * Refreshes the screen each time the page is selected. It sets the controller text and the
     * action bar title, fills an empty title view, shows the spinner that RefreshHeaderTask hides
     * when it finishes, sets up the banner and logs an analytics event.
     */
    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        if (getActivity() != null) {
            MediaPlayerController.getInstance().setMediaText(mStreamName);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mStreamName);
        }

        if (getView() != null) {
            // Only an empty title is replaced, so a track title already set by updateMetadata
            // stays.
            String existingTitle = (String) ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
            if (existingTitle.equalsIgnoreCase("")) {
                ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
            }

            // The spinner is looked up under the album image's parent, the same place
            // onPostExecute hides it.
            View imageParent = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
            if (imageParent != null) {
                ProgressBar progressBar = imageParent.findViewById(R.id.listProgressBarRadio);
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            }
        }

        // A new task is needed on every call because an AsyncTask instance can be executed only
        // once.
        new RefreshHeaderTask().execute();

        //----> Load Banner Ad
        if (bannerAd == null) {
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        } else {
            bannerAd.makeSureAdViewIsVisible();
        }

        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_RADIOPLAYER));
    }

    /**
     * While loading, the button is disabled and dimmed to alpha 170 of 255, about 67 percent, and
     * shows the pause icon. Leaving the loading state always restores the play icon, so callers
     * that are playing must set the pause icon afterwards.
     */
    public void setLoading(boolean isLoading) {
        if (loadingBar != null) {
            if (isLoading) {
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }

        if (playPauseButton != null) {
            if (isLoading) {
                playPauseButton.setClickable(false);
                playPauseButton.setFocusable(false);
                playPauseButton.setEnabled(false);
                playPauseButton.setImageAlpha(170);
                playPauseButton.setImageResource(R.drawable.btn_pause_radio);
            } else {
                playPauseButton.setClickable(true);
                playPauseButton.setFocusable(true);
                playPauseButton.setEnabled(true);
                playPauseButton.setImageAlpha(255);
                playPauseButton.setImageResource(R.drawable.btn_play_radio);
            }
        }
    }

    /**
     * Starts the stream from scratch. It shows the loading state, closes the mini player when
     * bMiniPlayer is "Y", fetches radiolist.json and picks the first station's values. It then
     * starts the service and loads the station image with Glide, caching that image for the next
     * view. Without a connection it offers a dialog whose retry runs this method again.
     */
    public void loadCurrentTrack() {
        setLoading(true);
        isLoadUrlStreamSuccess = false;
        // The host activity must be a BVActivity. Any other host makes this cast throw
        // ClassCastException.
        BVActivity activity = (BVActivity) getActivity();
        if (activity != null && activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            try {
                ((BVActivity) getActivity()).unloadMiniPlayer();
                if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                    MediaPlayerController.getInstance().getMediaPlayerService().setPlayerOpen(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // new Handler() binds to the looper of the thread that calls loadCurrentTrack, and the
        // seek-bar ticks run there.
        handler = new Handler();
        String strURL = getResources().getString(R.string.url_getRadioList);
        // String.replace swaps every literal USERID and USERNAME placeholder in the resource URL
        // for the resource values.
        strURL = strURL.replace("USERID", getResources().getString(R.string.userid));
        strURL = strURL.replace("USERNAME", getResources().getString(R.string.username));

        //Check for internet connection first
        if (CommonFunctions.HasInternetConnection(requireContext())) {
            RetrieveFeedTask task = new RetrieveFeedTask(
                    returnValue -> {
                        // The fragment may have left its activity while the list was loading.
                        if (getActivity() == null || getView() == null) {
                            return;
                        }
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String streamUrl = null;
                        String picImageUrl = null;

                        //Populate radio stream url and station name
                        try {
                            // Each value starts from its preference, or from the resource default.
                            // A station value replaces it only when it is non-null, non-empty and
                            // not the text "null" in any case.
                            streamUrl = sp.getString("OWNER_AUDIOSTREAM", getResources().getString(R.string.listenlive));
                            picImageUrl = FeedAccount.getHeaderURL();
                            mStreamName = sp.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));

                            // Update FeedResponse and RadioList
                            RetrieveFeedResponse feedResponse = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(returnValue);
                            FeedAccount.getInstance().setFeedResponse(feedResponse);
                            FeedAccount.getInstance().setRadioArray(feedResponse.getRadioList());

                            // Only the first station is used. An empty list throws here, and the
                            // catch below keeps the preference values already assigned.
                            RadioStation station = feedResponse.getRadioList().get(0);
                            if (station.getStreamUrl() != null && (!station.getStreamUrl().isEmpty() && !station.getStreamUrl().equalsIgnoreCase("null"))) {
                                streamUrl = station.getStreamUrl();
                            }

                            if (station.getRadioImageUrl() != null && (!station.getRadioImageUrl().isEmpty() && !station.getRadioImageUrl().equalsIgnoreCase("null"))) {
                                picImageUrl = station.getRadioImageUrl();
                            }

                            if (station.getName() != null && (!station.getName().isEmpty() && !station.getName().equalsIgnoreCase("null"))) {
                                mStreamName = station.getName();
                            }
                        } catch (Exception e) {
                            Log.e("RadioFragment", "Error occurred with parsing retrieve feed response");
                            e.printStackTrace();
                        }

                        //Set stream name/title
                        MediaPlayerController.getInstance().setMediaText(mStreamName);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mStreamName);
                        String existingTitle = (String) ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
                        if (existingTitle.equalsIgnoreCase("")) {
                            ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
                        }

                        //Start media player with stream url
                        if (streamUrl != null) {
                            startMediaPlayer(activity, streamUrl);
                        } else {
                            Log.w("RadioFragment", "Error occurred retrieving stream url");
                        }

                        View imageParent = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
                        if (imageParent != null) {
                            // Shows the image's progress bar until Glide reports success or
                            // failure, and both target callbacks hide it again.
                            ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        }

                        //Use Glide to fetch radio image url and implement via custom target to set view
                        //on resolve and save bitmap to cache
                        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (imageParent != null) {
                                    ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                }
                                albumImageView.setImageBitmap(resource);
                                imgRadioStation = resource;
                                cacheRadioStationImage(resource);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                if (imageParent != null) {
                                    ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                }
                            }
                        };
                        // Inside the lambda `this` is the fragment, so Glide ties the request to
                        // the fragment's lifecycle.
                        Glide.with(this)
                                .asBitmap()
                                .load(picImageUrl)
                                .into(target);
                    },
                    getActivity(),
                    "",
                    "",
                    "radiolist.json");
            task.execute(strURL);
        } else {
            // No connection: the dialog's "try again" runs this whole method again, and "close"
            // only dismisses the dialog.
            isLoadUrlStreamSuccess = false;
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(R.string.info_no_internet_connection)
                    .setNegativeButton(getString(R.string.try_again), (dialog, which) -> loadCurrentTrack())
                    .setPositiveButton(getString(R.string.closeButton), (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * Write current Radio Station Image to Cache
     * @param resource current radio station image
     */
    private void cacheRadioStationImage(Bitmap resource) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE overwrites any earlier radio_photo.jpg in app-private storage. JPEG
            // quality 100 keeps the most detail at the cost of file size.
            fos = getActivity().openFileOutput("radio_photo.jpg", Context.MODE_PRIVATE);
            resource.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startMediaPlayer(BVActivity activity, String streamUrl) {
        // Set before the empty check, so an empty URL also counts as a loaded stream for
        // onCreateView's cached-image test.
        isLoadUrlStreamSuccess = true;
        Log.i(getClass().getSimpleName(), "Load Stream: " + streamUrl);

        // An empty URL means the settings are stale. refreshSettings reloads them, and its
        // callback runs setupRadio again; the early return also keeps the history.
        if (streamUrl.equalsIgnoreCase("")) {
            refreshSettings();
            return;
        } else {
            try {
                CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_RADIOPLAYER));
                if (activity != null) {
                    // The delegate is registered before the service starts so that its first
                    // callbacks already reach this fragment.
                    MediaPlayerController.getInstance().setDelegate(this);

                    Intent intent = new Intent(activity, MediaPlayerService.class);
                    intent.putExtra("url", streamUrl);
                    intent.putExtra("metadata", true);
                    intent.putExtra("notification_controls", false);

                    // From API 26 (Oreo) a service started this way has to be a foreground
                    // service, so startForegroundService is used there and startService below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
            } catch (Exception e) {
                // A failure to start clears the loading state and shows the error dialog on the UI
                // thread.
                setLoading(false);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle("Error")
                                .setMessage("There was an error playing the stream. Please try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
                e.printStackTrace();
            }
        }

        // The play history starts over for each new non-empty stream, even when starting the
        // service failed.
        recentlyPlayedMap.clear();
    }

    @Override
    public void onResume() {
        // Resume the AdView.
        if (bannerAd != null) {
            // Keeps the banner's ad view in step with the fragment's resume and pause.
            bannerAd.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy()");

        // Destroys the banner and drops it so that no later call reuses a destroyed task.
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }

        // Declare the NotificationManager.
        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            // Cancel the persistent notification.
            nMgr.cancel(NOTIFICATION_ID);
        }

        // A stream that is still playing is reset when the fragment goes away, and a paused one is
        // left as it is.
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            if (MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()) {
                MediaPlayerController.getInstance().getMediaPlayerService().reset();
            }
        }

        super.onDestroy();
    }

    /**
     * Shows the elapsed time while the service plays and schedules itself again one second later.
     * The chain ends on the first tick where the service is missing or not playing.
     */
    public void updateSeekBarProgress() {
        // Check if the media player is not null and is currently playing
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlaying()) {
            try {

                // Get the current position of the media player in milliseconds
                long currentPosition = MediaPlayerController.getInstance().getMediaPlayerService().getCurrentPosition();

                // Convert the current position from milliseconds to seconds
                currentPosition /= 1000;

                // Calculate the minutes and seconds from the current position
                long minutes = currentPosition / 60;
                // Worked example: 125000 ms becomes 125 s, then 2 minutes and 5 seconds, shown as
                // "2:05" because seconds under 10 get a leading zero.
                long seconds = currentPosition % 60;

                // Check if the view is not null
                if (getView() != null) {
                    // Get the TextView for displaying the time elapsed
                    TextView tv = getView().findViewById(R.id.timeElapsedTextViewRadio);

                    // Check if the TextView is not null
                    if (tv != null) {
                        // Set the text of the TextView to the current time elapsed
                        tv.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                    }
                }

                // Update the SeekBar in every second
                Runnable nextUpdate = new Runnable() {
                    public void run() {
                        updateSeekBarProgress();
                    }
                };
                handler.postDelayed(nextUpdate, 1000);

            } catch (Exception e) {
                // Print the stack trace if an exception occurs
                e.printStackTrace();
            }
        }
    }

    @Override
    public void trackUpdated(int trackIndex) {
    }

    @Override
    public void updateDuration(long duration) {
    }

    public void trackStartedLoading() {
        // The service reports buffering, so the button is disabled until playback starts.
        setLoading(true);
    }

    public void trackStartedPlaying() {
        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

        // setLoading(false) sets the play icon, so the pause icon chosen below has to come after
        // it.
        try {
            // Set loading to false as the track has started playing
            setLoading(false);

            // If the fragment's view is not null
            if (getView() != null) {
                // Get the ImageButton for Play/Pause
                ImageButton button = getView().findViewById(R.id.playPauseButtonRadio);
                // Set the image for Play/Pause button based on the app's configuration
                String musicPlayerStyle = getResources().getString(R.string.bMusicPlayerLarge);
                // bMusicPlayerLarge "Y" uses the large radio pause icon, and any other value uses
                // the flat one.
                if (musicPlayerStyle.equals("Y")) {
                    button.setImageResource(R.drawable.btn_pause_radio);
                } else {
                    button.setImageResource(R.drawable.pause_flat);
                }

                // Read the title of the current track
                TextView tv = getView().findViewById(R.id.titleTextViewPlayerRadio);
                if (tv != null) {
                    String title = (String) tv.getText();
                }
            }

            // Set the artwork image from the album image view
            Bitmap albumImg = null;

            if (albumImageView != null) {
                // The cast assumes the album view holds a BitmapDrawable, and any other drawable
                // throws into the catch, so no artwork is passed on. A view without a drawable
                // gives null here and falls through to the launcher icon.
                BitmapDrawable bd = ((BitmapDrawable) albumImageView.getDrawable());

                if (bd != null) {
                    // Scales the artwork to 100 by 100 pixels without filtering before handing it
                    // to the controller.
                    albumImg = Bitmap.createScaledBitmap(bd.getBitmap(), 100, 100, false);
                }
            }

            if (getActivity() == null) {
                return;
            }
            // If artwork is null, set the default launcher icon as artwork
            if (albumImg == null) {
                albumImg = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_launcher)).getBitmap();
            }

            // Pass the artwork to the media player controller
            MediaPlayerController.getInstance().setImg(albumImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the elapsed-time ticks start even when setting the artwork failed.
        updateSeekBarProgress();
    }

    public void trackPaused() {
        //update image on music player control button
        if (playPauseButton != null) {
            // Shows the play icon and removes the notification with the shared id.
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }
        if (getActivity() != null) {
            // Cancel the notification
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.cancel(NOTIFICATION_ID);
            }
        }
    }

    @Override
    public void trackEndedPlaying() {
        // Besides the icon and the notification, ending also clears any loading state left from
        // buffering.
        Log.i(getClass().getSimpleName(), "trackEndedPlaying");
        // Update the button image to play
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }

        if (getActivity() != null) {
            // Cancel the notification
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nMgr != null) {
                nMgr.cancel(NOTIFICATION_ID);
            }
        }
        // Set the loading indicator to false
        setLoading(false);
    }

    /**
     * Shows the service's what and extra codes and its message in the dialog, for example
     * (1/-5/msg), then resets the button state and the service's track index.
     */
    public void trackError(int what, int extra, final String err) {
        try {
            if (getActivity() != null) {
                // Cancel the notification
                NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (nMgr != null) {
                    nMgr.cancel(NOTIFICATION_ID);
                }
            }

            // Show an alert dialog with an error message
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" +
                            what + "/" + extra + "/" + err +
                            "). \n\nPlease try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the dialog could not be shown, so the button never stays disabled after
        // an error.
        setLoading(false);

        //update image on music player control button
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }

        // Set the track index to -1
        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
            MediaPlayerController.getInstance().getMediaPlayerService().setTrackIndex(-1);
        }
    }

    public void trackStopped() {
        // Restores the play icon and cancels the notification without touching the loading state.
        Log.i(getClass().getSimpleName(), "trackStopped()");
        //Set the playPause button image to play
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.btn_play_radio);
        }

        // Cancel the notification
        if (getActivity() != null) {
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(NOTIFICATION_ID);
        }
    }

    public void btnTopFrame_onClick(View view) {
        // callOnClick runs the attached listener directly, without the sound and accessibility
        // event that performClick adds.
        ImageButton button = getView().findViewById(R.id.playPauseButtonRadio);
        button.callOnClick();
    }

    /**
     * Checks in the background whether a newer header image exists and gives back its URL, or
     * null. onPostExecute only hides the spinner, and the work with a visible effect is
     * parseHeaderURL installing the header link listener.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String sHeaderURL = null;
            String refreshCheckURL = null;

            Log.v(getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());

            //Check if we already have Date and URL
            if ((!FeedAccount.getHeaderDate().equalsIgnoreCase("")) && (!FeedAccount.getHeaderURL().equalsIgnoreCase(""))) {
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");

                boolean bRefreshHeader = true;
                try {
                    bRefreshHeader = FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate());
                    if (bRefreshHeader) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        sHeaderURL = FeedAccount.getHeaderURL();
                    } else {
                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                        sHeaderURL = null;
                    }
                } catch (ParseException e) {
                    // On a date that cannot be parsed, sHeaderURL stays null, so nothing is
                    // reported as new.
                    e.printStackTrace();
                    Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                }

            } else {
                //We dont have the needed values.  Get them to check for header and compare URL
                refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

                // A null check URL skips the network and returns null.
                if (refreshCheckURL != null) {
                    InputStream is = null;
                    try {
                        URL url = new URL(refreshCheckURL);
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        is = connection.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops the line breaks, so text split across lines is joined
                            // with no separator before it is parsed.
                            sb.append(line);
                        }
                        reader.close();
                        sHeaderURL = parseHeaderURL(sb.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(is != null) {
                            try {
                                //if the InputStream is still open, close it
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return sHeaderURL;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user may have left the player while the header was checked.
            if (getView() == null) {
                return;
            }

            View imageParent = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
            if (imageParent != null) {
                ProgressBar progressBar = imageParent.findViewById(R.id.listProgressBarRadio);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the XML with a pull parser and handles only radiophoto elements. A link attribute
     * makes the album image open that URL, and a lastupdate that is not newer ends the parse with
     * null. Otherwise the first non-whitespace text inside radiophoto is returned as the new
     * header URL. Example: <radiophoto link="L" lastupdate="D">U</radiophoto> returns "U" when D
     * is newer.
     */
    private String parseHeaderURL(String xml) throws Exception {
        Log.v(getClass().getSimpleName(), "parseHeaderURL");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        // With namespace processing off, attribute lookups below can pass a null namespace and
        // match plain attribute names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        parser.setInput(new StringReader(xml));

        boolean bRefreshHeader = true;

        int eventType = parser.getEventType();
        String name = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // TEXT events have no name, so `name` keeps the last tag seen and text is attributed
            // to the element around it.
            if (parser.getName() != null) name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("radiophoto")) {
                        //Loop through each attribute to see if we have a href link
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attrName = parser.getAttributeName(i);

                            if (attrName.equalsIgnoreCase("link")) {
                                strHeaderLink = parser.getAttributeValue(null, attrName);
                                if (!strHeaderLink.equalsIgnoreCase("")) {
                                    //New handler and update UI since we are inside a background thread
                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            albumImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(strHeaderLink));
                                                    // Opens the header link with ACTION_VIEW in whatever
                                                    // app handles that URI.
                                                    startActivity(intent);
                                                    CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_LAUNCH_HEADER_LINK));
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            if (attrName.equalsIgnoreCase("lastupdate")) {
                                String sHeaderDate = parser.getAttributeValue(null, attrName);

                                // shouldUpdateHeader can throw ParseException, which leaves
                                // through this method's throws clause to its callers.
                                if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), sHeaderDate)) {
                                    Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                    bRefreshHeader = false;
                                }
                            }
                        }
                    }
                    // Checked after the attribute loop, so a link that appears on the same element
                    // is still installed before the early null return.
                    if (!bRefreshHeader) {
                        return null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Returns only while the header counts as newer and the text is not
                    // whitespace, which skips the indentation between tags.
                    if (name.equalsIgnoreCase("radiophoto") && bRefreshHeader && (!parser.isWhitespace())) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        return parser.getText();
                    }
                    break;
            }
            eventType = parser.next();
        }

        Log.v(getClass().getSimpleName(), "Reached End of Document so Return");

        return null;
    }

    /**
     * Takes a new stream title. A blank one falls back to the station name and is also set as the
     * media title. It then works out whether the title or the current show's picture changed. Only
     * a change refreshes the artwork and adds a history entry, and the title view is always
     * updated on the UI thread.
     */
    @Override
    public void updateMetadata(String titleMeta) {
        // Check if activity is null and return if it is
        if (getActivity() == null) {
            return;
        }

        //Get current title
        String tempTitle = "";
        TextView titleTextView;
        if (getView() != null) {
            titleTextView = getView().findViewById(R.id.titleTextViewPlayerRadio);
            if (titleTextView != null) {
                tempTitle = titleTextView.getText().toString();
            }
        }

        //Setup new title
        boolean setMediaTitle = false;
        // A null or empty title becomes the stream name, and updateSongImage is told the media
        // title has already been set.
        if (titleMeta == null || titleMeta.equalsIgnoreCase("")) {
            titleMeta = mStreamName;
            MediaPlayerController.getInstance().setMediaTitle(titleMeta);
            setMediaTitle = true;
        } else {
            titleMeta = CommonFunctions.removeExtraSpaces(titleMeta);
        }

        //Refresh current show image url and picture
        boolean isSameShowPicture = false;
        FeedAccount feedAccount = FeedAccount.getInstance();
        Show updateShow = null;
        // The show on air comes from the first station's schedule. Its picture is compared with
        // the show image FeedAccount holds for the single station.
        List<RadioStation> radioStations = feedAccount.getRadioStations();
        if (radioStations != null) {
            RadioStation station = radioStations.get(0);
            updateShow = GetCurrentPlayingShowKt.getCurrentPlayingShow(station.getShows());
        }
        if (updateShow != null) {
            String activePictureUrl = feedAccount.getCurrentSingleStationShowImage();
            isSameShowPicture = Objects.equals(activePictureUrl, updateShow.getPicture());
        }

        // The title comparison ignores case: a view showing "Song A" and metadata "song a" only
        // counts as a change when the show picture differs.
        if (!tempTitle.equalsIgnoreCase(titleMeta) || (updateShow != null && !isSameShowPicture)) {
            Log.d(getClass().getSimpleName(), "Metadata Title has changed");
            MusicPlayerFunctions.updateSongImage(titleMeta, requireActivity(),
                    false, albumImageView, imgRadioStation, setMediaTitle, null, false);
            recentlyPlayedMap.put(System.currentTimeMillis(), titleMeta);
        }

        // The lambda needs an effectively final copy, because titleMeta is reassigned above.
        String finalTitleMeta = titleMeta;
        getActivity().runOnUiThread(() -> {
            if (getView() != null) {
                TextView titleView = getView().findViewById(R.id.titleTextViewPlayerRadio);
                if (titleView != null) {
                    titleView.setText(finalTitleMeta);
                }
            }
        });
    }

    /**
     * Gives the text the title view shows, or the stream name when the view has no title TextView.
     */
    public String getCurrentTitle() {
        String title = mStreamName;
        TextView tv = getView().findViewById(R.id.titleTextViewPlayerRadio);
        if (tv != null) {
            title = (String) tv.getText();
        }

        return title;
    }

    /**
     * Shows the loading state and asks RetrieveBlogsXML for fresh settings. Its result arrives in
     * finishedBlogsXML.
     */
    private void refreshSettings() {
        setLoading(true);
        RetrieveBlogsXML retrieveBlogsXML = new RetrieveBlogsXML(getActivity(), this, "");
        retrieveBlogsXML.execute("");
    }

    public void finishedBlogsXML(List<Map<String, String>> result) {
        // Reapplies the titles, the header check and the banner before the result is examined,
        // then clears the loading state.
        onPageSelected();
        setLoading(false);

        if (getActivity() == null) {
            return;
        }

        // A null result means the settings could not be fetched. The dialog's retry starts
        // refreshSettings again, and any other result goes on to setupRadio.
        if (result == null) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Refresh Needed")
                    .setMessage("In order to play this station, this app needs the latest settings from the server.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            refreshSettings();
                        }
                    })
                    .show();
        } else {
            setupRadio();
        }
    }

    /**
     * Uses the same station list request and value choice as loadCurrentTrack but does not start
     * the service. It hands the stream URL to startAutoPlay and shows the station image without
     * caching it. Offline, its dialog retries through loadCurrentTrack.
     */
    private void setupRadio() {
        //Check for internet connection first
        if (CommonFunctions.HasInternetConnection(requireContext())) {
            String strURL = getResources().getString(R.string.url_getRadioList);
            strURL = strURL.replace("USERID", getResources().getString(R.string.userid));
            strURL = strURL.replace("USERNAME", getResources().getString(R.string.username));

            RetrieveFeedTask task = new RetrieveFeedTask(
                    returnValue -> {
                        // The fragment may have left its activity while the list was loading.
                        if (getActivity() == null || getView() == null) {
                            return;
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String picImageUrl = null;
                        String streamUrl = null;

                        //Populate radio stream url and station name
                        try {
                            streamUrl = sp.getString("OWNER_AUDIOSTREAM", getResources().getString(R.string.listenlive));
                            picImageUrl = FeedAccount.getHeaderURL();
                            mStreamName = sp.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));

                            // Update FeedResponse and RadioList
                            RetrieveFeedResponse feedResponse = ParseRetrieveFeedResponseKt.parseRetrieveFeedResponse(returnValue);
                            FeedAccount.getInstance().setFeedResponse(feedResponse);
                            FeedAccount.getInstance().setRadioArray(feedResponse.getRadioList());

                            RadioStation station = feedResponse.getRadioList().get(0);
                            if (station.getStreamUrl() != null && (!station.getStreamUrl().isEmpty() && !station.getStreamUrl().equalsIgnoreCase("null"))) {
                                streamUrl = station.getStreamUrl();
                            }

                            if (station.getRadioImageUrl() != null && (!station.getRadioImageUrl().isEmpty() && !station.getRadioImageUrl().equalsIgnoreCase("null"))) {
                                picImageUrl = station.getRadioImageUrl();
                            }

                            if (station.getName() != null && (!station.getName().isEmpty() && !station.getName().equalsIgnoreCase("null"))) {
                                mStreamName = station.getName();
                            }
                        } catch (Exception e) {
                            Log.e("RadioFragment", "Error occurred with parsing retrieve feed response");
                            e.printStackTrace();
                        }

                        //Set stream name/title
                        MediaPlayerController.getInstance().setMediaText(mStreamName);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mStreamName);
                        String existingTitle = (String) ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
                        if (existingTitle.equalsIgnoreCase("")) {
                            ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
                        }

                        //Start media player with stream url
                        if (streamUrl != null) {
                            // startAutoPlay either starts playback through loadCurrentTrack, which
                            // fetches the list once more, or reports an unconfigured stream.
                            startAutoPlay(streamUrl);
                        } else {
                            Log.w("RadioFragment", "Error occurred retrieving stream url");
                        }

                        View imageParent = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
                        if (imageParent != null) {
                            ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        }

                        //Use Glide to fetch radio image url and implement via custom target to set view
                        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (imageParent != null) {
                                    ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                }
                                albumImageView.setImageBitmap(resource);
                                imgRadioStation = resource;
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                if (imageParent != null) {
                                    ProgressBar progressBar = imageParent.findViewById(R.id.progressBar);
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                }
                            }
                        };
                        Glide.with(this)
                                .asBitmap()
                                .load(picImageUrl)
                                .into(target);
                    },
                    getActivity(),
                    "",
                    "",
                    "radiolist.json");
            task.execute(strURL);
        } else {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(R.string.info_no_internet_connection)
                    .setNegativeButton(getString(R.string.try_again), (dialog, which) -> loadCurrentTrack())
                    .setPositiveButton(getString(R.string.closeButton), (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * With a non-empty URL, playback starts only when bAutoPlayRadio is "Y", and otherwise the
     * screen waits for the button. An empty URL opens a "Station Offline" dialog whose Report
     * button emails the owner.
     */
    private void startAutoPlay(String streamUrl) {
        if (!streamUrl.equalsIgnoreCase("")) {
            boolean bAutoPlayRadio = getActivity().getResources().getString(R.string.bAutoPlayRadio).equalsIgnoreCase("Y");
            if (bAutoPlayRadio) {
                loadCurrentTrack();
            }
        } else {
            if (getActivity() == null) {
                return;
            }

            if (streamUrl.equalsIgnoreCase("")) {
                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("Station Offline")
                        .setMessage("The Streaming URL isn't configured for this station.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Report", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The report goes to the stored owner email, or to the email
                                // resource when none is stored.
                                String sEmail = sp.getString("OWNER_EMAIL", "");

                                if (sEmail.equalsIgnoreCase("")) {
                                    if (getActivity() != null) {
                                        sEmail = getActivity().getResources().getString(R.string.email);
                                    }
                                }

                                String sVersionStr = "";

                                try {
                                    if (getActivity() != null) {
                                        PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                        // versionName stays "" if the package lookup fails, and
                                        // the report is sent anyway.
                                        sVersionStr = pi.versionName;
                                    }
                                } catch (PackageManager.NameNotFoundException e1) {
                                }

                                // The body names the device maker, model, Android release and app
                                // version so the recipient can see where the failure happened.
                                String sBody = "Unable to play station because the Streaming URL isn't configured. \n\n Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nDevice Build: " + Build.VERSION.RELEASE + "\nVersion: " + sVersionStr + "\n-----\n\n";
                                CommonFunctions.sendEmail(getActivity(), sEmail, "ERROR: Station Offline", sBody);
                            }
                        })
                        .show();
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A visible, attached fragment that is not yet set up runs setupRadio once and then sets
        // the flag. A visible hint in any other state only marks the stream as pending, and
        // onCreateView replays it while setup has not run.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !isRadioSetUp && isAdded()) {
            // setupRadio only starts an asynchronous request, so the flag is set before the
            // station list arrives and a second visible hint during that request does not start
            // another.
            setupRadio();
            isRadioSetUp = true;
        } else if (isVisibleToUser) {
            isStreamPending = true;
        }
    }

    @Override
    public void loadCachedFileComplete(String result) {
        // A null result, such as a missing cache file, is skipped. Otherwise the cached blogs.xml
        // is parsed only for its side effect of installing the header link, and its return value
        // is dropped.
        if (result != null) {
            try {
                parseHeaderURL(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
