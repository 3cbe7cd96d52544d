package org.SolviMex.Bulemusic.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.SolviMex.Bulemusic.R;

/**
 * Binds screens to the local player's MusicService, as StreamingMediaPlaybackServiceHelper does
 * for the stream, and formats play times.
 */
public class PlaybackServiceHelper {
	public static MusicService mService = null;

	private static final ServiceBinding sBinding = new ServiceBinding(MusicService.class) {
		void connected(IBinder binder) {
			mService = binder instanceof MusicService.LocalBinder
					? ((MusicService.LocalBinder) binder).getService() : null;
		}
	};

	public static boolean bindToService(Context context, ServiceConnection callback) {
		return sBinding.bind(context, callback);
	}

	public static void unbindFromService(Context context) {
		sBinding.unbind(context);
	}

	/**
	 * Formats seconds as m:ss, or h:mm:ss from an hour on.
	 */
	public static String makeTimeString(Context context, long secs) {
		String format = context.getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
		return String.format(format, secs / 3600, secs / 60, (secs / 60) % 60, secs, secs % 60);
	}
}
