/*
 * Tests the network streaming path: a search result opened through the buffering screen into the
 * stream player, with its ongoing notification, lyrics and album art, then the player's buttons
 * and seek bar, the service's broadcast commands, and a slow local HTTP site whose stream is
 * refilled and then stopped. Most checks idle the main looper with Host.idle or Host.waitFor after
 * an action or broadcast before asserting.
 */
package org.SolviMex.Bulemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.SolviMex.Bulemusic.service.StreamingMediaPlaybackService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedResultStreamsWithNotificationLyricsAndArt() throws Exception {
		// An 8 by 8 PNG is written and stored as the album art of Anna Lee's Quiet Days, so the
		// player has art to load for the streamed song.
		File art = new File(Host.app().getFilesDir(), "art.png");
		try (FileOutputStream out = new FileOutputStream(art)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues album = new ContentValues();
		album.put("artist", "Anna Lee");
		album.put("album", "Quiet Days");
		album.put("album_art", art.getPath());
		Host.app().getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);

		SearchMusicPlayerActivity player = Flow.stream(Flow.search("blue river"), 0);
		assertEquals("Blue River", text(player, R.id.tvSongName_search));
		assertEquals("Anna Lee", text(player, R.id.tvArtist_search));
		assertTrue(Host.streaming.isPlaying());
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(StreamingMediaPlaybackService.PLAYBACKSERVICE_STATUS);
		// The playback notification must carry the ongoing flag.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		android.view.View shown = n.contentView.apply(Host.app(), null);
		assertEquals("Blue River", ((TextView) shown.findViewById(R.id.trackname)).getText().toString());
		// The notification shows the artist and the album joined by " - ".
		assertEquals("Anna Lee - Quiet Days", ((TextView) shown.findViewById(R.id.artistalbum)).getText().toString());
		// Lyrics arrive after the player opens, so the test waits for text before comparing the
		// four lines.
		Host.waitFor(() -> text(player, R.id.Lyric_search).length() > 0);
		assertEquals("Blue River\nAnna Lee\nThe river runs blue\nall the way home", text(player, R.id.Lyric_search));
		assertNotNull(((ImageView) player.findViewById(R.id.AlbumArt_search)).getDrawable());

		// The notification's tap reopens the player through the buffering screen.
		NetStreamStarterActivity again = Robolectric.buildActivity(NetStreamStarterActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).create().get();
		// The saved intent of the notification's tap opens the buffering screen, which must start
		// the player again with the same song extra.
		assertEquals("Blue River", Flow.next(again, SearchMusicPlayerActivity.class).getIntent().getStringExtra("song"));
	}

	@Test
	public void playerButtonsAndSeekBarControlTheStream() throws Exception {
		SearchMusicPlayerActivity player = Flow.stream(Flow.search("night train"), 0);
		player.findViewById(2).performClick(); // pause: the player gives its buttons ids 1 and 2
		assertFalse(Host.streaming.isPlaying());
		// A progress broadcast of 0.5 must move the seek bar to 50, so progress is shown out of
		// 100.
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.STREAMING_PLAY_PROGRESS).putExtra("play_progress", 0.5f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(50, ((SeekBar) player.findViewById(R.id.SeekBar_search)).getProgress());
		player.findViewById(1).performClick();
		assertTrue(Host.streaming.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SeekBar bar = (SeekBar) player.findViewById(R.id.SeekBar_search);
		// Touch start followed by a user change to 50 must seek the stream; the position must
		// reach at least 90,000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		Host.idle();
		assertTrue(Host.streaming.position() >= 90000);
	}

	@Test
	public void unknownSongHasNoLyricsAndBadLinkFails() throws Exception {
		SearchMusicPlayerActivity player = Flow.stream(Flow.search("paper boats"), 0);
		// loadLrc returns null for a song with no lyrics.
		assertNull(player.loadLrc("http://mp3.baidu.com/lrc?song=nosuch&singer=nobody"));

		// A link that returns 404 must make the buffering screen finish and show "Link failed".
		NetStreamStarterActivity.startActivity(player, "http://cgi.music.soso.com/mp3/404.mp3", "Lost", "Nobody", "");
		NetStreamStarterActivity starter = Flow.next(player, NetStreamStarterActivity.class);
		Host.waitFor(starter::isFinishing);
		assertEquals("Link failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceCommandsReachTheService() throws Exception {
		Flow.stream(Flow.search("last station"), 0);
		// A pause can come as a SERVICECMD command extra, as TOGGLEPAUSE_ACTION or as
		// PAUSE_ACTION; the state is checked after each.
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", "togglepause"));
		Host.idle();
		assertFalse(Host.streaming.isPlaying());
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.TOGGLEPAUSE_ACTION));
		Host.idle();
		assertTrue(Host.streaming.isPlaying());
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.PAUSE_ACTION));
		Host.idle();
		assertFalse(Host.streaming.isPlaying());
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", "play"));
		Host.idle();
		assertTrue(Host.streaming.isPlaying());

		// next and previous must each send exactly one STREAMING_META_CHANGED broadcast, counted
		// before and after.
		for (String cmd : new String[] { "next", "previous" }) {
			int before = metaChanges();
			Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", cmd));
			Host.idle();
			assertEquals(cmd, before + 1, metaChanges());
		}
	}

	/**
	 * A site on this machine that sends 140 KB of a song, the rest when asked, and then, for the next
	 * request, a few bytes and nothing more for 20 s.
	 */
	@Test
	public void slowSiteReleasesEachPlayerAndStopEndsTheStalledRead() throws Exception {
		// rest lets the first response finish only after the first player is captured; stalled
		// signals that the second request has sent its few bytes.
		CountDownLatch rest = new CountDownLatch(1), stalled = new CountDownLatch(1);
		// Port 0 picks a free port; the socket accepts on the loopback address only, with a
		// backlog of 2.
		ServerSocket site = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try (ServerSocket s = site) {
				for (int request = 0; request < 2; request++) {
					try (Socket client = s.accept()) {
						client.getInputStream().read(new byte[4096]);
						OutputStream out = client.getOutputStream();
						out.write("HTTP/1.0 200 OK\r\nContent-Length: 200000\r\n\r\n".getBytes());
						// Both responses declare 200,000 bytes. Request 0 sends 140,000 and the
						// other 60,000 only after rest; request 1 sends 20,000 and then holds the
						// connection for 20 s.
						out.write(new byte[request == 0 ? 140000 : 20000]);
						out.flush();
						if (request == 0) {
							rest.await();
							out.write(new byte[60000]);
						} else {
							stalled.countDown();
							Thread.sleep(20000);
						}
					}
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, the server thread cannot keep the JVM running after the test.
		server.setDaemon(true);
		server.start();
		NetStreamStarterActivity starter = Robolectric.buildActivity(NetStreamStarterActivity.class, NetStreamStarterActivity.makeIntent(
				Host.app(), "http://localhost:" + site.getLocalPort() + "/slow.mp3", "Slow", "Nobody", "", "", false)).setup().get();
		Host.waitFor(starter::isFinishing);
		// The player built from the first 140,000 bytes is kept to check below that it is
		// released.
		MediaPlayer first = StreamingMediaPlaybackService.mPlayer.getMediaPlayer();
		// Releasing rest sends the remaining 60,000 bytes, after which the service must broadcast
		// STREAMING_LOAD_COMPLETE.
		rest.countDown();
		Host.waitFor(() -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.anyMatch(i -> StreamingMediaPlaybackService.STREAMING_LOAD_COMPLETE.equals(i.getAction())));
		MediaPlayer whole = StreamingMediaPlaybackService.mPlayer.getMediaPlayer();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // the refill let go of the first snapshot's player

		// next must end the whole-file player and start a new fetch, which the server answers as
		// its stalled second request.
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", "next"));
		Host.idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(whole).getState());
		assertTrue(stalled.await(20, TimeUnit.SECONDS));
		// Once the 11 KB kept after the skipped 8 KB are read, the download waits in a read.
		Host.waitFor(() -> StreamingMediaPlaybackService.mPlayer.loadingProgress() == 11 / 100f);
		// The short pause lets the download settle into its blocked read before stop is sent.
		Thread.sleep(200);
		long start = System.currentTimeMillis();
		Host.app().sendBroadcast(new Intent(StreamingMediaPlaybackService.SERVICECMD).putExtra("command", "stop"));
		Host.idle();
		// Stop must return within 10 s although the server holds the connection for 20 s, so
		// stopping ends the stalled read.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	/**
	 * Counts every STREAMING_META_CHANGED broadcast sent so far; callers compare counts taken
	 * before and after a command.
	 */
	private static int metaChanges() {
		int n = 0;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			n += StreamingMediaPlaybackService.STREAMING_META_CHANGED.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}
}
