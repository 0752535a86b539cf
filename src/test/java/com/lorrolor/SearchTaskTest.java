/*
 * Tests SearchTask for music, video, download and mixtape searches over fixed database rows. A
 * delegate records which callback ran ("music" or "videos") and the returned list; search() runs a
 * task, waits for the callback and turns the results into ids. setUp inserts tracks, mix songs,
 * videos and downloads that the expected ids refer to.
 */
package com.lorrolor;

import static com.lorrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {
    private MainActivity main;
    private String callback;
    private JSONArray results;

    private final SearchTask.SearchTaskDelegate delegate = new SearchTask.SearchTaskDelegate() {
        @Override
        public void searchMusicComplete(JSONArray list, String term) {
            callback = "music";
            results = list;
        }

        @Override
        public void searchVideosComplete(JSONArray list, String term) {
            callback = "videos";
            results = list;
        }
    };

    /** MainActivity creates the schema; the rows are what a music sync writes: tracks, a mix's songs, videos, downloads. */
    @Before
    public void setUp() {
        StandInServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null)) {
            // Bound in order: trackId, artist, title, trackId twice more and trackType, trackDate;
            // for t2 the links become link-t2 and buy-t2.
            String track = "INSERT INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl, trackType, trackDate) VALUES(?,'1',?,?,'art','link-'||?,'buy-'||?,'stream',?,?)";
            // trackType 1 marks m1 and m2 as mixes, whose songs are in Songs.
            Object[][] tracks = {{"t1", "Adele", "Hello", 0, "2026-01-04"}, {"t2", "Queen", "Love of My Life", 0, "2026-01-03"},
                    {"t3", "Lovebirds", "Wings", 0, "2026-01-02"}, {"m1", "DJ One", "Friday Mix", 1, "2026-01-05"},
                    {"m2", "DJ Two", "Sunday Set", 1, "2026-02-01"}};
            for (Object[] t : tracks) {
                db.execSQL(track, new Object[]{t[0], t[1], t[2], t[0], t[0], t[3], t[4]});
            }
            // s1 and s2 belong to mix m1, s3 to mix m2.
            db.execSQL("INSERT INTO Songs(songId, trackId, songTitle) VALUES('s1','m1','Crazy Little Thing Called Love'),('s2','m1','Bohemian'),('s3','m2','Lovely Day')");
            db.execSQL("INSERT INTO Videos(videoId, videoName, videoDesc, videoDate) VALUES('v1','Love video','desc','2026-01-01'),('v2','Other','desc','2026-01-02')");
            // Downloaded: track t2 and song s3.
            db.execSQL("INSERT INTO Downloads(downloadId) VALUES('t2'),('s3')");
        }
    }

    private List<String> search(SearchTask task) {
        // Reset so the wait below only sees this task's callback.
        callback = null;
        task.execute();
        assertTrue(waitFor(() -> callback != null, 20000));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            // Song and track results carry "id", video results "videoid".
            ids.add(results.optJSONObject(i).optString("id", results.optJSONObject(i).optString("videoid")));
        }
        return ids;
    }

    @Test
    public void musicSearchMatchesTracksAndMixSongs() throws Exception {
        // "Love" in any case matches: t2 by title, t3 by the artist Lovebirds, s3 and s1 by song
        // title; tracks come before mix songs. t1 and s2 don't match.
        assertEquals(List.of("t2", "t3", "s3", "s1"), search(new SearchTask(delegate, main, SearchType.ST_MUSIC, "love", 10)));
        JSONObject song = results.getJSONObject(3);
        // A mix song takes its artist as "mix artist - mix title", and its trackid and permalink
        // from its mix.
        assertEquals("DJ One - Friday Mix|Crazy Little Thing Called Love|m1|link-m1",
                song.getString("artist") + "|" + song.getString("title") + "|" + song.getString("trackid") + "|" + song.getString("permalink_url"));
        assertEquals("stream", results.getJSONObject(0).getString("streaming_url"));
    }

    @Test
    public void limitFilterVideosDownloadsAndMixtapes() throws Exception {
        // A limit of 1 still gives two ids: one track and one mix song.
        assertEquals(List.of("t2", "s3"), search(new SearchTask(delegate, main, SearchType.ST_MUSIC, "love", 1)));
        // The extra argument leaves out matches: "t2" drops that track, "m1" drops the songs of
        // that mix.
        assertEquals(List.of("t3", "s3", "s1"), search(new SearchTask(delegate, main, SearchType.ST_MUSIC, "love", 10, "t2")));
        assertEquals(List.of("t2", "t3", "s3"), search(new SearchTask(delegate, main, SearchType.ST_MUSIC, "love", 10, "m1")));

        // Only v1's name contains "love", and videos come back through the video callback.
        assertEquals(List.of("v1"), search(new SearchTask(delegate, main, SearchType.ST_VIDEOS, "love", 10)));
        assertEquals("videos Love video", callback + " " + results.getJSONObject(0).getString("title"));

        // m2 is newer, yet the downloaded trackType 0 track comes first
        assertEquals(List.of("t2", "m2"), search(new SearchTask(delegate, main, SearchType.ST_DOWNLOADS, "love", 10)));
        // Download results come back through the music callback.
        assertEquals("music", callback);
        JSONObject t2 = results.getJSONObject(0);
        assertEquals("t2|link-t2|buy-t2", t2.getString("downloadId") + "|" + t2.getString("permalink_url") + "|" + t2.getString("purchase_url"));
        // m2 is not in Downloads itself; its song s3 is, and its result has no downloadId.
        assertFalse(results.getJSONObject(1).has("downloadId"));

        callback = null;
        SearchTask mixtapes = new SearchTask(delegate, main, SearchType.ST_MIXTAPES, "love", 10);
        // The mixtape result is fetched with get(), and the 300 ms wait leaves time for any late
        // callback before checking that none came.
        mixtapes.execute();
        assertEquals(0, mixtapes.get(20, TimeUnit.SECONDS).length());
        waitFor(() -> false, 300);
        assertNull(callback);
    }
}
