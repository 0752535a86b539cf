/*
 * Finds the show on air at a FeedAccount station and shows its picture on an image view and/or a
 * media session. A missing picture falls back to a default bitmap. Show lookup and the FeedAccount
 * update run on the caller's thread. The Glide work is hopped onto the main thread, where
 * requestedPictures records the latest picture per view so stale loads are dropped. setAlbumArt
 * changes only the album art, keeping the other session metadata.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.networking.models.RadioStation;
import com.lorrolor.networking.models.Show;
import com.lorrolor.radio.FeedAccount;
import com.lorrolor.util.extenstion.GetCurrentPlayingShowKt;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helpers shared by the players, the recently played list and Android Auto.
 */
public class MusicPlayerFunctions {

    private static final String TAG = "MusicPlayerFunctions";
    /**
     * The picture last asked for per image view (main thread only), so a slow load cannot
     * replace what a later call showed.
     */
    private static final Map<ImageView, String> requestedPictures = new WeakHashMap<>();

    private MusicPlayerFunctions() {
    }

    /**
     * Shows the picture of the show now on air at the station (the selected one for a radio list,
     * else the first) on imageView and/or as album art of mediaSession, or defaultBitmap when no
     * show with a picture is on air. Unless bIsListItem, the picture URL is remembered as
     * FeedAccount's current show image. May be called from any thread.
     */
    public static void updateSongImage(String title, Activity activity, boolean bIsRadioList, ImageView imageView,
                                       Bitmap defaultBitmap, boolean setMediaTitle, MediaSession mediaSession,
                                       boolean bIsListItem) {
        if (setMediaTitle) {
            MediaPlayerController.getInstance().setMediaTitle(title);
        }

        Show show = getShowOnAir(bIsRadioList);
        String picture = show != null ? show.getPicture() : null;
        // Rejects null, blank and the text "null", so such shows count as having no picture.
        boolean hasPicture = picture != null && !picture.trim().isEmpty() && !picture.equalsIgnoreCase("null");
        Context context = activity != null ? activity : AnalyticsApplication.ctx;

        if (!bIsListItem) {
            // List rows never touch FeedAccount's show image. "" records that no show picture is
            // on air.
            FeedAccount.getInstance().setCurrentSingleStationShowImage(hasPicture ? picture : "");
        }

        runOnMainThread(() -> {
            RequestManager glide = glideFor(activity, context);
            if (imageView != null) {
                // The view's entry is recorded even when no load starts. Example: a view asks for
                // A, then B; when A finishes it finds B in the map and is dropped.
                requestedPictures.put(imageView, hasPicture && glide != null ? picture : null);
            }
            if (hasPicture && glide != null) {
                glide.asBitmap().load(picture).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // A later call for the same view (a recycled row, a show that ended) wins.
                        if (imageView != null && picture.equals(requestedPictures.get(imageView))) {
                            imageView.setImageBitmap(resource);
                        }
                        // The session gets the bitmap whether or not the view's request is still
                        // current.
                        if (mediaSession != null) {
                            setAlbumArt(mediaSession, resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // A failed load shows the default only if it is still the view's latest
                        // request. The session keeps its art.
                        if (imageView != null && defaultBitmap != null && picture.equals(requestedPictures.get(imageView))) {
                            imageView.setImageBitmap(defaultBitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            } else {
                // No show picture, or no usable Glide, shows the default at once. A null default
                // leaves the view and session as they were.
                if (imageView != null && defaultBitmap != null) {
                    imageView.setImageBitmap(defaultBitmap);
                }
                if (mediaSession != null && defaultBitmap != null) {
                    setAlbumArt(mediaSession, defaultBitmap);
                }
            }
        });
    }

    /**
     * Uses the first station unless this is for a radio list with a valid selection. For example,
     * selection 5 with three stations uses station 0. A failing show lookup is logged and counts
     * as no show.
     */
    private static Show getShowOnAir(boolean bIsRadioList) {
        List<RadioStation> stations = FeedAccount.getInstance().getRadioStations();
        if (stations == null || stations.isEmpty()) {
            return null;
        }
        int index = 0;
        int selected = FeedAccount.getInstance().getSelectionIndex();
        if (bIsRadioList && selected >= 0 && selected < stations.size()) {
            index = selected;
        }
        RadioStation station = stations.get(index);
        if (station == null) {
            return null;
        }
        try {
            return GetCurrentPlayingShowKt.getCurrentPlayingShow(station.getShows());
        } catch (Exception e) {
            Log.e(TAG, "Could not find the show on air", e);
            return null;
        }
    }

    /**
     * Glide refuses a destroyed activity; the application context serves then and off screen.
     */
    private static RequestManager glideFor(Activity activity, Context context) {
        // An activity is used only if it is a FragmentActivity still alive; otherwise the
        // application context is used. The result is null if both fail, and the caller then shows
        // the default.
        try {
            if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
                return Glide.with((FragmentActivity) activity);
            }
            if (context != null) {
                return Glide.with(context.getApplicationContext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Glide unavailable", e);
        }
        return null;
    }

    /**
     * Keeps the session's other metadata fields and replaces only the album art.
     */
    private static void setAlbumArt(MediaSession mediaSession, Bitmap bitmap) {
        try {
            MediaMetadata current = mediaSession.getController().getMetadata();
            // A session with no metadata yet starts from an empty builder.
            MediaMetadata.Builder builder = current != null ? new MediaMetadata.Builder(current) : new MediaMetadata.Builder();
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
            mediaSession.setMetadata(builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Could not set album art", e);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, so requestedPictures is updated before the
        // call returns; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
