package org.SolviMex.Bulemusic.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Starts and binds one of the app's local services for each caller and remembers the binding, so
 * that the caller can undo it later by its context alone.
 */
abstract class ServiceBinding {
	private final Class<? extends Service> mServiceClass;
	private final HashMap<Context, ServiceConnection> mConnections = new HashMap<Context, ServiceConnection>();

	ServiceBinding(Class<? extends Service> serviceClass) {
		mServiceClass = serviceClass;
	}

	/**
	 * Called with the service's binder once it is connected, and with null once no caller is
	 * left.
	 */
	abstract void connected(IBinder binder);

	boolean bind(Context context, final ServiceConnection callback) {
		context.startService(new Intent(context, mServiceClass));
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				connected(service);
				if (callback != null) {
					callback.onServiceConnected(className, service);
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				if (callback != null) {
					callback.onServiceDisconnected(className);
				}
				connected(null);
			}
		};
		mConnections.put(context, conn);
		return context.bindService(new Intent(context, mServiceClass), conn, 0);
	}

	void unbind(Context context) {
		ServiceConnection conn = mConnections.remove(context);
		if (conn != null) {
			context.unbindService(conn);
		}
		if (mConnections.isEmpty()) {
			connected(null);
		}
	}
}
