/*
 * Supplies the billing-information fragment, which inflates patient_view_billing_info_layout,
 * frames it with a grey drawable and gives it full-size LinearLayout params with weight and
 * margins taken from FragLayoutParams. After the host activity is created, it calls
 * initializeControls, which does nothing so far.
 */
package com.obvario.patient;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.ehr_demo.R;

public class PatientBillingInfoFragment extends Fragment {
	private static String TAG = "ACS_Template";
	private View mView;


	
	/**
	 * Called only from onActivityCreated, when lookups through the activity's view tree can reach
	 * controls in this fragment's inflated layout.
	 */
	private void initializeControls(){

		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeControls();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		FragLayoutParams fragParam = new FragLayoutParams(getResources());

		mView = new View(getActivity());
		//Define something about the background of the fragment
		Drawable bias = getResources().getDrawable(
				R.drawable.picture_frame_default_grey);

		// The layout is inflated without a parent, so its root params are discarded and replaced
		// by frag_size below.
		mView = inflater.inflate(R.layout.patient_view_billing_info_layout, null);

		// - some style formatting for the view
		mView.setBackgroundDrawable(bias);
		// - The LinearLayout params provide the position of the view within the
		// main layout
		LinearLayout.LayoutParams frag_size = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, fragParam.mWeight);
		// Margins and weight come from resource-derived FragLayoutParams, keeping this fragment
		// aligned with others built the same way.
		frag_size.setMargins(fragParam.marginLeft, fragParam.marginTop,
				fragParam.marginRight, fragParam.marginBottom);
		mView.setLayoutParams(frag_size);
		return mView;
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

	}



}
