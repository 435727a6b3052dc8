/*
 * Holds one Playlist and one MediaPlayer and drives them from two entry points. Start commands
 * arrive on the main thread; the static playlist hooks are called from manager worker threads and
 * post back to the main thread. A PLAY for a playlist not yet held parks its id and index and
 * fires the load PendingIntent; the matching hook later installs the playlist and plays. Each
 * track gets a fresh player: play prepares it, onPrepared starts it, onCompletion advances and
 * onError fails. Every state change goes through setState, which also switches foreground mode and
 * broadcasts.
 */
package com.mivorio.dev542547.app943782;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind to it for the getters and
 * send it PLAY, PAUSE, STOP, NEXT and PREV with startService. Every change is reported through
 * LocalBroadcastManager. While a track is preparing or playing the service runs in the foreground
 * with a notification that opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.mivorio.dev542547.app943782.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev542547.app943782.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev542547.app943782.extra.";
	// The manager prefixes are "<screen class>.PlaylistManager.".
	private static final String MANAGER_SUFFIX = ".PlaylistManager.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the playlist hooks. Set in onCreate, cleared in onDestroy.
	 */
	private static volatile AudioService instance;

	/**
	 * Start offset in ms of the next prepared track. It is used once, then set back to 0.
	 */
	public int startPosition;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * A new player is made for each track. It is non-null only while a track is preparing, playing
	 * or paused.
	 */
	private MediaPlayer player;
	/**
	 * The item in the player, or null when stopped.
	 */
	private AudioItem playingItem;
	private boolean cacheEnabled;
	/**
	 * Class name of the screen the notification opens; null when the PLAY did not name it.
	 */
	private String screenClassName;
	/**
	 * A PLAY waiting for its playlist to be loaded by a manager.
	 */
	private volatile String pendingPlaylistId;
	/**
	 * Read by offerPlaylist on a worker thread, hence volatile. It means something only while
	 * pendingPlaylistId is non-null.
	 */
	private volatile int pendingTrackIndex;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Main-looper handler, so offerPlaylist can move a worker-thread hook onto the thread
		// where the player lives.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O on. IMPORTANCE_LOW keeps the playback
		// notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Set last, after handler and broadcastManager exist, because offerPlaylist uses both as
		// soon as it sees the instance.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before the release, so hooks that arrive during teardown find no service.
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action matches nothing and only returns.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			// PAUSE acts only while Playing. During Preparing it is ignored, and the track still
			// starts once prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				// NEXT advances as MANUAL, whereas onCompletion advances as AUTOMATIC.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				playCurrentOrStop();
			}
		} else if (getPrevAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrentOrStop();
			}
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist the service does not hold starts that playlist's load and
	 * waits for the manager's hook. Otherwise TRACK_INDEX of the held playlist plays, or the
	 * paused track resumes when it is the one requested.
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		// Example: "com.x.MainScreen.PlaylistManager." gives "com.x.MainScreen". A prefix without
		// that suffix gives null.
		screenClassName = (prefix != null && prefix.endsWith(MANAGER_SUFFIX))
				? prefix.substring(0, prefix.length() - MANAGER_SUFFIX.length()) : null;

		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		// Loads only when both an id and a load intent are present and the id differs from the
		// held playlist. Otherwise the PLAY applies to whatever playlist is held.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingTrackIndex = index;
			pendingPlaylistId = playlistId;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load clears the wait, so no later hook can start this PLAY.
				pendingPlaylistId = null;
			}
			return;
		}
		// A PLAY served now cancels any earlier wait, so a late hook cannot override it.
		pendingPlaylistId = null;

		if (playlist == null) return;
		// An index of -1 or out of range falls back to the current track, then the first.
		if (!playlist.isValidIndex(index)) {
			// Example: with index -1 and a valid current index 3, track 3 plays; with the current
			// index also -1, track 0 plays. play rejects 0 on an empty playlist.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resumes in place only when paused on the same item, without preparing it again. Any
		// other case prepares the track anew through play.
		if (state == PlaybackState.Paused && AudioItem.isSame(playlist.getItem(index), playingItem)) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	private void playCurrentOrStop() {
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			// Runs after advance or previous. An index left invalid, such as -1 past the end,
			// stops playback.
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Prepares the track at index of the held playlist: assets from the APK, everything else by
	 * URL. onPrepared starts it.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		// The index is set before the release because releasePlayer clears playingItem, which is
		// then read back from the playlist.
		playlist.setCurrentIndex(index);
		releasePlayer();
		playingItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (playingItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "tracks" and url "a.mp3" open the asset "tracks/a.mp3"; a null
				// or empty folder opens "a.mp3".
				AssetFileDescriptor afd = getAssets().openFd((folder == null || folder.isEmpty())
						? playingItem.url : folder + "/" + playingItem.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(playingItem.url);
			}
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: a URL the player rejects.
			fail(e.toString());
			// fail has already released the new player and stopped, so nothing is prepared.
			return;
		}
		// Returns at once. onPrepared or onError follows on the main thread, where the player was
		// created.
		player.prepareAsync();
		// Preparing is set before TRACK_CHANGED, so a receiver that queries getState sees
		// Preparing.
		setState(PlaybackState.Preparing);
		send(event("TRACK_CHANGED"));
		send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		// Reset even when no seek happened, so an offset applies to one prepared track only.
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on by the playlist's repeat mode, in its current order. Past the last track with
	 * repeat off the index becomes -1 and playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With no playlist, nothing advances and playCurrentOrStop stops.
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		}
		playCurrentOrStop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
		// which would advance the playlist.
		return true;
	}

	private void stop() {
		// Clears any waiting PLAY, so a hook that arrives later does not restart playback.
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Empty text makes the screens show no_track.
		send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
		// The service ends only once bound screens have also unbound.
		stopSelf();
	}

	/**
	 * Stopped is sent before ERROR, so the screens keep the message as the title.
	 */
	private void fail(String reason) {
		// The message is built before releasePlayer clears playingItem; built afterwards it would
		// always start with no_track.
		String message = getNowPlayingText() + ": " + reason;
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(event("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when no player existed, so getCurrentItem is null after any stop.
		playingItem = null;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
			// The notification is rebuilt on each Preparing or Playing, so its title follows the
			// current track.
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getNowPlayingText())
					.setContentIntent(PendingIntent.getActivity(this, 0, getScreenIntent(), 0))
					.setOngoing(true)
					.build());
		} else {
			// Passing true also removes the notification.
			stopForeground(true);
		}
		send(event("STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", state.name())
				.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
	}

	/**
	 * The screen named by the last PLAY's manager prefix, else the one that named the playlist
	 * ("<screen>/playlist_N"), else the app's launch screen.
	 */
	private Intent getScreenIntent() {
		String screen = screenClassName;
		// Example: the id "MainScreen/playlist_2" has its slash at 10 and gives
		// "<package>.MainScreen". A leading slash or no slash gives -1 or 0, so the id is not
		// used.
		int slash = playlist != null && playlist.id != null ? playlist.id.indexOf('/') : -1;
		if (screen == null && slash > 0) {
			screen = getPackageName() + "." + playlist.id.substring(0, slash);
		}
		Intent intent = screen != null
				? new Intent().setClassName(this, screen)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tells the opened screen it was reached from the playback notification.
		intent.putExtra("fromNotification", true);
		return intent;
	}

	private Intent event(String name) {
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	// -- PLAYLIST HOOKS (manager worker threads) -------------------------------------------

	/**
	 * Called after an expansion with the expanded playlist.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		offerPlaylist(expanded);
	}

	/**
	 * Called after a fresh load with the loaded playlist.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		offerPlaylist(loaded);
	}

	/**
	 * Hands a playlist to a PLAY waiting for its id. An empty shell is skipped, since the
	 * requested index is not valid in it.
	 */
	private static void offerPlaylist(final Playlist p) {
		// The instance is read once, so the checks and the posted task use the same service.
		final AudioService service = instance;
		// Filters on the worker thread. An empty shell fails isValidIndex and is skipped, leaving
		// the wait open for a later load.
		if (service == null || p == null || p.id == null || !p.id.equals(service.pendingPlaylistId)
				|| !p.isValidIndex(service.pendingTrackIndex)) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread, because a STOP or another PLAY may have
				// cleared or replaced the wait since the post.
				if (p.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(p);
					// The index is read at run time, so a newer PLAY for the same id that set a
					// new index is the one honoured.
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	// -- MEMBERS FOR THE SCREENS -----------------------------------------------------------

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the instance itself: the screens change its modes and index in place.
	 */
	public void setPlaylist(Playlist p) {
		// The same instance is stored, so changes the screens make to its index and modes reach
		// playback directly.
		playlist = p;
	}

	public AudioItem getCurrentItem() {
		return playingItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded: playing or paused.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The current track is read from the network rather than from the APK.
	 */
	public boolean isStreaming() {
		return playingItem != null && !playingItem.isAsset();
	}

	/**
	 * Position in ms, or -1 when no track is loaded.
	 */
	public int getPosition() {
		// hasTrack implies a player: Playing and Paused are reached only after play created one,
		// and every release sets Stopped.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, or -1 when no track is loaded.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			// POSITION_CHANGED is sent only when the seek was passed to the player.
			send(event("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
		}
	}

	/**
	 * The item's title, else its URL; no_track when nothing is loaded.
	 */
	public String getNowPlayingText() {
		AudioItem item = playingItem;
		if (item == null) return getString(R.string.no_track);
		// An empty or null title falls back to the url.
		return (item.title != null && item.title.length() > 0) ? item.title : item.url;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Changes the held playlist in place; onCompletion reads it on the next advance.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether tracks may come from the audio cache. The screens always pass false, so every
	 * track is played from the APK or its URL.
	 */
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public String getPlayAction() {
		// The five action strings are matched in onStartCommand, so the screens must build their
		// intents from these getters.
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}
}
