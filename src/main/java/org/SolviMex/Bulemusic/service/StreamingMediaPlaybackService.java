/*
 * Plays a list of network audio tracks. Each track is downloaded to a temp file on a background
 * thread, and the growing file is played through a series of MediaPlayer instances. A client
 * binds, calls open() with a Bundle holding the track list, and then drives play, pause, next,
 * prev and seek; broadcast commands and phone call state reach the same methods. The inner
 * StreamingMediaPlayer owns the download thread and the current MediaPlayer. Once 128 KB are saved
 * it prepares a player, and whenever 2 s or less of buffered audio remain it copies the file again
 * and swaps in a new player at the same position. Progress, load and state changes go out as
 * broadcasts, and the static mPlayer and mStopStreaming are shared between the service and the
 * download thread.
 */
package org.SolviMex.Bulemusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.SolviMex.Bulemusic.NetStreamStarterActivity;
import org.SolviMex.Bulemusic.R;
import org.SolviMex.Bulemusic.entity.Constants;
import org.SolviMex.Bulemusic.util.Utils;

public class StreamingMediaPlaybackService extends Service {
	/**
	 * Created in onCreate and set to null in onDestroy, so every service method checks it for null
	 * before use.
	 */
	public static StreamingMediaPlayer mPlayer;
	public static final int PLAYBACKSERVICE_STATUS = 101;
	/**
	 * Message codes for mMediaplayerHandler: FADEIN comes from startAndFadeIn, TRACK_ENDED moves
	 * to the next track and RELEASE_WAKELOCK drops the wake lock.
	 */
	private static final int TRACK_ENDED = 1;
	private static final int RELEASE_WAKELOCK = 2;
	private static final int SERVER_DIED = 3;
	/**
	 * Kilobytes that must be saved before testMediaBuffer prepares the first MediaPlayer; it is
	 * compared with totalKbRead.
	 */
	private static final int INTIAL_KB_BUFFER = 128;
	private static final int FADEIN = 4;
	/**
	 * Shared between the service and the download thread, so volatile. startStreaming clears it.
	 * stopStreaming and the refill error paths set it.
	 */
	public static volatile boolean mStopStreaming = false;
	/**
	 * Id from the latest onStart, handed to stopSelf in onUnbind; it stays -1 if the service was
	 * only bound.
	 */
	private int mServiceStartId = -1;
	private boolean mServiceInUse = false;
	/**
	 * Set when a call pauses playback that was running, so the idle call state can resume it; it
	 * also keeps onUnbind from stopping the service.
	 */
	private boolean mResumeAfterCall = false;
	/**
	 * Cleared by open and set by fireDataFullyLoaded; the completion listener only broadcasts
	 * STREAMING_PLAYBACK_COMPLETE when it is true.
	 */
	private boolean isWholeFile = false;
	/**
	 * Built on the thread that creates the service, so progress updates posted from the download
	 * thread run on that thread.
	 */
	private final Handler handler = new Handler();
	private PowerManager.WakeLock mWakeLock;
	public static final String NEXT_ACTION = "org.SolviMex.Bulemusic.streamingmusicservicecommand.next";
	public static final String PREVIOUS_ACTION = "org.SolviMex.Bulemusic.streamingmusicservicecommand.previous";
	public static final String TOGGLEPAUSE_ACTION = "org.SolviMex.Bulemusic.streamingmusicservicecommand.togglepause";
	public static final String PAUSE_ACTION = "org.SolviMex.Bulemusic.streamingmusicservicecommand.pause";
	public static final String PLAY_ACTION = "org.SolviMex.Bulemusic.streamingmusicservicecommand.play";
	/**
	 * Generic action: with it, the "command" extra (one of the CMD values) picks the operation in
	 * mIntentReceiver.
	 */
	public static final String SERVICECMD = "org.SolviMex.Bulemusic.streamingmusicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDSTOP = "stop";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPLAY = "play";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDNEXT = "next";
	/**
	 * Actions broadcast to clients for load progress, preload, errors, play progress, state and
	 * metadata changes.
	 */
	public static final String STREAMING_ASYNC_OPEN_COMPLETE = "org.SolviMex.Bulemusicstreaming_.asyncopencomplete";
	public static final String STREAMING_LOAD_COMPLETE = "org.SolviMex.Bulemusicstreaming_.loadcomplete";
	public static final String STREAMING_PRELOAD_COMPLETE = "org.SolviMex.Bulemusicstreaming_.preloadcomplete";
	public static final String STREAMING_PLAY_PROGRESS = "org.SolviMex.Bulemusicstreaming_.playprogress";
	public static final String STREAMING_BUFFER_PERCENT = "org.SolviMex.Bulemusicstreaming_.bufferpercent";
	public static final String STREAMING_LOADING_DATA = "org.SolviMex.Bulemusicstreaming_.loadingdata";
	public static final String STREAMING_LOAD_ERROR = "org.SolviMex.Bulemusicstreaming_.loaderror";
	public static final String STREAMING_META_CHANGED = "org.SolviMex.Bulemusicstreaming_metachanged";
	
