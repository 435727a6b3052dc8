/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, track info dialogs and a long-press menu.
 * onCreate builds the playlist at once from string-array resources, or, for an expandable list,
 * asks Audio504012_PlaylistManager to load a saved file. The manager answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so those two methods must stay paired. Shuffle and repeat modes live in
 * private preferences and are copied into both the activity's and the service's playlist.
 * Context-menu groups lead to setting a phone sound (after storage and write-settings permission
 * steps), sharing, track info, cache downloads and per-track playback actions.
 */
package com.mivorio.dev542547.app943782;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so every row tap and long-press is handled here.
 */
public class Audio504012
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the fixed key "material"; the boolean it returns is
        // this screen's answer.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio504012_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView()
    {
        // audio_main must supply the music_controls stub, the recycler, the seekbar and the
        // contentAdLayout that are looked up later by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Overridden with an empty body and no call to super, so whatever the base class does for this
     * hint does not run on this screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Every receiver is registered and unregistered through this one manager, so the broadcasts
     * stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Defaults to STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers; onCreate always runs before onStart, so
        // this order holds.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504012_activity_title);

        // Inflate the music controls into their placeholder
        //

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is given its layout here rather than in XML, so music_controls is the
            // layout that ends up in the placeholder.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set by
            // the stub.
            stub.setInflatedId(View.NO_ID);

            // inflate replaces the stub in the hierarchy; if nothing comes back the stub is hidden
            // so no empty space is left.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached field is reused when already set; otherwise the view is looked up by id. On a
        // fresh instance both fields are null, so the lookup path runs.
        ImageButton control = null;

        control = playButton;
        if (control == null)
        {
            control = findViewById(R.id.play);
        }

        if (control != null)
        {
            control.setOnClickListener(this);
            // Caching the button lets updatePlayPauseButtons toggle its visibility without another
            // findViewById.
            playButton = control;
        }

        control = pauseButton;
        if (control == null)
        {
            control = findViewById(R.id.pause);
        }

        if (control != null)
        {
            control.setOnClickListener(this);
            // The pause button is cached for the same reason; play and pause are never both
            // visible, as updatePlayPauseButtons shows one and hides the other.
            pauseButton = control;
        }

        // Remaining transport controls
        //

        control = findViewById(R.id.prev);
        // Previous, next, shuffle and repeat are not cached; each tap reaches onClick, which tells
        // them apart by view id.
        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.next);
        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.indicator_shuffle);
        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(R.id.indicator_repeat);
        if (control != null)
        {
            control.setOnClickListener(this);
        }

        // Set up the recycler view
        //

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the recycler itself, which lets it skip a full layout pass on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        // Kept in a field because saveListPosition and restoreListPosition read and scroll through
        // it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the title has not been resolved yet.
        if (fallbackTitleRes == -1)
        {
            // Resolved once per instance; later share actions use it as the fallback app title
            // when no track text is available.
            fallbackTitleRes = AppUtils.getTitleRes(this);
        }

        // True when the track-info dialog was showing or a track-info fetch was pending; it
        // decides the playlist max age below.
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Restore the values stored in the saved instance state
            //

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored flag is also copied into the field so onPrepareDialog fills dialog 2
            // again after recreation.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch still running when the state was saved comes back as its item; having one
            // counts as restoring track info even if the dialog flag is false.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the scroll view, when no scroll offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writes the saved status line back into the title view and statusText at once, so the
            // bar does not flash empty.
            if (statusText != null) setTrackTitle(statusText);

            // These three flags must survive recreation: the deferred spinner, whether the refresh
            // menu item is kept, and whether the list is loaded from a file.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Check for special status
        //

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra; a recreated screen keeps autoPlayTrack at
        // its initial value.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means the launching intent asked for no track to auto-play. A recreated screen
            // keeps the track already started.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starts false on every creation; refreshPlaylistView and onServiceConnected also clear it
        // after they use it.
        autoPlayOnLoad = false;

        // Now figure out what playlist we are expected to display, if any.
        // An expandable playlist is loaded from its saved file; otherwise it is built from resources.
        //

        if (!Audio504012_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the list must be expanded and saved,
            // or can be built straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504012_track_types, R.array.Audio504012_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh menu item. Example: a fresh start with no dialog passes
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) as max age; with track info shown or
                // restored it passes 0 instead, and the manager decides what that means.
                needRefresh = true;

                // Load the saved playlist, limited to one day old unless track info is being shown
                //

                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously here, so the list is usable before
                // any broadcast arrives.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                // This file name must match the one used in expandPlaylist.
                pe.saveFilename = "Audio504012/playlist_2";

                // The four arrays are read together, so entries at the same index describe one
                // track.
                Playlist.PlaylistExpander tracks = pe.setFiles(this, R.array.Audio504012_track_files, R.array.Audio504012_track_titles,
                        R.array.Audio504012_track_descriptions, R.array.Audio504012_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, so a stored choice overrides
                // the resource defaults.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.defaultFolder = getClass().getName();

                // build produces the Playlist the adapter and later the service will share.
                playlist = tracks.build();


                // The service is usually not bound yet, so auto-play here is skipped and left to
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation playlistExpandable and needRefresh already came from the bundle, so
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504012_track_types, R.array.Audio504012_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is still expanding, the spinner is requested; with no menu yet,
            // startRefreshAnimation only sets startProgressWhenReady for onCreateOptionsMenu.
            if (Audio504012_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The same banner load runs again in onDelayedAdLoad.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Stores the display rotation at creation time in lastRotation.
            lastRotation = display.getRotation();
        }

        // White is a marker that tells applyColorFilters to take the colours from the toolbar
        // theme instead of the argument.
        applyColorFilters(Color.WHITE);
    }

    /**
     * Tints the control panel. White as input means the toolbar theme's active colour is used; any
     * other value is used as the primary colour directly. Primary tints play, pause, previous,
     * next and the three text views; secondary tints the shuffle and repeat indicators.
     */
    private void applyColorFilters(int primaryColor)
    {
        if (primaryColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, primaryColor keeps its previous value, initially
            // 0xDFFFFFFF.
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // Secondary starts equal to primary and is only changed when the theme can supply an
        // inactive variant derived from the primary.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the colour, so any
            // single-colour drawable can be tinted.
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Shuffle and repeat start in the secondary colour; updateShuffleIcon and
            // updateRepeatIcon later switch them to primary when their mode is on.
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // Only a non-white swatch colours the panel background; white leaves the background as it
        // was.
        if (primary != Color.WHITE)
        {
            toolbarAccentColor = primary;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarAccentColor);
            }
        }

        // The swatch's secondary becomes the panel's primary colour. Example: a white secondary
        // falls back to the theme colour, while any other value tints the buttons directly.
        applyColorFilters(secondary);
    }

    private static String getEventName()
    {
        // Gives "audio_event"; the lowercasing keeps the event name consistent with other screens.
        return "Audio".toLowerCase() + "_event";
    }

    // Activity lifecycle
    //

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev542547.app943782.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
            // playbackConnection.onServiceConnected runs.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is nulled in onStop, so each receiver is registered once per
        // start/stop cycle.
        if (audioReceiver == null)
        {
            // These are the service's playback broadcasts; AudioServiceReceiver ignores all of
            // them unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542547.app943782.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService, started from setAsSound.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542547.app943782.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The five outcomes of load, save and expand requests made by loadPlaylistFile,
            // savePlaylistFile and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives audioService is null, so this shows the stopped state
        // until onServiceConnected refreshes it.
        updatePlaybackUi();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only file-backed playlists are refreshed when returning from the background.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio504012_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion and SAVED reloads the file, with a one-day limit;
            // other states are left alone.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the scroll position and playback state before the screen may be stopped.
        saveListPosition();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // during a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Saving is skipped while the manager is already saving or expanding, so requests for
            // the same file do not overlap.
            if (!Audio504012_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (syncTask != null)
        {
            // cancel(true) may interrupt the background thread; the field is dropped so no stale
            // task is reused.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A binding still waiting to
        // connect, or one whose service disconnected, is released too.
        if (serviceBinding)
        {
            // unbindService must be paired with the bindService in onStart; both flags are cleared
            // so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            // Receivers are unregistered while stopped, so broadcasts sent in the background are
            // missed and updatePlaybackUi in onStart catches up.
            localBroadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Both views are looked up again later; clearing seekBar also ends the progressUpdater
        // loop, which checks it for null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled so it cannot post results into a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        // Dropping the service reference does not stop playback; the service was already unbound
        // in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            // Saved only when a fetch is pending, so onCreate can tell restoring track info from a
            // plain restart.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while dialog 2 is visible;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog texts are saved so onPrepareDialog can rebuild dialog 2 after recreation
        // without fetching again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate through setTrackTitle so the control panel keeps its last status
        // line.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Everything this screen needs was already read in onCreate; only the base class's
        // restoring runs here.
        super.onRestoreInstanceState(savedInstanceState);
    }


    // Asks the playlist manager to expand the playlist from resources and save it afterwards
    //
    private void expandPlaylist()
    {
        // Uses the application context so the request does not hold a reference to this activity.
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504012_PlaylistManager.class);

        // The shell playlist with file name, source and modes goes to the manager through a static
        // setter, not the intent. The intent carries only resource ids and the file name shared
        // with load and save.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        // Must match the saveFilename used when building from resources in onCreate.
        pe.saveFilename = "Audio504012/playlist_2";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.defaultFolder = getClass().getName();

        // The manager reads this static slot, so it must be set before startService;
        // savePlaylistFile and the receivers share the same slot.
        Audio504012_PlaylistManager.setCurrentPlaylist(pe.build());

        // The same four resource arrays as onCreate, so an expanded list matches a resource-built
        // one.
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504012_track_files);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504012_track_titles);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504012_track_descriptions);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504012_track_types);

        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504012_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylistFile
        // reads.
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Runs on the menu item, or is deferred until the menu exists; PLAYLIST_EXPANDED and
        // ERROR_EXPANDING stop it.
        startRefreshAnimation();
    }

    // Call this after updating the 'playlist' variable
    //
    private void refreshPlaylistView()
    {
        // Called before the layout is ready or after onStop it does nothing.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio504012));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition after each refresh.
        restoreListPosition();

        // Auto-play needs both the list and the service; otherwise the pending request stays for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0)
        {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

            // Plays when the service is stopped, or paused on a different list; a paused same list
            // is left for the user to resume. Example: autoPlayTrack 2 with the service paused on
            // this list plays nothing and still clears autoPlayTrack.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(autoPlayTrack);
            }

            // One-shot: cleared whether or not playback started, so later refreshes do not restart
            // a track.
            autoPlayTrack = -1;
        }
        else
        {
            // With no explicit track, track 0 is played only when autoPlayOnLoad was set.
            if (!autoPlayOnLoad) return;

            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(0);
            }
        }

        // Reached after either branch has run, so both auto-play requests are consumed.
        autoPlayOnLoad = false;
    }


    // Recycler view listener
    //

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Moves the current index, hands the list to the service and starts the track at index
     * position; the service gets the list and the play intent together.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index moves even if the service is missing, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so a position outside the adapter's list returns
        // without playing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null
                ? playlistAdapter.getItem(position)
                : null;
        if (item == null || audioService == null)
        {
            return;
        }

        // The service always receives this screen's list before the play command, so the index in
        // the intent refers to it.
        audioService.setPlaylist(playlist);
        // startPosition 0 and cache off are set before the start intent is sent.
        audioService.startPosition = 0;
        audioService.setCacheEnabled(false);

        // The action and class come from the service itself, so this intent targets the running
        // service type.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", position);

        startService(intent);

        // Clear this field to force it to refresh on the next status event
        //
        trackTitleView = null;

        // An unbound screen binds with the same intent; the UI then refreshes in
        // onServiceConnected.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    private SharedPreferences getActivityPrefs()
    {
        // Separate from getPreferences, which holds the list position; these settings are shared
        // by name instead of per-activity.
        return this.getSharedPreferences("com.mivorio.dev542547.app943782.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the list, updates the icon, stores it and
     * optionally shows a toast; stored modes win in getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode right after reads the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the icon and preferences. SEQUENTIAL only sets the
     * mode field; neither list is reordered back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling reorders this screen's list before the service list is checked.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                // When hasSameOrder reports the service list already in our order, it is not
                // shuffled again.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                {
                    shuffle = false;
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // The shown rows follow the new order.
        if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key readStoredShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The stored value wins; since the read defaults to OFF it is non-null whenever preferences
     * exist, so the playlist and service fallbacks only run without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readStoredRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value first, then the playlist, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readStoredShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readStoredRepeatMode()
    {
        SharedPreferences prefs = getActivityPrefs();

        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name,
            // so only mode.name() values should be written here.
            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }

    private Playlist.ShuffleMode readStoredShuffleMode()
    {
        SharedPreferences prefs = getActivityPrefs();

        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule: the stored text must be a ShuffleMode constant name or valueOf throws.
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        return result;
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences; the default 0 scrolls to the top on first run.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref == null) return;

        int listIndex = pref.getInt("listIndex", 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null) return;

        // The first fully visible row is saved, so a partly visible top row is skipped and the
        // next one is restored.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible, for example on an empty list. It is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    // Playback state and current index are saved next to the scroll position in
                    // one commit.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }


    // Menu creation
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh items are removed at build time rather than hidden, so findItem
        // returns null for them afterwards.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled is initialised true; the share item is pinned to the toolbar with its
        // icon.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // Cached so the spinner can be started and stopped on this item later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With no refresh item, startRefreshAnimation can only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the current modes as checked each time the menu opens, so it always shows the
        // stored values.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null)
        {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }

        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null)
        {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any other value check the repeat-off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave handled false pass the item on to super.
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
        {

            // The position is saved first so the refresh restores the same scroll point after
            // PLAYLIST_EXPANDED.
            saveListPosition();
            expandPlaylist();

            String action = getEventName();
            String label = getActivityTitleForAnalytics();

            handled = true;
        }
        break;

        case R.id.stop:
        {
            // Does nothing while unbound; the item still counts as handled.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }
        break;

        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;

        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        break;

        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        break;

        case R.id.repeat_mode_off:
        {
            // The repeat items only act when a playlist exists; otherwise they fall through to
            // super.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        break;

        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        break;

        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        break;

        case R.id.share:
        {
            String text = "";

            // With a playing track the text is listening_to with the now-playing title, then a
            // space and the URL if the item is shareable.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not treated as a real title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                {
                    if (text.length() > 0) text += " ";
                    text += currentItem.url;
                }

            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeItem(playlist.getCurrentItem());
            }

            // Falls back to the app title so the share sheet never gets empty text.
            if (text.length() == 0)
            {
                String appName = AppUtils.getTitle(this, fallbackTitleRes);
                text = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            handled = true;
        }
        break;

        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when both exist and isSamePlaylist matches our list against the service's;
     * transport and seek actions depend on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Only valid rows get a menu; the item id is the row position, which onContextItemSelected
        // reads back as the track.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1, 2, 3 and 4 below are ringtone, notification,
                // alarm and share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; hasPhoneService also returns true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index set in onCreateContextMenu; -1 is left to super.
        int track = item.getItemId();

        if (track == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Writing system settings is checked first; without it the user is sent to the
                    // system screen and onActivityResult resumes with the storage permission step.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, track);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, track);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, track);
                    }
                }
            }
            break;

            case 4:
            {
                // intent stays null on errors, so nothing is started after a toast.
                Intent intent = null;

                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);

                            if (text.length() == 0)
                            {
                                String appName = AppUtils.getTitle(this, fallbackTitleRes);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        // showDialog(3) leads to onPrepareDialog, which reads this field to start
                        // the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    // Live streams and non-cacheable items cannot be downloaded, so the action
                    // does nothing for them.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, since Android compares only the intent and request code, not
                        // extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev542547.app943782.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            // The playlist id, the manager's action prefix and the load intent
                            // travel with the play intent so it can be fired after the download
                            // finishes.
                            playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504012_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542547.app943782.extra.TITLE", title);
                        }

                        // This load PendingIntent also gets its own request code for the same
                        // reason.
                        Intent loadIntent = Audio504012_PlaylistManager.createLoadIntent(this, "Audio504012_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the request goes
                            // through startService with the AUTOPLAY extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            String action = getEventName();
                            String label = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                // Download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    // Same checks as download-and-play, but nothing is played afterwards.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
            }
            break;

            case 14:
            {
                playTrack(track);

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

            case 15:
            {
                playTrack(track);

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service plays this list and the track is
                    // the current one.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                // Stop
                if (audioService != null && playlist != null)
                {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 18:
            {
                // Erase progress
                if (audioService != null && playlist != null)
                {
                    // progressReset records whether anything changed, so the rows are only redrawn
                    // when a seek or cache reset happened.
                    boolean progressReset = true;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);

                        // Only the current track of this list is rewound in the service.
                        audioService.seekTo(0);
                    }
                    else
                    {
                        progressReset = false;
                    }

                    if (audioCacheService != null)
                    {
                        String url = playlist.getUri(track);
                        // The stored cache progress is reset for any track when the cache service
                        // is bound.
                        audioCacheService.setProgress(url, 0);
                        progressReset = true;
                    }

                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        // Direct call when bound, otherwise the DELETE action is sent to the cache
                        // service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true so the menu event is consumed.
        return true;
    }

    // Setting a sound needs the external storage permission; codes 1, 2 and 3 stand for
    // ringtone, notification sound and alarm sound.

    private int pendingPermissionCode = -1;
    /**
     * -1 in both fields means no sound request is waiting; they carry the request across the
     * permission dialog and the settings screen.
     */
    private int pendingTrackIndex = -1;


    /**
     * Sets a sound after checking storage permission. Granted: sets it now and clears the pending
     * fields. Otherwise shows a rationale or asks directly, using codeAndType as the request code,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermission(int codeAndType, int trackIndex)
    {
        pendingPermissionCode = codeAndType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as request code, which is still
                                // codeAndType unless a later request replaced it.
                                ActivityCompat.requestPermissions(Audio504012.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining or dismissing drops the pending request so a later
                                // result does not act on it.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(msg, listener, cancelListener);
            }
            else
            {
                // Request the Write External Storage permission
                //
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        codeAndType);
            }
        }
        else
        {
            switch (codeAndType)
            {
                case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that branches on which, and cancelling by back or
        // outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the sound type from requestSoundPermission: 1 ringtone, 2
        // notification, 3 alarm.
        switch (requestCode)
        {
            case 1:
            {
                // If request is canceled the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the track stored before the request, since the callback carries only
                    // codes.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending fields are cleared after every result, granted or not.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 lies outside the 1–3 permission codes, so onActivityResult can tell the settings screen's
     * return apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Stores the request and offers to open the system write-settings page; onActivityResult
     * checks the result and resumes the sound request.
     */
    private void requestWriteSettingsPermission(int codeAndType, int trackIndex)
    {
        pendingPermissionCode = codeAndType;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI naming this app opens the settings page for this app
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev542547.app943782"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean ok = true;

        // Before Android M this check does not exist, so writing settings is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * May be called off the main thread; it clears the task fields at once and posts all view and
     * dialog work to the main handler.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            final AudioItem item = audioItem;
            final StreamInfo info = streamInfo;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog 3 so it is rebuilt fresh next time.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // means no live info.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title Morning and song title Tune give Morning, a
                            // blank line, then Tune, using the platform line separator.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero info.streamStatus is shown as online and zero as offline. The five
                        // lines are joined with the platform line separator.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);

                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished track-info request before a helper refills the fields.
     */
    static void resetTrackInfo(Audio504012 owner)
    {
        owner.metadataTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /**
     * A new result starts at the top.
     */
    static void refreshTrackInfoView(Audio504012 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Hook before dialog 2 is shown. Helpers call it before or after filling the trackInfo
     * fields, so it must not touch them.
     */
    static void prepareTrackInfoDialog(Audio504012 owner)
    {
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A live stream's metadata is
     * refetched only then.
     */
    private boolean isNewMetadata(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates dialog 2, the info view, and dialog 3, the progress spinner; other ids go to
        // super.
        Dialog infoDialog = null;
        ProgressDialog progressDialog = null;

        switch (id)
        {
        case 2:
        {
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancel clears the flag, so a recreated screen
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            return infoDialog;
        }

        case 3:
            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling only matters while a task runs; it is stopped and the pending
                    // item cleared so no dialog follows.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;

                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });

            return progressDialog;

        default:
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog, so the texts are refreshed every time.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while track info is meant to be shown and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                final View layout = trackInfoView;
                TextView text;
                View heading;
                View line;

                text = layout.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows a placeholder rather than a blank line.
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = layout.findViewById(R.id.artist_heading);
                line = layout.findViewById(R.id.artist_line);
                text = layout.findViewById(R.id.artist_text);

                // Each optional section shows its heading, divider and text together when it has
                // text and hides all three when it does not.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = layout.findViewById(R.id.album_heading);
                line = layout.findViewById(R.id.album_line);
                text = layout.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = layout.findViewById(R.id.year_heading);
                line = layout.findViewById(R.id.year_line);
                text = layout.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = layout.findViewById(R.id.shoutcast_heading);
                line = layout.findViewById(R.id.shoutcast_line);
                text = layout.findViewById(R.id.shoutcast_text);

                // The stream status text from showTrackInfo; it is empty for on-demand tracks.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = layout.findViewById(R.id.description_heading);
                line = layout.findViewById(R.id.description_line);
                text = layout.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = layout.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after layout, when the content
                            // height is known; it only happens when there is a description.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for the item chosen in the context menu.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // On-demand tracks read tags from the file; live streams ask the stream for status
                // instead.
                if (!item.type.isLiveStream())
                {
                    pendingTrackInfoItem = item;

                    TrackInfoRequestCallback requestCallback =
                            new TrackInfoRequestCallback(this, item);

                    // Bundled assets are opened from the APK, other URLs are read by
                    // MetadataLoader.
                    if (item.isAsset())
                    {
                        AssetMetadataLoader task = new AssetMetadataLoader(requestCallback);
                        metadataTask = task;

                        try
                        {
                            String url = item.url;

                            if (playlist != null)
                            {
                                String folder = playlist.folder;
                                // Example: folder music and url a.mp3 give music/a.mp3; an empty
                                // folder leaves the url unchanged.
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            task.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The failed request is cleared and the error shown through
                            // InvalidTrackRunnable on the main handler.
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new InvalidTrackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataLoader task = new MetadataLoader(requestCallback);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                }
                else
                {
                    // A stream is queried only when isNewMetadata says the URL differs from
                    // lastBadHtml; otherwise the dialog shows the title alone.
                    if (isNewMetadata(item.url))
                    {
                        pendingTrackInfoItem = item;

                        MetadataRequestCallback requestCallback =
                                new MetadataRequestCallback(this, item);

                        ShoutcastInfoLoader task = new ShoutcastInfoLoader(requestCallback);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // No pending item means there is nothing to look up, so NoTrackRunnable is
                    // posted instead.
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Back from the write-settings screen: if access is now granted, the stored request
            // continues with the storage-permission step; otherwise it is dropped.
            case PERMISSION_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    {
                        requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
        // none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks storage, list, item, stream type and phone support in that order, showing a toast for
     * the first failure; only a passing item goes to SetRingtoneService.
     */
    private void setAsSound(int track, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, its folder and the sound type go in the intent; the
                            // service reports back through SetRingtoneReceiver.
                            intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types are passed by this class, so other values
                // throw.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or missing storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: title, artist, album and year in brackets, then the URL for shareable
     * items, all wrapped in listening_to. Example: title T, artist A, year 1999 and no album give
     * T (A, 1999).
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear) title += ", " + year;
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isShareable())
                {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }

                result = title;
            }
            else
            {
                // Without a title the URL alone is used; a null item or empty URL leaves an empty
                // string inside listening_to.
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view)
    {
        // Null views are ignored; buttons are told apart by id.
        if (view == null) return;

        switch (view.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                // The service gets this list first, so the index in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the current index, or 0 without a list.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
                startService(intent);

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            // When the service plays this list it moves the track; otherwise only the local
            // current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL tells advance the move came from the user.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
        {
            // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        break;

        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
        break;

        default:
            break;
        }
    }

    // Playback UI
    //

    private void updatePlaybackUi()
    {
        // Looked up again each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The seek bar is only active when the service plays this screen's list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The bar's range is the track duration, so progress and position are in the same
                // unit.
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced when the view was reset, nothing is stored, or the
                // placeholder is showing, so newer broadcast text is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // -1 means the service does not know the position, shown as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the once-per-second refresh; progressUpdater reschedules itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; only user drags seek, because setProgress
            // from code reports fromUser as false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onStopTrackingTouch(SeekBar bar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // The idle state: disabled bar, play button, zero times, placeholder title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asynchronous: the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.action.LOAD", null,
                this, Audio504012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504012_playlist.json");
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.action.SAVE", null,
                this, Audio504012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504012_playlist.json");
        // The static slot must hold this list before the service starts, because the manager saves
        // from it.
        Audio504012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the pause button while playing this playlist, the play button otherwise
    //
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing this list; exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        // SHUFFLE keeps the drawable and uses the primary colour; other modes reset the icon and
        // use the secondary colour.
        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) return;

        switch (mode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            // ONE_TRACK uses its own drawable; ONE_TRACK and ALL_TRACKS end in the primary colour,
            // OFF in the secondary.
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;

        // One Toast is reused, so quick taps replace its text instead of queueing new toasts.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looked up lazily and cached; the cache survives onStop.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest text.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void resetTimeBlink()
    {
        // Stops the pause blink and makes sure the time text is visible again.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    //
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, moving the service's current track into it when both
        // describe the same list.
        if (audioService == null || newPlaylist == null) return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            Playlist.prepare();

            // When isSameAs reports the service list differs from ours, the current index is
            // carried over only if isSamePlaylist matches the new list.
            if (!audioPlaylist.isSameAs(playlist))
            {
                if (!audioPlaylist.isSamePlaylist(newPlaylist))
                {
                    // A different list stays with the service; it keeps playing its own list.
                    return;
                }

                int currentIndex = audioPlaylist.getCurrentIndex();
                // If the service list's index does not match the playing item, the item is looked
                // up in the new list, first as an item and then by URL. Example: the track at 3 in
                // the old list found at 5 in the new one makes 5 current.
                if (currentIndex == -1
                        || !AudioItem.isSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem.url);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // A -1 lookup leaves the new list's index unchanged.
                if (newPlaylist.isValidIndex(currentIndex))
                {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Copies the service's state so the rows show playing or paused correctly.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // Service Connectivity
    //

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs on the main thread after bindService; it stores the service, refreshes the UI and
        // reconciles the playlists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this list starts the time blink at once.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist srvcPlaylist = audioService.getPlaylist();

                // A non-empty service list matching ours replaces our field, so both share one
                // object; an empty one is given ours; a different non-empty list is left alone.
                if (srvcPlaylist != null && srvcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(srvcPlaylist))
                    {
                        // Use the service's copy of the playlist
                        playlist = srvcPlaylist;

                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(srvcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setCacheEnabled(false);
                }

                // An explicit track from the intent wins over autoPlayOnLoad; both flags are
                // cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The icons are set after the service is known, since the modes may come from it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared; serviceBinding stays set so onStart does not bind
            // again and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Gets the service through the binder reference in the same way as playbackConnection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache must come before mergeCache, so this screen's entries merge into the
            // selected shared cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio504012_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;

            trackInfoLoader = null;
        }
    };

    private boolean cacheBound;

    // Broadcast Receivers
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this screen's list.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.STATE");

                // The state extra must be a PlaybackState constant name, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        // Set the track text in the control panel
                        //
                        if (audioService != null)
                        {
                            // Preparing resets the panel for the new track and shows pause before
                            // playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        // Reset the seek bar and current position display
                        //
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        // Reset the seek bar and set the current position to 0 sec
                        //
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // Stopped clears the title, but a placeholder title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // Playing reruns updatePlaybackUi, which also restarts the progress
                        // refresh.
                        updatePlaybackUi();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        resetTimeBlink();
                    }
                    break;

                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Paused starts the time blink while the play button is shown.
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current row's status is up to
                // date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored when the seek bar is gone; a missing extra counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev542547.app943782.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the placeholder; non-empty text while stopped becomes empty
                // unless the placeholder is already shown.
                String text = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Playback is stopped, so clear the now playing text
                            //
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED".equals(action))
            {
                // TRACK_CHANGED is skipped here; ERROR shows its message in the title line.
                if ("com.mivorio.dev542547.app943782.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev542547.app943782.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Installs a loaded list. updateService and the modes are read before playlist is
            // replaced, so they come from the old list and stored settings.
            if ("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Give the service the loaded playlist only if it has none or the same list
                //
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager hands the list over through its static slot, not the intent.
                Playlist newPlaylist = Audio504012_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // The stored modes are put back, so a saved file cannot change the user's
                    // shuffle or repeat choice.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    //
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again straight away, with the modes and service state just applied.
                    savePlaylistFile();

                    if (updateService)
                    {
                        // The service gets the list only when it had none or already played the
                        // same list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded; expand it instead
                //
                expandPlaylist();
            }
            else if ("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded list, without saving here, because expandPlaylist
                // asked for SAVE_AFTER_EXPANDING.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio504012_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    //
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion is over, so the spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542547.app943782.Audio504012.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips timeBlinkVisible and sets the time view to match, making the paused position
     * blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });



    /**
     * Checks the cache entries against files and playback on a background thread; activity must be
     * set before execute, because every step reads through it.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio504012 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Needs both the list and the bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean isCaching = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // AudioItem.none() is used when the service plays another list, so no item is
                    // treated as current.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.none() stands in when the service is on another list, so no track
                    // matches it as the current one.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int i = 0 ; i < count ; i++)
                    {
                        // Checked per item so cancel(true) in onStop ends the loop early.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A downloaded entry whose cached file is gone, or whose caching is off,
                            // is marked not downloaded.
                            if (cacheItem.downloaded)
                            {
                                // Clear the downloaded flag when the cached file is gone
                                boolean playOffline = isCaching && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!playOffline)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // State DOWNLOADED without the flag: set the flag if the file
                                // exists, otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = isCaching && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (downloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued entries for cacheable, non-live items
                            // are sent to enqueueDownload.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!sameList || !isCurrentItem)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (sameList)
                        {
                            // Take the current track's status from the service
                            if (isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and playback statuses are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded)
                            {
                                boolean playOffline = isCaching && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!playOffline)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloaded = isCaching && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (downloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread; rows are redrawn only if something changed and the task was
            // not cancelled.
            boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and time once a second; it stops when the service or seek bar is gone
     * or playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // -1 is passed to the bar as-is, but the text shows 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // Special Action Statuses
    //

    private boolean playlistExpandable;

    /**
     * Asks refreshPlaylistView or onServiceConnected to play track 0 once.
     */
    private boolean autoPlayOnLoad;
    /**
     * Track index from the launching intent; -1 means none, and it is cleared after the first use.
     */
    private int autoPlayTrack = -1;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Playlist
    //

    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Can be the same object as the service's list after onServiceConnected, so changes to its
     * modes or order affect both.
     */
    private Playlist playlist;

    // Refresh Animation
    //

    private MenuItem refreshMenuItem;

    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then starts
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

    /**
     * Expands the refresh item's action view as a spinner, or remembers the request when the item
     * is not there yet.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            if (refreshMenuItem != null)
            {
                MenuItemCompat.expandActionView(refreshMenuItem);
            }

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred request, so a later menu build does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            if (refreshMenuItem != null)
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
         }

        startProgressWhenReady = false;
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;


    // Audio Player
    //

    private AudioService audioService;
    /**
     * serviceBound is true once connected; serviceBinding is true from bindService until
     * unbindService in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The inflated view of dialog 2, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The last text given to setTrackTitle, compared with the placeholder in several places.
     */
    private String statusText;

    /**
     * Cleared in onStop; progressUpdater and the receivers skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared so that setTrackTitle looks the view up again after a track change or stop.
     */
    private TextView trackTitleView;

    /**
     * Cached by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;


    // Track Info Dialog Fields
    //

    private AudioTaskHandle trackInfoLoader;

    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when results arrive
     * or on cancel.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * True while dialog 2 should show; saved in the bundle and cleared by its buttons.
     */
    boolean showingTrackInfo;
    /**
     * volatile because metadata helpers may write it off the main thread while isNewMetadata reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, cancelled in onDestroy or from the progress dialog.
     */
    BackgroundLoader metadataTask;

    /**
     * Texts shown in dialog 2, written by showTrackInfo or helpers and saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, restored after layout.
     */
    int trackInfoScrollY;

    // Context Menu Handlers
    //

    private boolean ringtoneEnabled = true;
    /**
     * All context-menu options start enabled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;


    // Visual Style Details
    //

    int fallbackTitleRes = -1;

    /**
     * 0xDF alpha gives slightly see-through white until the theme colours replace it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarAccentColor;

    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by cacheConnection; while null, cache actions go through startService intents.
     */
    private AudioCacheService audioCacheService;

    // Intent/Broadcast Sources
    //

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

}
