/*
 * Shows the patient billing screen: it inflates the billing layout over a grey picture-frame
 * background and sizes it for a LinearLayout parent using the weight and margins that
 * FragLayoutParams reads from resources.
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

public class PatientBillingInfoFragment extends Fragment {

	/* Logcat */
	private static String TAG = "Example_Template";
	
	private View mView;
	
	/**
	 * Called from onActivityCreated, once the activity exists; its body is empty.
	 */
	private void initializeControls() {
		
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Supplies the weight and the four margins applied below.
		FragLayoutParams lParams = new FragLayoutParams (getResources());
		/* #1. Get the View from the Fragment layout XML file */
		mView = new View(getActivity());
		Drawable patient = getResources().getDrawable(R.drawable.picture_frame_default_grey);
		// Inflated without a parent, so the params set at 831 are the only layout params.
		mView = inflater.inflate(R.layout.patient_view_billing_info_layout, null);
		mView.setBackgroundDrawable(patient);

		/* #2. Setup layout's weight and margin */
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT, lParams.mWeight);
		params.setMargins(lParams.marginLeft, lParams.marginTop, lParams.marginRight, lParams.marginBottom);
		mView.setLayoutParams(params);
		/* #3. Return the new view for the Framework to display into screen */
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
	
}
