package org.SolviMex.Bulemusic.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds screens to StreamingMediaPlaybackService; mService is set before a caller's own
 * onServiceConnected runs and cleared when the last caller unbinds.
 */
public class StreamingMediaPlaybackServiceHelper {
	public static StreamingMediaPlaybackService mService = null;

	private static final ServiceBinding sBinding = new ServiceBinding(StreamingMediaPlaybackService.class) {
		void connected(IBinder binder) {
			mService = binder instanceof StreamingMediaPlaybackService.LocalBinder
					? ((StreamingMediaPlaybackService.LocalBinder) binder).getService() : null;
		}
	};

	public static boolean bindToService(Context context, ServiceConnection callback) {
		return sBinding.bind(context, callback);
	}

	public static void unbindFromService(Context context) {
		sBinding.unbind(context);
	}
}
