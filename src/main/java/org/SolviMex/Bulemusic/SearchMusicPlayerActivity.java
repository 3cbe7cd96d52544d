/*
 * Plays a searched song through a bound streaming playback service and shows its progress, lyrics
 * and album art. A caller uses startActivity to pack the song URL and tag strings as extras.
 * onCreate reads them back, asks for playback and starts two background tasks: one for cover art
 * and one that fetches a lyrics page and cuts out its text. onStart binds to the service and
 * registers a receiver that stores play and load fractions in fields; a Handler loop then calls
 * refreshNow and reschedules itself with the delay it returns until onStop sets mbPaused. The
 * download button inserts a row into the download queue provider.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.SolviMex.Bulemusic.ads.AdsView;
import org.SolviMex.Bulemusic.download.DownloadQueue;
import org.SolviMex.Bulemusic.entity.LRC;
import org.SolviMex.Bulemusic.service.MusicService;
import org.SolviMex.Bulemusic.service.PlaybackServiceHelper;
import org.SolviMex.Bulemusic.service.StreamingMediaPlaybackServiceHelper;
import org.SolviMex.Bulemusic.util.AlbumArtTask;
import org.SolviMex.Bulemusic.util.HtmlParserUtils;
import org.SolviMex.Bulemusic.util.Utils;

public class SearchMusicPlayerActivity extends Activity implements AlbumArtTask.Listener ,View.OnClickListener{
	private static final int MSG_REFRESH = 1;// 定义消息指令;一个音乐没放完为1；
	private static final int MSG_QUIT = 2;// 退出消息
	public static int loop_flag = 0; //初始loop_flag为0，即不循环
	public static boolean random_flag = false; //初始false 为没有随机播放
		
	public static final int LOOP_NONE= 0;  //无循环，播完停止
	public static final int LOOP_ONE= 1;   //单曲循环，播完还是本曲
	public static final int LOOP_ALL = 2;    //列表循环
	public static int randomNum = 0;    //播放第几首歌曲
		static TextView tv_playerName;   	//歌名
		static TextView tv_playerArtist;    //歌手
		private TextView mCurrentTime;
		private TextView durationTime;
		private ImageButton btn_play;
		private ImageButton btn_pause;
		private ImageButton btn_next;
		private ImageButton btn_pre; 
		private boolean isPlaying; // 当前是否正在播放
		/**
		 * onCreate assigns these codes as view ids and onClick switches on them; SEARCH_MUSIC_PLAY
		 * shares the value 1 with MSG_REFRESH, but the two go to different dispatchers.
		 */
		private static final int SEARCH_MUSIC_PLAY = 1;
		private static final int SEARCH_MUSIC_PAUSE = 2;
		private static final int SEARCH_MUSIC_DOWN = 10;
		private static final int SEARCH_LRC_SHOW = 11;
		private static final int SEARCH_LRC_HIDE = 12;
		ImageView btn_down;
		private ImageView down_button; 
		/**
		 * These three hold the lower-cased, GBK URL-encoded tags built in onCreate for the lyrics
		 * query string.
		 */
		private String lrc_artist;   //网页歌词所用歌手
		private String lrc_title;  //网页歌词所用歌名
		private String lrc_album; //网页歌词所用专辑
		private String musicUrl;  //歌曲地址
		private String album;	//当前正在播放的歌曲 专辑
		private String artist;    //当前正在播放的歌曲 歌手
		private String title;   //当前正在播放的歌曲名称
		int isplaying;
		/**
		 * Fractions taken from service broadcasts; refreshNow scales them by 100 for the SeekBar,
		 * so 0.37 becomes progress 37.
		 */
		float progress;
		float secondProgress;
		
		/**
		 * Extra keys shared by startActivity and onCreate; onCreate reads song and artist with
		 * literals that equal P_SONG and P_ARTIST.
		 */
		private static final String P_SONGURL = "url";
	    private static final String P_SONG = "song";
	    private static final String P_ARTIST = "artist";
	    private static final String P_ALBUM = "album";
	    private static final String P_LYRICURL = "lyricurl";

		private ImageView img_cover; // 专辑图片
		private TextView lrc_text; // 歌词显示
		private TreeMap<Integer,LRC> lrc_map = new TreeMap<Integer,LRC>();  //存放歌词的Map集合
		private NotificationManager nm;
		Notification musicPlay;
		private PendingIntent pd; 
		private int Notification_MUSIC = 1333;
		public SearchMusicPlayerActivity() {
		}		
		
		/**
		 * Builds the Intent that onCreate unpacks; song, artist and album must not be null,
		 * because onCreate lower-cases each of them.
		 */
		public static void startActivity(Context ctx, String url, String song,
				String artist, String album, String lyricURL) {
			Intent intent = new Intent(ctx, SearchMusicPlayerActivity.class);
			intent.putExtra(P_SONGURL, url);
			intent.putExtra(P_SONG, song);
			intent.putExtra(P_ARTIST, artist);
			intent.putExtra(P_ALBUM, album);
			intent.putExtra(P_LYRICURL, lyricURL);
			ctx.startActivity(intent);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setVolumeControlStream(AudioManager.STREAM_MUSIC); // 控制音量大小只在音乐播放
			// requestWindowFeature has to run before setContentView, or Android throws when the
			// window is already built.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.searchplayback);
			tv_playerName = (TextView)findViewById(R.id.tvSongName_search);
			tv_playerArtist = (TextView)findViewById(R.id.tvArtist_search);
			tv_playerName.setVisibility(View.VISIBLE);
			tv_playerArtist.setVisibility(View.VISIBLE);
			mCurrentTime = (TextView)findViewById(R.id.CurrentTime_search);         //文字显示播放进度	
			durationTime = (TextView)findViewById(R.id.TotalTime_search);
			durationTime.setVisibility(View.GONE);
	        lrc_text = (TextView) findViewById(R.id.Lyric_search);
	        img_cover = (ImageView) findViewById(R.id.AlbumArt_search);
	        btn_play = (ImageButton)findViewById(R.id.btn_play_search);  //首次实例化调整为播放后转成暂停
	        btn_pause = (ImageButton)findViewById(R.id.btn_pause_search); 
	        btn_play.setVisibility(View.GONE);
	        mProgress = (SeekBar)findViewById(R.id.SeekBar_search); 
			mProgress.setOnSeekBarChangeListener(mSeekListener);
	        // onCreate takes the song data only from these extras, so a launch without them fails
	        // at the first getString.
	        Bundle bundle = getIntent().getExtras();
			title = bundle.getString("song");
			artist = bundle.getString("artist");
			musicUrl = bundle.getString(P_SONGURL);
			album = bundle.getString(P_ALBUM);
			try {
				//传递到歌词的utf-8的中文编码乱码，转换成gbk的可以显示
				lrc_title = URLEncoder.encode(title.toLowerCase(), "GBK");
				lrc_artist = URLEncoder.encode(artist.toLowerCase(), "GBK");
				lrc_album = URLEncoder.encode(album.toLowerCase(), "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The ids are overwritten with the codes that onClick switches on.
			btn_play.setId(SEARCH_MUSIC_PLAY);
			btn_play.setOnClickListener(this);
			btn_pause.setId(SEARCH_MUSIC_PAUSE);
			btn_pause.setOnClickListener(this);
	        btn_down = (ImageView)findViewById(R.id.songs_down);
	        btn_down.setId(SEARCH_MUSIC_DOWN);
	        btn_down.setOnClickListener(this);
	        initControls();
	        if (mTask != null) {
			    mTask.cancel(true);
			}
			if (mLrcTask != null) {
			    mLrcTask.cancel(true);
			}
	        // The activity is the task's listener, so a loaded cover arrives through AAT_OnReady
	        // and is set on img_cover.
	        mTask = new AlbumArtTask(this,this);
			mTask.execute(new String[] { artist, album });
			mLrcTask = new ParserLrcTask(this);
			// Only the encoded title and artist go into this lyrics search URL; loadLrc parses the
			// page off the main thread and onPostExecute shows the result.
			mLrcTask.execute(new String[]{"http://mp3.baidu.com/lrc?song=" + lrc_title + "&singer=" + lrc_artist + "&album=&appendix=&size=4194304&cat=0&attr=0"});
			Log.e("title2", "" + lrc_title);
			Log.e("artist2", "" + lrc_artist);
			AdsView.createAdWhirl(this);
		}
		/**
		 * Sets the title and artist labels from the Utils.convertGBK output, then requests
		 * playback, which also swaps the play and pause buttons.
		 */
		private void initControls() {
			tv_playerName.setText(Utils.convertGBK(title));
			tv_playerArtist.setText(Utils.convertGBK(artist));
			play();
			
		}
		/**
		 * Returns the text between the first prefix at or after offset and the next surfix after
		 * it, or null if either is missing; for "a<b>c</b>" with "<b>" and "</b>", start 1+3=4,
		 * end 5, result "c".
		 */
		public static String getRangeText(String src, int offset, String prefix, String surfix) {
			String ret = null;
			int nStartPos = src.indexOf(prefix, offset);
			if (nStartPos < 0)
			    return ret;
			nStartPos += prefix.length();
			int nEndPos = src.indexOf(surfix, nStartPos);
			if (nEndPos < 0)
			    return ret;
			ret = src.substring(nStartPos, nEndPos);	
			return ret;
			}
		/**
		 * Downloads the page, keeps the part between the lyrics div and the lyric-source
		 * paragraph, turns HTML breaks into newlines and strips the tag openers and closing
		 * brackets so only their values remain; any exception is printed and null is returned.
		 */
		public String loadLrc(String url) {
			String ret = null;
			try {
				//根据url得到歌词地址，解析后得到歌词
				String mHtmlContents = HtmlParserUtils.getHtmlContents(url);	
				// If the marker is absent, n is -1 and substring throws; a missing end marker
				// gives null and the first replace throws; the catch below turns both into a null
				// result.
				int n = mHtmlContents.indexOf("<div class=\"lyrics-inner \">       ");
				ret = getRangeText(mHtmlContents.substring(n),0,"<div class=\"lyrics-inner \">       ", "<p class=\"lyric-source\">");
				ret = ret.replace("<br />", "\n");   //将HTML换行转化为换行符
				ret = ret.replace("[ti:", "");
				ret = ret.replace("[ar:", "");
				ret = ret.replace("[al:", ""); 
				ret = ret.replace("[al:", ""); 
				ret = ret.replace("[by:", ""); 
				ret = ret.replace("]", ""); 
			} 
			 catch (Exception e) {
				e.printStackTrace();
			}
			return ret;			
		}
		// 将毫秒格式化为 分:秒
		public String toTime(int time) {
			int seconds = time/1000;
			int minute = seconds / 60;
			int hour = minute / 60;
			int second = seconds % 60;
			minute = minute % 60;
			return String.format("%02d:%02d", minute,second);
		}		
		public void onStart() {
			super.onStart();
			// mbPaused is cleared first so that queueNextRefresh below will post the first
			// refresh.
			mbPaused = false;
			// A failed bind posts MSG_QUIT; the receiver registered below stays registered until
			// onStop.
			if (!StreamingMediaPlaybackServiceHelper.bindToService(this, mOsc)) {
			    mHandler.sendEmptyMessage(MSG_QUIT);
			}
			// 注册播放状态广播
			IntentFilter f = new IntentFilter();
			f.addAction("org.SolviMex.Bulemusicplaystatechanged");
			f.addAction("org.SolviMex.Bulemusicmetachanged");
			f.addAction("org.SolviMex.Bulemusicplaybackcomplete");
			f.addAction("org.SolviMex.Bulemusicstreaming_.playprogress");
			f.addAction("org.SolviMex.Bulemusicstreaming_metachanged");
			f.addAction("org.SolviMex.Bulemusicstreaming_playbackcomplete");
			f.addAction("org.SolviMex.Bulemusicstreaming_.loadingdata"); //更新缓冲进度条。
			registerReceiver(mStatusListener, f);
			updateTrackInfo();
			// refreshNow draws the first frame and returns the delay that starts the Handler loop.
			long next = refreshNow();
			queueNextRefresh(next);			
			}
		
	@Override
		public void onStop() {
		// With mbPaused set, queueNextRefresh stops posting, and removing MSG_REFRESH drops the
		// refresh already queued, so the loop ends until the next onStart.
		mbPaused = true;
			mHandler.removeMessages(MSG_REFRESH);
			unregisterReceiver(mStatusListener);
			StreamingMediaPlaybackServiceHelper.unbindFromService(this);
			super.onStop();
		}
	private boolean mbPaused;
	/**
	 * Reloads the cached duration, which stays unchanged while the service is not bound.
	 */
	public void onResume() {
		super.onResume();
		updateTrackInfo();
	}
	
	/**
	 * MSG_REFRESH keeps itself going: each refresh draws the UI and queues the next one after the
	 * delay refreshNow returns.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 音乐正在播放时执行以下语句
			case MSG_REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Before the connection is made, updateTrackInfo returns early, so the duration is read here
	 * once binding completes.
	 */
	private ServiceConnection mOsc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			updateTrackInfo();
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};
	/**
	 * Only stores state: metadata changes reload the duration and force a refresh after 1 ms,
	 * completion closes the activity, and progress events update the fractions that refreshNow
	 * draws later.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("org.SolviMex.Bulemusicstreaming_metachanged")) {
				updateTrackInfo();
				queueNextRefresh(1);
			}
			if (action.equals("org.SolviMex.Bulemusicstreaming_playbackcomplete")) {
				SearchMusicPlayerActivity.this.finish();
			}
			if (action.equals("org.SolviMex.Bulemusicstreaming_playstatechanged")) {

			}
			if (action.equals("org.SolviMex.Bulemusicstreaming_.playprogress")) {
				Bundle msg = intent.getExtras();
				progress = msg.getFloat("play_progress");
			}
			if (action.equals("org.SolviMex.Bulemusicstreaming_.loadingdata")) {
				Bundle msg = intent.getExtras();
				secondProgress = msg.getFloat("load_progress");
			}
		}
	};
	/**
	 * cancel(true) interrupts a running task, and AsyncTask then calls onCancelled instead of
	 * onPostExecute, so no view is touched after destruction.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
		    mTask.cancel(true);
		}
		if (mLrcTask != null) {
		    mLrcTask.cancel(true);
		}
	}

	/**
	 * Dispatches on the ids that onCreate assigned to the buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case SEARCH_MUSIC_PLAY:
			play();
			break;
		case SEARCH_MUSIC_PAUSE:
			pause();
			break;
		case SEARCH_MUSIC_DOWN:
			download();
			break;
		default:
			break;
		}
	}		     
		    /**
		     * The buttons swap even when no service is bound; the service gets only the tag
		     * strings, not musicUrl, and the delay returned by refreshNow is discarded because the
		     * Handler loop keeps its own schedule.
		     */
		    private void play() {
		    	Log.e("service.mediaPlayer", "" + MusicService.mediaPlayer);
		    	btn_play.setVisibility(View.GONE);
		    	btn_pause.setVisibility(View.VISIBLE);
				if (StreamingMediaPlaybackServiceHelper.mService != null) {
					StreamingMediaPlaybackServiceHelper.mService.play(title, artist, album);	
					refreshNow();
				}
		    }
		    /**
		     * Mirrors play: pause is hidden and play shown before the bound service, if any, is
		     * paused.
		     */
		    public void pause() {  
		    	btn_pause.setVisibility(View.GONE);
		    	btn_play.setVisibility(View.VISIBLE);
				if (StreamingMediaPlaybackServiceHelper.mService != null) {
					StreamingMediaPlaybackServiceHelper.mService.pause();
					refreshNow();
				}
		    }
		    
		    
		    
		    /**
		     * Queues the current song for download as a provider row with control 0 and type
		     * audio/mp3, and shows a toast that reports whether the insert returned a row URI.
		     */
		    public void download() {
		      String songTitle = title;
		      String songArtist = artist;
		      String songAlbum = album;		   
   
		      // The tags are decoded one at a time, so if a later decode throws, the earlier
		      // values stay decoded and the rest stay as received; the exception is discarded.
		      try {
		    	  songTitle = URLDecoder.decode(songTitle, "gb2312");
		    	  songArtist = URLDecoder.decode(songArtist, "gb2312");
		    	  songAlbum = URLDecoder.decode(songAlbum, "gb2312");
				} catch (UnsupportedEncodingException e) {
				}catch (Exception e) {
				}
		      Log.e("title", "" + songTitle);
				Log.e("songArtist", "" + songArtist);
				Log.e("DownloadQueue.CONTENT_URI", "" + DownloadQueue.CONTENT_URI);
				ContentValues values = new ContentValues();
				values.put("title", songTitle);
				values.put("artist", songArtist);       
				values.put("album", songAlbum);		
				values.put("control", 0);
				values.put("uri", musicUrl);
				values.put("mimetype", "audio/mp3");
				// For title "abc" and artist "x" the hint is "abc-x".
				values.put("hint", songTitle + "-" + songArtist);
				Log.e("values", "" + values);
				
				if (getContentResolver().insert(DownloadQueue.CONTENT_URI, values) == null) {
					Toast.makeText(this, R.string.ERR_DATABASE_FAILURE, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "[" + songTitle + "]" + getString(R.string.INFO_DOWNLOAD_STARTED), Toast.LENGTH_LONG).show();
				}
		    }
			/**
			 * mLastSeekEventTime throttles seeks, mFromTouch marks a drag in progress,
			 * mPosOverride is a seek target in ms with -1 meaning none, and mDuration is the track
			 * length in ms from the service.
			 */
			private long mLastSeekEventTime;
			private boolean mFromTouch = false;
			private long mPosOverride = -1;
			private long mDuration;
			private ParserLrcTask mLrcTask;
			private AlbumArtTask mTask;
			private SeekBar mProgress;
					
			/**
			 * Draws the time and bars and returns the delay in ms before the next refresh: 500
			 * with no service, 500 while paused (to blink the clock), and otherwise the time to
			 * the next whole second.
			 */
			private long refreshNow() {
				if (StreamingMediaPlaybackServiceHelper.mService == null)
					return 500;
				// During a drag the seek target is shown instead of the service position, so the
				// clock follows the finger.
				long pos = mPosOverride < 0 ? StreamingMediaPlaybackServiceHelper.mService.position() : mPosOverride;	
				// At pos 12300 the remainder is 300, so the next refresh comes in 700 ms, on the
				// second boundary.
				long remaining = 1000 - (pos % 1000);
				if (pos >= 0 && mDuration > 0) {
					// makeTimeString is given whole seconds, so 12300 ms shows as 12 seconds.
					mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this, pos / 1000));

					if (StreamingMediaPlaybackServiceHelper.mService.isPlaying()) {
						mCurrentTime.setVisibility(View.VISIBLE);
					} else {
						// blink the counter
						int vis = mCurrentTime.getVisibility();
						mCurrentTime
								.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
										: View.INVISIBLE);
						remaining = 500;
					}
					// The bars come from the broadcast fractions, not from pos and mDuration.
					mProgress.setProgress((int) (progress * 100));
					mProgress.setSecondaryProgress((int) (secondProgress * 100));
				} else {
					// Shown when the position is negative or the duration is not yet known, with
					// the bar filled.
					mCurrentTime.setText("--:--");
					mProgress.setProgress(100);
				}
				
				Log.e("mDuration2", "" + mDuration);
				Log.e("pos", "" + pos);
				Log.e("progress", "" + (int) (progress * 100));
				return remaining;
			}
			
			/**
			 * obtainMessage only builds the message, so removeMessages clears older queued
			 * refreshes but not this one, and at most one refresh stays pending.
			 */
			private void queueNextRefresh(long delay) {
				if (!mbPaused) {
				    Message msg = mHandler.obtainMessage(MSG_REFRESH);
				    mHandler.removeMessages(MSG_REFRESH);
				    mHandler.sendMessageDelayed(msg, delay);
				}
			}
			
			/**
			 * Caches the duration that refreshNow uses as its gate and that the seek listener uses
			 * to map the bar to a time.
			 */
			private void updateTrackInfo() {
				if (StreamingMediaPlaybackServiceHelper.mService == null) {
					return;
				}
				mDuration = StreamingMediaPlaybackServiceHelper.mService.duration();			
				Log.e("PlayerNetActivity", "mTotalTime 3: " + mDuration + " ------");
				
			}
			
			/**
			 * Maps bar movement by the user to service seeks, at most one every 250 ms;
			 * setProgress calls from refreshNow come with fromuser false and are ignored.
			 */
			private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar bar) {
					mLastSeekEventTime = 0;
					mFromTouch = true;
				}
				
				public void onProgressChanged(SeekBar bar, int progress,
						boolean fromuser) {
					if (!fromuser || (StreamingMediaPlaybackServiceHelper.mService == null) )
						return;
					long now = SystemClock.elapsedRealtime();
					if ((now - mLastSeekEventTime) > 250) {
						mLastSeekEventTime = now;
						// With mDuration 200000 and progress 30, the target is 200000*30/100 =
						// 60000 ms.
						mPosOverride = mDuration * progress / 100;
						StreamingMediaPlaybackServiceHelper.mService.seek((int) mPosOverride);
						// Changes that are not drags, such as keys, redraw at once and clear the
						// override; during a drag it is kept until onStopTrackingTouch.
						if (!mFromTouch) {
							refreshNow();
							mPosOverride = -1;					
						}	
					}Log.e("mDuration", "" + mDuration);
					Log.e("mPosOverride", "" + mPosOverride);
				}
				public void onStopTrackingTouch(SeekBar bar) {
					mPosOverride = -1;
					mFromTouch = false;
				}		
			}; 

			/**
			 * Both callbacks are required by AlbumArtTask.Listener and do nothing here.
			 */
			@Override
			public void AAT_OnBegin() {
				
			}

			@Override
			public void AAT_OnFinished(boolean bError) {
				
			}
			/**
			 * Runs loadLrc on a worker thread and puts the text into lrc_text on the main thread.
			 */
			class ParserLrcTask extends AsyncTask<String, Integer, String> {
				ProgressDialog pdialog;
				public ParserLrcTask(Context context) {
					
				}
				@Override
				protected String doInBackground(String... params) {
					String lrc_string = null;
					String url = params[0];
					try {
						lrc_string = loadLrc(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return lrc_string;
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(String result) {					
					// A null result from a failed load gives an empty TextView rather than an
					// error.
					lrc_text.setText(result);      //直接显示歌词     
					lrc_text.setTextColor(Color.WHITE); 			
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					pdialog.setProgress(values[0]);
				}		
			}
			@Override
			public void AAT_OnReady(Bitmap bmp) {
				img_cover.setImageBitmap(bmp);
				
			}
}
