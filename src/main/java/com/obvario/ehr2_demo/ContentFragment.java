/*
 * Supplies an empty content pane. onCreateView returns a bare View rather than an inflated layout,
 * giving it the grey picture-frame background, fill-parent size, and the weight and
 * orientation-dependent margins from FragLayoutParams. The lifecycle overrides only call through
 * to Fragment.
 */
package com.obvario.ehr2_demo;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.ehr_demo.R;

public class ContentFragment extends Fragment {
	private static String TAG = "ACS_Template";

	private View mView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragLayoutParams lParams = new FragLayoutParams(getResources());
		mView = new View(getActivity());

		Drawable drawable = getResources().getDrawable(
				R.drawable.picture_frame_default_grey);
		mView.setBackgroundDrawable(drawable);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, lParams.mWeight);
		// setMargins takes pixels, so these margins are not scaled for screen density.
		params.setMargins(lParams.marginLeft, lParams.marginTop,
				lParams.marginRight, lParams.marginBottom);
		mView.setLayoutParams(params);

		return mView;
	}

}
