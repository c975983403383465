/*
 * Supplies a fragment whose view is inflated from test_layout, framed with a grey drawable and
 * sized to fill its parent, with weight and margins read from FragLayoutParams. After the host
 * activity is created, it looks up the first-name and last-name input fields through the
 * activity's view tree.
 */
package com.obvario.ehr2_demo;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.ehr_demo.R;

public class TestFragment extends Fragment {
	private static String TAG = "ACS_Template";
	private View mView;
	private EditText editTextFirstName;
	private EditText editTextLastName;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lookups go through the whole activity hierarchy, which holds this fragment's
		// inflated view by the time onActivityCreated runs; an id not present there leaves the
		// field null.
		editTextFirstName = (EditText) getActivity().findViewById(
				R.id.editTextFirstName);
		editTextLastName = (EditText) getActivity().findViewById(
				R.id.editTextLastName);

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

		// With a null root, any layout params on the XML root are dropped, so the params set below
		// decide the view's size and position.
		mView = inflater.inflate(R.layout.test_layout, null);

		// - some style formatting for the view
		mView.setBackgroundDrawable(bias);
		// - The LinearLayout params provide the position of the view within the
		// main layout
		LinearLayout.LayoutParams frag_size = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, fragParam.mWeight);
		// The weight and the four margins all come from the FragLayoutParams built from resources
		// at the start of this method.
		frag_size.setMargins(fragParam.marginLeft, fragParam.marginTop,
				fragParam.marginRight, fragParam.marginBottom);
		mView.setLayoutParams(frag_size);
		return mView;
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}



}
