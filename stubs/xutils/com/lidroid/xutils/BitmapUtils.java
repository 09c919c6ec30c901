// Stand-in for xUtils 2 written for this project: only what the app calls (the app only constructs it).
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {

	/**
	 * This constructor sets up no image cache, unlike xUtils.
	 */
	public BitmapUtils(Context context) {
	}
}
