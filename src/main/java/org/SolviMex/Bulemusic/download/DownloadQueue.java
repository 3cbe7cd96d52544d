package org.SolviMex.Bulemusic.download;

import android.net.Uri;

/**
 * The download queue served by DownloadQueueProvider, and the states of its rows.
 */
public class DownloadQueue {
	public static final Uri CONTENT_URI = Uri.parse("content://org.SolviMex.Bulemusic.mdq/mdq");
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FAILED = 400;
}
