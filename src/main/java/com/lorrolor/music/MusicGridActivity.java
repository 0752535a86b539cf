package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.radio.FeedAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Lists the episodes of a podcast feed (RSS, extra "musicSourceOverride") in rows of the layout
 * given as extra "rowAdapter", keeps them in radio FeedAccount's track dictionary under "dictKey"
 * and plays a tapped episode through MediaPlayerService.
 */
public class MusicGridActivity extends BVActivity {

    private static final String TAG = "MusicGridActivity";

    private ListView listView;
    private ProgressBar loadingBar;
    private TextView emptyTextView;
    private EpisodeAdapter adapter;
    private JSONArray episodes = new JSONArray();
    private String title = "";
    private String feedUrl;
    private String dictKey;
    private int rowLayout = R.layout.music_listing_row_title_only;
    /**
     * Index of the episode handed to the player, -1 when none.
     */
    private int playingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_grid);

        Intent intent = getIntent();
        if (intent.getStringExtra("title") != null) {
            title = intent.getStringExtra("title");
        }
        feedUrl = intent.getStringExtra("musicSourceOverride");
        dictKey = intent.getStringExtra("dictKey");
        if (dictKey == null || dictKey.isEmpty()) {
            dictKey = feedUrl;
        }
        rowLayout = intent.getIntExtra("rowAdapter", R.layout.music_listing_row_title_only);

        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }

        listView = findViewById(R.id.listView);
        loadingBar = findViewById(R.id.loadingProgressBarMusicGrid);
        emptyTextView = findViewById(R.id.emptyTextViewMusicGrid);
        adapter = new EpisodeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEpisodeClicked(position));

        JSONArray stored = FeedAccount.getInstance().getTrackArrayDict(dictKey);
        if (stored != null && stored.length() > 0) {
            showEpisodes(stored);
        } else {
            loadFeed();
        }

        CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_MUSIC_GRID));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFeed() {
        if (feedUrl == null || feedUrl.isEmpty()) {
            showEpisodes(new JSONArray());
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        String cacheFileName = "podcast_" + Integer.toHexString(feedUrl.hashCode()) + ".xml";
        new RetrieveFeedTask(result -> {
            loadingBar.setVisibility(View.GONE);
            JSONArray parsed = parseFeed(result);
            FeedAccount.getInstance().setTrackArrayDict(dictKey, parsed);
            showEpisodes(parsed);
        }, this, "", "", cacheFileName).execute(feedUrl);
    }

    private void showEpisodes(JSONArray items) {
        episodes = items;
        adapter.notifyDataSetChanged();
        if (episodes.length() == 0) {
            emptyTextView.setText(R.string.music_no_episodes);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each RSS item becomes {title, streaming_url (enclosure url), description, pub_date}. Items
     * without an enclosure cannot be played and are left out.
     */
    static JSONArray parseFeed(String xml) {
        JSONArray items = new JSONArray();
        if (xml == null || xml.trim().isEmpty()) {
            return items;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            JSONObject item = null;
            String tag = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equalsIgnoreCase("item")) {
                        item = new JSONObject();
                    } else if (item != null && tag.equalsIgnoreCase("enclosure")) {
                        String url = parser.getAttributeValue(null, "url");
                        if (url != null) {
                            item.put("streaming_url", url.trim());
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT && item != null && tag != null) {
                    String text = parser.getText();
                    if (tag.equalsIgnoreCase("title")) {
                        item.put("title", item.optString("title") + text);
                    } else if (tag.equalsIgnoreCase("description")) {
                        item.put("description", item.optString("description") + text);
                    } else if (tag.equalsIgnoreCase("pubDate")) {
                        item.put("pub_date", item.optString("pub_date") + text);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("item") && item != null) {
                        if (!item.optString("streaming_url").isEmpty()) {
                            item.put("title", item.optString("title").trim());
                            item.put("description", item.optString("description").trim());
                            item.put("pub_date", item.optString("pub_date").trim());
                            items.put(item);
                        }
                        item = null;
                    }
                    tag = null;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not parse the podcast feed", e);
        }
        return items;
    }

    /**
     * A tap on the episode already playing pauses or resumes it; any other tap plays that episode.
     */
    private void onEpisodeClicked(int position) {
        JSONObject episode = episodes.optJSONObject(position);
        if (episode == null) {
            return;
        }
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (position == playingIndex && service != null && service.isPrepared() && service.isCurrentDelegate(this)) {
            service.togglePlayPause();
            return;
        }

        String episodeTitle = episode.optString("title");
        String url = episode.optString("streaming_url");
        playingIndex = position;
        adapter.notifyDataSetChanged();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(episodeTitle);
        }

        MediaPlayerController.getInstance().setDelegate(this);
        MediaPlayerController.getInstance().setMediaText(title);
        MediaPlayerController.getInstance().setMediaTitle(episodeTitle);

        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.putExtra("url", url);
        intent.putExtra("metadata", false);
        intent.putExtra("notification_controls", true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start the player", e);
            trackError(0, 0, e.getMessage());
        }
    }

    @Override
    public void trackStartedLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void trackStartedPlaying() {
        loadingBar.setVisibility(View.GONE);
        MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
        if (service != null) {
            service.setTrackIndex(playingIndex);
        }
    }

    @Override
    public void trackPaused() {
    }

    @Override
    public void trackStopped() {
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void trackEndedPlaying() {
        clearPlaying();
    }

    @Override
    public void trackError(int what, int extra, String err) {
        clearPlaying();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.music_play_error, what + "/" + extra + "/" + err))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void trackUpdated(int trackIndex) {
    }

    @Override
    public void updateDuration(long duration) {
    }

    @Override
    public void updateMetadata(String metadataTitle) {
    }

    private void clearPlaying() {
        loadingBar.setVisibility(View.GONE);
        playingIndex = -1;
        adapter.notifyDataSetChanged();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(null);
        }
    }

    private class EpisodeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return episodes.length();
        }

        @Override
        public Object getItem(int position) {
            return episodes.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(rowLayout, parent, false);
            }
            TextView titleTextView = row.findViewById(R.id.titleTextView);
            if (titleTextView == null && row instanceof TextView) {
                titleTextView = (TextView) row;
            }
            if (titleTextView != null) {
                JSONObject episode = episodes.optJSONObject(position);
                titleTextView.setText(episode != null ? episode.optString("title") : "");
                titleTextView.setTypeface(null, position == playingIndex ? Typeface.BOLD : Typeface.NORMAL);
            }
            return row;
        }
    }
}
