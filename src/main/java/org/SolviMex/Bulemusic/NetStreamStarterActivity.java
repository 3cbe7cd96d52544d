/*
 * Shows a buffering screen while a streaming service opens a song taken from a network URL, then
 * hands over to SearchMusicPlayerActivity. The static builders pack the URL and song details into
 * extras; onCreate turns them into a one-entry list held in a static field. onResume binds to the
 * service and, once connected, registers a broadcast receiver, stops any current playback and
 * starts openAsync, which passes the list to the service in the background. Broadcasts from the
 * service then end this screen: errors show a toast and finish, while open or preload completion
 * starts the player screen. onPause and onBackPressed undo the receiver registration and the
 * service binding.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.SolviMex.Bulemusic.service.StreamingMediaPlaybackService;
import org.SolviMex.Bulemusic.service.StreamingMediaPlaybackServiceHelper;

public class NetStreamStarterActivity extends Activity {
	private static final String P_ALBUM = "album";
	private static final String P_ARTIST = "artist";
	private static final String P_SONGURL = "url";
	private static final String P_SONG = "song";
	private static final String P_NOTIFICATION = "notification";
	private boolean runThread;
	private Context ctx;
	private long startTime;
	private int longtime;
	openAsync openAsync;
	/**
	 * Static one-song list built in onCreate and read by openAsync, which sends it to the service
	 * under the key arraylist.
	 */
	static ArrayList<HashMap<String, Object>> mNetMusicList;
	/**
	 * Set to 1 once the service is connected and the service's static mStopStreaming flag is
	 * false.
	 */
	int isplays;
	private static final String P_LYRICURL = "lyricurl";

    /**
     * Starts this screen for a song with a lyric URL; the notification flag is false, so the
     * normal buffering path runs.
     */
    public static void startActivity(Context ctx, String url, String song, String artist, String album, String lyricURL) {
    	Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
    	intent.putExtra(P_SONGURL, url);
    	intent.putExtra(P_SONG, song);
    	intent.putExtra(P_ARTIST, artist);
    	intent.putExtra(P_ALBUM, album);
    	intent.putExtra(P_LYRICURL, lyricURL);
    	intent.putExtra(P_NOTIFICATION, false);
    	ctx.startActivity(intent);
	}
    
    /**
     * Same as the other builder but without a lyric URL, so reading P_LYRICURL later gives null.
     */
    public static void startActivity(Context ctx, String url, String song, String artist, String album) {
    	Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
    	intent.putExtra(P_SONGURL, url);
    	intent.putExtra(P_SONG, song);
    	intent.putExtra(P_ARTIST, artist);
    	intent.putExtra(P_ALBUM, album);
    	intent.putExtra(P_NOTIFICATION, false);
    	ctx.startActivity(intent);
	}
    
    /**
     * Builds the intent without starting it; when bNotification is true, onCreate forwards it to
     * SearchMusicPlayerActivity instead.
     */
    public static Intent makeIntent(Context ctx, String url, String song, String artist, String album, String lyricURL, boolean bNotification) {
    	Intent intent = new Intent(ctx, NetStreamStarterActivity.class);
    	intent.putExtra(P_SONGURL, url);
    	intent.putExtra(P_SONG, song);
    	intent.putExtra(P_ARTIST, artist);
    	intent.putExtra(P_ALBUM, album);
    	intent.putExtra(P_LYRICURL, lyricURL);
    	intent.putExtra(P_NOTIFICATION, bNotification);
    	return intent;
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		Bundle bundle = getIntent().getExtras();
		// A notification launch is copied with its extras onto SearchMusicPlayerActivity; finish()
		// does not return early, so the rest of onCreate still runs.
		if(bundle.getBoolean(P_NOTIFICATION)) {
			Intent i = new Intent(getIntent());
			i.setClass(this, SearchMusicPlayerActivity.class);
			startActivity(i);
			finish();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.streamstarter);
		TextView tv = (TextView) findViewById(R.id.streamloading);

		// An URL with no host hides the window; with a host the buffering message is shown.
		Uri uri = Uri.parse(bundle.getString(P_SONGURL));
		String hostName = uri.getHost();

		if (hostName == null) {
			setVisible(false); // Url中没有主机名时，隐藏Activity
		} else {
			tv.setText(getString(R.string.streambuffuring));
		}
		
		// Replaces the static list with a single entry holding name, artist and URL from the
		// extras.
		mNetMusicList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> song = new HashMap<String, Object>();
		song.put("name", bundle.getString(P_SONG));
		song.put(MediaStore.Audio.AudioColumns.ARTIST, bundle.getString(P_ARTIST));
		song.put("url", bundle.getString(P_SONGURL));
		// Size and duration are fixed strings, not read from the stream.
		song.put("size", "100");
		song.put(MediaStore.Audio.AudioColumns.DURATION, "200");
		mNetMusicList.add(song);		
	}

	@Override
	public void onResume() {

		super.onResume();
		// Everything after binding runs in onServiceConnected, so the receiver and the open task
		// wait until the service is available.
		StreamingMediaPlaybackServiceHelper.bindToService(this, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				IntentFilter f = new IntentFilter();
				f.addAction("org.SolviMex.Bulemusicstreaming_.asyncopencomplete");
				f.addAction("org.SolviMex.Bulemusicstreaming_.preloadcomplete");
				f.addAction("org.SolviMex.Bulemusicstreaming_.loaderror");
				f.addAction("org.SolviMex.Bulemusicstreaming_playbackcomplete");
				// Listens for the service's open-complete, preload-complete, load-error and
				// playback-complete broadcasts.
				registerReceiver(mStatusListener, f);
				// Stops whatever the service is playing before opening the new stream.
				if (StreamingMediaPlaybackServiceHelper.mService != null&& StreamingMediaPlaybackServiceHelper.mService.isPlaying()) {
					StreamingMediaPlaybackServiceHelper.mService.stop();
				}
				
				// A new task object is needed on each connection because an AsyncTask can be
				// executed only once.
				openAsync = new openAsync();
				openAsync.execute();
				// mStopStreaming is a static field of the service class, read here directly.
				if (!StreamingMediaPlaybackService.mStopStreaming) {
					isplays=1;
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		});
	}
	
	@Override
	public void onPause() {
		// Stops the service on pause only when it is not playing, which ends an open still in
		// progress but leaves running playback alone.
		if (StreamingMediaPlaybackServiceHelper.mService != null && !StreamingMediaPlaybackServiceHelper.mService.isPlaying()) {
			StreamingMediaPlaybackServiceHelper.mService.stop();
		}
		// Unregistering and unbinding may fail if onServiceConnected never ran or onBackPressed
		// already undid them; those exceptions are ignored.
		try{
			unregisterReceiver(mStatusListener);
		}catch (Exception e){}
		try{
			StreamingMediaPlaybackServiceHelper.unbindFromService(this);
		}catch (Exception e){}
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// Cancels the open task with interruption and drops the reference before leaving, so the
		// task is not used again.
		if (openAsync!=null) {		
		Log.e("async", "async");
			openAsync.cancel(true);
		openAsync=null;
		}
		Log.e("onpress1", "-----");
		try{
			unregisterReceiver(mStatusListener);
		}catch (Exception e){}
		try{
			StreamingMediaPlaybackServiceHelper.unbindFromService(this);
		}catch (Exception e){}
		super.onBackPressed();
	}		

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A load error shows a long toast and closes this screen; the error message extra is
			// not shown.
			if (action.equals("org.SolviMex.Bulemusicstreaming_.loaderror")) {
				Toast.makeText(NetStreamStarterActivity.this, "Link failed", Toast.LENGTH_LONG).show();
				Log.e(this.getClass().getName(), "about to quit 4");
				finish();
			}else if(action.equals("org.SolviMex.Bulemusicstreaming_playbackcomplete")){
				Toast.makeText(NetStreamStarterActivity.this, getString(R.string.fail_to_start_stream), Toast.LENGTH_SHORT).show();
				Log.e(this.getClass().getName(), "about to quit 5");
				finish();
			}else {	
				// Covers both open-complete and preload-complete; only preload-complete tells the
				// service to play, but both open the player screen.
				Bundle bundle = getIntent().getExtras();
				if(action.equals("org.SolviMex.Bulemusicstreaming_.preloadcomplete")){
					if (StreamingMediaPlaybackServiceHelper.mService != null){
						StreamingMediaPlaybackServiceHelper.mService.play(bundle.getString(P_SONG), bundle.getString(P_ARTIST), bundle.getString(P_ALBUM));
					}
				}	
				// Forwards the original extras, including the lyric URL, which is null when the
				// builder without a lyric URL was used.
				SearchMusicPlayerActivity.startActivity(NetStreamStarterActivity.this, bundle.getString(P_SONGURL), bundle.getString(P_SONG), 
						bundle.getString(P_ARTIST), bundle.getString(P_ALBUM),bundle.getString(P_LYRICURL));
				NetStreamStarterActivity.this.finish();
			}
		}
	};

	/**
	 * Moves the service's open call off the main thread; it reads the static mNetMusicList and the
	 * service bound in onResume.
	 */
	class openAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			Bundle b = new Bundle();
			b.putSerializable("arraylist", mNetMusicList);
			// Assumes the service reference is set, which holds because the task is started only
			// from onServiceConnected.
			StreamingMediaPlaybackServiceHelper.mService.open(b, NetStreamStarterActivity.this);
			
			return null;
		}
		
	}
}
