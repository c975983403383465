package com.obvario.ui.touch;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Base of activities that show a zoomable image.
 */
public abstract class TouchActivity extends Activity {

	public abstract float getMinZoomScale();

	public abstract void resetImage(ImageView iv, Drawable draw);
}
