/*
 * Stand-in for the ad network banner: the network itself is not part of this build, so the
 * screens that ask for a banner get none and show their own content only.
 */
package org.SolviMex.Bulemusic.ads;

import android.app.Activity;
import android.util.Log;

public class AdsView {

	public static void createAdWhirl(Activity activity) {
		Log.e("AdsView", "no ad network: no banner for " + activity.getClass().getSimpleName());
	}
}
