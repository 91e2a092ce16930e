/*
 * Loads a saved playlist from a file, builds a longer playlist by appending tracks from
 * string-array resources to the current one, and saves the current playlist to a file, handling
 * one intent at a time on the IntentService worker thread. Each step writes a status enum to
 * private SharedPreferences, which other components poll through readStatus and the is... helpers.
 * Each outcome is also announced by a local broadcast carrying the filename, playlist id or status
 * name. The last loaded or expanded playlist lives in a static field that the expand and save
 * actions read, so one of those must succeed (or setCurrentPlaylist be called) before expand or
 * save has anything to act on.
 */
package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio630250_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.velmetec.btssongsofflinemp3";

    /**
     * Action and broadcast names share this prefix, for example
     * "com.velmetec.btssongsofflinemp3.Audio630250.PlaylistManager.action.LOAD"; extras and the
     * preference file use different prefixes, so changing this alters only action and broadcast
     * names.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio630250.PlaylistManager.";
    }


    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These extras are package-visible so other classes in the package can build request intents
     * and read broadcast results with the same keys.
     */
    static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio630250.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and thread; written when a playlist is loaded or expanded, or
     * through setCurrentPlaylist, and read when expanding or saving.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio630250_PlaylistManager() {
        super("Audio630250_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is, so the one-day
     * default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio630250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so an in-progress save is not marked cancelled;
     * pending or running loads and expansions are cancelled as the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before validating the filename, so even a rejected request
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (TextUtils.isEmpty(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The cancelled flag comes from onStartCommand on the main thread; the expander
                // check also catches an expansion cancelled earlier in this service's life.
                if (cancelled || ((loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result here means stale, not found or a load error; loadPlaylist has
                // already set the matching status, which the not-loaded broadcast reports.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                }
                broadcastPlaylistNotLoaded(filename);
                return;
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist so its id and metadata stay consistent
                // even if another thread replaces the static field meanwhile.
                Playlist prevPlaylist = currentPlaylist;
                if (prevPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = prevPlaylist.id;
                // A missing extra yields id 0, and getStringArray on it throws
                // Resources.NotFoundException, which nothing here catches, so callers must pass
                // all four array ids.
                int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving may be requested with no filename;
                // savePlaylist then reports ERROR_SAVING rather than writing anything.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the arrays are read and
                        // tracks added, so a cancel arriving during that work can reach it through
                        // onStartCommand or onDestroy.
                        expander =
                                new Playlist.PlaylistExpander(prevPlaylist.id,
                                        prevPlaylist.title);
                        String[] files = resources.getStringArray(fileArrayResId);
                        String[] titles = resources.getStringArray(titleArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypeArrayResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // The expanded playlist keeps the folder, owner and metadata of the
                        // playlist it extends.
                        playlistExpander.folder = prevPlaylist.folder;
                        playlistExpander.ownerClassName = prevPlaylist.ownerClassName;
                        playlistExpander.description = prevPlaylist.description;
                        playlistExpander.author = prevPlaylist.author;
                        playlistExpander.link = prevPlaylist.link;
                        playlistExpander.imageUrl = prevPlaylist.imageUrl;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                // Checked after building, so a cancel that arrives while tracks are being added
                // discards the built playlist instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order matters: AudioService is told first, the broadcast then makes this the
                // current playlist, and only then is it saved, so the final status becomes SAVED
                // or ERROR_SAVING rather than EXPANDED.
                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none exists or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy sees a loader while
     * status is SAVING and leaves it uncancelled. An IOException is printed and reported as
     * ERROR_SAVING; the early return skips the error path only after a successful write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel request acts at once on the
     * work the worker thread is doing instead of waiting behind it; the cancel intent is still
     * queued by super and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, otherwise null with the
     * status explaining why. Example: with a one-day max age (86,400,000 ms) and a file saved two
     * hours before beforeTime, difference is 7,200,000, so it is FRESH; a saved time later than
     * beforeTime gives a negative difference and STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading so the age is measured from when the request started, not from
            // after a slow read.
            long beforeTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load keeps the LOADING status here; the caller sets CANCELLED_LOADING
            // after seeing the cancelled loader.
            if (loader.isCancelled() ||
                    (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // a non-positive max age means the saved playlist never goes stale
            long difference = beforeTime - loader.savedTimeMillis;
            if (maxAgeMilliSecs <= 0 || (difference >= 0L &&
                    difference <= maxAgeMilliSecs)) {
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The volatile field feeds the broadcasts of this instance, while the preference is what other
     * components read through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * The current playlist is replaced before sending, so a receiver that calls getCurrentPlaylist
     * on this broadcast gets the newly loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, the expanded playlist becomes current before the broadcast so receivers and
     * a later save see it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist for the cases
     * that return null without cancellation.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the status name; the filename and playlist id are added only when known, so
     * receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on, without
     * loading it through this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
