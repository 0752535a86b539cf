/*
 * Lists the tracks recently played on a radio station, which arrive in the launching intent as a
 * map from timestamp to song name. onCreate copies that map into trackList, sorted oldest first,
 * before attaching the adapter, which reads trackList by position. The layout manager reverses
 * that order on screen. The station name comes from FeedAccount, or from the intent when it marks
 * a single station. Each row shows the song name, the time of day and an image built from the song
 * and a station picture.
 */
package com.lorrolor.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrolor.BVActivity
import com.lorrolor.CommonFunctions
import com.lorrolor.DownloadImageTask
import com.lorrolor.R
import com.lorrolor.radio.FeedAccount
import com.google.android.exoplayer2.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

class RecentlyPlayedActivity : BVActivity() {
    private lateinit var recentlyPlayedRecyclerView: RecyclerView
    private lateinit var recentlyPlayedHeaderTextView: TextView
    private lateinit var stationNameTextView: TextView
    /**
     * Pairs of (timestamp in milliseconds, song name), kept in ascending timestamp order once
     * filled.
     */
    private val trackList = mutableListOf<Pair<Long, String>>()
    /**
     * When true, the station name comes from the intent and the station picture from a local file;
     * otherwise both come from FeedAccount.
     */
    private var isSingleStation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recently_played)
        val toolbar = findViewById<Toolbar>(R.id.toolbarCommon)
        setSupportActionBar(toolbar)
        toolbar.setBackgroundColor(getColor(R.color.toolbarColor))
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        recentlyPlayedRecyclerView = findViewById(R.id.recentlyPlayedRecyclerView)

        recentlyPlayedHeaderTextView = findViewById(R.id.headerTextView)

        stationNameTextView = findViewById(R.id.stationNameTextView)

        // Filled before the adapter is attached, so the first getItemCount already sees every
        // track.
        setRecentlyPlayedList()

        val viewManager = LinearLayoutManager(this)
        viewManager.orientation = LinearLayoutManager.VERTICAL
        viewManager.stackFromEnd = true
        // reverseLayout puts the last position, the newest track, at the top and the oldest at the
        // bottom.
        viewManager.reverseLayout = true
        recentlyPlayedRecyclerView.layoutManager = viewManager

        val dividerItemDecoration = DividerItemDecoration(
            recentlyPlayedRecyclerView.context,
            viewManager.orientation
        )
        recentlyPlayedRecyclerView.addItemDecoration(dividerItemDecoration)

        recentlyPlayedRecyclerView.adapter = RecentlyPlayedRecyclerViewAdapter()

        // Set after the adapter is attached, but rows are bound in a later layout pass, so
        // setRadioStationImage sees this value.
        isSingleStation = intent.getBooleanExtra("isSingleStation", false)

        var stationName: String? = FeedAccount.getInstance().currentTitle
        if (isSingleStation) {
            stationName = intent.getStringExtra("streamName")
        }

        stationNameTextView.text = stationName

        CommonFunctions.FirebaseLogEvent(
            this,
            this.javaClass.simpleName,
            this.getString(R.string.GA_RECENTLY_PLAYED)
        )
    }

    private fun setRecentlyPlayedList() {
        // The map's iteration order carries no meaning, so entries are copied out and sorted
        // below. An entry whose key is not a Long or whose value is not a String fails the cast,
        // is logged and skipped, and the rest of the list still loads.
        val recentlyPlayedList = intent.getSerializableExtra("recentlyPlayedList") as HashMap<*, *>
        recentlyPlayedList.entries.forEach {
            try {
                trackList.add(Pair(it.key as Long, it.value as String))
            } catch (e: Exception) {
                Log.e("RecentlyPlayedActivity", "Could not add item to track list: $it")
            }
        }

        if (trackList.size > 1) {
            // Example: {3000 to "B", 1000 to "A"} becomes [(1000, "A"), (3000, "B")], so position
            // 0 is the oldest track.
            trackList.sortBy {
                it.first
            }
        }

        Log.i("RecentlyPlayedActivity", "Track list: ${trackList.size}$trackList")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private inner class RecentlyPlayedViewHolder(itemLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(itemLayout) {
        val albumArtImageView: ImageView
        val songNameTextView: TextView
        val artistNameTextView: TextView
        val timeStampTextView: TextView

        init {
            albumArtImageView = itemView.findViewById(R.id.albumArtImageView)
            songNameTextView = itemView.findViewById(R.id.songNameTextView)
            artistNameTextView = itemView.findViewById(R.id.artistNameTextView)
            timeStampTextView = itemView.findViewById(R.id.timeStampTextView)
        }
    }

    private inner class RecentlyPlayedRecyclerViewAdapter :
        RecyclerView.Adapter<RecentlyPlayedViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecentlyPlayedViewHolder {
            // attachToRoot is false because the RecyclerView adds the row itself; the cast needs
            // the item layout's root to be a ConstraintLayout.
            val itemLayout = layoutInflater.inflate(
                R.layout.recently_played_list_item,
                parent,
                false
            ) as ConstraintLayout

            return RecentlyPlayedViewHolder(itemLayout)
        }

        override fun onBindViewHolder(holder: RecentlyPlayedViewHolder, position: Int) {
            val songName = trackList[position].second
            holder.songNameTextView.text = songName
            val timeStamp = trackList[position].first
            // The pattern follows the device's 24-hour setting, so one timestamp shows as "14:05"
            // or as "2:05 PM". The Long is read as milliseconds since the epoch.
            val timeStampStr = if (DateFormat.is24HourFormat(this@RecentlyPlayedActivity)) {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeStamp)
            } else {
                SimpleDateFormat("h:mm aa", Locale.getDefault()).format(timeStamp)
            }
            holder.timeStampTextView.text = timeStampStr

            setRadioStationImage(position, holder)
        }

        /**
         * Picks the station bitmap for a row. In single-station mode it decodes radio_photo.jpg
         * from app-private storage. Otherwise it uses FeedAccount's bitmap for the selected
         * station's picture URL and downloads the picture when getImage returns null. Each found
         * bitmap reaches the row through updateSongImage, and a downloaded one arrives later from
         * the task's callback.
         */
        private fun setRadioStationImage(
            position: Int,
            holder: RecentlyPlayedViewHolder
        ) {
            var pictureUrl = ""
            if (!isSingleStation) {
                val currentSelectionIndex = FeedAccount.getInstance().selectionIndex
                val picArrayList = FeedAccount.getInstance().picArray
                // An index outside picArray gives an empty URL instead of an exception.
                pictureUrl = try {
                    picArrayList[currentSelectionIndex]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    Log.w("RecentlyPlayedActivity", "Selected station index: $currentSelectionIndex")
                    ""
                }
            }
            // In single-station mode pictureUrl is still empty, and this result goes unused
            // because the single-station branch runs.
            val stationBitmap = FeedAccount.getInstance().getImage(pictureUrl)
            if (stationBitmap == null && !isSingleStation) {
                // The task gets no ImageView. Its callback gets the bitmap, which may be null, and
                // passes it on with the same position and holder.
                DownloadImageTask(null, fun(_: ImageView?, bitmap: Bitmap?) {
                    updateSongImage(position, holder, bitmap)
                }).execute(pictureUrl)
            } else if (isSingleStation) {
                // Declared outside the try so that the finally block can close the stream even
                // when decoding throws.
                var fis: FileInputStream? = null
                try {
                    val file = getFileStreamPath("radio_photo.jpg")
                    // If the file is missing, updateSongImage is not called and the row's image
                    // view keeps what it already shows.
                    if (file.exists()) {
                        fis = openFileInput("radio_photo.jpg")
                        val radioStationImage = BitmapFactory.decodeStream(fis)
                        updateSongImage(position, holder, radioStationImage)
                    }
                } catch (e: Exception) {
                    Log.e("RecentlyPlayedActivity", "Could not update album art image")
                    e.printStackTrace()
                } finally {
                    try {
                        fis?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else {
                updateSongImage(position, holder, stationBitmap)
            }
        }

        /**
         * Passes the row's song name, its album art view and the station bitmap, which may be
         * null, to MusicPlayerFunctions.updateSongImage.
         */
        private fun updateSongImage(
            position: Int,
            holder: RecentlyPlayedViewHolder,
            stationBitmap: Bitmap?,
        ) {
            MusicPlayerFunctions.updateSongImage(
                trackList[position].second,
                this@RecentlyPlayedActivity,
                true,
                holder.albumArtImageView,
                stationBitmap,
                false,
                null,
                true,
            )
        }

        /**
         * trackList does not change after onCreate, so the adapter never has to send change
         * notifications.
         */
        override fun getItemCount(): Int {
            return trackList.size
        }
    }
}
