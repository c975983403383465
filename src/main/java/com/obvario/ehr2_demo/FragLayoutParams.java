/*
 * Picks a layout weight and four margins from the current screen orientation, for fragments to
 * apply to their LinearLayout params.
 */
package com.obvario.ehr2_demo;

import android.content.res.Configuration;
import android.content.res.Resources;

public class FragLayoutParams {
	public float mWeight;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;

	public FragLayoutParams(Resources resources) {
		
		int orientation = resources.getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape view
			mWeight = 1;
			marginLeft = 12;
			marginRight = 12;
			marginTop = 66;
			marginBottom = 12;
		} else {
			// Portrait view
			mWeight = 1f;
			marginLeft = 12;
			marginRight = 12;
			marginTop = 66;
			// This is the only value that differs by orientation: the bottom margin is 7 here and
			// 12 in landscape.
			marginBottom = 7;
		}

	}

}
