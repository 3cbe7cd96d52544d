package org.SolviMex.Bulemusic.entity;

import android.os.Environment;

import java.io.File;

/**
 * Fixed places the app uses on external storage.
 */
public class Constants {

	/**
	 * The app's own folder, holding the temporary files of the song being streamed; downloads go
	 * to Music_Audio instead.
	 */
	public static File getAppDir() {
		return new File(Environment.getExternalStorageDirectory(), "Bulemusic");
	}
}
