/*
 * Runs a text search against the app's local SQLite database off the main thread and hands the
 * matches back to a delegate on the main thread, as a JSONArray of JSONObjects. One of the
 * constructors fixes the search type, term, result cap, an optional id to leave out and an
 * optional sort order. doInBackground opens the database and builds parameterized SQL for the
 * chosen type. It then maps each row to an object and closes the database, and onPostExecute
 * routes the array to the matching delegate callback. ST_MIXTAPES has no query here, so it yields
 * an empty array and no callback.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<String, Void, JSONArray> {

  /**
   * ST_MUSIC and ST_DOWNLOADS both report through searchMusicComplete and ST_VIDEOS through
   * searchVideosComplete, while ST_MIXTAPES falls to the default branch of both switches.
   */
  public enum SearchType {
    ST_MUSIC,
    ST_VIDEOS,
    ST_DOWNLOADS,
    ST_MIXTAPES
  }

  private SearchTaskDelegate delegate;
  private Activity activity;
  private SearchType searchType;
  private String searchTerm;
  /**
   * When non-null, each query adds a "<> ?" clause bound to this value, so the row with that id is
   * left out of the results.
   */
  private String filterId;
  /**
   * Concatenated into "LIMIT 0, n" of each query, and ST_MUSIC runs two queries, so a music search
   * can return up to twice this many objects.
   */
  private int maxResults;
  /**
   * Used only by ST_DOWNLOADS. It is spliced into the ORDER BY text rather than bound as a
   * parameter, so it must be valid SQL ordering terms.
   */
  private String sortOrder;

  public interface SearchTaskDelegate {
    public void searchMusicComplete(JSONArray results, String searchTerm);

    public void searchVideosComplete(JSONArray results, String searchTerm);
  }

  /**
   * Leaves sortOrder null, so doInBackground falls back to the default ordering.
   */
  public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm, int maxResults) {
    this.filterId = null;
    this.delegate = delegate;
    this.activity = activity;
    this.searchType = searchType;
    this.searchTerm = searchTerm;
    this.maxResults = maxResults;
  }

  public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm, int maxResults, String filterId) {
    this.delegate = delegate;
    this.activity = activity;
    this.searchType = searchType;
    this.searchTerm = searchTerm;
    this.maxResults = maxResults;
    this.filterId = filterId;
  }

  public SearchTask(SearchTaskDelegate delegate, Activity activity, SearchType searchType, String searchTerm, int maxResults, String filterId, String sortOrder) {
    this.delegate = delegate;
    this.activity = activity;
    this.searchType = searchType;
    this.searchTerm = searchTerm;
    this.maxResults = maxResults;
    this.filterId = filterId;
    this.sortOrder = sortOrder;
  }

  @Override
  protected JSONArray doInBackground(String... params) {
    JSONArray resultsList = new JSONArray();
    SQLiteDatabase db = null;
    String sql = "";
    String joinSql = "";
    // Wraps the term in LIKE wildcards: "rain" becomes "%rain%" and matches a title such as
    // "Purple Rain". A null term becomes "%%", which matches every non-null column value.
    String query = "%" + (searchTerm != null ? searchTerm : "") + "%";

    if (sortOrder == null || sortOrder.equalsIgnoreCase("")) {
      sortOrder = " Tracks.trackDate DESC ";
    }

    try {
      // Make sure database exists...
      db = this.activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

      switch (this.searchType){

        case ST_MUSIC: {

          List<String> args = new ArrayList<>();
          sql = "Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE ";

          // The args list must follow placeholder order, so the filter id is added before the two
          // LIKE terms it precedes in the SQL.
          if (this.filterId != null) {
            sql = "Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE  (trackid <> ?) and ";
            args.add(this.filterId);
          }

          sql += " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?)) ";
          args.add(query);
          args.add(query);

          sql += " ORDER BY trackDate DESC LIMIT 0, " + maxResults + ";";

          Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

          // rawQuery binds args to the ? marks in list order; toArray with an empty array sizes
          // the result to the list.
          Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));

          while (cursor.moveToNext()) {

            JSONObject jsonTrack = new JSONObject();

            jsonTrack.put("id", cursor.getString(0));
            jsonTrack.put("audioSource", cursor.getString(1));
            jsonTrack.put("artist", cursor.getString(2));
            jsonTrack.put("title", cursor.getString(3));
            jsonTrack.put("artwork_url", cursor.getString(4));
            jsonTrack.put("permalink_url", cursor.getString(5));
            jsonTrack.put("purchase_url", cursor.getString(6));
            jsonTrack.put("streaming_url", cursor.getString(7));

            resultsList.put(jsonTrack);
            Log.i(this.getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.optString("title"));
          }

          if (!cursor.isClosed()) {
            cursor.close();
          }

          // Now look for matches in extra tracks..
          sql = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId FROM Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE ";

          args.clear();
          if (filterId != null) {
            sql = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId FROM Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE  (Tracks.trackid <> ?) and ";
            args.add(filterId);
          }

          sql = sql + " (trackType = 1) AND ((Songs.SongTitle LIKE ?) or (Tracks.artist LIKE ?) or (Tracks.title LIKE ?))";
          args.add(query);
          args.add(query);
          args.add(query);

          sql = sql + " ORDER BY Tracks.trackDate DESC LIMIT 0, " + maxResults + ";";

          Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

          cursor = db.rawQuery(sql, args.toArray(new String[0]));

          while (cursor.moveToNext()) {

            JSONObject jsonTrack = new JSONObject();

            jsonTrack.put("id", cursor.getString(0));
            // Joins the parent track's artist and title, so artist "DJ X" with title "Volume 1"
            // and song "Intro" gives artist "DJ X - Volume 1" and title "Intro".
            jsonTrack.put("artist", cursor.getString(1) + " - " + cursor.getString(2));
            jsonTrack.put("title", cursor.getString(3));
            jsonTrack.put("artwork_url", cursor.getString(4));
            jsonTrack.put("permalink_url", cursor.getString(5));
            jsonTrack.put("purchase_url", cursor.getString(6));
            jsonTrack.put("trackid", cursor.getString(7));

            resultsList.put(jsonTrack);
            // org.json drops a key put with a null value, so the log reads the title with
            // optString: a null title logs as "" and the search goes on.
            Log.i(this.getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.optString("title"));
          }

          if (!cursor.isClosed()) {
            cursor.close();
          }
          break;
        }

        case ST_VIDEOS: {
          List<String> args = new ArrayList<>();
          // Only the video name is matched against the term; the description is returned but not
          // searched.
          sql = "Select videoid, videoname, VideoDesc from Videos WHERE ";

          if (this.filterId != null) {
            sql = "Select videoid, videoname, VideoDesc from Videos WHERE  (videoid <> ?) and ";
            args.add(this.filterId);
          }

          sql = sql + "(videoname LIKE ?)";
          args.add(query);

          sql += " ORDER BY videoDate DESC LIMIT 0, " + maxResults + ";";


          Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

          Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));

          while (cursor.moveToNext()) {

            JSONObject jsonVideo = new JSONObject();

            jsonVideo.put("videoid", cursor.getString(0));
            jsonVideo.put("title", cursor.getString(1));
            jsonVideo.put("description", cursor.getString(2));

            resultsList.put(jsonVideo);
            Log.i(this.getClass().getSimpleName(), "Video: (" + jsonVideo.getString("videoid") + ") " + jsonVideo.optString("title"));
          }

          if (!cursor.isClosed()) {
            cursor.close();
          }

          break;
        }
        case ST_DOWNLOADS: {

          List<String> args = new ArrayList<>();
          // The first half selects downloaded standalone tracks, whose download id equals the
          // track id. The UNION half selects parent tracks of downloaded songs, whose download id
          // is a song id. UNION drops duplicate rows, so a track with several downloaded songs
          // appears once.
          sql = "SELECT trackId, artist, title, trackType, artworkURL, permalinkUrl, purchaseUrl, trackDate FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE ";

          if (this.filterId != null) {
            sql = "SELECT trackId, artist, title, trackType, artworkURL, permalinkUrl, purchaseUrl, trackDate FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE  (trackid <> ?) and ";
            args.add(this.filterId);
          }

          sql = sql + " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))";
          args.add(query);
          args.add(query);

          joinSql = " UNION SELECT Tracks.trackId as trackId, Tracks.artist as artist, Tracks.title as title, Tracks.TrackType, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Tracks.trackDate FROM Songs join Downloads on Songs.songId = Downloads.downloadId join Tracks on Tracks.trackId = Songs.trackId WHERE ";
          if (this.filterId != null) {
            // This half excludes by song id while the first half excludes by track id, and both
            // use the same filterId, so it is added to args twice.
            joinSql += " (Songs.songId <> ?) and ";
            args.add(this.filterId);
          }
          joinSql += " ((Tracks.Artist LIKE ?) OR (Tracks.title LIKE ?) OR (Songs.songTitle LIKE ?))  ";
          args.add(query);
          args.add(query);
          args.add(query);

          // ORDER BY and LIMIT apply to the whole union: rows sort by track type first, then by
          // sortOrder, and at most maxResults rows come back in total.
          sql = sql + joinSql + " ORDER BY Tracks.TrackType, " + this.sortOrder + " LIMIT 0, " + maxResults + ";";

          Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

          Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));

          while (cursor.moveToNext()) {

            JSONObject jsonTrack = new JSONObject();

            jsonTrack.put("id", cursor.getString(0));
            jsonTrack.put("artist", cursor.getString(1));
            jsonTrack.put("title", cursor.getString(2));
            jsonTrack.put("track_type", cursor.getString(3));
            jsonTrack.put("artwork_url", cursor.getString(4));
            jsonTrack.put("permalink_url", cursor.getString(5));
            jsonTrack.put("purchase_url", cursor.getString(6));

            // Only rows whose track type is not "1" get a downloadId key, copied from their id,
            // since for those rows the track id is the download id.
            if (!jsonTrack.getString("track_type").equalsIgnoreCase("1")) {
              jsonTrack.put("downloadId", jsonTrack.getString("id"));
            }

            resultsList.put(jsonTrack);
            Log.i(this.getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.optString("title"));
          }

          if (!cursor.isClosed()) {
            cursor.close();
          }
          break;
        }

        default:
          break;
      }
    }
    catch (SQLException sqlE)
    {
      // Failures are only printed. The task still returns the array with any rows collected before
      // the error, so callers cannot tell a failure from a short result.
      sqlE.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally
    {
      if(db != null)
        db.close();
    }

    // Never null; an empty array means no matches, an unhandled type or an early failure.
    return resultsList;
  }

  @Override
  protected void onPostExecute(JSONArray list){

    // With no delegate the results are dropped.
    if (this.delegate != null) {

      switch (this.searchType){

        case ST_MUSIC:
        // Download results share the music callback, so that callback receives objects in both the
        // music and download shapes.
        case ST_DOWNLOADS: {
          this.delegate.searchMusicComplete(list, searchTerm);
          break;
        }
        case ST_VIDEOS:{
          this.delegate.searchVideosComplete(list, searchTerm);
          break;
        }

        default:
          break;
      }
    }
  }
}
