/*
 * Shows the medical imaging screen. onCreateView inflates medical_imaging_layout inside a grey
 * picture frame whose size and margins come from FragLayoutParams. onActivityCreated runs after
 * that view exists; it looks up the name fields, gallery and main image through the activity and
 * builds a gesture detector with a touch listener that forwards events to it. It also clears
 * MainActivity.stopMainPolling, a static flag that other code shares.
 */
package com.obvario.diagnosis;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvario.ehr2_demo.FragLayoutParams;
import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.ui.touch.TouchActivity;

public class MedicalImagingFragment extends Fragment {
	private static String TAG = "ACS_Template";

	private View mView;
	private Gallery galleryView;
	private ImageView imageViewMain;
	private String imageDir;

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	private EditText editTextFirstName;
	private EditText editTextLastName;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset each time this runs, whatever value other code left in the static flag.
		MainActivity.stopMainPolling = false;

		// These lookups go through the activity, not mView, so each id must resolve somewhere in
		// the activity's view hierarchy; an id that is absent gives null.
		editTextFirstName = (EditText) getActivity().findViewById(
				R.id.editTextFirstName);
		editTextLastName = (EditText) getActivity().findViewById(
				R.id.editTextLastName);

		galleryView = (Gallery) getActivity().findViewById(R.id.galleryView);

		imageViewMain = (ImageView) getActivity().findViewById(
				R.id.imageViewMain);

		// The detector only sees events that gestureListener passes on; the listener's return
		// value tells the view whether the event was consumed.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

	}// onActivityCreated

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}// MyGestureDetector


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

		// The inflated layout replaces the plain View made above. Because the root is null, the
		// layout params set below are the only ones it carries.
		mView = inflater.inflate(R.layout.medical_imaging_layout, null);

		mView.setBackgroundDrawable(drawable);
		// FILL_PARENT in both directions plus the weight lets this frame share space with its
		// siblings in a LinearLayout parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, lParams.mWeight);
		params.setMargins(lParams.marginLeft, lParams.marginTop,
				lParams.marginRight, lParams.marginBottom);
		mView.setLayoutParams(params);

		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	class MyTouchActivity extends TouchActivity {

		@Override
		public float getMinZoomScale() {
			return 0;
		}

		@Override
		public void resetImage(ImageView iv, Drawable draw) {

		}

	}// end of MyTouchActivity

	}
