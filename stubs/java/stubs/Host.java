/*
 * Stand-in for the Android host's part that Robolectric leaves out, for the start and the tests:
 * the music site running, external storage mounted, the media store registered, media info for
 * MediaPlayer, real binders for bindService, and the started download service run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.SolviMex.Bulemusic.download.DownloadService;
import org.SolviMex.Bulemusic.service.MusicService;
import org.SolviMex.Bulemusic.service.StreamingMediaPlaybackService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Host {
	public static StreamingMediaPlaybackService streaming;
	public static MusicService music;

	public static void setUp() throws Exception {
		MusicSite.startOnce();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		streaming = bind(StreamingMediaPlaybackService.class);
		music = bind(MusicService.class);
	}

	/** Stops the stream, waiting for its download thread, so that no thread outlives its test. */
	public static void tearDown() {
		streaming.stop();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static <T extends Service> T bind(Class<T> cls) {
		T service = Robolectric.setupService(cls);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), new ComponentName(app(), cls),
				service.onBind(null));
		return service;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (idle(); !condition.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Runs every start of DownloadService recorded so far in one service, to its end. */
	public static void runDownloads() {
		ServiceController<DownloadService> service = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) {
				service = service == null ? Robolectric.buildService(DownloadService.class, i).create() : service.withIntent(i);
				service.startCommand(0, 1);
			}
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		idle();
	}
}
