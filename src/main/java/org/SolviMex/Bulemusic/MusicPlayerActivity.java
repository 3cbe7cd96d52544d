/*
 * The local player screen: plays the list handed over by the song lists (_ids, _titles, _artists,
 * _albums and position) through MusicService, and shows the song, its time and a seek bar with
 * play, pause, next and previous buttons.
 */
package org.SolviMex.Bulemusic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.SolviMex.Bulemusic.service.MusicService;
import org.SolviMex.Bulemusic.service.PlaybackServiceHelper;
import org.SolviMex.Bulemusic.util.Utils;

public class MusicPlayerActivity extends Activity implements View.OnClickListener {
	private static final int MSG_REFRESH = 1;
	private int[] _ids;
	private String[] _titles;
	private String[] _artists;
	private int position;
	/**
	 * The list is handed to the service once, on this screen's first connection.
	 */
	private boolean mOpened;
	private TextView tvSongName;
	private TextView tvArtist;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private SeekBar mProgress;
	private ImageButton btn_play;
	private ImageButton btn_pause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.playback);
		Bundle bundle = getIntent().getExtras();
		_ids = bundle.getIntArray("_ids");
		_titles = bundle.getStringArray("_titles");
		_artists = bundle.getStringArray("_artists");
		position = bundle.getInt("position");
		tvSongName = (TextView) findViewById(R.id.tvSongName);
		tvArtist = (TextView) findViewById(R.id.tvArtist);
		mCurrentTime = (TextView) findViewById(R.id.CurrentTime);
		mTotalTime = (TextView) findViewById(R.id.TotalTime);
		mProgress = (SeekBar) findViewById(R.id.SeekBar);
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		btn_pause = (ImageButton) findViewById(R.id.btn_pause);
		btn_play.setOnClickListener(this);
		btn_pause.setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_prev).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PlaybackServiceHelper.bindToService(this, new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				if (!mOpened && PlaybackServiceHelper.mService != null) {
					PlaybackServiceHelper.mService.open(_ids, position);
					mOpened = true;
				}
				refreshNow();
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		});
	}

	@Override
	protected void onStop() {
		mHandler.removeMessages(MSG_REFRESH);
		PlaybackServiceHelper.unbindFromService(this);
		super.onStop();
	}

	public void onClick(View v) {
		MusicService service = PlaybackServiceHelper.mService;
		if (service == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_play:
			service.start();
			break;
		case R.id.btn_pause:
			service.pause();
			break;
		case R.id.btn_next:
			service.next();
			break;
		case R.id.btn_prev:
			service.prev();
			break;
		}
		refreshNow();
	}

	/**
	 * Shows the service's song, time and state, and comes back every half second.
	 */
	private void refreshNow() {
		mHandler.removeMessages(MSG_REFRESH);
		MusicService service = PlaybackServiceHelper.mService;
		if (service == null) {
			return;
		}
		int i = service.getQueuePosition();
		tvSongName.setText(Utils.convertGBK(_titles[i]));
		tvArtist.setText(Utils.convertGBK(_artists[i]));
		long pos = service.position();
		long duration = service.duration();
		mCurrentTime.setText(PlaybackServiceHelper.makeTimeString(this, pos / 1000));
		mTotalTime.setText(PlaybackServiceHelper.makeTimeString(this, duration / 1000));
		mProgress.setProgress(duration > 0 ? (int) (1000 * pos / duration) : 0);
		boolean playing = service.isPlaying();
		btn_play.setVisibility(playing ? View.GONE : View.VISIBLE);
		btn_pause.setVisibility(playing ? View.VISIBLE : View.GONE);
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
	}

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshNow();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (fromuser && PlaybackServiceHelper.mService != null) {
				PlaybackServiceHelper.mService.seek(PlaybackServiceHelper.mService.duration() * progress / 1000);
			}
		}

		public void onStartTrackingTouch(SeekBar bar) {
		}

		public void onStopTrackingTouch(SeekBar bar) {
		}
	};
}