	public static final String STREAMING_PLAYSTATE_CHANGED = "org.SolviMex.Bulemusicstreaming_playstatechanged";
	
	public static final String STREAMING_PLAYBACK_COMPLETE = "org.SolviMex.Bulemusicstreaming_playbackcomplete";
	private String mMediaUrl;
	private int mPlayIndex;
	
	/**
	 * Set by open from the Bundle; each map carries the keys name, url, size (in KB), duration (in
	 * seconds) and artist.
	 */
	private ArrayList<HashMap<String, Object>> mNetMusicList;
	
	private final IBinder mBinder = new LocalBinder();
	private Context contx;
	/**
	 * Last title, artist and album given to play; the toggle and play commands and the fade-in
	 * reuse them to rebuild the notification.
	 */
	String malbum;
	String martist;
	String mtitle;
	@Override
	public void onCreate() {

		super.onCreate();

		// One wrapper serves the whole service life; each new track reuses it through
		// startStreaming.
		mPlayer = new StreamingMediaPlayer();

		registerExternalStorageListener();
		// Removes any playback notification left over from an earlier run of the service.
		cancelNotification();
		final IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(TOGGLEPAUSE_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(NEXT_ACTION);
		commandFilter.addAction(PREVIOUS_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Partial wake lock, held for a short while when a fully loaded track completes.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Not reference counted, so one release() ends the lock however many acquire calls came
		// before it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
				.getClass().getName());
		mWakeLock.setReferenceCounted(false);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Kept so onUnbind can stop the service by this start id.
		mServiceStartId = startId;
	}

	@Override
	public void onDestroy() {
		// Check that we're not being destroyed while something is still playing.
		cancelNotification();
		if (isPlaying()) {
			Log.e("StreamingMediaPlaybackService",
					"Service being destroyed while still playing.");
		}

		release();
		mPlayer = null;
		// Drops pending FADEIN or other messages so none reaches mPlayer after it has become null.
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A mask of 0 stops call-state callbacks to mPhoneStateListener.
		tmgr.listen(mPhoneStateListener, 0);
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		unregisterReceiver(mIntentReceiver);
		// With reference counting off, this ends the lock even if a timed acquire is still
		// pending.
		mWakeLock.release();

		super.onDestroy();
	}

	/**
	 * Gives same-process clients the service instance directly through getService().
	 */
	public class LocalBinder extends Binder {
		public StreamingMediaPlaybackService getService() {
			return StreamingMediaPlaybackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e("StreamingMediaPlaybackService", "Rebinding");
		mServiceInUse = true;
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		Log.e("StreamingMediaPlaybackService", "Unbinding");
		// If there is no music playing, kill the service
		if (!isPlaying() && !mResumeAfterCall) {
			// The service keeps running while music plays or a call is due to resume it.
			stopSelf(mServiceStartId);
		}
		return true;
	}

	private BroadcastReceiver mUnmountReceiver = null;

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			Log.e(getClass().getName(), "intent received, action: {" + action
					+ "} command: {" + cmd + "}");
			// Each branch matches either the "command" extra or its own action, checking the extra
			// first; stop has no action constant and is reached only through the extra.
			if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
				next();
			} else if (CMDPREVIOUS.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
				prev();
			} else if (CMDTOGGLEPAUSE.equals(cmd)
					|| TOGGLEPAUSE_ACTION.equals(action)) {
				if (isPlaying()) {
					pause();
				} else {
					// Play here restarts the current MediaPlayer with the saved metadata; it does
					// not pick a new track.
					play(mtitle, martist, malbum);
				}
			} else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
				pause();
			} else if (CMDPLAY.equals(cmd) || PLAY_ACTION.equals(action)) {
				play(mtitle, martist, malbum);
			} else if (CMDSTOP.equals(cmd)) {
				stop();
			}
		}
	};

	/**
	 * Registers a receiver for ACTION_MEDIA_EJECT and ACTION_MEDIA_MOUNTED
	 * notifications. Playback is stopped if the external storage was ejected.
	 */
	public void registerExternalStorageListener() {
		// The null check prevents registering the same receiver twice.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Eject stops playback; mount only broadcasts a metadata change so clients
					// refresh.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						closeExternalStorageFiles(intent.getData().getPath());
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						notifyChange(STREAMING_META_CHANGED);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount intents carry a file: URI, so without this scheme the filter would not
			// match them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	/**
	 * Called when we receive a ACTION_MEDIA_EJECT notification.
	 * 
	 * @param storagePath
	 *            path to mount point for the removed media
	 */
	public void closeExternalStorageFiles(String storagePath) {
		// stop playback and clean up if the SD card is going to be unmounted.
		stop();
		// Sent after stop() so clients see the stopped state.
		notifyChange(STREAMING_META_CHANGED);
	}

	private void cancelNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(PLAYBACKSERVICE_STATUS);
	}

	private Handler mMediaplayerHandler = new Handler() {
		// Kept across messages so each FADEIN step builds on the last volume.
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADEIN:
				// The first step starts playback at volume 0, then reschedules itself; later steps
				// land in the other branch.
				if (!isPlaying()) {
					mCurrentVolume = 0f;
					mPlayer.setVolume(mCurrentVolume);
					play(mtitle,martist,malbum);
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
				} else {
					// Each 10 ms step adds 0.01, so the ramp from 0 to 1.0 takes about 100 steps,
					// roughly one second; reaching 1.0 stops rescheduling.
					mCurrentVolume += 0.01f;
					if (mCurrentVolume < 1.0f) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else {
						mCurrentVolume = 1.0f;
					}
					mPlayer.setVolume(mCurrentVolume);
				}
				break;
			case TRACK_ENDED:
				next();
				break;
			case RELEASE_WAKELOCK:
				mWakeLock.release();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Fades in rather than starting at full volume; used when a call ends.
	 */
	private void startAndFadeIn() {
		mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
	}
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringvolume = am.getStreamVolume(AudioManager.STREAM_RING);
				// A silent ringer leaves playback running.
				if (ringvolume > 0) {
					// The OR keeps the flag true once set: when ringing is followed by off-hook,
					// playback is already paused and isPlaying() alone would lose it.
					mResumeAfterCall = (isPlaying() || mResumeAfterCall);
					pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mResumeAfterCall = (isPlaying() || mResumeAfterCall);
				pause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Resumes only if a ring or off-hook state paused active playback.
				if (mResumeAfterCall) {
					// resume playback only if we were playing
					// before receiving the call
					startAndFadeIn();
					mResumeAfterCall = false;
				}
			}
		}
	};
	public void open(Bundle bundle,Context context)
	{
		contx=context;
		// Guards the list, index and flag against another caller of open on the same service.
		synchronized (this) {
			mNetMusicList = (ArrayList<HashMap<String, Object>>) bundle
			.getSerializable("arraylist");

			for (int i = 0; i < mNetMusicList.size(); i++) {
				Log.e("StreamingMediaPlaybackService",
						"net music: " + mNetMusicList.get(i).get("name"));

			}
			// Every open starts from the first track of the new list.
			mPlayIndex = 0;
			isWholeFile = false;
			mMediaUrl = (String) mNetMusicList.get(mPlayIndex).get("url");
			String sizeStr = (String) mNetMusicList.get(mPlayIndex).get("size");
			String durationStr = (String) mNetMusicList.get(mPlayIndex).get("duration");
			try {
				// Size is parsed as KB and duration as seconds; a missing or non-numeric value
				// throws NumberFormatException, which the IOException catch does not handle.
				mPlayer.startStreaming(mMediaUrl, Integer.parseInt(sizeStr), Integer.parseInt(durationStr));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	public void next() {
		// stop() blocks until the previous download thread has ended, so only one download writes
		// at a time.
		stop();
		mPlayIndex++;
		// Wraps to the start: with 3 tracks, index 2 becomes 3 and then 0.
		if (mPlayIndex >= mNetMusicList.size()) {
			mPlayIndex = 0;
		}
		mMediaUrl = (String) mNetMusicList.get(mPlayIndex).get("url");
		String sizeStr = (String) mNetMusicList.get(mPlayIndex).get("size");
		String durationStr = (String) mNetMusicList.get(mPlayIndex).get("duration");
		
		try {
			// Clients learn of the track change before the new download begins.
			notifyChange(STREAMING_META_CHANGED);
			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(sizeStr), Integer.parseInt(durationStr));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void prev() {
		stop();
		mPlayIndex--;
		// Clamps rather than wrapping: prev on index 0 replays index 0.
		if (mPlayIndex < 0) {
			mPlayIndex = 0;
		}
		mMediaUrl = (String) mNetMusicList.get(mPlayIndex).get("url");
		String sizeStr = (String) mNetMusicList.get(mPlayIndex).get("size");
		String durationStr = (String) mNetMusicList.get(mPlayIndex).get("duration");
		

		try {
			notifyChange(STREAMING_META_CHANGED);
			mPlayer.startStreaming(mMediaUrl, Integer.parseInt(sizeStr), Integer.parseInt(durationStr));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		boolean isplaying = false;
		try {
			// Returns false when there is no wrapper or no player yet; any exception from the
			// player, such as a released one, also yields false.
			if (mPlayer != null) {
				if (mPlayer.getMediaPlayer() != null) {
					isplaying = mPlayer.getMediaPlayer().isPlaying();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isplaying;
	}
	int isplay;
	public void play(String title,String artist,String album) {
		mtitle = title;
		martist = artist;
		malbum = album;
		try {

			// Requires non-null artist and album: a null one throws inside this try after the
			// state broadcast, so no notification is posted.
			if (mPlayer != null) {

				if (mPlayer.getMediaPlayer() != null) {
					mPlayer.getMediaPlayer().start();
				}
				isplay=1;
				Intent intent = new Intent(STREAMING_PLAYSTATE_CHANGED);
				intent.putExtra("state", CMDPLAY);
				sendBroadcast(intent);
				setForeground(true);

				//notify
				NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
				RemoteViews remoteView = new RemoteViews(this.getPackageName(),R.layout.statusbar);
				remoteView.setImageViewResource(R.id.icon, R.drawable.stat_notify_musicplayer);
				remoteView.setTextViewText(R.id.trackname, Utils.convertGBK(mtitle));
				// Empty artist or album strings are replaced with the localized "unknown" labels,
				// and the replacements are kept in the fields.
				if (martist.length() <= 0) {
					 martist = getString(R.string.UNKNOWN_ARTIST);
				}
				if (malbum.length() <= 0) {
					 malbum = getString(R.string.UNKNOWN_ALBUM);
				}
				
				remoteView.setTextViewText(R.id.artistalbum, getString(R.string.notification_artist_album, Utils.convertGBK(martist), Utils.convertGBK(malbum)));
				
				Notification status = new Notification();
				status.contentView = remoteView;
				status.flags |= Notification.FLAG_ONGOING_EVENT;
				status.icon = R.drawable.stat_notify_musicplayer;
				// Tapping the notification reopens the starter activity for the current track URL
				// with the saved metadata.
				Intent i = NetStreamStarterActivity.makeIntent(this, getSongURL(), mtitle, martist, malbum, "", true);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				status.contentIntent = PendingIntent.getActivity(this, 0, i,
 						PendingIntent.FLAG_UPDATE_CURRENT);
				nm.notify(PLAYBACKSERVICE_STATUS, status);
				setForeground(true);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {

			// Pausing also removes the ongoing notification through gotoIdleState, and play()
			// posts it again.
			if (mPlayer != null && mPlayer.getMediaPlayer() != null) {
				mPlayer.getMediaPlayer().pause();
				isplay=2;
				setForeground(false);
				Log.e(getClass().getName(), "pause");
				gotoIdleState();

				Intent intent = new Intent(STREAMING_PLAYSTATE_CHANGED);
				intent.putExtra("state", "pause");
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stopStreaming() blocks the caller, checking once every 1000 ms until the download thread has
	 * ended; a stalled read ends that thread after its 4 s timeout.
	 */
	public void stop() {
		try {
			if (mPlayer != null) {
				if (mPlayer.getMediaPlayer() != null) {
					// Stops the player before the download so playback ends at once, even though
					// stopStreaming may wait seconds.
					mPlayer.getMediaPlayer().stop();
					setForeground(false);
					Log.e(getClass().getName(), "stop");
					gotoIdleState();
				}
				mPlayer.stopStreaming();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void seek(int msec) {
		try {
			if (mPlayer != null) {
				if (mPlayer.getMediaPlayer() != null)
					mPlayer.getMediaPlayer().seekTo(msec);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public int duration() {
		if (mPlayer != null) {

			// Milliseconds from the current MediaPlayer, or 0 when none exists.
			return mPlayer.duration();

		} else {
			return 0;
		}
	}

	public int size() {
		if (mPlayer != null) {

			return mPlayer.size();

		} else {
			return 0;
		}
	}

	/**
	 * Returns -1 only when the wrapper is gone; a wrapper without a MediaPlayer reports 0.
	 */
	public long position() {
		if (mPlayer != null) {

			return mPlayer.position();

		} else {
			return -1;
		}
	}

	public void release() {
		try {
			// Stopping first waits for the download thread, so it cannot touch the player after
			// release.
			stop();
			if (mPlayer != null) {
				if (mPlayer.getMediaPlayer() != null) {
					mPlayer.getMediaPlayer().release();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getTitle() {
		// Requires open() to have set the list; an index outside it yields an empty string.
		if (mPlayIndex >= 0 && mPlayIndex < mNetMusicList.size()) {
			return (String)mNetMusicList.get(mPlayIndex).get("name");
		} else {
			return "";
		}
	}

	public String getArtistName() {
		if (mPlayIndex >= 0 && mPlayIndex < mNetMusicList.size()) {
			return(String)mNetMusicList.get(mPlayIndex).get("artist");
		} else {
			return "";
		}
	}

	public String getSongURL() {
		if (mPlayIndex >= 0 && mPlayIndex < mNetMusicList.size()) {
			return(String)mNetMusicList.get(mPlayIndex).get("url");
		} else {
			return "";
		}
	}
	
	/**
	 * Always empty; album names are not read from the track maps.
	 */
	public String getAlbumName()
	{
		return "";
	}
	/**
	 * Fraction of the track downloaded, from 0 to about 1, or 0 with no wrapper.
	 */
	public float loadingProgress(){

		if (mPlayer != null) {

			return mPlayer.loadingProgress();

		} else {
			return 0;
		}
	}
	/**
	 * Owns one track's download thread, temp files and current MediaPlayer. The download thread
	 * calls testMediaBuffer after each read, which creates or replaces the player as data arrives.
	 * Temp files are numbered by counter, which both the download and every player swap advance.
	 */
	public class StreamingMediaPlayer {
		/**
		 * Replaced on each buffer swap; callers must fetch it again each time through
		 * getMediaPlayer rather than keep it.
		 */
		public MediaPlayer mediaPlayer = null;
		private TextView textStreamed;
		private ImageButton playButton;
		private ProgressBar progressBar;
		// Incrementing counter used in the temp file names so the same file
		// isn't played again after the media player is reset.
		private int counter = 0;
		// Create variable to store how many KB have been read.
		private int totalKbRead = 0;
		private TextView mTotalTime;
		/**
		 * Temp file the download thread appends to; each swap copies its current contents into a
		 * new playingMedia file.
		 */
		private File downloadingMediaFile;
		// Create variables for storing the encapsulating thread and controlling
		// download and playback
		private boolean isInterrupted;
		private Thread incrementDownloadThread;
		private int mediaLengthInKb;
		private int mediaLengthInSeconds;

		/**
		 * The player from startMediaPlayer gets no listeners; only players built by a swap or by
		 * the error path report completion and errors here.
		 */
		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (isWholeFile) {
					// Keeps the CPU awake for 30 s after the full track ends, giving clients time
					// to react to the completion broadcast.
					mWakeLock.acquire(30000);

					Intent intent = new Intent(STREAMING_PLAYBACK_COMPLETE);
					sendBroadcast(intent);
				}
			}
		};
		/**
		 * Playback position saved by the last swap; the unknown-error path seeks back to it.
		 */
		int curPosition;
		MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean rcode = true;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					// the mediaserver process died; create a new media player
					mediaPlayer.release();
					// The replacement player has no data source yet; the next swap or new track
					// sets one.
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this,PowerManager.PARTIAL_WAKE_LOCK);
					break;

				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					mediaPlayer.reset();
					try {
						// Create a new media file from the downloaded data
						File bufferedFile = new File(Constants.getAppDir(),"playingMedia" + (counter) + ".dat");
						// Copy the downloaded data to the new buffer file.
						moveFile(downloadingMediaFile, bufferedFile);

						Log.e("transferBufferToMediaPlayer","playing: " + bufferedFile.getAbsolutePath());
						mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this,PowerManager.PARTIAL_WAKE_LOCK);
						mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnCompletionListener(onCompletionListener);
						mediaPlayer.setOnErrorListener(onErrorListener);
						mediaPlayer.prepare();
						mediaPlayer.seekTo(curPosition);

					} catch (Exception e) {
						Log.e(getClass().getName(),
								"Error updating to newly loaded content.", e);
						mStopStreaming = true;
					}
					break;

				default:
					Log.e("StreamingMediaPlayer", "Error: " + what + "," + extra);
					rcode = false;
					break;
				}
				// True marks the error handled; the default case returns false, which lets
				// MediaPlayer go on to call the completion listener.
				return rcode;
			}
		};

		/**
		 * Runs on the caller's thread only long enough to reset state and start the download
		 * thread; lengthInKb feeds the load-progress fraction and lengthInSeconds the
		 * play-progress fraction.
		 */
		public void startStreaming(final String mediaUrl, int lengthInKb,int lengthInSeconds)throws IOException {
			mediaLengthInKb = lengthInKb;
			mediaLengthInSeconds = lengthInSeconds;
			// Must be cleared before the thread starts, or downloadAudioIncrement would return at
			// once.
			mStopStreaming = false;
			MediaPlayer stoppedPlayer = mediaPlayer;
			// The field is cleared before release so testMediaBuffer on the new download sees null
			// and builds a fresh player.
			mediaPlayer=null;
			if (stoppedPlayer != null)
				stoppedPlayer.release();
			// Do an async download and start streaming once we have a
			// significant amount of
			// buffered content.
			Runnable r = new Runnable() {
				public void run() {
					try {
						downloadAudioIncrement(mediaUrl);
					} catch (IOException e) {
						Log.e(getClass().getName(),
								"Unable to initialize the MediaPlayer for fileUrl="
										+ mediaUrl, e);
						// A read that timed out after a stop was asked for is no load error.
						if (mStopStreaming)
							return;
						// Any other IOException, including a connect or read timeout, reaches
						// clients as a load error with the exception message.
						Intent intent = new Intent(STREAMING_LOAD_ERROR);
						intent.putExtra("error_message", e.getMessage());
						sendBroadcast(intent);
						return;
					}
				}
			};

			this.incrementDownloadThread = new Thread(r);
			this.incrementDownloadThread.start();
		}
		void stopStreaming() {
			mStopStreaming = true;
			// Polls once a second until the thread ends; an interrupt of the waiting thread ends
			// the wait early.
			while (!isIncrementDownloadThreadEnded()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		boolean isIncrementDownloadThreadEnded(){
			// A wrapper that never started a download counts as ended.
			return incrementDownloadThread==null?true:!incrementDownloadThread.isAlive();
		}
		public void downloadAudioIncrement(String mediaUrl)
		throws IOException {
			// Returns before opening a connection if a stop was asked for first.
			if(mStopStreaming) return;
			URL url = new URL(mediaUrl);
			URLConnection cn = url.openConnection();
			cn.setRequestProperty("Cookie","qqmusic_fromtag=10; qqmusic_sosokey=YOUR_SOSO_KEY");
			// stopStreaming waits on the main thread for this thread to end, so a stalled connection
			// gives up after 4 s instead of holding it for good.
			cn.setConnectTimeout(4000);
			cn.setReadTimeout(4000);
			cn.connect();
			InputStream stream = cn.getInputStream();

			if (stream == null) {
				Log.e(getClass().getName(),"Unable to create InputStream for mediaUrl:" + mediaUrl);
			}

			// Create a temp file to write the download to.
			java.io.File storagePath = Constants.getAppDir();
			Utils.ensureFileExists(storagePath);
			// The download takes the current counter value and advances it; for a fresh track,
			// counter 0 gives downloadingMedia_0.dat and counter becomes 1.
			downloadingMediaFile = new File(Constants.getAppDir(),"downloadingMedia_" + (counter++) + ".dat");
			// Delete the old temp file first
			if (downloadingMediaFile.exists()) {
				downloadingMediaFile.delete();
			}

			FileOutputStream out = new FileOutputStream(downloadingMediaFile);
			// Each read may return up to this many bytes, so a single read usually passes the
			// 840-byte check below.
			byte buf[] = new byte[32786];
			int totalBytesRead = 0, incrementalBytesRead = 0;

			try {
				// Drops up to the first 8 KB of the response before anything is saved.
				stream.skip(8*1024);
				do {
					if(mStopStreaming) {
						// Resets file numbering so the next track again starts at 0.
						counter = 0;
						break;
					}
					int numread = stream.read(buf);
					// End of stream or an empty read ends the loop normally.
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
					totalBytesRead += numread;
					incrementalBytesRead += numread;
					// Integer division: 200000 bytes read gives totalKbRead 195.
					totalKbRead = totalBytesRead / 1024;

					// The buffer check and the load broadcast run only after more than 840 new
					// bytes, not after every read.
					if (incrementalBytesRead > 840) {
						testMediaBuffer();
						fireDataLoadUpdate();
						incrementalBytesRead = 0;
					}
				} while (validateNotInterrupted());
			} finally {
				stream.close();
				out.close();
			}
			// A stopped or interrupted download never reports full load, so no final swap runs.
			if (validateNotInterrupted() && !mStopStreaming) {
				fireDataFullyLoaded();
			}

		}

		private boolean validateNotInterrupted() {
			if (isInterrupted) {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
				return false;
			} else {
				return true;
			}
		}

		private void testMediaBuffer() {
			try {
				if (mediaPlayer != null) {
				}
				// No player yet means prepare one once 128 KB are saved; otherwise swap when 2 s
				// or less remain, e.g. duration 10000 ms and position 8500 ms leave 1500 ms, so a
				// swap runs.
				if (mediaPlayer == null) {
					// Only create the MediaPlayer once we have the minimum
					// buffered
					// data
					if (totalKbRead >= INTIAL_KB_BUFFER) {
						try {
							startMediaPlayer();

						} catch (Exception e) {
							Log.e(getClass().getName(),"Error copying buffered content.", e);
						}
					}
				} else if (mediaPlayer.getDuration()
						- mediaPlayer.getCurrentPosition() <= 2000) {
					// Less than 2 seconds of buffered audio left: transfer the
					// newly downloaded data to a new temp file and continue
					// playing from the current position
					transferBufferToMediaPlayer();
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error in testMediaBuffer.", e);
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the download thread. It prepares but does not start the player, so playback
		 * begins only when something calls start(), such as play().
		 */
		private void startMediaPlayer() {
			try {
				// Create a new media file from the downloaded data
				File bufferedFile = new File(Constants.getAppDir(),
						"playingMedia" + (counter++) + ".dat");
				moveFile(downloadingMediaFile, bufferedFile);

				Log.e("Player", bufferedFile.length() + " bytes");
				Log.e("Player", bufferedFile.getAbsolutePath());

				// No completion or error listener is set on this first player.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this,PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();

				// Reached only when prepare succeeded; an IOException returns before this
				// broadcast.
				fireDataPreloadComplete();

			} catch (IOException e) {
				Log.e(getClass().getName(),"Error initializing the MediaPlayer.", e);
				e.printStackTrace();
				return;
			}
		}

		/**
		 * Runs on the download thread; prepare() reads the whole copied file, so the swap takes
		 * longer as the file grows.
		 */
		private void transferBufferToMediaPlayer() {
			try {
				// First determine if we need to restart the player after
				// transferring data...e.g. perhaps the user pressed pause
				boolean wasPlaying = mediaPlayer.isPlaying();
				curPosition = mediaPlayer.getCurrentPosition();

				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}

				// ensure old data file is deleted..
				File oldBufferedFile = new File(Constants.getAppDir(),
						"playingMedia" + (counter - 1) + ".dat");
				// Deletes the file the previous player used: with counter 2 after startMediaPlayer
				// made playingMedia1, this deletes playingMedia1 and writes playingMedia2, leaving
				// counter at 3.
				oldBufferedFile.delete();

				// Create a new media file from the downloaded data
				File bufferedFile = new File(Constants.getAppDir(),
						"playingMedia" + (counter++) + ".dat");
				moveFile(downloadingMediaFile, bufferedFile);

				MediaPlayer playedPlayer = mediaPlayer;
				mediaPlayer = new MediaPlayer();
				// The new instance is stored before the old one is released, so the field never
				// points at a released player.
				playedPlayer.release();
				mediaPlayer.setWakeMode(StreamingMediaPlaybackService.this,PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// From the first swap on, completion and error callbacks come from this inner
				// class's listeners.
				mediaPlayer.setOnCompletionListener(onCompletionListener);
				mediaPlayer.setOnErrorListener(onErrorListener);
				mediaPlayer.prepare();
				// Restores the saved position so playback continues where the old player stopped.
				mediaPlayer.seekTo(curPosition);

				// Resume playback if the media player was previously playing.
				if (wasPlaying) {
					mediaPlayer.start();
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
				// A failed swap also ends the download loop at its next check.
				mStopStreaming = true;
			}
		}

		private void fireDataLoadUpdate() {
			Runnable updater = new Runnable() {
				public void run() {
					Intent intent = new Intent(STREAMING_LOADING_DATA);
					// Example: 512 KB read of a 2048 KB track gives 0.25; a zero length gives
					// Infinity, or NaN when nothing has been read.
					float loadProgress = ((float) totalKbRead / (float) mediaLengthInKb);
					intent.putExtra("total_kb_read", totalKbRead);
					intent.putExtra("load_progress", loadProgress);
					sendBroadcast(intent);

				}
			};
			// Runs synchronously on the calling thread; nothing is posted.
			updater.run();
		}

		private void fireDataPreloadComplete() {
			Runnable updater = new Runnable() {
				public void run() {
					// Starts the once-a-second play-progress loop when the first player is ready.
					startPlayProgressUpdater();

					Intent intent = new Intent(STREAMING_PRELOAD_COMPLETE);
					intent.putExtra("total_time", mediaLengthInSeconds);
					sendBroadcast(intent);

				}
			};
			updater.run();
		}

		private void fireDataFullyLoaded() {

			// The whole file has been downloaded; hand it all to the MediaPlayer
			transferBufferToMediaPlayer();
			// The flag is set after the final swap, so only the player holding the whole file
			// broadcasts completion.
			isWholeFile = true;
			Intent intent = new Intent(STREAMING_LOAD_COMPLETE);
			intent.putExtra("total_kb_read", totalKbRead);
			sendBroadcast(intent);

		}

		public void startPlayProgressUpdater() {
			
			try {
				
				// Seconds played over track seconds: 30000 ms of a 240 s track gives 0.125. If
				// mediaPlayer is null this line throws before the repost below, which ends the
				// loop.
				float progress = (((float)mediaPlayer.getCurrentPosition()/1000)/(float)mediaLengthInSeconds);
	
				Runnable notification = new Runnable() {
					public void run() { 
						startPlayProgressUpdater(); 
					} 
				};
				// Reposts itself through the service handler every 1000 ms, so each later run
				// happens on that handler's thread.
				handler.postDelayed(notification,1000);
				
				// Broadcasts only while audio is playing; a paused player keeps the loop alive but
				// silent.
				if (mediaPlayer.isPlaying()) {
					Intent intent = new Intent(STREAMING_PLAY_PROGRESS);
					intent.putExtra("play_progress", progress);
					sendBroadcast(intent);
				}
			}  catch (Exception e) {
				e.printStackTrace();
			} 
		}
	
		public int duration(){
			// Milliseconds of the buffered file the player holds, not of the whole track.
			return mediaPlayer!=null?mediaPlayer.getDuration():0;
		}
		
		public int position(){
			return mediaPlayer!=null?mediaPlayer.getCurrentPosition():0;
		}
		public  int size(){
			// The size from the track map, in KB, as given to startStreaming.
			return mediaLengthInKb;
		}
		public void setVolume(float volume){
			if (mediaPlayer!=null)
				mediaPlayer.setVolume(volume,volume);
		}
		public MediaPlayer getMediaPlayer(){
			return mediaPlayer;
		}
		/**
		 * Pauses the current player at once; the download loop stops at its next check.
		 */
		public void interrupt() {
			isInterrupted = true;
			validateNotInterrupted();
		}

		/**
		 * Same fraction as the load broadcast; float division by zero does not throw, so the catch
		 * does not handle a zero length.
		 */
		public float loadingProgress(){
			float loadProgress=0;
			try{
				loadProgress = ((float) totalKbRead / (float) mediaLengthInKb);
			}
			catch(Exception e){e.printStackTrace();}
			return loadProgress;
		}
		/**
		 * Copies rather than moves: the source stays in place and keeps growing while the download
		 * writes to it, and the destination is overwritten.
		 */
		public void moveFile(File oldLocation, File newLocation)throws IOException {

			// A missing source is reported as an IOException.
			if (oldLocation.exists()) {
				BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
				BufferedOutputStream writer;
				try {
					// If the destination cannot be opened, the reader is closed before the
					// exception is thrown again.
					writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
				} catch (IOException ex) {
					reader.close();
					throw ex;
				}
				try {
					byte[] buff = new byte[8192];
					int numChars;
					// Copies only what the download has written so far; later bytes wait for the
					// next swap.
					while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
						writer.write(buff, 0, numChars);
					}
				} catch (IOException ex) {
					throw new IOException("IOException when transferring "
							+ oldLocation.getPath() + " to "
							+ newLocation.getPath());
				} finally {
					// Both streams are closed whether the copy succeeds or fails.
					if (reader != null) {
						try {
							writer.close();
							reader.close();
						} catch (IOException ex) {
							Log.e(getClass().getName(),
									"Error closing files when transferring "
											+ oldLocation.getPath() + " to "
											+ newLocation.getPath());
						}
					}
				}
			} else {
				throw new IOException("Old location does not exist when transferring "
						+ oldLocation.getPath() + " to " + newLocation.getPath());
			}
		}

	}

	/**
	 * Sends a broadcast whose action is the given name, with no extras.
	 */
	private void notifyChange(String what) {
		Intent intent = new Intent(what);
		sendBroadcast(intent);
	}

	/**
	 * Shared by pause and stop: removes the ongoing notification and leaves the foreground state.
	 */
	private void gotoIdleState() {
		Log.e(getClass().getName(), "gotoIdelState");
		cancelNotification();
		setForeground(false);
	}
}
