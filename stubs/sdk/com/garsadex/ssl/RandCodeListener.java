/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

import android.graphics.drawable.Drawable;

public interface RandCodeListener {
	/** The word check's code image, a BitmapDrawable. */
	void onShowRandCode(Drawable randCode);
}
